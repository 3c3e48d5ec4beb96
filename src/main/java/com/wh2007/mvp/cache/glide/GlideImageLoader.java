/*
 * Loads images into an ImageView through Glide, using the project's request manager and builder
 * subclasses. Each public method picks a request manager from the view's context and builds a
 * Drawable request for a resource id or an asset file. It then passes that request to
 * applyRequest, which turns ImageOptions into RequestOptions and starts the load into the view.
 * The public methods only pass radius 0, so images always get a plain center crop.
 */
package com.wh2007.mvp.cache.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

public class GlideImageLoader implements ImageLoader {


    public void displayResource(ImageView view, int localResId) {
        ImageOptions options = new ImageOptions();
        // A new ImageOptions leaves the placeholder and error ids at -1, so neither is set. A null
        // options argument, by contrast, falls back to createDefault.
        displayResourceWithOptions(view, localResId, options);
    }

    public void displayResourceWithOptions(ImageView view, int localResId, ImageOptions options) {
        GlideRequestManager requestManager = getRequestManager(view.getContext());
        // These casts throw ClassCastException unless Glide.with returns a GlideRequestManager
        // whose asDrawable result is a GlideRequestBuilder.
        applyRequest((GlideRequestBuilder<Drawable>) requestManager.asDrawable().load(Integer.valueOf(localResId)), view,
                options, 0);
    }

    public void displayAsset(ImageView view, String assetName, ImageOptions options) {
        GlideRequestManager requestManager = getRequestManager(view.getContext());

        String uriString = "file:///android_asset/" + assetName;

        applyRequest((GlideRequestBuilder<Drawable>) requestManager.asDrawable().load(uriString), view,
                options, 0);


    }


    /**
     * An Activity context ties the request to that Activity; any other context goes through
     * Glide.with(Context).
     */
    private GlideRequestManager getRequestManager(Context context) {
        if (context instanceof Activity) {
            return (GlideRequestManager) Glide.with((Activity) context);
        } else {
            return (GlideRequestManager) Glide.with(context);
        }
    }

    private void applyRequest(RequestBuilder<Drawable> request, ImageView view, ImageOptions options, int radius) {

        if (options == null) {
            // Null options get the default drawable as both the placeholder and the error image.
            options = ImageOptions.createDefault();
        }

        RequestOptions requestOptions = new RequestOptions().centerCrop();

        if (options.placeholderResId != -1) {
            requestOptions.placeholder(options.placeholderResId);
        }

        if (options.errorResId != -1) {
            requestOptions.error(options.errorResId);
        }

        // bitmapFormat 0 decodes as RGB_565, which uses less memory and has no alpha; any other
        // value decodes as ARGB_8888.
        requestOptions.format(options.bitmapFormat == 0 ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888);

        // radius picks the shape: 0 gives a plain center crop, 1000 a circle, and any other value
        // rounded corners of that many dp on all four corners. Every case caches the source data
        // on disk (DiskCacheStrategy.DATA).
        if (radius == 0) {
            requestOptions.centerCrop().diskCacheStrategy(DiskCacheStrategy.DATA);

        } else if (radius == 1000) {
            // 圆形
            requestOptions.centerCrop().transform(new CircleCrop()).diskCacheStrategy(DiskCacheStrategy.DATA);

        } else {
            RoundedCornersTransform roundedCornersTransformation = new RoundedCornersTransform(radius,
                    RoundedCornersTransform.CornerType.ALL);

            requestOptions.centerCrop().transform(roundedCornersTransformation).diskCacheStrategy(DiskCacheStrategy.DATA);
        }

        request.apply(requestOptions).into(view);
    }

}
