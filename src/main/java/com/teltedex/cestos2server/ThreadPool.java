/*
 * Runs submitted tasks on a process-wide pool of three threads. Extra tasks wait in the pool's
 * queue.
 */
package com.teltedex.cestos2server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

	private static final ExecutorService threadPool = Executors.newFixedThreadPool(3);
	
	public static void execute(Runnable r){
		threadPool.execute(r);
	}
	
}
