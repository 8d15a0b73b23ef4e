/*
 * A FrameLayout that lets normal measurement choose the width, then replaces the height with width
 * divided by an aspect ratio. The ratio comes from the keepAspect XML attribute, from setAspect at
 * runtime, or stays 1, which gives a square.
 */
package br.com.qualerio.progress.presentation.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import br.com.qualerio.progress.R;

public class KeepAspectLayout extends FrameLayout {
	private static final String TAG = "KeepAspectView";

	private float aspect = 1;

	public KeepAspectLayout(Context context) {
		super(context);
	}

	public KeepAspectLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getAspectFromAttributes(attrs);
	}

	public KeepAspectLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAspectFromAttributes(attrs);
	}

	/**
	 * The value is only stored here; the next onMeasure pass applies it.
	 */
	public void setAspect(final float aspect) {
		this.aspect = aspect;
	}
	
	private void getAspectFromAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KeepAspectLayout, 0, 0);
        try {
            // The default of 1 gives a square.
            aspect = a.getFloat(R.styleable.KeepAspectLayout_keepAspect, 1);
        } finally {
            a.recycle();
        }
    }

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setChildrenDrawingCacheEnabled(false);

		// Height follows the measured width scaled by the aspect ratio.
		final int width = getMeasuredWidth();
		// Example: a width of 300 with aspect 1.5 gives round(200.0) = 200, and aspect 0.5 gives
		// 600.
		final int height = Math.round(width / aspect);
		setMeasuredDimension(width, height);
	}
}
