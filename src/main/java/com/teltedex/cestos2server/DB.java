/*
 * Wraps a pooled connection source over the game's relational database, which holds user rows
 * keyed both by an internal id and by an external ofid, owned customizations and collectables,
 * bans and spammers. Every public method borrows a connection from the static BasicDataSource,
 * runs its statements and returns the connection in a finally block. Exceptions are caught,
 * printed to stderr and turned into null, false or no change. The constructor must run before any
 * other call, because it is what fills the shared pool field. playerInfo chains into
 * getCustomizations and getCollectables, and those two resolve each owned id against the catalog
 * maps held in ServerConf.
 */
package com.teltedex.cestos2server;

import com.teltedex.cestos2.conf.ServerConf;
import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.cestos2.utils.Customization;
import com.teltedex.packets.PacketSearch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.dbcp.BasicDataSource;

class DB {
	/**
	 * Default JDBC URL. The constructor uses it only when the db.url system property is absent.
	 */
	private static final String dbHost = "jdbc:mysql://127.0.0.1/chickenbrick?autoReconnect=true";
	/**
	 * Fallback login used by the pool when db.user or db.password is not set as a system property.
	 */
	private static final String dbUser = "root";
	private static final String dbPass = "DB_PASSWORD";
	
	/**
	 * Static, so all DB instances share one pool, and each new DB() replaces it. A call made
	 * before any construction fails on the null pool inside its try block and is only logged.
	 */
	private static BasicDataSource ds = null;
	
	public DB() {
		// BasicDataSource opens connections lazily on the first getConnection, so a bad URL or
		// login shows up in the first query method rather than here.
		ds = new BasicDataSource();
		ds.setDriverClassName("com.mysql.jdbc.Driver");
		// Settings: -Ddb.url, -Ddb.user, -Ddb.password point the server at another database.
		ds.setUsername(System.getProperty("db.user", dbUser));
		ds.setPassword(System.getProperty("db.password", dbPass));
		ds.setUrl(System.getProperty("db.url", dbHost));
	
	}
	
