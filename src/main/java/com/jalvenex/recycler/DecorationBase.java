/*
 * Base RecyclerView item decoration that draws one divider per attached child, with either a
 * drawable or a paint taken from providers the builder collected. Subclasses supply the geometry:
 * getItemRect says where to draw and setItemOffsets reserves the space. RecyclerView calls
 * getItemOffsets during layout and onDraw before drawing the children, so dividers lie beneath
 * item content.
 */
package com.jalvenex.recycler;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base of the item decorations: it reserves each item's offsets and draws one divider per visible
 * item, either a drawable stretched over the item's rect or a line along it with a paint. Where
 * the rect and the offsets lie is up to the subclass.
 */
public abstract class DecorationBase extends RecyclerView.ItemDecoration {

	protected enum DecorationType {
		DRAWABLE, PAINT
	}

	protected DecorationType type;
	protected PaintProvider paintProvider;
	protected DimensionProvider dimensionProvider;
	protected DrawableProvider drawableProvider;

	/**
	 * The builder must have passed validate(), so it holds a paint or a drawable provider.
	 */
	protected DecorationBase(DecorationBaseBuilder<?> builder) {
		this.paintProvider = builder.paintProvider;
		this.dimensionProvider = builder.dimensionProvider;
		this.drawableProvider = builder.drawableProvider;
		// A paint provider wins: if both were given, the drawable is never used. With neither,
		// drawableProvider would be null, which is why validate must have filled it in.
		this.type = paintProvider != null ? DecorationType.PAINT : DecorationType.DRAWABLE;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Only attached children are visited, so drawing cost follows the visible items, not the
		// adapter size.
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			// A child being removed has no adapter position any more.
			if (position == RecyclerView.NO_POSITION) continue;

			Rect rect = getItemRect(position, parent, child);
			if (type == DecorationType.DRAWABLE) {
				Drawable drawable = drawableProvider.dividerDrawable(position, parent);
				// The same Drawable may serve every position, so its bounds are set again before
				// each draw.
				drawable.setBounds(rect);
				drawable.draw(c);
			} else {
				// The line runs from (left, top) to (right, bottom). A rect with top = bottom = 40
				// gives a horizontal line at y 40.
				c.drawLine(rect.left, rect.top, rect.right, rect.bottom, paintProvider.dividerPaint(position, parent));
			}
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// Unlike onDraw, this passes the position on without a check, so setItemOffsets can
		// receive RecyclerView.NO_POSITION (-1) for a child being removed.
		setItemOffsets(outRect, parent.getChildAdapterPosition(view), parent);
	}

	/**
	 * Where the divider of the item at position is drawn.
	 */
	protected abstract Rect getItemRect(int position, RecyclerView parent, View child);

	/**
	 * The space kept around the item at itemPosition for its divider.
	 */
	protected abstract void setItemOffsets(Rect outRect, int itemPosition, RecyclerView parent);

	public interface PaintProvider {
		Paint dividerPaint(int position, RecyclerView parent);
	}

	public interface DimensionProvider {
		int dividerSize(int position, RecyclerView parent);
	}

	public interface DrawableProvider {
		Drawable dividerDrawable(int position, RecyclerView parent);
	}
}
