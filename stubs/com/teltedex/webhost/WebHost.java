/*
 * Stand-in for the game's web host, which this project does not hold: a small HTTP server that
 * answers what the client reads from it. Rankings are computed from the game's database, images
 * are plain placeholders (one solid square each, its colour taken from the image's name), the
 * message of the day is the setting motd (none by default), the PayPal page says that buying
 * coins is not available, and transfer.php moves an earlier account's data to the new id.
 * Start: WebHost [port], default 8890; database settings as the server's (-Ddb.url, -Ddb.user,
 * -Ddb.password).
 */
package com.teltedex.webhost;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class WebHost {
	public static final int PORT = 8890;

	/** The rankings' orders and the column each sorts by. */
	private static final Map<String, String> ORDERS = Map.of("level", "level", "rating2", "rating2", "rating3", "rating3", "rating4", "rating4");

	private static final String RANKINGS = "SELECT u.ofid, u.name, u.level, u.xp, u.rating2, u.rating3, u.rating4,"
			+ " (SELECT c.image FROM c2_user_customizations uc JOIN c2_customizations c ON c.id = uc.customization_id"
			+ "  WHERE uc.user_id = u.id AND uc.active = 1 AND c.category = 'COLOR' LIMIT 1) AS image"
			+ " FROM c2_users u ORDER BY %s DESC, u.xp DESC, u.id ASC LIMIT 50";

	public static void main(String[] args) throws IOException {
		// A plain socket server: the client's URLs start their paths with "//", which the JDK's
		// HTTP server refuses.
		try (ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : PORT)) {
			System.out.println("Web host listening on port " + server.getLocalPort());
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
		}
	}

	private static void serve(Socket s) {
		try (Socket socket = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			while (request != null && !in.readLine().isEmpty())
				; // headers
			if (request == null)
				return;
			URI uri = URI.create("http://host" + request.split(" ")[1].replaceAll("^/+", "/"));
			handle(socket.getOutputStream(), uri.getPath(), uri.getQuery());
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static void handle(OutputStream out, String path, String query) throws IOException {
		path = path.replaceAll("/+", "/");
		try {
			if (path.equals("/c2/rankings.php")) {
				send(out, 200, "application/json", rankings(param(query, "order")).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/c2/images/")) {
				send(out, 200, "image/png", placeholder(path.substring(path.lastIndexOf('/') + 1)));
			} else if (path.equals("/c2/motd")) {
				send(out, 200, "text/plain", System.getProperty("motd", "").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/c2/paypal/getcoins.php")) {
				send(out, 200, "text/html", ("<html><body><p>Buying coins is not available.</p>"
						+ "<script>window.c2party && c2party.doneLoading();</script></body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/c2/transfer.php")) {
				transfer(Integer.parseInt(param(query, "ofid")), Integer.parseInt(param(query, "newid")));
				send(out, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else {
				send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (SQLException | IllegalArgumentException e) {
			send(out, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String param(String query, String name) {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return pair.substring(name.length() + 1);
		return null;
	}

	/** Rows as RankingsMenu reads them: rank, ofid, name, value and image (the marble's colour drawable). */
	static String rankings(String order) throws SQLException {
		String column = ORDERS.get(order);
		if (column == null)
			throw new IllegalArgumentException("unknown order " + order);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement(String.format(RANKINGS, "u." + column));
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("rank", rows.size() + 1);
				row.put("ofid", rs.getInt("ofid"));
				row.put("name", rs.getString("name"));
				row.put("value", column.equals("level") ? String.valueOf(rs.getInt("level")) : String.format("%.1f%%", 100 * rs.getFloat(column)));
				String image = rs.getString("image");
				row.put("image", image == null ? "color_cyan" : image.replaceAll("\\.png$", ""));
				rows.add(row);
			}
		}
		return new Gson().toJson(rows);
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mysql://127.0.0.1/chickenbrick"),
				System.getProperty("db.user", "root"), System.getProperty("db.password", "DB_PASSWORD"));
	}

	/**
	 * Gives the account of the earlier id oldOfid to newOfid: the row that sign-in made for
	 * newOfid, with its items, gives way, and the old row takes the new id. Nothing changes when
	 * there is no old account.
	 */
	static void transfer(int oldOfid, int newOfid) throws SQLException {
		try (Connection c = connect()) {
			c.setAutoCommit(false);
			try (PreparedStatement find = c.prepareStatement("SELECT id FROM c2_users WHERE ofid = ?")) {
				find.setInt(1, oldOfid);
				if (oldOfid == newOfid || !find.executeQuery().next())
					return;
				find.setInt(1, newOfid);
				ResultSet rs = find.executeQuery();
				if (rs.next())
					for (String sql : new String[] { "DELETE FROM c2_user_customizations WHERE user_id = ?",
							"DELETE FROM c2_user_collectables WHERE user_id = ?", "DELETE FROM c2_users WHERE id = ?" })
						try (PreparedStatement ps = c.prepareStatement(sql)) {
							ps.setInt(1, rs.getInt("id"));
							ps.executeUpdate();
						}
			}
			try (PreparedStatement ps = c.prepareStatement("UPDATE c2_users SET ofid = ? WHERE ofid = ?")) {
				ps.setInt(1, newOfid);
				ps.setInt(2, oldOfid);
				ps.executeUpdate();
			}
			c.commit();
		}
	}

	static byte[] placeholder(String name) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.7f, 0.9f);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.0 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
