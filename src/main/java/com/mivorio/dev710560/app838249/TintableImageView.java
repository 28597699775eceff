/*
 * An ImageView that tints its content through a colour filter taken from a ColorStateList, using
 * SRC_IN unless setTint sets another mode. The tint comes from the "tint" attribute or from
 * setTint. drawableStateChanged re-applies it so the colour follows pressed, focused and other
 * states when the list varies by state.
 */
package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private PorterDuff.Mode tint_mode = PorterDuff.Mode.SRC_IN;
	private ColorStateList tint_list;

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context != null) {
			try {
				TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				// A resource id is tried first so AppCompatResources can resolve colour-state-list
				// resources; otherwise the attribute is read as an inline colour.
				int resId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (resId != 0) {
					tint_list = AppCompatResources.getColorStateList(context, resId);
				} else {
					tint_list = array.getColorStateList(R.styleable.TintableImageView_tint);
				}
				array.recycle();
				// If a referenced resource is missing, the catch leaves the view untinted instead
				// of failing inflation.
				applyTint();
			} catch (Resources.NotFoundException e) {
			}
		}
	}

	private void applyTint() {
		if (tint_list != null) {
			// 0 is the fallback colour (fully transparent) when the list has no entry for the
			// current state.
			int color = tint_list.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tint_mode);
		}
	}

	public final void setTint(ColorStateList tint_list, PorterDuff.Mode mode) {
		this.tint_list = tint_list;
		this.tint_mode = mode;
		if (tint_list != null) {
			int color = tint_list.getColorForState(getDrawableState(), 0);
			super.setColorFilter(color, mode);
			invalidate();
		} else {
			// A null list removes any filter, including one set earlier from XML.
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A list that does not vary by state gives the same colour every time, so it is not
		// re-applied.
		if ((tint_list != null) && tint_list.isStateful()) {
			applyTint();
		}
	}
}
