/*
 * Frame that shows an indeterminate spinner until a bitmap fetched by URL arrives, then hides the
 * spinner and shows the image centered. init builds the spinner and image children that getUrl,
 * setIcon and the fetch callback depend on, so every constructor runs it first. An optional text
 * strip can be layered along the bottom edge; gotImage reasserts its visibility once the image
 * lands.
 */
package com.teltedex.cestos2.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltedex.cestos2.utils.AsyncImage;

public class AsyncImageView extends FrameLayout
{
    public String url;
    
    public ImageView imageView;
    public TextView icon;
    public String extra;
    
    private ProgressBar loading;
    private Context c;
    
    public AsyncImageView(Context context) {
        super(context);
        init(context);
    }
    
    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init(context);
    }
    
    public AsyncImageView(Context context, String url)
    {
        super(context);
        init(context);
        getUrl(url);
    }
    
    public void setScaleType(ScaleType st)
    {
        this.imageView.setScaleType(st);
    }
    
    public void init(Context context)
    {
        this.setForegroundGravity(Gravity.CENTER);
        c=context;
        
        loading=new ProgressBar(context);
        
        loading.setIndeterminate(true);
        loading.setVisibility(View.VISIBLE);
        // The spinner is centered in the frame, and the image view stays GONE so it takes no space
        // until gotImage.
        loading.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        imageView=new ImageView(context);
        imageView.setVisibility(View.GONE);
        
        addView(loading);
        addView(imageView);
    }
    
    /**
     * Records the URL and asks AsyncImage for the bitmap. The callback forwards to gotImage, which
     * ignores a null result, so the spinner keeps showing.
     */
    public void getUrl(String url)
    {
        this.url=url;
        AsyncImage.getImage(url, new AsyncImage.AsyncImageCB() {
            public void gotImage(Bitmap bmp) {
                AsyncImageView.this.gotImage(bmp);
            }});
    }
    
    /**
     * Adds a right-aligned text strip with a translucent dark background over the bottom of the
     * frame. color is a resource id resolved through getResources().getColor, and a null txt adds
     * nothing. Each call adds a new TextView, and icon keeps only the latest one.
     */
    public void setIcon(String txt, int color)
    {
        if (txt != null)
        {
            icon=new TextView(c);
            
            icon.setText(txt);
            icon.setTextColor(getResources().getColor(color));
            icon.setBackgroundColor(0x55000000);
            icon.setGravity(Gravity.RIGHT);
            icon.setTextSize(10);
            icon.setPadding(0, 0, 4, 0);
            icon.setLayoutParams(new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            addView(icon);
        }
    }
    public void removeIcon()
    {
        removeView(icon);
    }
    
    public void gotImage(Bitmap image)
    {
        if (image != null)
        {
            // Marks the bitmap's density as 160 so drawing scales it relative to the screen
            // density. This goes through the setter chosen for the platform level.
            DensitySetter.getSetter().setDensity(image, 160);
            loading.setVisibility(View.GONE);
            imageView.setImageBitmap(image);
            imageView.setScaleType(ScaleType.CENTER);
            imageView.setVisibility(View.VISIBLE);
            if (icon != null)
                icon.setVisibility(View.VISIBLE);
        }
    }
    
    private static abstract class DensitySetter //This is so we don't get errors on android 1.5
    {
        /**
         * Picks an implementation by SDK level: above Cupcake the bitmap's density is set, and
         * otherwise setDensity does nothing. A new setter object is built on every call.
         */
        public static DensitySetter getSetter()
        {
            return (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE ? new NewDensitySetter() : new OldDensitySetter());
        }
        
        public abstract void setDensity(Bitmap b, int density);
    }
    
    private static class NewDensitySetter extends DensitySetter
    {
        public void setDensity(Bitmap b, int density)
        {
            b.setDensity(density);
        }
    }
    
    private static class OldDensitySetter extends DensitySetter
    {
        public void setDensity(Bitmap b, int density)
        {
            
        }
    }
    
}
