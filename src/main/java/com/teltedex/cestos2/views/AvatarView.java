/*
 * Composes an avatar from layered bitmaps: a colour layer, a fixed marble base drawn over it, then
 * texture, mouth, eyes, extras and hats in that order. Layers past the first draw only after
 * setCustomizations, because onDraw takes their offsets from activeCustomizations, which only that
 * method allocates. Layer bitmaps arrive through ImageManager callbacks that fill their category's
 * slot and repaint. They are recycled when the view leaves the window and requested again when it
 * returns.
 */
package com.teltedex.cestos2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.ImageManager;
import com.teltedex.cestos2.R;
import com.teltedex.cestos2.utils.Customization;

import java.util.ArrayList;
import java.util.HashMap;

public class AvatarView extends View
{
    private CestosManager cm;
    private Paint paint;

    private Bitmap background;
    private Bitmap [] images;
    
    /**
     * Category keys in paint order. Each key's index is also its slot in images and
     * activeCustomizations.
     */
    private static final String [] drawOrder=new String []
            {"COLOR", "TEXTURE", "MOUTH", "EYES", "EXTRAS", "HATS"};
    private HashMap <String, ArrayList <Customization> > customizations;
    private Customization [] activeCustomizations;
    
    private float scale;
    
    public AvatarView(Context context)
    {
        super(context);
        cm=CestosManager.getShared();
        paint=new Paint();
        background=null;
        images=new Bitmap [drawOrder.length];

        scale=1.0f;
        
        init(context);
    }
    
    public AvatarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        cm=CestosManager.getShared();
        paint=new Paint();
        background=null;
        images=new Bitmap [drawOrder.length];
        
        scale=1.0f;
        
        init(context);
    }
    
    public void init(Context context)
    {
        this.background=BitmapFactory.decodeResource(context.getResources(), R.drawable.marble_base);
    }
    
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        loadImages();
    }
    
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        this.releaseImages();
    }
    
    /**
     * Recycles and clears the layer bitmaps only; the base bitmap is kept, since init decodes it
     * once.
     */
    private void releaseImages()
    {
        for (int i=0;i<images.length;i++)
        {
            if (images[i] != null)
            {
                images[i].recycle();
                images[i]=null;
            }
        }
        System.gc();
    }
    
    /**
     * Requests one image per category, and the first active entry in each list wins. A slot with
     * no active entry stays null, except the colour slot, which falls back to a default image.
     * Loads finish asynchronously, so the slots are empty when this returns and each callback
     * repaints when its bitmap lands.
     */
    private void loadImages()
    {
        this.releaseImages();

        for (int i=0;i<drawOrder.length;i++)
        {
            // The loop values are copied into finals so each callback captures its own slot index.
            final int drawSlot=i;
            final String cat=drawOrder[i];
            boolean foundCust=false;
            
            if (customizations != null)
            {
                ArrayList <Customization> category=customizations.get(cat);
                if (category != null && category.size() > 0)
                {
                    for (Customization c : customizations.get(cat))
                    {
                        if (c.active)
                        {
                            activeCustomizations[i]=c;
                            ImageManager.getImage(c.imageName, new ImageManager.GotImageCB() {
                                public void gotImage(Bitmap image) {
                                    images[drawSlot]=image;
                                    postInvalidate();
                                }});
                            foundCust=true;
                            break;
                        }
                    }
                }
                
            }
            
            // Fall back to the default color when none is active
            if (i == 0 && !foundCust)
            {
                ImageManager.getImage("color_cyan.png", new ImageManager.GotImageCB() {
                    public void gotImage(Bitmap image) {
                        images[drawSlot]=image;
                        postInvalidate();
                    }});
            }
            
        }

        this.requestLayout();
        this.invalidate();
        
    }
    
    public void setCustomizations(HashMap <String, ArrayList <Customization> > c)
    {
        customizations=c;
        activeCustomizations=new Customization [drawOrder.length];
        loadImages();
    }
    
    /**
     * Shrinks to fit but never grows: scale is the smallest of 1, width over cm.dtp(192) and
     * height over cm.dtp(192). For example, with cm.dtp(192) at 384 and 288 by 500 offered, scale
     * is 0.75 and the view measures 288 by 288.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        float xmult = (float)width/(float)cm.dtp(192);
        float ymult = (float)height/(float)cm.dtp(192);
        
        scale=Math.min((float)1, Math.min(xmult, ymult));
        
        setMeasuredDimension(
                (int)((float)cm.dtp(192)*scale),
                (int)((float)cm.dtp(192)*scale)
                );
    }
    
    /**
     * setfil clears no paint flags and sets bit 2, and remfil clears bit 2 again. Both are used
     * only while the canvas is scaled.
     */
    private static final PaintFlagsDrawFilter setfil=new PaintFlagsDrawFilter(0, 2);
    private static final PaintFlagsDrawFilter remfil=new PaintFlagsDrawFilter(2, 0);
    
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (this.scale != 1.0f)
        {
            canvas.scale(scale, scale);
            canvas.setDrawFilter(setfil);
        }
        
        if (images != null)
        {
            if (images[0] != null)
                canvas.drawBitmap(images[0], cm.dtp(33), cm.dtp(33), paint);
            canvas.drawBitmap(background, cm.dtp(32), cm.dtp(32), paint);
            
            for (int i=1;i<drawOrder.length;i++)
            {
                // activeCustomizations[i] supplies the layer's offsets, which pass through cm.dtp
                // like the fixed positions.
                if (images[i] != null && activeCustomizations[i] != null)
                {
                    canvas.drawBitmap(images[i], cm.dtp(activeCustomizations[i].offX), cm.dtp(activeCustomizations[i].offY), paint);
                }
            }
        }
        
        if (this.scale != 1.0f)
            canvas.setDrawFilter(remfil);
    }
}
