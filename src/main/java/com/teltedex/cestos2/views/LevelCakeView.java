/*
 * Draws a cake topped with candle digit images spelling the level: a ones candle, plus a tens
 * candle to its left for levels of ten or more. setLevel stores the level and reloads the bitmaps
 * from resources by name. They are also reloaded when the view enters a window and recycled when
 * it leaves. The view measures as cm.dtp(136) by cm.dtp(160), scaled down to fit.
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
import com.teltedex.cestos2.R;

public class LevelCakeView extends View
{
    private Resources r;
    private CestosManager cm;
    private int level;
    private Paint paint;
    
    private Bitmap background;
    private Bitmap candle1;
    private Bitmap candle2;
    
    private float scale;
    
    public LevelCakeView(Context context)
    {
        super(context);
        cm=CestosManager.getShared();
        level=1;
        paint=new Paint();
        background=null;
        candle1=null;
        candle2=null;
        scale=1.0f;
        
        init(context);
    }
    
    public LevelCakeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        cm=CestosManager.getShared();
        level=1;
        paint=new Paint();
        background=null;
        candle1=null;
        candle2=null;
        scale=1.0f;
        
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
    
    /**
     * The null checks let this run when some or all bitmaps were never loaded.
     */
    public void releaseImages()
    {
        if (background != null)
        {
            background.recycle();
            background=null;
        }
        if (candle1 != null)
        {
            candle1.recycle();
            candle1=null;
        }
        if (candle2 != null)
        {
            candle2.recycle();
            candle2=null;
        }
        System.gc();
    }
    
    public void loadImages()
    {
        this.releaseImages();
        background=BitmapFactory.decodeResource(r, R.drawable.cake);
        // Ones digit candle, plus a tens digit candle for two-digit levels
        candle1=BitmapFactory.decodeResource(
                r, r.getIdentifier("com.teltedex.cestos2:drawable/candle"+(level%10),null,null));
        // Level 23 loads candle3 into candle1 and, since 23/10 is 2, candle2 into candle2, while
        // level 7 loads only candle7. Dropping below ten leaves candle2 null, because
        // releaseImages cleared it.
        if (level >= 10)
        {
            candle2=BitmapFactory.decodeResource(
                    r, r.getIdentifier("com.teltedex.cestos2:drawable/candle"+(level/10),null,null));
        }
        
        this.requestLayout();
        this.invalidate();
    }
    
    public void setLevel(int level)
    {
        this.level=level;
        this.loadImages();
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // Each ratio is taken separately and the smaller one, capped at 1, scales both sides. For
        // example, with those at 136 and 160 px and 68 by 200 offered, scale is 0.5 and the view
        // measures 68 by 80.
        float xmult = (float)width/(float)cm.dtp(136);
        float ymult = (float)height/(float)cm.dtp(160);
        
        scale=Math.min((float)1, Math.min(xmult, ymult));
        
        setMeasuredDimension(
                (int)((float)cm.dtp(136)*scale),
                (int)((float)cm.dtp(160)*scale)
                );
    }
    
    /**
     * setfil sets bit 2 in paint flags while the canvas is scaled, and remfil clears it.
     */
    PaintFlagsDrawFilter setfil=new PaintFlagsDrawFilter(0, 2);
    PaintFlagsDrawFilter remfil=new PaintFlagsDrawFilter(2, 0);
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (this.scale != 1.0f)
        {
            canvas.scale(scale, scale);
            canvas.setDrawFilter(setfil);
        }
        
        // The cake is drawn only once a candle has loaded. The base sits cm.dtp(44) down to leave
        // room for the candles above it.
        if (candle1 != null || candle2 != null)
        {
           canvas.drawBitmap(background, 0, cm.dtp(44), paint);
           if (candle1 != null)
           {
               // With two digits the tens candle goes at cm.dtp(45) and the ones candle at
               // cm.dtp(60). A lone candle sits between them at cm.dtp(53).
               if (candle2 != null)
               {
                   canvas.drawBitmap(candle2, cm.dtp(45), 0, paint);
                   canvas.drawBitmap(candle1, cm.dtp(60), 0, paint);
               }
               else
               {
                   canvas.drawBitmap(candle1, cm.dtp(53), 0, paint);
               }
           }
           
           if (this.scale != 1.0f)
               canvas.setDrawFilter(remfil);
        }
    }
}
