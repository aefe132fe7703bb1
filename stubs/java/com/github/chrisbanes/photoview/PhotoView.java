/*
 * Stand-in for the PhotoView library view (com.github.chrisbanes.photoview.PhotoView), which is not
 * served from Maven Central. It keeps only what the app and its layouts use (the layout
 * constructors; setImageBitmap is the support library's) and shows the whole image, centred, as
 * an AppCompatImageView.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Unlike the library's PhotoView, no pinch or double-tap zoom is handled.
 */
public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The full image fits the view at first, as the library shows it before any zoom.
        setScaleType(ScaleType.FIT_CENTER);
    }
}
