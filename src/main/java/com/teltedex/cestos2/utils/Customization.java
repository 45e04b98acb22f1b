/*
 * A Purchasable tagged with a category string, readable from a database row and round-tripped
 * through the TypesReader and TypesWriter payload.
 */
package com.teltedex.cestos2.utils;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Customization extends Purchasable {
	public String category = "";
	
	public Customization() { }
	public Customization(int id, String name, int price, String imageName, int offX, int offY, String category) {
		super(id, name, price, imageName, offX, offY);
		this.category = category;
	}
	
	public Customization(Customization c) {
		super(c);
		this.category = c.category;
	}
	
	public Customization(ResultSet rs) {
		super(rs);
		try {
			// If reading category fails, the error is printed and category keeps its initial empty
			// string.
			this.category = rs.getString("category");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void fromPayload(TypesReader tr) throws IOException {
		// category is read before the parent fields, matching the order getPayload writes them.
		category = tr.readString();
		super.fromPayload(tr);
	}
	@Override
	public void getPayload(TypesWriter tw) {
		tw.writeString(category);
		super.getPayload(tw);
	}
	
}
