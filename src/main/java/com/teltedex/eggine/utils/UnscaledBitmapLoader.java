/*
 * Decodes drawable resources at their stored pixel size. A static block picks one of two loaders
 * once, based on the platform level, and load forwards each call to that loader.
 */
package com.teltedex.eggine.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.teltedex.eggine.Eggine;

public abstract class UnscaledBitmapLoader {
	private static UnscaledBitmapLoader loader;
	
	static {
		// check API level
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
			loader = new NewUnscaledBitmapLoader();
		} else {
			loader = new OldUnscaledBitmapLoader();
		}
	}
	
	public abstract Bitmap loadBitmap(int resourceId, BitmapFactory.Options options);
	
	public static Bitmap load(int resourceId, BitmapFactory.Options options) {
		return loader.loadBitmap(resourceId, options);
	}
	
	private static class OldUnscaledBitmapLoader extends UnscaledBitmapLoader {
		public Bitmap loadBitmap(int resourceId, BitmapFactory.Options options) {
			return BitmapFactory.decodeResource(Eggine.getShared().activity.getResources(), resourceId, options);
		}
	}

	private static class NewUnscaledBitmapLoader extends UnscaledBitmapLoader {
		public Bitmap loadBitmap(int resourceId, BitmapFactory.Options options) {
			// A null argument is replaced by a fresh Options object so inScaled can be set; a
			// caller's own object is changed in place.
			if (options == null) {
				options = new BitmapFactory.Options();
			}
			
			options.inScaled = false;
			return BitmapFactory.decodeResource(Eggine.getShared().activity.getResources(), resourceId, options);
		}
	}
}
