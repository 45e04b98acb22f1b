/*
 * Chooses a bitmap decoder by Android API level and decodes an InputStream with it.
 */
package com.teltedex.cestos2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.InputStream;

public abstract class SafeBitmapLoader {
	public static SafeBitmapLoader getLoader() {
		SafeBitmapLoader sbl = null; 
		// Build.VERSION.SDK is a string, so it is parsed; levels above CUPCAKE get the
		// density-aware loader.
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
			sbl = new NewSafeBitmapLoader();
		} else {
			sbl = new OldSafeBitmapLoader();
		}
		return sbl;
	}
	public abstract Bitmap loadBitmap(InputStream is, int density, int targetDensity);
	
	private static class NewSafeBitmapLoader extends SafeBitmapLoader {

		@Override
		public Bitmap loadBitmap(InputStream is, int density, int targetDensity) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// With both densities set, BitmapFactory scales by targetDensity/density, so 160 to
			// 240 enlarges the bitmap 1.5 times.
			opt.inDensity = density;
			opt.inTargetDensity = targetDensity;
			return BitmapFactory.decodeStream(is, null, opt);
		}
	}
	
	private static class OldSafeBitmapLoader extends SafeBitmapLoader {

		@Override
		public Bitmap loadBitmap(InputStream is, int density, int targetDensity) {
			// The density arguments are ignored here.
			return BitmapFactory.decodeStream(is, null, null);
		}
	}
	
}
