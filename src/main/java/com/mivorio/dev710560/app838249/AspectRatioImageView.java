/*
 * Sizes an ImageView so that its drawable keeps its aspect ratio when scaled along the axes chosen
 * by the fit attribute. The constructor reads the fit flags, an optional ancestor id and two
 * ratios from XML once. onMeasure then takes a maximum content box from the parent's measure spec
 * and may shrink it to a fraction of the reference ancestor's size. It then passes ImageView exact
 * specs for the scaled axes. With no drawable, no fit flag, or a drawable without an intrinsic
 * size, measurement falls back to the plain ImageView behaviour.
 */
package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit attribute is a bit set: 1 scales width only, 2 scales height only and 3 scales
        // both. The default of 0 leaves measurement to ImageView.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        // -1 marks that no reference ancestor was given, and onMeasure then skips the ancestor
        // search.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1, which onMeasure treats as no reference scaling even when a
        // reference view is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f); 
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        
        // Returns the TypedArray to the framework pool; every value has already been copied into a
        // final field.
        a.recycle();
    }

    /**
     * Passes a defStyle of 0, so only the XML attributes and the theme apply.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int autoWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int autoHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Padding is subtracted from every limit and added back to the final size, so all scaling
		// works on the content box.
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		
		// Default maximum allowable dimensions.
		double maxWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// If width and/or height ratios are not 1, then we need to calculate the
		// maximum allowable size based on the width/height in layout params of the 
		// reference view multiplied by the relevant ratio.
		double maxAllowableWidth = maxWidth;
		double maxAllowableHeight = maxHeight;
		// The search runs only if an id was set and at least one ratio differs from 1; otherwise
		// the spec sizes stay the limits.
		if (this.referenceViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1))
		{
			// Walk the ancestor views in the view hierarchy to find the reference view.
			ViewParent parent = getParent();
			View referenceView = null;
			// Only ancestors are searched, not siblings. The loop ends at the first parent that is
			// not a View, such as the window root, and referenceView then stays null.
			while (parent instanceof View)
			{
				View ancestor = (View)parent;
				if (ancestor.getId() == this.referenceViewId)
				{
					referenceView = ancestor;
					break;
				}
				parent = ancestor.getParent();
			}
			
			if (referenceView != null)
			{
				// A layout-param width or height above 0 is an explicit pixel size. MATCH_PARENT
				// and WRAP_CONTENT are negative constants, so in those cases the ancestor's last
				// measured size is used instead.
				ViewGroup.LayoutParams refLayoutParams = referenceView.getLayoutParams();
				if (refLayoutParams != null)
				{
					// Use the width in the layout params if it is actually set.
					double baseMaxWidth = refLayoutParams.width > 0 ? refLayoutParams.width : referenceView.getMeasuredWidth();
					baseMaxWidth = (baseMaxWidth * this.widthRatio) - paddingX;
					
					// Use the height in the layout params if it is actually set.
					double baseMaxHeight = refLayoutParams.height > 0 ? refLayoutParams.height : referenceView.getMeasuredHeight();
					baseMaxHeight = (baseMaxHeight * this.heightRatio) - paddingY;
					
					// A reference limit can only shrink the spec limit, and a non-positive result
					// is ignored; for example, a measured width of 0 gives 0 minus padding, which
					// keeps the spec width. A reference width of 400, a widthRatio of 0.5 and 20px
					// of horizontal padding give a limit of 180, which replaces a spec limit of
					// 280.
					if (baseMaxWidth > 0 && maxAllowableWidth > baseMaxWidth)
						maxAllowableWidth = baseMaxWidth;
					if (baseMaxHeight > 0 && maxAllowableHeight > baseMaxHeight)
						maxAllowableHeight = baseMaxHeight;
				}
			}
		}
		
		Drawable d = this.getDrawable();
        if (d != null)
        {	
        	// Are we scaling both axes or only one?
        	if (this.fitWidth && this.fitHeight)
        	{	
	            double originalWidth = d.getIntrinsicWidth();
	            double originalHeight = d.getIntrinsicHeight();
	            
	            // Drawables without an intrinsic size report -1, as a plain color does, so no
	            // ratio can be computed and the default measurement is used.
	            if (originalWidth <= 0 || originalHeight <= 0)
	            {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	return;
	            }
	            
	            // Scale factor that fits the drawable into the allowable width and height.
	            double mul = Math.min(Math.abs(maxAllowableWidth / originalWidth), Math.abs(maxAllowableHeight / originalHeight));
	            
	            // Adding 0.5 before the int cast rounds to the nearest pixel.
	            int scaledWidth = (int)((originalWidth * mul) + 0.5d) + paddingX;
	            int scaledHeight = (int)((originalHeight * mul) + 0.5d) + paddingY;
	                        
	            // Both specs are EXACTLY, so ImageView takes these sizes whatever mode the parent
	            // used.
	            super.onMeasure(
	            		MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), 
	            		MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));

	            return;
        	}
        	else if (this.fitWidth)
        	{   
	            double originalWidth = d.getIntrinsicWidth();
	            if (originalWidth <= 0)
	            {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	return;
	            }
	            
	            double originalHeight = d.getIntrinsicHeight();
	
	            // Calculate the height to keep the image aspect ratio.
	            int scaledHeight = (int)(0.5d + maxAllowableWidth * originalHeight / originalWidth) + paddingY;
	                        
	            super.onMeasure(
	            		widthMeasureSpec, 
	            		MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
	
	            return;
        	}
        	else if (this.fitHeight)
        	{   	        	
	            double originalHeight = d.getIntrinsicHeight();
	            if (originalHeight <= 0)
	            {
	            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            	return;
	            }
	            
	            double originalWidth = d.getIntrinsicWidth();
	
	            // Calculate the width to keep the image aspect ratio.
	            int scaledWidth = (int)(0.5d + maxAllowableHeight * originalWidth / originalHeight) + paddingX;
	                        
	            super.onMeasure(
	            		MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
	            		heightMeasureSpec);
	
	            return;
        	}
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Reached only when a drawable is set but neither fit flag is.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
