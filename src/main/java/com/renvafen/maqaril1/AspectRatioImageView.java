/*
 * An ImageView that measures itself to keep its drawable's aspect ratio, optionally limited by a
 * fraction of a chosen ancestor's size. The constructor reads the styled attributes once into
 * final fields. onMeasure then turns them into EXACTLY measure specs and hands those to
 * ImageView's own measuring. The adjust flag picks the mode: bit 1 derives the height from the
 * width, bit 2 derives the width from the height, and both bits scale the image to fit inside both
 * limits.
 */
package com.renvafen.maqaril1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Decoded from the adjust attribute's bits; when neither is set, measuring is left entirely to
     * ImageView.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    /**
     * Id of the ancestor whose size caps this view; -1 (the default) disables the ancestor walk.
     */
    private final int ratioViewId;

    /**
     * Fractions of the ancestor's size; they default to 1, and the ancestor cap is applied only
     * when at least one of them differs from 1.
     */
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The TypedArray must be recycled once the values are read, which the constructor does
        // after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        int adjustWhat = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // Example: adjust=3 sets both flags, adjust=1 sets only adjustHeight, adjust=2 sets only
        // adjustWidth.
        adjustHeight = (adjustWhat & 1) == 1;
        adjustWidth = (adjustWhat & 2) == 2;
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int padding_width = getPaddingLeft() + getPaddingRight();
        int padding_height = getPaddingTop() + getPaddingBottom();

        // Content space available inside the padding; the ancestor cap can lower these values but
        // never raise them.
        double max_width = MeasureSpec.getSize(widthMeasureSpec) - padding_width;
        double max_height = MeasureSpec.getSize(heightMeasureSpec) - padding_height;

        // With both ratios at 1 the walk is skipped even when ratioViewId is set, so the ancestor
        // then has no effect.
        if (ratioViewId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            // Walk up the ancestors to the view whose size limits this one
            ViewParent parent = getParent();
            while (true) {
                // The walk ends at the window root, whose parent is not a view.
                if (!(parent instanceof View)) {
                    break;
                }
                View ratioView = (View) parent;
                // Only the nearest ancestor with the matching id is used; the loop breaks after it
                // whether or not it has layout params.
                if (ratioView.getId() == ratioViewId) {
                    ViewGroup.LayoutParams ratioViewLayoutParams = ratioView.getLayoutParams();
                    if (ratioViewLayoutParams != null) {
                        // A fixed pixel width in the layout params wins; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, which is 0 before its first measure.
                        double ratioViewWidth = ratioViewLayoutParams.width > 0
                                ? ratioViewLayoutParams.width
                                : ratioView.getMeasuredWidth();
                        // Example: ancestor width 1000, widthRatio 0.5, horizontal padding 20
                        // gives a cap of 480.
                        ratioViewWidth = (ratioViewWidth * widthRatio) - padding_width;
                        double ratioViewHeight = ratioViewLayoutParams.height > 0
                                ? ratioViewLayoutParams.height
                                : ratioView.getMeasuredHeight();
                        ratioViewHeight = (ratioViewHeight * heightRatio) - padding_height;
                        // A non-positive cap (for example from an unmeasured ancestor) is ignored,
                        // and a cap larger than the spec is never applied.
                        if (ratioViewWidth > 0d && max_width > ratioViewWidth) {
                            max_width = ratioViewWidth;
                        }
                        if (ratioViewHeight > 0d && max_height > ratioViewHeight) {
                            max_height = ratioViewHeight;
                        }
                    }
                    break;
                }
                parent = ratioView.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustHeight && adjustWidth) {
                double intrinsic_width = drawable.getIntrinsicWidth();
                double intrinsic_height = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report non-positive values, and those fall
                // back to ImageView's measuring.
                if (intrinsic_width > 0d && intrinsic_height > 0d) {
                    // The scale that fits both limits; example: limits 400x300 and drawable
                    // 200x100 give min(2, 3) = 2, so the content becomes 400x200 before padding is
                    // added back.
                    double max_ratio = Math.min(Math.abs(max_width / intrinsic_width),
                            Math.abs(max_height / intrinsic_height));

                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + (intrinsic_width * max_ratio)) + padding_width,
                            MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + (intrinsic_height * max_ratio)) + padding_height,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double intrinsic_width = drawable.getIntrinsicWidth();
                if (intrinsic_width > 0d) {
                    // The width spec is kept as it is and only the height is forced; example:
                    // max_width 300 with a 200x100 drawable gives a height of 150.
                    double ratio = max_width
                                   * drawable.getIntrinsicHeight()
                                   / intrinsic_width;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + ratio) + padding_height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double intrinsic_height = drawable.getIntrinsicHeight();
                if (intrinsic_height > 0d) {
                    // Mirror of the branch above: the height spec is kept and the width is forced;
                    // example: max_height 150 with a 200x100 drawable gives 300.
                    double ratio = max_height
                                   * drawable.getIntrinsicWidth()
                                   / intrinsic_height;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                            (int) (0.5 + ratio) + padding_width, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
