/*
 * Sizes an ImageView so that it follows its drawable's intrinsic aspect ratio. The constructor
 * reads the drivenBy flags, the reference view ID and the two ratios from XML attributes into
 * final fields. onMeasure then works out the space available inside the padding and, when a
 * reference ancestor is set, caps that space at a fraction of the ancestor's size. It picks a
 * scaling mode from the flags and passes the resulting specs to ImageView.onMeasure, falling back
 * to the incoming specs whenever the drawable or its dimensions are unknown.
 */
package com.galdaza.slowremix.dj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that is aware of its aspect ratio
 */
public class AspectRatioImageView extends ImageView {
    
    /**
     * These come from bit 1 and bit 2 of drivenBy, so 3 sets both and the default 0 sets neither,
     * which leaves sizing to ImageView.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    
    // ID of an ancestor view whose size limits the image size
    private final int referenceViewId;
    // Fraction of the reference view's size that the image may take up
    private final double widthRatio;
    private final double heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The TypedArray must stay open until every attribute is read; it is recycled once the
        // fields are set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);   
        
        this.widthDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 1) == 1;
        this.heightDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 2) == 2;
        
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }
    
    
    
    @SuppressWarnings("unused")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Get padding
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();
        int padx = pl + pr;
        int pady = pt + pb;
        
        // Calculate target height/width
        double targetWidth, targetHeight;
        // The spec size is used whatever its mode. For example, a size of 320 with left and right
        // padding of 10 each gives a target width of 300.
        targetWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - padx;
        targetHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - pady;
        
        // Constrain image to a fraction of the reference view, if one is given
        double desiredWidth = 0;
        double desiredHeight = 0;
        // The ancestor walk happens only when an ID is set and at least one ratio differs from 1.
        // With both ratios at 1, no cap applies even if a reference view is named.
        if ( (this.referenceViewId != View.NO_ID) && ((this.widthRatio != 1f) || (this.heightRatio != 1f)) ) {
            ViewParent walkRoot = getParent();
            // The walk ends when a parent is not a View. If no ancestor has the ID, both desired
            // sizes stay 0 and nothing is capped.
            while (walkRoot instanceof View) {
                View v = (View) walkRoot;
                if (v.getId() == this.referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    if (layoutParams != null) {
                        
                        // A fixed layout size is preferred. MATCH_PARENT and WRAP_CONTENT are not
                        // positive, so they fall back to the measured size from the ancestor's
                        // last pass. For example, a width of 400 with a widthRatio of 0.5 and
                        // padding of 20 gives a desiredWidth of 180.
                        if (layoutParams.width > 0) {
                            desiredWidth = layoutParams.width;
                        }
                        else {
                            desiredWidth = v.getMeasuredWidth();
                        }
                        desiredWidth *= this.widthRatio;
                        desiredWidth -= padx;
                        
                        if (layoutParams.height > 0) {
                            desiredHeight = layoutParams.height;
                        }
                        else {
                            desiredHeight = v.getMeasuredHeight();
                        }
                        desiredHeight *= this.heightRatio;
                        desiredHeight -= pady;
                    }
                    
                    // Reference view found, stop walking up the hierarchy
                    break;
                }
                
                walkRoot = v.getParent();
            }
        }
        
        // The cap can only shrink the target. A desired size of 0 or less, meaning no reference
        // was found or the padding exceeds the fraction, is ignored.
        if ((desiredWidth > 0) && (targetWidth > desiredWidth)) {
            targetWidth = desiredWidth;
        }
        if ((desiredHeight > 0) && (targetHeight > desiredHeight)) {
            targetHeight = desiredHeight;
        }
        
        Drawable d = getDrawable();
        
        if (d != null) {
            // When both flags are set, the smaller scale keeps the image inside both targets. For
            // example, a 300x200 target with a 600x300 image gives scaleX 0.5 and scaleY about
            // 0.667. The factor is 0.5, so the result is 300x150 plus padding, and both specs
            // become EXACTLY.
            if (this.widthDriven && this.heightDriven) {
                int desiredWidthPadded, desiredHeightPadded;
                double iWidth = (double) d.getIntrinsicWidth();
                double iHeight = (double) d.getIntrinsicHeight();
                if ((iWidth > 0) && (iHeight > 0)) {
                    double scaleX = Math.abs(targetWidth / iWidth);
                    double scaleY = Math.abs(targetHeight / iHeight);
                    
                    double factor = Math.min(scaleX, scaleY);
                    
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    desiredWidthPadded = (int)((iWidth * factor) + 0.5d) + padx;
                    desiredHeightPadded = (int)((iHeight * factor) + 0.5d) + pady;
                    
                    // Scale to fit within both target width and target height
                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidthPadded, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(desiredHeightPadded, MeasureSpec.EXACTLY));
                }
                else {
                    // unable to determine intrinsic image dimensions, just use untouched input
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.widthDriven) {
                // Calculate based on width
                double iWidth = d.getIntrinsicWidth();
                if (iWidth > 0) {
                    // Width will take all available width, work out ideal height
                    double iHeight = d.getIntrinsicHeight();
                    // The height follows the target width and the image ratio, while the width
                    // spec passes through unchanged. For example, a width of 300 with a 600x300
                    // image gives a height of 150 plus the vertical padding.
                    int desiredHeightPadded = (int)((targetWidth * iHeight / iWidth) + 0.5d) + pady;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeightPadded, MeasureSpec.EXACTLY));
                }
                else {
                    // unable to determine intrinsic image dimensions, just use untouched input
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.heightDriven) {
                // Calculate based on height
                double iHeight = d.getIntrinsicHeight();
                if (iHeight > 0) {
                    // Height will take all available height, work out ideal width
                    double iWidth = d.getIntrinsicWidth();
                    // This mirrors the width-driven case: a height of 200 with a 600x300 image
                    // gives a width of 400 plus the horizontal padding.
                    int desiredWidthPadded = (int)((targetHeight * iWidth / iHeight) + 0.5d) + padx;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidthPadded, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    // unable to determine intrinsic image dimensions, just use untouched input
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // Keep original size
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // no drawable, just use untouched input
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
