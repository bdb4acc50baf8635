package com.renvafen.maqaril1;

/**
 * Attribute arrays of the app's custom views.
 */
public final class ViewResources {

    private ViewResources() {
    }

    public static final class Styleable {
        /** Indexes: 0 adjust flags, 1 height ratio, 2 capping ancestor, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
