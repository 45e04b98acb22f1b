package com.teltedex.eggine.opengl;

import android.os.Build;
import android.view.MotionEvent;

/**
 * getHandler checks the SDK once and returns a new handler on each call. Callers keep the
 * instance.
 */
public abstract class GLSurfaceViewEventHandler {
	// The MotionEvent.getAction() call changed with the new SDKs.
	// Rather than check the SDK each time you get an event,
	// the matching handler is picked once.
	
	private static class OldEventHandler extends GLSurfaceViewEventHandler {
		@Override
		public int getEventAction(MotionEvent event) {
			return event.getAction();
		}
	}
	
	private static class NewEventHandler extends GLSurfaceViewEventHandler {
		@Override
		public int getEventAction(MotionEvent event) {
			// Keep only the action bits and drop the pointer index packed above them.
			return event.getAction() & MotionEvent.ACTION_MASK;
		}
	}

	public static final GLSurfaceViewEventHandler getHandler() {
		// Build.VERSION.SDK is a string, so it is parsed before comparing.
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE) {
			return new NewEventHandler();
		} else {
			return new OldEventHandler();
		}
	}
	
	// This is the only method any event handler has to implement.
	public abstract int getEventAction(MotionEvent event);
}
