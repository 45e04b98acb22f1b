package com.teltedex.cestos2server;

import com.teltedex.webhost.WebHost;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The game server and web host for tests: those .ci/run started, or else ones this JVM starts as processes of
 * their own (so that Robolectric's clock never reaches them). Also gives tests fresh player ids and
 * reads of the database.
 */
public class TestServer {
	public static void ensureRunning() throws Exception {
		// Locked so that two threads cannot both find a port closed and start two servers.
		synchronized (TestServer.class) {
			ensureRunning(CServer.PORT, "com.teltedex.cestos2server.CServer");
			ensureRunning(WebHost.PORT, "com.teltedex.webhost.WebHost");
		}
	}

	private static void ensureRunning(int port, String main) throws Exception {
		if (listening(port))
			return;
		// The child gets this JVM's java and classpath and the same db.user and db.password. Its
		// output goes to target/test-<port>.log.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Ddb.user=" + System.getProperty("db.user"), "-Ddb.password=" + System.getProperty("db.password"), main)
				.redirectErrorStream(true).redirectOutput(new File("target/test-" + port + ".log")).start();
		// Kills the child when the test JVM exits. A server that was already listening is left
		// alone.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// Waits up to 200 × 100 ms = 20 s. If the port is still closed, it returns without error
		// and the first connect fails.
		for (int i = 0; i < 200 && !listening(port); i++)
			Thread.sleep(100);
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A swarm id no earlier run has used. */
	public static int newSwarmId() {
		// Drawn at random from 100000000 to 2147483646 inclusive.
		return ThreadLocalRandom.current().nextInt(100_000_000, Integer.MAX_VALUE);
	}

	public static Connection db() throws SQLException {
		try {
			// A missing MySQL driver surfaces as an SQLException.
			Class.forName("com.mysql.cj.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mysql://127.0.0.1/chickenbrick"),
				System.getProperty("db.user"), System.getProperty("db.password"));
	}

	/** The first column of the first row, or null when there is no row. */
	public static Object query(String sql, Object... args) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			// JDBC parameters count from 1.
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	public static void update(String sql, Object... args) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		}
	}

	/** Waits for the server's asynchronous write to show in the database. */
	public static void awaitQuery(String expected, String sql, Object... args) throws Exception {
		Object v = null;
		// Polls 50 times, 100 ms apart: about 5 s plus query time.
		for (int i = 0; i < 50; i++) {
			v = query(sql, args);
			// String.valueOf lets a number match its text (Long 5 matches "5") and lets "null"
			// match a query that finds no row.
			if (String.valueOf(v).equals(expected))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError(sql + ": expected " + expected + " but was " + v);
	}
}
