/*
 * Saves each uncaught exception to a ".stacktrace" file in the app's files folder, then hands it
 * on to the handler that was installed before; ErrorLogger installs this handler and later uploads
 * these files.
 */
package com.teltedex.eggine.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

public class EggineExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String   TAG                      = "UNHANDLED_EXCEPTION";

	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	// constructor
	public EggineExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		defaultExceptionHandler = pDefaultExceptionHandler;
	}

	// default handler
	public void uncaughtException(Thread t, Throwable e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		// build stacktrace filename
		try {
			Random generator = new Random();
			int random = generator.nextInt(99999);
			// Version "1.2" with random 4711 gives "1.2-4711"; nextInt(99999) yields 0 to 99998,
			// so different crashes rarely share a name.
			String filename = ErrorLogger.APP_VERSION + "-" + Integer.toString(random);

			// write stacktrace to file
			BufferedWriter bos = new BufferedWriter(new FileWriter(ErrorLogger.FILES_PATH + "/" + filename + ".stacktrace"));
			
			// The first line holds the Android version and the second the phone model, in that
			// order, because submitStackTraces reads them back by position.
			bos.write(ErrorLogger.ANDROID_VERSION + "\n");
			bos.write(ErrorLogger.PHONE_MODEL + "\n");
			
			bos.write(result.toString());
			bos.flush();
			bos.close();
		} catch (Exception ebos) {
			// Write failures are only printed, so the original handler below still runs.
			ebos.printStackTrace();
		}

		// for debugging
		Log.d(TAG, result.toString());

		// call original handler
		defaultExceptionHandler.uncaughtException(t, e);
	}
}
