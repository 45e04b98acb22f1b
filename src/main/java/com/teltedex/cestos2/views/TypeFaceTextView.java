/*
 * Each of the three constructors, covering creation from code and from XML with or without a
 * style, sets the typeface from Holder after the superclass setup.
 */
package com.teltedex.cestos2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltedex.cestos2.Holder;

/** A TextView drawn in the game's typeface. */
public class TypeFaceTextView extends TextView {
	public TypeFaceTextView(Context context) {
		super(context);
		setTypeface(Holder.loadTypeface(context));
	}

	public TypeFaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Holder.loadTypeface(context));
	}

	public TypeFaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeface(Holder.loadTypeface(context));
	}
}
