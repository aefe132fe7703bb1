/*
 * Abstract builder that holds the providers a DecorationBase copies in its constructor. The
 * package-private fields are set from within this package. validate fills in a default drawable
 * provider when none was given, and it has to run before the decoration is constructed.
 */
package com.jalvenex.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;

/**
 * Collects what a DecorationBase draws with. T is the concrete builder type.
 */
public abstract class DecorationBaseBuilder<T extends DecorationBaseBuilder<T>> {

	protected final Context context;
	DecorationBase.PaintProvider paintProvider;
	DecorationBase.DimensionProvider dimensionProvider;
	DecorationBase.DrawableProvider drawableProvider;

	public DecorationBaseBuilder(Context context) {
		this.context = context;
	}

	/**
	 * With neither a paint nor a drawable given, the divider is the theme's android:listDivider,
	 * or a one-pixel grey line if the theme has none.
	 */
	protected void validate() {
		if (paintProvider == null && drawableProvider == null) {
			// The attribute is resolved against the builder's context, so the default follows that
			// context's theme.
			TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
			Drawable themeDivider = a.getDrawable(0);
			a.recycle();
			if (themeDivider == null) {
				GradientDrawable line = new GradientDrawable();
				line.setColor(0x1F000000);
				line.setSize(1, 1);
				themeDivider = line;
			}
			// One Drawable instance serves every position; DecorationBase sets its bounds before
			// each draw.
			final Drawable divider = themeDivider;
			drawableProvider = new DecorationBase.DrawableProvider() {
				@Override
				public Drawable dividerDrawable(int position, RecyclerView parent) {
					return divider;
				}
			};
		}
	}
}
