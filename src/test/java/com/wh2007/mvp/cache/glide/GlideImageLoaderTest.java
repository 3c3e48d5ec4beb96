/*
 * Loads a drawable resource through the app's shared image loader into an ImageView on a live
 * activity and waits until the view has a drawable.
 */
package com.wh2007.mvp.cache.glide;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.wanghuimeeting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlideImageLoaderTest {

    @Test
    public void displayResourcePutsTheDrawableIntoTheView() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        // A fixed 40×40 size gives the view real dimensions, which Glide needs before it loads
        // into a view.
        activity.setContentView(view, new ViewGroup.LayoutParams(40, 40));

        ((GlideImageLoader) ImageLoaderHolder.getInstance()).displayResource(view, R.drawable.ic_glide_default);
        // Up to 500 rounds of 10 ms (about 5 s), idling the main looper each time so results
        // posted to the main thread are delivered.
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNotNull(view.getDrawable());
    }
}
