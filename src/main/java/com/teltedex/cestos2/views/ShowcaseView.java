/*
 * Draws a showcase background sized for a number of slots and places collectable images at fixed
 * slot positions on it. setShowcase stores the slot count, the slot coordinates from
 * Conf.slotsForShowcase and the collectables, then reloads. Images are also reloaded when the view
 * enters a window and recycled when it leaves. Active collectables fill slots in order through
 * asynchronous ImageManager callbacks, and onDraw paints whatever has arrived, within a
 * cm.dtp(182) by cm.dtp(208) box scaled down to fit.
 */
package com.teltedex.cestos2.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.Conf;
import com.teltedex.cestos2.ImageManager;
import com.teltedex.cestos2.utils.Collectable;
import com.teltedex.eggine.utils.Point;

public class ShowcaseView extends View
{
    private Resources r;

    private CestosManager cm;
    private Paint paint;

    private int numSlots;
    private Bitmap background;
    private Bitmap [] images;
    private Point [] slots;
    private Collectable [] collectables;
    
    private float scale;
    
    public ShowcaseView(Context context)
    {
        super(context);
        cm=CestosManager.getShared();
        paint=new Paint();
        // One slot selects the showcase_1 background until setShowcase runs.
        numSlots=1;
        background=null;
        images=null;
        slots=null;
        collectables=null;
        
        scale=1.0f;
        
        init(context);
    }
    
    public ShowcaseView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        cm=CestosManager.getShared();
        paint=new Paint();
        numSlots=1;
        background=null;
        images=null;
        slots=null;
        collectables=null;
        
        scale=1.0f;

        init(context);
    }
    
    public void init(Context context)
    {
        this.r=context.getResources();
        // Antialiasing and dithering apply to every bitmap drawn with this paint.
        paint.setAntiAlias(true);
        paint.setDither(true);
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
        if (background != null)
        {
            background.recycle();
            background=null;
        }
        if (this.images != null)
        {
            for (int i=0;i<images.length;i++)
            {
                if (images[i] != null)
                {
                    images[i].recycle();
                    images[i]=null;
                }
            }
        }
        System.gc();
    }
    
    private void loadImages()
    {
        this.releaseImages();
        // A fresh array each load; each callback writes into the array of its own load, so one
        // from an earlier load never reaches the current one.
        this.images=new Bitmap [numSlots];
        final Bitmap[] loading=this.images;
        // The background name is built from the slot count, so 3 slots loads showcase_3.
        background=BitmapFactory.decodeResource(r, r.getIdentifier("com.teltedex.cestos2:drawable/showcase_"+numSlots, null, null));
        // Inactive collectables are skipped without using a slot, so with entries active,
        // inactive, active, the third goes to slot 1. Requests stop once slots.length images are
        // asked for; setShowcase sets slots together with collectables, which keeps slots non-null
        // here.
        if (collectables != null)
        {
            int i=0;
            for (Collectable c : collectables)
            {
                if (c.active)
                {
                    final int slot=i;
                    ImageManager.getImage(c.imageName, new ImageManager.GotImageCB() {
                        public void gotImage(Bitmap image) {
                            loading[slot]=image;
                            postInvalidate();
                        }});
                    if (++i >= slots.length)
                        break;
                }
            }
        }
        this.requestLayout();
        this.invalidate();
    }
    
    public void setShowcase(int n, Collectable [] c)
    {
        this.numSlots=n;
        this.slots=Conf.slotsForShowcase(n);
        this.collectables=c;
        
        this.loadImages();
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // scale is the smallest of 1, width over cm.dtp(182) and height over cm.dtp(208). For
        // example, with those at 182 and 208 px and 91 by 400 offered, scale is 0.5 and the view
        // measures 91 by 104.
        float xmult = (float)width/(float)cm.dtp(182);
        float ymult = (float)height/(float)cm.dtp(208);
        
        scale=Math.min((float)1, Math.min(xmult, ymult));
        
        setMeasuredDimension(
                (int)((float)cm.dtp(182)*scale),
                (int)((float)cm.dtp(208)*scale)
                );
    }
    
    private static final PaintFlagsDrawFilter setfil=new PaintFlagsDrawFilter(0, 2);
    private static final PaintFlagsDrawFilter remfil=new PaintFlagsDrawFilter(2, 0);
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Neither the canvas scale nor the draw filter is applied until the background has
        // decoded, and the filter is reset only inside this branch.
        if (background != null)
        {
            if (this.scale != 1.0f)
            {
                canvas.scale(scale, scale);
                canvas.setDrawFilter(setfil);
            }
            
            canvas.drawBitmap(background, 0, 0, paint);
            if (this.images != null)
            {
                int i=0;
                // i advances for empty entries too, so each bitmap keeps its slot's position while
                // others are still loading. Slot coordinates are truncated to int before passing
                // through cm.dtp.
                for (Bitmap b : images)
                {
                    if (b != null)
                    {
                        canvas.drawBitmap(
                                b,
                                cm.dtp((int)slots[i].x),
                                cm.dtp((int)slots[i].y),
                                paint);
                    }
                    i++;
                }
            }
            
            if (this.scale != 1.0f)
                canvas.setDrawFilter(remfil);
        }
    }
}
