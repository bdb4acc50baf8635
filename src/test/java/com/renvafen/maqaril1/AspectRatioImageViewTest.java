package com.renvafen.maqaril1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Inflates the view from these attributes with a 200x100 image and measures it in 300x300. */
    private AspectRatioImageView measure(FrameLayout ancestor, String adjust, String... more) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        for (int i = 0; i < more.length; i += 2) {
            attributes.addAttribute(activity.getResources().getIdentifier(more[i], "attr", activity.getPackageName()), more[i + 1]);
        }
        AttributeSet set = attributes.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        if (ancestor != null) {
            view.setPadding(10, 10, 10, 10);
            ancestor.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void measuresAsItsExamplesSay() {
        // Both flags: scaled by the tighter limit, 1.5
        AspectRatioImageView both = measure(null, "height|width");
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Height only: the height follows the width limit
        assertEquals(150, measure(null, "height").getMeasuredHeight());

        // An ancestor 400 wide with width ratio 0.5 and padding 20 caps the width at 180 plus padding
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        AspectRatioImageView capped = measure(ancestor, "height|width", "ratioViewId", "@id/recycler", "widthRatio", "0.5");
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(110, capped.getMeasuredHeight());

        // No ancestor in the window has the id: the walk stops at its root and nothing is capped
        FrameLayout shown = new FrameLayout(activity);
        activity.setContentView(shown);
        AspectRatioImageView uncapped = measure(shown, "height|width", "ratioViewId", "@id/recycler", "widthRatio", "0.5");
        assertEquals(300, uncapped.getMeasuredWidth());
        assertEquals(160, uncapped.getMeasuredHeight());
    }
}
