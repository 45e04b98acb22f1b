/*
 * Mutable 2D vector that caches its magnitude, unit normal, a perpendicular and a heading. Only
 * the constructor and reset with update true refresh those caches, so direct writes, normalize and
 * reverse leave them stale.
 */
package com.teltedex.cestos2.utils;

public class Vector
{
	public float x;
	public float y;
	
	public float mag;
	
	public float nx;
	public float ny;
	
	public float lx;
	public float ly;

	public int dir=0;

	public Vector (float px, float py)
	{
		this.x=px;
		this.y=py;
		this.getMag();
		this.getNormals();
	}
	
	public void reset(float px, float py)
	{
		this.reset(px, py, true);
	}
	
	public void reset(float px, float py, boolean update)
	{
		this.x=px;
		this.y=py;
		if (update)
		{
			this.getMag();
			this.getNormals();
		}
	}
	
	public void getMag()
	{
		// Below 0.1 the vector snaps to zero and dir keeps its old value; otherwise (0,-1) gives
		// dir 0 and (1,0) gives dir 90.
		this.mag=(float)Math.sqrt((x*x)+(y*y));
		if (this.mag < 0.1)
		{
			this.mag=0;
			this.x=0;
			this.y=0;
		}
		else
			this.dir=(int)Math.toDegrees(Math.atan2(y, x))+90;
	}
	
	public void getNormals()
	{
		if (mag > 0)
		{
			this.nx=this.x/this.mag;
			this.ny=this.y/this.mag;
		}
		else
		{
			this.nx=0;
			this.ny=0;
		}
		// The perpendicular is (ny, -nx), so normal (1,0) gives (0,-1).
		this.lx=this.ny;
		this.ly=-this.nx;
	}
	
	public float dotProduct(Vector v2)
	{
		return (this.x*v2.x)+(this.y*v2.y);
	}
	
	public void normalize()
	{
		float dist=(float)Math.sqrt((this.x*this.x)+(this.y*this.y));
		if (dist > 0)
		{
			this.x=this.x/dist;
			this.y=this.y/dist;
		}
	}
	
	public void reverse()
	{
		if (this.x != 0)
			this.x=-1*this.x;
		if (this.y != 0)
			this.y=-1*this.y;
	}
    
    public String toString() {
        return new StringBuilder().append(x).append(",").append(y).toString();
    }
}
