/*
 * ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads adjust
 * flags, an optional ancestor id and width and height ratios from XML attributes into final
 * fields. onMeasure derives a content box from the incoming measure specs and may cap it by a
 * fraction of the named ancestor's size. It then scales the drawable's intrinsic size into that
 * box along the adjusted axes and passes exact specs to ImageView.
 */
package com.pelririx.ostspidermansongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final double heightRatio;
	private final int parentId;
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final double widthRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs,
			final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// The adjust attribute is a flag set: bit 1 adjusts width, bit 2 adjusts height, and the value 3
		// adjusts both.
		this.adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// A value of -1 means no ancestor cap, and onMeasure then skips the parent search.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0; if both stay at 1.0, the ancestor cap is skipped even when
		// parentId is set.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Returns the TypedArray to the pool. It must not be read after this, which is why every
		// field is copied out first.
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingSpace = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingVertical = this.getPaddingTop()
				+ this.getPaddingBottom();
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingSpace;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingVertical;
		if (this.parentId != -1
				&& (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Walk up the view ancestors only; the root's parent is not a View
			for (View parent = (this.getParent() instanceof View) ? (View) this.getParent() : null; parent != null;
					parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null) {
				if (parent.getId() == this.parentId) {
					final ViewGroup.LayoutParams params = parent
							.getLayoutParams();
					if (params != null) {
						double parentDesiredWidth = -1.0;
						double parentDesiredHeight = -1.0;
						// A positive layout width is a fixed size and is preferred. MATCH_PARENT
						// and WRAP_CONTENT are negative, so for those the ancestor's last measured
						// width is used instead. Example: width 400, widthRatio 0.5 and horizontal
						// padding 20 give 180.
						if (params.width > 0) {
							parentDesiredWidth = params.width * this.widthRatio
									- paddingSpace;
						} else {
							parentDesiredWidth = parent.getMeasuredWidth()
									* this.widthRatio - paddingSpace;
						}
						if (params.height > 0) {
							parentDesiredHeight = params.height
									* this.heightRatio - paddingVertical;
						} else {
							parentDesiredHeight = parent.getMeasuredHeight()
									* this.heightRatio - paddingVertical;
						}
						// The cap only shrinks: it applies only when it is positive and smaller
						// than the size taken from the spec.
						desiredHeight = ((parentDesiredHeight > 0.0 && desiredHeight > parentDesiredHeight) ? parentDesiredHeight
								: desiredHeight);
						desiredWidth = ((parentDesiredWidth > 0.0 && desiredWidth > parentDesiredWidth) ? parentDesiredWidth
								: desiredWidth);
						break;
					}
					// Stops at the first ancestor with a matching id, whether or not that ancestor
					// had layout params.
					break;
				}
			}
		}
		final Drawable image = this.getDrawable();
		if (image != null) {
			if (this.adjustWidth && this.adjustHeight) {
				final double imageWidth = image.getIntrinsicWidth();
				final double imageHeight = image.getIntrinsicHeight();
				if (imageWidth > 0.0 && imageHeight > 0.0) {
					// Uses the smaller scale so the image fits inside both dimensions. Example: a
					// 300x300 box and a 100x50 image give scales 3 and 6; the smaller is 3, so the
					// content is 300x150.
					final double widthRatio = Math.abs(desiredWidth
							/ imageWidth);
					final double heightRatio = Math.abs(desiredHeight
							/ imageHeight);
					final double whichIsSmaller = Math.min(widthRatio,
							heightRatio);
					// Adding 0.5 before the int cast rounds to the nearest value for non-negative
					// results.
					final int mW = (int) (imageWidth * whichIsSmaller + 0.5);
					final int mH = (int) (imageHeight * whichIsSmaller + 0.5);
					// Padding is added back because mW and mH cover content only.
					super.onMeasure(MeasureSpec.makeMeasureSpec(mW + paddingSpace, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(mH + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				final double imageWidth = image.getIntrinsicWidth();
				if (imageWidth > 0.0) {
					// Height follows width at the image's proportions, and the width spec passes
					// through unchanged. Example: a desired width of 200 and a 100x50 image give a
					// height of 100.
					final int mH = (int) (desiredWidth * image.getIntrinsicHeight() / imageWidth + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mH + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					// A drawable with no intrinsic width reports -1 and falls back to normal
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				final double imageHeight = image.getIntrinsicHeight();
				if (imageHeight > 0.0) {
					// Mirror of the width case: width is derived from the desired height, and the
					// height spec is left unchanged.
					final int mW = (int) (image.getIntrinsicWidth() * desiredHeight / imageHeight + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(mW + paddingSpace, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
