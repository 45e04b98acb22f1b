/*
 * Describes a buyable item with a price, an image name and drawing offsets. It is built from
 * arguments, a copy, a database row or a network payload, and written back out with getPayload.
 */
package com.teltedex.cestos2.utils;

import com.teltedex.connection.TypesReader;
import com.teltedex.connection.TypesWriter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Purchasable {
	public int id;
	public String name;
	public int price;
	public String imageName;
	public boolean active;
	public long mtime;
	public int offX, offY;
	
	public Purchasable(){}
	
	public Purchasable(int id, String name, int price, String imageName, int offX, int offY){
		this.id = id;
		this.name = name;
		this.price = price;
		this.imageName = imageName;
		this.offX = offX;
		this.offY = offY;
	}
	
	public Purchasable(Purchasable p){
		this.id = p.id;
		this.name = p.name;
		this.price = p.price;
		this.imageName = p.imageName;
		this.active = p.active;
		this.mtime = p.mtime;
		this.offX = p.offX;
		this.offY = p.offY;
	}
		
	/**
	 * On SQLException the error is printed and the fields not yet read keep their defaults; active
	 * and mtime are never read from the row.
	 */
	public Purchasable(ResultSet rs){
		try {
			this.id = rs.getInt("id");
			this.name = rs.getString("name");
			this.price = rs.getInt("price");
			this.imageName = rs.getString("image");
			this.offX = rs.getInt("offX");
			this.offY = rs.getInt("offY");			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fields are read in the order getPayload writes them, and mtime is not part of the payload;
	 * subclasses that add fields must keep both sides in step.
	 */
	public void fromPayload(TypesReader tr) throws IOException {
		id = tr.readUINT32();
		name = tr.readString();
		price = tr.readUINT32();
		imageName = tr.readString();
		active = tr.readBoolean();
		offX = tr.readUINT32();
		offY = tr.readUINT32();
	}
	
	public void getPayload(TypesWriter tw) {
		tw.writeUINT32(id);
		tw.writeString(name);
		tw.writeUINT32(price);
		tw.writeString(imageName);
		tw.writeBoolean(active);
		tw.writeUINT32(offX);
		tw.writeUINT32(offY);
	}
	
}
