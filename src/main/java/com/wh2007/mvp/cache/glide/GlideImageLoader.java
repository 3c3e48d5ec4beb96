package com.wh2007.mvp.cache.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.l;
import com.bumptech.glide.q.o.j;
import com.bumptech.glide.q.q.c.i;

public class GlideImageLoader implements ImageLoader {


    /**
     * These options have no placeholder or error drawable.
     */
    public void displayResource(ImageView view, int localResId) {
        ImageOptions options = new ImageOptions();
        displayResourceWithOptions(view, localResId, options);
    }

    public void displayResourceWithOptions(ImageView view, int localResId, ImageOptions options) {
        GlideRequestManager requestManager = getRequestManager(view.getContext());
        applyRequest((GlideRequestBuilder<Drawable>) requestManager.e().a(Integer.valueOf(localResId)), view,
                options, 0);
    }

    public void displayAsset(ImageView view, String assetName, ImageOptions options) {
        GlideRequestManager requestManager = getRequestManager(view.getContext());

        String uriString = b.a.a.a.a_2.b("file:///android_asset/",assetName);

        applyRequest((GlideRequestBuilder<Drawable>) requestManager.e().a(uriString), view,
                options, 0);


    }


    /**
     * An Activity context ties the request to that Activity; any other context goes through c().
     */
    private GlideRequestManager getRequestManager(Context context) {
        if (context instanceof Activity) {
            return (GlideRequestManager) com.bumptech.glide.e_2.a((Activity) context);
        } else {
            return (GlideRequestManager) com.bumptech.glide.e_2.c(context);
        }
    }

    /**
     * radius follows a fixed convention. 0 means no shaping, 1000 means a circle, and any other
     * value is a corner radius in dp, applied to all corners.
     */
    private void applyRequest(l<Drawable> request, ImageView view, ImageOptions options, int radius) {

        if (options == null) {
            options = ImageOptions.createDefault();
        }

        com.bumptech.glide.t.d_2 requestOptions = new com.bumptech.glide.t.d_2().b();

        if (options.placeholderResId != -1) {
            requestOptions.b(options.placeholderResId);
        }

        if (options.errorResId != -1) {
            requestOptions.a(options.errorResId);
        }

        // bitmapFormat 0 selects RGB_565; any other value selects ARGB_8888.
        requestOptions.a(options.bitmapFormat == 0 ? com.bumptech.glide.q.b_2.PREFER_RGB_565 : com.bumptech.glide.q.b_2.PREFER_ARGB_8888);

        if (radius == 0) {
            requestOptions.b().a(j.c);

        } else if (radius == 1000) {
            // 圆形
            requestOptions.b().a(new i()).a(j.c);

        } else {
            RoundedCornersTransform roundedCornersTransformation = new RoundedCornersTransform(radius,
                    RoundedCornersTransform.CornerType.ALL);

            requestOptions.b().a(roundedCornersTransformation).a(j.c);
        }

        request.a(requestOptions).a(view);
    }

}
