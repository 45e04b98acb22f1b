/*
 * A Purchasable with no extra fields; the copy constructor copies only the six basic fields,
 * leaving active and mtime at their defaults.
 */
package com.teltedex.cestos2.utils;

import java.sql.ResultSet;

public class Collectable extends Purchasable {

	public Collectable(){
		super();
	}
	
	public Collectable(int id, String name, int price, String imageName, int offX, int offY){
		super(id, name, price, imageName, offX, offY);
	}
	
	public Collectable(ResultSet rs){
		super(rs);
	}
	
	public Collectable(Collectable p){
		super(p.id, p.name, p.price, p.imageName, p.offX, p.offY);
	}
}
