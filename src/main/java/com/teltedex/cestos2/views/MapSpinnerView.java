/*
 * Animates the choice of a minigame icon. setMode stores the chosen icon index and the menu to
 * notify, reloads all icon bitmaps and starts flicker. flicker reschedules itself with postDelayed
 * and advances flickerCount each step, while onDraw reads flickerCount, lastShown and mode to
 * decide what to show. The menu hears pickedMap when the random phase ends and spinnerDone when
 * the blinking ends.
 */
package com.teltedex.cestos2.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.activities.PregameMenu;
import com.teltedex.cestos2.minigames.Minigames;
import com.teltedex.eggine.Eggine;

public class MapSpinnerView extends View
{
    private Resources r;
    private CestosManager cm;
    private int lastShown;
    private int mode;
    private PregameMenu menu;
    private int flickerCount;
    private Paint paint;
    
    private Bitmap [] icons;
    
    public MapSpinnerView(Context context)
    {
        super(context);
        cm=CestosManager.getShared();
        lastShown=0;
        mode=0;
        menu=null;
        // -1 means no animation has started, so onDraw draws nothing.
        flickerCount=-1;
        paint=new Paint();
        icons=new Bitmap [Minigames.gameIcons.length];
        
        init(context);
    }
    
    public MapSpinnerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        cm=CestosManager.getShared();
        lastShown=0;
        mode=0;
        menu=null;
        flickerCount=-1;
        paint=new Paint();
        icons=new Bitmap [Minigames.gameIcons.length];
        
        init(context);
    }
    
    public void init(Context context)
    {
        r=context.getResources();
    }
    
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        loadImages();
    }
    
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        releaseImages();
    }
    
    private void releaseImages()
    {
        for (int i=0;i<Minigames.gameIcons.length;i++)
        {
            if (icons[i] != null)
            {
                icons[i].recycle();
                icons[i]=null;
            }
        }
        System.gc();
    }
    
    private void loadImages()
    {
        this.releaseImages();
        for (int i=0;i<Minigames.gameIcons.length;i++)
        {
            icons[i]=BitmapFactory.decodeResource(r, Minigames.gameIcons[i]);
        }
        
        this.requestLayout();
        this.invalidate();
    }
    
    public void setMode(int mode, PregameMenu menu)
    {
        flickerCount=0;
        this.menu=menu;
        this.mode=mode;
        this.loadImages();
        this.flicker();
    }
    
    /**
     * Steps 0 to 15 show random icons, step 16 reports the pick, and steps 16 to 22 blink the
     * chosen icon.
     */
    private static final int MAX_FLICKERS=16;
    
    // Shows random icons with growing delays, then blinks the chosen map before finishing
    public void flicker()
    {
        int random;
        long delay;
        
        if (flickerCount < MAX_FLICKERS)
        {
            while (true)
            {
                // Rerolls until the index differs from the previous one, so consecutive frames
                // never repeat an icon.
                random=Eggine.getShared().rand.nextInt(Minigames.gameIcons.length-1);
                if (random != lastShown)
                    break;
            }
            lastShown=random;
            // The delay grows with the square of the step: 100 ms at step 0, 200 at step 10 and
            // 325 at step 15.
            delay=(long)(100+(flickerCount*flickerCount));
        }
        else
        {
            // pickedMap fires once, on the call where flickerCount is 16.
            if (flickerCount == MAX_FLICKERS && menu != null)
                menu.pickedMap();
            
            // Each delay pairs with what onDraw shows after the increment. An even step leaves an
            // odd count and a blank frame for 200 ms, and an odd step leaves the chosen icon up
            // for 500 ms.
            delay=500;
            if (flickerCount%2 == 0)
                delay=200;
            
            // Step 22 ends the chain: nothing more is posted and the menu is told the spinner is
            // done. The count then rests at 23, an odd value, so the icon stays hidden.
            if (flickerCount > 21)
            {
                delay=-1;
                if (menu != null)
                    menu.spinnerDone();
            }
        }
        
        flickerCount++;
        
        if (delay != -1)
        {
            this.postDelayed(new Runnable() {
                public void run()
                {
                    flicker();
                }}, delay);
        }
        
        this.postInvalidate();
        
    }
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (flickerCount >= 0)
        {
            Bitmap icon;
            
            // During the random phase the last picked icon is drawn; afterwards only even counts
            // draw the chosen icon, which produces the blink.
            if (flickerCount < MAX_FLICKERS)
            {
                icon=icons[lastShown];
                canvas.drawBitmap(icon, cm.dtp(10), cm.dtp(6), paint);
            }
            else
            {
                if (flickerCount%2 == 0)
                {
                    icon=icons[mode];
                    canvas.drawBitmap(icon, cm.dtp(10), cm.dtp(5), paint);
                }
            }
        }
    }
}
