/*
 * Converts each touch into game coordinates and passes it, with its action code, to the shared
 * engine's touch handler. The call happens right away on the UI thread, or is queued onto the GL
 * thread when the engine asks for safe touch events. Both constructors draw through an
 * EggineRenderer.
 */
package com.teltedex.eggine.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.teltedex.eggine.Eggine;

/**
 * This SurfaceView listens for touch events, and loads the shared {@link Eggine} instance.
 *  It draws using the {@link EggineRenderer}.
 */
public class EggineGLSurfaceView extends GLSurfaceView {
    private Eggine egg = Eggine.getShared();
    private GLSurfaceViewEventHandler eventHandler = GLSurfaceViewEventHandler.getHandler();
    EggineRenderer renderer = new EggineRenderer();

    public EggineGLSurfaceView(Context context) {
        super(context);
        setRenderer(renderer);
    }
    public EggineGLSurfaceView(Context context, AttributeSet attr) {
    	super(context, attr);
    	setRenderer(renderer);
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	requestFocus();
    	
    	final int eventAction = eventHandler.getEventAction(event);
    	float eventX = event.getX();
		// Y is flipped so that it grows upward from the bottom. Offset and scale then map screen
		// pixels to game units; for example, with offset 0 and scale 2, a touch at x=300 gives
		// 150.
		float eventY = Eggine.screenHeight - event.getY();
		final int x = (int)((eventX - Eggine.screenOffsetX) / Eggine.screenScaleX);
		final int y = (int)((eventY - Eggine.screenOffsetY) / Eggine.screenScaleY);
    	if (egg.useSafeTouchEvents) {
    		// Deliver the touch on the GL thread
    		queueEvent(new Runnable() {
	        	@Override
	        	public void run() {
	        		egg.touchHandler.onTouch(eventAction, x, y);
	        	}
	        });
    	} else {
    		egg.touchHandler.onTouch(eventAction, x, y);
    	}
        // Returning true consumes every touch.
        return true;
    }
}
