/*
 * A RecyclerView decoration that reserves a gap below each item and computes the rectangle where
 * that item's divider is drawn. Divider thickness comes from the first provider set on
 * DecorationBase: paint, then dimension, then drawable. Leading and trailing horizontal insets
 * come from a SizeProvider, which the Builder sets to zero on both sides.
 */
package com.jalvenex.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerDecoration extends DecorationBase {

	private SizeProvider sizeProvider;

	protected DividerDecoration(Builder builder) {
		super(builder);
		this.sizeProvider = builder.defaultSizeProvider;
	}

	/**
	 * The span runs from the parent's left padding to its right padding, inset by the
	 * SizeProvider. It is shifted by the child's translation so dividers follow animated items.
	 * Example: child bottom 100, bottom margin 4, size 6. A drawable gives top 104 and bottom 110.
	 * Otherwise you get a zero-height line at 107, the middle of the gap, for a stroked paint.
	 */
	@Override
	protected Rect getItemRect(int position, RecyclerView parent, View child) {
		Rect rect = new Rect(0, 0, 0, 0);
		int translationX = (int) ViewCompat.getTranslationX(child);
		int translationY = (int) ViewCompat.getTranslationY(child);
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

		rect.left = parent.getPaddingLeft() + sizeProvider.getLeadingSize(position, parent) + translationX;
		rect.right = parent.getWidth() - parent.getPaddingRight() - sizeProvider.getTrailingSize(position, parent) +  translationX;

		int dividerSize = getDividerSize(position, parent);
		if (type == DecorationType.DRAWABLE) {
			rect.top = child.getBottom() + params.bottomMargin + translationY;
			rect.bottom = rect.top + dividerSize;
		} else {
			rect.top = child.getBottom() + params.bottomMargin + dividerSize / 2 + translationY;
			rect.bottom = rect.top;
		}

		return rect;
	}

	/**
	 * The bottom offset equals the divider size, so the rectangle from getItemRect fits inside the
	 * reserved gap.
	 */
	@Override
	protected void setItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
		outRect.set(0, 0, 0, getDividerSize(itemPosition, parent));
	}

	/**
	 * Paint uses its stroke width and a drawable its intrinsic height. With no provider set there
	 * is no size, so a RuntimeException is thrown.
	 */
	private int getDividerSize(int position, RecyclerView parent) {

		if (paintProvider != null) {
			return (int) paintProvider.dividerPaint(position, parent).getStrokeWidth();
		} else if (dimensionProvider != null) {
			return dimensionProvider.dividerSize(position, parent);
		} else if (drawableProvider != null) {
			return drawableProvider.dividerDrawable(position, parent).getIntrinsicHeight();
		} else {
			throw new RuntimeException("failed to get size");
		}
	}

	public static class Builder extends DecorationBaseBuilder<Builder> {

        /**
         * Both insets are zero, so by default the divider spans the parent's full width between
         * its paddings.
         */
        private SizeProvider defaultSizeProvider = new SizeProvider() {
			@Override
			public int getLeadingSize(int position, RecyclerView parent) {
				return 0;
			}

			@Override
			public int getTrailingSize(int position, RecyclerView parent) {
				return 0;
			}
		};

		public Builder(Context context) {
			super(context);
		}

		/**
		 * validate() runs before construction, so the checks in DecorationBaseBuilder apply to
		 * every decoration built here.
		 */
		public DividerDecoration build() {
			validate();
			return new DividerDecoration(this);
		}
	}

	public interface SizeProvider {
		int getLeadingSize(int position, RecyclerView parent);
		int getTrailingSize(int position, RecyclerView parent);
	}
}