	/**
	 * Deletes the c2_users row whose ofid equals swarm_id. Errors are logged and not thrown, so
	 * the caller cannot tell whether a row was removed.
	 */
	public void resetAccount(int user_id, int swarm_id) {
	    Connection conn = null;
	    Statement stmt = null;
	    
	    try {
	    	conn = ds.getConnection();
		
	    	// A borrowed connection that reports itself closed makes the method return silently;
	    	// the finally block still hands it back to the pool.
	    	if(conn.isClosed()) { return; }
			
	    	stmt = conn.createStatement();
	    	stmt.executeUpdate("DELETE FROM c2_users WHERE ofid="+swarm_id);
	    } catch (Exception e) {
	    	System.err.println("DB.resetAccount Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        // The statement is closed before its connection. Both closes are null-guarded because
	        // getConnection or createStatement may have thrown before either variable was set.
	        try {
				if (stmt != null) stmt.close();
		        if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	}
	
	/**
	 * Upserts the user keyed by swarm_id. An existing row only has its name refreshed. A new row
	 * is inserted with ctime set to the database clock and is then seeded with five customization
	 * rows.
	 */
	public void auth(int swarm_id, String name) {
	    Connection conn = null;
	    Statement stmt = null;
	    
	    // Single quotes are stripped before storing, so it's becomes its. The result is then bound
	    // as a parameter, not concatenated.
	    String safeName = name.replaceAll("'", "");
	    
	    try {
	    	conn = ds.getConnection();
		
	    	if(conn.isClosed())
	    		return;
			
	    	stmt = conn.createStatement();
    		stmt.executeQuery("SELECT id FROM c2_users WHERE ofid=" + swarm_id);
    		
    		// The SELECT result is read through getResultSet because the return value of
    		// executeQuery is discarded.
    		ResultSet rs = stmt.getResultSet();
    		
    		if (rs.next()) { // user exists
    			PreparedStatement ps = conn.prepareStatement("UPDATE c2_users SET name=? WHERE ofid=" + swarm_id);
    			ps.setString(1, safeName);
    			ps.executeUpdate();
    			ps.close();
    		} else { // user is new
    			PreparedStatement ps = conn.prepareStatement("INSERT INTO c2_users (ofid, name, ctime) VALUES (" + swarm_id + ", ?, NOW())");
    			ps.setString(1, safeName);
    			ps.executeUpdate();
    			ps.close();
    			
    			// The new row's internal id is fetched again by ofid because the insert did not
    			// ask for generated keys. That id, not swarm_id, is what keys the customization
    			// rows.
    			stmt.executeQuery("SELECT id FROM c2_users WHERE ofid=" + swarm_id);
    			
    			rs = stmt.getResultSet();
    			
    			if (rs.next()) {
    				int id = rs.getInt("id");
    				
    				// The first seeded customization is written with active=1. The four that
    				// follow leave active to the column default.
    				stmt.executeUpdate("INSERT INTO c2_user_customizations (user_id, customization_id, active) VALUES (" + id + ", 34, 1)");
    				stmt.executeUpdate("INSERT INTO c2_user_customizations (user_id, customization_id) VALUES (" + id + ", 88)");
    				stmt.executeUpdate("INSERT INTO c2_user_customizations (user_id, customization_id) VALUES (" + id + ", 76)");
    				stmt.executeUpdate("INSERT INTO c2_user_customizations (user_id, customization_id) VALUES (" + id + ", 92)");
    				stmt.executeUpdate("INSERT INTO c2_user_customizations (user_id, customization_id) VALUES (" + id + ", 78)");
    			}
    		}
			
	    } catch (Exception e) {
	    	System.err.println("DB.auth Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (stmt != null) stmt.close();
		        if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	}
	
	/**
	 * An unknown swarm_id gives an empty PlayerData, not null. Null comes back only when the
	 * connection reports closed, or when an exception occurs before player is assigned. An
	 * exception after that returns the partly filled object through the final return.
	 */
	public PlayerData playerInfo(int swarm_id) {
	    Connection conn = null;
	    PlayerData player = null;
	    try {
	    	conn = ds.getConnection();
		
	    	if(conn.isClosed())
	    		return player; // null
			
	    	Statement stmt = conn.createStatement();
    		stmt.executeQuery("SELECT * FROM c2_users WHERE ofid=" + swarm_id);
    		
    		ResultSet rs = stmt.getResultSet();
    		
    		if (!rs.next()) { // user doesnt exist
    			// The empty object lets callers handle a user with no row without a null check.
    			player = new PlayerData();
    		} else {
    			player = new PlayerData();
    			player.setPlayerData(rs);
    			
    			// load customizations and collectables
    			player.customizations = getCustomizations(player.id);
    			player.collectables = getCollectables(player.id);
    		}
			
	    	return player;
	    } catch (Exception e) {
	    	System.err.println("DB.playerInfo Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	    
	    return player;
	}
	
	/**
	 * Returns true only if the user row exists, points >= cust.price, the item is not already
	 * owned, and both writes completed without an exception. The insert and the point debit run as
	 * two separate statements.
	 */
	public boolean purchaseCustomization(int user_id, Customization cust) {
	    Connection conn = null;
	    try {
	    	conn = ds.getConnection();
	    	
	    	if(conn.isClosed())
	    		return false;
	    	
	    	Statement stmt = conn.createStatement();
    		stmt.executeQuery("SELECT points FROM c2_users WHERE id=" + user_id);
    		ResultSet rs = stmt.getResultSet();
    		
    		if (rs.next() == false) // user doesnt exist
    			return false;
    		
    		// see if they have enough money
    		if (rs.getInt("points") < cust.price)
    			return false;
    		
    		// make sure you dont already have the customization
    		stmt.executeQuery("SELECT id FROM c2_user_customizations WHERE user_id=" + user_id + " ANd customization_id=" + cust.id);
    		// Executing a new query on the same Statement closes the earlier ResultSet. That is
    		// fine here because points was already read.
    		if (stmt.getResultSet().next())
    			return false;
    		
    		// Reached only when points cover the price. For example, 100 points against a price of
    		// 100 passes the check (100 < 100 is false) and leaves 0.
    		stmt.executeUpdate("INSERT INTO c2_user_customizations (user_id, customization_id) VALUES (" + user_id + ", " + cust.id + ")");
    		stmt.executeUpdate("UPDATE c2_users SET points = points - "+ cust.price + " WHERE id=" + user_id);
    		
	    } catch (Exception e) {
	    	System.err.println("DB.purchaseCustomization Exception: " + e.getMessage());
	    	e.printStackTrace();
	    	return false;
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	    
	    // Reached only when no check returned early and no exception was caught. The finally block
	    // has already returned the connection.
	    return true;
	}
	
	/**
	 * Same checks and writes as purchaseCustomization, applied to c2_user_collectables and the
	 * collectable's price.
	 */
	public boolean purchaseCollectable(int user_id, Collectable coll) {
	    Connection conn = null;
	    try {
	    	conn = ds.getConnection();
	    	
	    	if(conn.isClosed())
	    		return false;
	    	
	    	Statement stmt = conn.createStatement();
    		stmt.executeQuery("SELECT points FROM c2_users WHERE id=" + user_id);
    		ResultSet rs = stmt.getResultSet();
    		
    		if (rs.next() == false) // user doesnt exist
    			return false;
    		
    		// see if they have enough money
    		if (rs.getInt("points") < coll.price)
    			return false;
    		
    		// make sure you dont already have the collectable
    		stmt.executeQuery("SELECT id FROM c2_user_collectables WHERE user_id=" + user_id + " ANd collectable_id=" + coll.id);
    		if (stmt.getResultSet().next())
    			return false;
    		
    		stmt.executeUpdate("INSERT INTO c2_user_collectables (user_id, collectable_id) VALUES (" + user_id + ", " + coll.id + ")");
    		stmt.executeUpdate("UPDATE c2_users SET points = points - "+ coll.price + " WHERE id=" + user_id);
    		
	    } catch (Exception e) {
	    	System.err.println("DB.purchaseCollectable Exception: " + e.getMessage());
	    	e.printStackTrace();
	    	return false;
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	    
	    return true;
	}
	
	public boolean purchaseShowcase(int user_id, int size) {
	    Connection conn = null;
	    
		// size is 1-based, so size 1 reads showcasePrices[0]. This lookup sits outside the try
		// block, so a size of 0 or one past the array length throws to the caller instead of
		// returning false.
		int price = ServerConf.showcasePrices[size-1];
		
	    try {
	    	conn = ds.getConnection();
	    	
	    	if(conn.isClosed())
	    		return false;
	    	
	    	Statement stmt = conn.createStatement();
    		stmt.executeQuery("SELECT points, showcase FROM c2_users WHERE id=" + user_id);
    		ResultSet rs = stmt.getResultSet();
    		
    		if (rs.next() == false) // user doesnt exist
    			return false;
    		
    		// see if they have enough money
    		if (rs.getInt("points") < price)
    			return false;
    		
    		// see if they already have a bigger showcase
    		if (rs.getInt("showcase") >= size)
    			return false;
    		
    		// Upgrades only. A user at showcase 2 can buy size 3 but not size 2 or 1. The debit
    		// and the new size are written in a single UPDATE.
    		stmt.executeUpdate("UPDATE c2_users SET points = points - "+ price + ", showcase = " + size + " WHERE id=" + user_id);
    		
	    } catch (Exception e) {
	    	System.err.println("DB.purchaseShowcase Exception: " + e.getMessage());
	    	e.printStackTrace();
	    	return false;
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	    
	    return true;
	}
	
	public void activateCollectable(int user_id, int coll_id, boolean active) {
	    Connection conn = null;
	    
	    try {
	    	conn = ds.getConnection();
	    	
	    	if(conn.isClosed()) { return; }
	    	
	    	Statement stmt = conn.createStatement();
    		// Stores the flag as 1 or 0. If the user does not own the item, the update matches no
    		// rows and the caller gets no signal.
    		stmt.executeUpdate("UPDATE c2_user_collectables SET active="+((active) ? 1 : 0)+" WHERE user_id=" + user_id +" AND collectable_id=" + coll_id);
    		
	    } catch (Exception e) {
	    	System.err.println("DB.activateCollectable Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	}
	
	public void activateCustomization(int user_id, int cust_id, boolean active) {
	    Connection conn = null;
	    
	    try {
	    	conn = ds.getConnection();
	    	
	    	if(conn.isClosed())
	    		return;
	    	
	    	Statement stmt = conn.createStatement();
    		// Customization counterpart of the collectable update above, with the same 1/0 flag
    		// and the same silent no-match case.
    		stmt.executeUpdate("UPDATE c2_user_customizations SET active="+((active) ? 1 : 0)+" WHERE user_id=" + user_id +" AND customization_id=" + cust_id);
    		
	    } catch (Exception e) {
	    	System.err.println("DB.activateCustomization Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	}
	
	/**
	 * retrieve a list of customizations belonging to an user
	 * 
	 * @param id id of user whose customizations you want
	 * @return array of Customization objects
	 */
	
	public Customization[] getCustomizations(int id) {		
	    Connection conn = null;
	    // Rows are gathered in a list because their count is unknown until the ResultSet is
	    // exhausted. The list is turned into an array at the end.
	    ArrayList<Customization> customizations = new ArrayList<Customization>();
	    Customization[] result = null;

	    try {
	    	conn = ds.getConnection();
		
	    	if(conn.isClosed())
	    		return result;
				    	
	    	Statement stmt = conn.createStatement();
    		stmt.executeQuery("SELECT customization_id, active FROM c2_user_customizations WHERE user_id=" + id);
    		
    		ResultSet rs = stmt.getResultSet();
    		
    		Customization c;
			
    		while (rs.next()) {
    			// Builds a new Customization from the ServerConf.customizations entry for this id.
    			// The per-user active flag is therefore set on a fresh object, not on the value
    			// stored in the map.
    			c = new Customization(ServerConf.customizations.get(rs.getInt("customization_id")));
    			c.active = (rs.getInt("active") == 1);
    			customizations.add(c);
    		}
			    		
	    } catch (Exception e) {
	    	System.err.println("DB.getCustomizations Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	    
	    // An empty result becomes null rather than a zero-length array, and so does a failure
	    // before the first row. Rows read before an exception are still returned.
	    if(customizations.size() > 0) {
	    	result = new Customization[customizations.size()];
	    	customizations.toArray(result);
	    } else {
	    	result = null;
	    }
	    
	    return result; 
	}
	
	/**
	 * retrieve a list of collectables belonging to an user
	 * 
	 * @param id id of user whose collectables you want
	 * @return array of Collectable objects
	 */
	
	public Collectable[] getCollectables(int id) {		
	    Connection conn = null;
	    ArrayList<Collectable> collectables = new ArrayList<Collectable>();
	    Collectable[] result = null;

	    try {
	    	conn = ds.getConnection();
		
	    	if(conn.isClosed())
	    		return result;
			
	    	Statement stmt = conn.createStatement();
    		stmt.executeQuery("SELECT collectable_id, active FROM c2_user_collectables WHERE user_id=" + id);
    		
    		ResultSet rs = stmt.getResultSet();
    		
    		Collectable c;
			
    		while (rs.next()) {
    			// Same per-row pattern as getCustomizations, using the ServerConf.collectables map
    			// for the lookup.
    			c = new Collectable(ServerConf.collectables.get(rs.getInt("collectable_id")));
    			c.active = (rs.getInt("active") == 1);
    			collectables.add(c);
    		}
			    		
	    } catch (Exception e) {
	    	System.err.println("DB.getCollectables Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	    
	    // As in getCustomizations, no rows gives null rather than an empty array.
	    if(collectables.size() > 0) {
	    	result = new Collectable[collectables.size()];
	    	collectables.toArray(result);
	    } else {
	    	result = null;
	    }
	    
	    return result; 
	}

	public void savePlayerStats(CestosClient cc) {
	    Connection conn = null;
	    
	    try {
	    	conn = ds.getConnection();
	    	
	    	if(conn.isClosed())
	    		return;
	    	
	    	Statement stmt = conn.createStatement();
    		// The rating and games arrays map index 0..2 to the columns suffixed 2..4, so
    		// rating[1] is stored in rating3. Every stat is written in one UPDATE keyed by the
    		// client's internal id.
    		stmt.executeUpdate("UPDATE c2_users SET " +
    				"wins=" + cc.wins + ", " +
    				"rating2=" + cc.rating[0] + ", " +
    				"rating3=" + cc.rating[1] + ", " +
    				"rating4=" + cc.rating[2] + ", " +
    				"games2=" + cc.games[0] + ", " +
    				"games3=" + cc.games[1] + ", " +
    				"games4=" + cc.games[2] + ", " +
    				"turns=" + cc.turns + ", " +
    				"streak=" + cc.streak + ", " +
    				"level=" + cc.level + ", " +
    				"xp=" + cc.xp + " " +
    				"WHERE id=" + cc.id);
    		
	    } catch (Exception e) {
	    	System.err.println("DB.savePlayerStats Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	}
		
	public void addCoins(int user_id, int coins) {
	    Connection conn = null;
	    
		try {
			conn = ds.getConnection();
	    
			if(conn.isClosed())
				return;
	    
			Statement stmt = conn.createStatement();
			// Adds coins to points in the database with no range check, so a negative coins value
			// subtracts points.
			stmt.executeUpdate("UPDATE c2_users SET points = points + " + coins + " WHERE id=" + user_id);		
		} catch (Exception e) {
			System.err.println("DB.addCoins Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
		}
	}
	
	public void updateTurns(int id, boolean updateXP) {
	    Connection conn = null;
	    
		try {
			conn = ds.getConnection();
	    
			if(conn.isClosed())
				return;
	    
			Statement stmt = conn.createStatement();
			// turns always increases by one. updateXP adds one xp in the same statement, so the
			// two counters cannot drift apart between separate writes.
			if(updateXP)
				stmt.executeUpdate("UPDATE c2_users SET turns=turns+1, xp=xp+1 WHERE id=" + id);
			else
				stmt.executeUpdate("UPDATE c2_users SET turns=turns+1 WHERE id=" + id);		
		} catch (Exception e) {
			System.err.println("DB.updateTurns Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
		}
	}
	
	public void giveLevelUp(int id) {
	    Connection conn = null;
	    
		try {
			conn = ds.getConnection();
	    
			if(conn.isClosed())
				return;
	    
			Statement stmt = conn.createStatement();
			// Raises level by one and resets xp to 1, not 0, in one statement.
			stmt.executeUpdate("UPDATE c2_users SET level=level+1, xp=1 WHERE id=" + id);
		} catch (Exception e) {
			System.err.println("DB.giveLevelUp Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
		}
	}
	
	/**
	 * True when any c2_ban row for the id has an expires value later than the database's NOW(). A
	 * closed connection or an error yields false, which looks the same as not banned.
	 */
	public boolean checkForBan(int id) {
	    Connection conn = null;
	    boolean banned = false;
	    
		try {
			conn = ds.getConnection();
	    
			if(conn.isClosed())
				return false;
			
	        Statement stmt = conn.createStatement();
			stmt.executeQuery("SELECT * FROM c2_ban WHERE user_id = '" + id + "' AND expires > NOW()");
			
			ResultSet rs = stmt.getResultSet();

			if(rs.next())
				banned = true;
		} catch (Exception e) {
			System.err.println("DB.checkForBan Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
		}
		
		return banned;
	}

	/**
	 * Every call inserts a new row. Whether a repeated id is rejected depends on the table's
	 * constraints, and any rejection is only logged.
	 */
	public void insertSpammer(int id) {
	    Connection conn = null;
	    
		try {
			conn = ds.getConnection();
	    
			if(conn.isClosed())
				return;
			
	        Statement stmt = conn.createStatement();
			stmt.executeUpdate("INSERT INTO c2_spammers (cid) VALUES ("+id+")");
		} catch (Exception e) {
			System.err.println("DB.insertSpammer Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
		}
	}
	
	/**
	 * Loads the whole customization catalog in ascending price order. The list is never null.
	 * After an error it holds whatever rows were read, possibly none.
	 */
	public ArrayList<Customization> getCustomizationList() {
	    Connection conn = null;
	    ArrayList<Customization> customizations = new ArrayList<Customization>();

	    try {
	    	conn = ds.getConnection();
	    	
	    	if(conn.isClosed())
	    		return customizations;
				   		
	    	Statement stmt = conn.createStatement();
    		stmt.executeQuery("SELECT * FROM c2_customizations ORDER BY price ASC");
    		
    		ResultSet rs = stmt.getResultSet();
    		
    		Customization c;
			
    		while (rs.next()) {
    			c = new Customization(rs);
    			customizations.add(c);
    		}
			    		
	    } catch (Exception e) {
	    	System.err.println("DB.getCustomizationList Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }

	    return customizations;
	}
	
	/**
	 * Collectable catalog loader with the same price order and the same never-null list as
	 * getCustomizationList.
	 */
	public ArrayList<Collectable> getCollectableList() {
	    Connection conn = null;
	    ArrayList<Collectable> collectables = new ArrayList<Collectable>();

	    try {
	    	conn = ds.getConnection();
	    	
	    	if(conn.isClosed())
	    		return collectables;
				   		
	    	Statement stmt = conn.createStatement();
    		stmt.executeQuery("SELECT * FROM c2_collectables ORDER BY price ASC");
    		
    		ResultSet rs = stmt.getResultSet();
    		
    		Collectable c;
			
    		while (rs.next()) {
    			c = new Collectable(rs);
    			collectables.add(c);
    		}
			    		
	    } catch (Exception e) {
	    	System.err.println("DB.getCollectableList Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }

	    return collectables;
	}
	
	/**
	 * Prefix search on user names: "ab" is bound as the pattern "ab%", and at most 10 rows come
	 * back. Returns null when nothing matches, when the connection reports closed, or on error.
	 */
	public PacketSearch.SearchResult[] search(String search) {
	    Connection conn = null;
	    
	    ArrayList<PacketSearch.SearchResult> results = new ArrayList<PacketSearch.SearchResult>();
	    
	    try {
	    	conn = ds.getConnection();
		
	    	if(conn.isClosed())
	    		return null;
			    	
	    	PreparedStatement stmt = conn.prepareStatement("SELECT name, ofid FROM c2_users WHERE name LIKE ? LIMIT 10");
	    	// The % is appended in Java and the whole pattern is bound as a parameter, so the
	    	// search text is never spliced into the SQL.
	    	stmt.setString(1, search + "%");
    		stmt.executeQuery();
    		
    		ResultSet rs = stmt.getResultSet();
			    		
    		while(rs.next()) {
    			results.add(new PacketSearch.SearchResult(rs.getString("name"), rs.getInt("ofid")));
    		}
    		
    		if(!results.isEmpty()) {
    			PacketSearch.SearchResult[] arr = new PacketSearch.SearchResult[results.size()];
    			results.toArray(arr);
    			
    			// Returning from inside try still runs the finally block, so the connection is
    			// returned before the array reaches the caller.
    			return arr;
    		}
    		
	    } catch (Exception e) {
	    	System.err.println("DB.search Exception: " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	        try {
				if (conn != null) conn.close();
			} catch (SQLException e) {}
	    }
	    
	    return null;
	}

}
