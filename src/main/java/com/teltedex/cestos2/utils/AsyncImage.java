/*
 * Downloads an image over HTTP and decodes it into a Bitmap, reporting success or failure through
 * an AsyncImageCB. getImage runs the download on ThreadPool and, when the calling thread can
 * create a Handler, posts the callback back to that thread; otherwise the callback runs on the
 * pool thread. getBlocking does the same work on the current thread.
 */
package com.teltedex.cestos2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.teltedex.cestos2server.ThreadPool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AsyncImage {
	/**
	 * Pairs a bitmap with its URL and its creation time in milliseconds.
	 */
	public static class CachedImage {
		public long timestamp;
		public Bitmap image;
		public String url;
		
		public CachedImage(Bitmap i, String u) {
			image = i;
			url = u;
			timestamp = System.currentTimeMillis();
		}
	}
	
	public static abstract class AsyncImageCB {
		public abstract void gotImage(Bitmap i);
		public void requestFailed(Exception e) { };
	}
	
	/**
	 * Carries the decoded bitmap to the callback when the result is posted through a Handler.
	 */
	private static class SuccessImageRunnable implements Runnable {
		private Bitmap responseData;
		private AsyncImageCB cb;
		public SuccessImageRunnable(Bitmap image, AsyncImageCB cb) {
			this.responseData = image;
			this.cb = cb;
		}

		@Override
		public void run() {
			cb.gotImage(responseData);
		}
		
	}
	
	private static class FailedImageRunnable implements Runnable {
		private Exception e;
		private AsyncImageCB cb;
		public FailedImageRunnable(Exception e, AsyncImageCB cb) {
			this.e = e;
			this.cb = cb;
		}

		@Override
		public void run() {
			cb.requestFailed(e);
		}
		
	}
	
	
	public static void getImage(final String url, final AsyncImageCB cb) {
		Handler originalThreadHandler = null;
		try {
			// Handler() throws on a thread without a Looper; the exception is swallowed and
			// handler stays null, so callbacks then run on the pool thread.
			originalThreadHandler = new Handler();
		} catch (Exception e) { }
		final Handler handler = originalThreadHandler;
		
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				getBlocking(url, cb, handler);
			}
		});
		
	}
	
	public static void getBlocking(final String image_url, final AsyncImageCB cb, Handler handler) {
		URL url = null;
		try {
			url = new URL(image_url);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		int mode = 0;
		
	    Bitmap responseData = null;
		try {
			
			if (mode == 0) {
		        HttpURLConnection conn= (HttpURLConnection)url.openConnection();
		        conn.setDoInput(true);
		        conn.connect();
		        try (InputStream is = conn.getInputStream()) {
		        // decodeStream returns null when the data cannot be decoded, and that null goes to
		        // gotImage rather than being treated as a failure.
		        responseData = BitmapFactory.decodeStream(is);
		        } finally {
		        	conn.disconnect();
		        }
			}
			if (cb != null) {
				if (handler != null)
					handler.post(new SuccessImageRunnable(responseData, cb));
				else 
					cb.gotImage(responseData);
			}
		} catch (Exception e) {
			if (cb != null) {
				if (handler != null) {
					handler.post(new FailedImageRunnable(e, cb));
				} else {
					cb.requestFailed(e);
				}
			}
		}
		
	}
}
