package com.teltedex.eggine;

import android.os.Build;
import android.view.MotionEvent;

import com.teltedex.eggine.handlers.InputHandler;

/**
 * Class to handle touch events, passing them on to the shared Eggine's InputHandler.
 * 
 */
public abstract class TouchHandler {
	/**
	 * Looks at the current Android environment an decides if it should
	 * return a handler that supports multi touch, or one that does not.
	 * @return TouchHandler
	 */
	public static final TouchHandler getHandler() {
		// The choice is made from the SDK string; a level above 5 gets the multi-touch handler.
		return Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR ? new MultiTouchHandler() : new SingleTouchHandler();
	}

	/**
	 * Called upon a touch event.
	 * @param eventAction
	 * @param x x coordinate of touch
	 * @param y y coordinate of touch
	 */
	public abstract void onTouch(int eventAction, int x, int y);
	
	/**
	 * Implementation of TouchHandler for Android API levels above 5
	 */
	private static class MultiTouchHandler extends TouchHandler {
		/**
		 * Reads the shared input handler on every event, so changing it takes effect at once;
		 * events are dropped while it is null.
		 */
		public void onTouch(int eventAction, int x, int y) {
			Eggine egg = Eggine.getShared();
			InputHandler inputHandler = egg.inputHandler;
			if(inputHandler == null)
				return;
			
			// A second pointer going down is reported as a double touch, with no coordinates.
			if(eventAction == MotionEvent.ACTION_POINTER_DOWN)
				inputHandler.onDoubleTouch();
			else if(eventAction == MotionEvent.ACTION_DOWN)
				inputHandler.onTouchDown(x,y);
			else if(eventAction == MotionEvent.ACTION_MOVE)
				inputHandler.onTouchMove(x,y);
			else if(eventAction == MotionEvent.ACTION_UP)
				inputHandler.onTouchUp(x,y);
		}	
	}
	
	/**
	 * Implementation of TouchHandler for Android API level 5 and below
	 */
	private static class SingleTouchHandler extends TouchHandler {
		/**
		 * Only down, move and up are passed on; any other action is ignored.
		 */
		public void onTouch(int eventAction, int x, int y) {
			Eggine egg = Eggine.getShared();
			InputHandler inputHandler = egg.inputHandler;
			if(inputHandler == null)
				return;
			
			if(eventAction == MotionEvent.ACTION_DOWN)
				inputHandler.onTouchDown(x,y);
			else if(eventAction == MotionEvent.ACTION_MOVE)
				inputHandler.onTouchMove(x,y);
			else if(eventAction == MotionEvent.ACTION_UP)
				inputHandler.onTouchUp(x,y);
		}
	}
}
