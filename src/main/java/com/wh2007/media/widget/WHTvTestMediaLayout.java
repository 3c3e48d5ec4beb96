/*
 * A variant of the cover/loading switch that treats mediaType 0 as well as 2 as a loading case. It
 * colours the container with videoBackgroundColor instead of a shared background resource. Loading
 * and cover views are created on first use inside videoContainer and reused afterwards.
 */
package com.wh2007.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.wh2007.base.widget.SurfaceCallback;

public class WHTvTestMediaLayout extends WHMediaLayout implements SurfaceCallback {
    public WHTvTestMediaLayout(Context context) {
        super(context);
    }

    @Override
    protected void showImage(int imgId, int mediaType) {
        // Example: mediaType 0 or 2 with a non-zero globalLoadingLayout shows the loading view.
        // Any other type, or a zero layout, takes the cover-image branch.
        if ((mediaType == 2 || mediaType == 0) && globalLoadingLayout != 0) {
            if (loadingView == null) {
                loadingView = new ProgressBar(getContext());
                loadingView = LayoutInflater.from(getContext()).inflate(globalLoadingLayout, null);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getSizeForType(mediaType), getSizeForType(mediaType));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                loadingView.setLayoutParams(params);

                videoContainer.addView(loadingView);
            } else {
                // Unlike the cover branch, an existing loading view keeps the size from its first
                // creation and is only re-centered. A later call with another mediaType therefore
                // does not resize it.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                loadingView.setLayoutParams(layoutParams);
            }

            loadingView.setVisibility(VISIBLE);

            if (coverImageView != null) {
                coverImageView.setVisibility(GONE);
            }
        } else {
            if (coverImageView == null) {
                coverImageView = new ImageView(getContext());

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getSizeForType(mediaType), getSizeForType(mediaType));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                coverImageView.setLayoutParams(params);
                videoContainer.addView(coverImageView);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImageView.getLayoutParams();

                layoutParams.width = getSizeForType(mediaType);
                layoutParams.height = getSizeForType(mediaType);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                coverImageView.setLayoutParams(layoutParams);
            }

            if (loadingView != null) {
                loadingView.setVisibility(GONE);
            }

            // The loading view was hidden just above, so only the cover is visible after this
            // branch.
            coverImageView.setVisibility(VISIBLE);
            coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // The background colour is set only on the cover path; the loading path leaves the
            // container background as it was.
            videoContainer.setBackgroundColor(videoBackgroundColor);
            coverImageView.setImageResource(imgId);
        }
    }

    public WHTvTestMediaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WHTvTestMediaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
