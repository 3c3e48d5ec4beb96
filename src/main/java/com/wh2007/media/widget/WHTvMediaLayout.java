/*
 * Shows either a loading view or a centered cover image inside the video container, and switches
 * between them when loading starts or stops. Both views are created lazily on first use and added
 * once to videoContainer. After that they are only resized, shown or hidden. A background resource
 * id kept in a static field is shared by every instance. It is written through
 * setGlobalVideoBackground and applied whenever the loading state is shown or an image is set.
 */
package com.wh2007.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.wh2007.base.widget.SurfaceCallback;

import java.util.concurrent.locks.ReentrantLock;

public class WHTvMediaLayout extends WHMediaLayout implements SurfaceCallback {
    /**
     * Shared by all instances; 0 means unset, and setBackgroundResource(0) clears the container
     * background.
     */
    protected static volatile int globalVideoBackground;
    /**
     * Taken only around writes; reads go through the volatile field without the lock.
     */
    protected static ReentrantLock globalVideoLock = new ReentrantLock();

    public static void setGlobalVideoBackground(int globalVideoBackground) {
        // A zero argument is ignored, so the previously set background stays in effect.
        if (globalVideoBackground == 0) {
            return;
        }

        globalVideoLock.lock();
        try {
            WHTvMediaLayout.globalVideoBackground = globalVideoBackground;
        } finally {
            globalVideoLock.unlock();
        }
    }

    public WHTvMediaLayout(Context context) {
        super(context);

        this.toString();
    }

    /**
     * When showing, applies the shared background and makes the cover visible, then swaps in the
     * loading view instead if the parent's lastImageType is 2. When hiding, makes the container
     * transparent and hides both views. Either view may still be null if showImage has not run
     * yet, and the null checks skip it.
     */
    @Override
    protected void setLoadingVisible(boolean flag) {
        if (flag) {
            videoContainer.setBackgroundResource(globalVideoBackground);

            if (coverImageView != null && coverImageView.getVisibility() == GONE) {
                coverImageView.setVisibility(VISIBLE);
            }

            if (lastImageType == 2) {
                if (loadingView != null && loadingView.getVisibility() == GONE) {
                    loadingView.setVisibility(VISIBLE);
                }

                if (coverImageView != null) {
                    coverImageView.setVisibility(GONE);
                }
            }
        } else {
            videoContainer.setBackgroundColor(0);

            if (coverImageView != null && coverImageView.getVisibility() == VISIBLE) {
                coverImageView.setVisibility(GONE);
            }

            if (loadingView != null && loadingView.getVisibility() == VISIBLE) {
                loadingView.setVisibility(GONE);
            }
        }
    }

    public WHTvMediaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.toString();
    }

    public WHTvMediaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.toString();
    }

    /**
     * Example: mediaType 2 with globalLoadingLayout 0 falls through to the cover-image branch, so
     * a missing loading layout still puts a view in the container. The two branches are mutually
     * exclusive, and each one hides the other view.
     */
    @Override
    protected void showImage(int imgId, int mediaType) {
        if (mediaType == 2 && globalLoadingLayout != 0) {

            if (loadingView == null) {
                loadingView = new ProgressBar(getContext());
                // Inflated without a parent, so the layout_* attributes of the layout's root are
                // ignored and the params set next decide its size and position.
                loadingView = LayoutInflater.from(getContext()).inflate(globalLoadingLayout, null);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getSizeForType(mediaType), getSizeForType(mediaType));
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                loadingView.setLayoutParams(params);

                videoContainer.addView(loadingView);
            } else {
                // The cast relies on the RelativeLayout.LayoutParams given when the view was
                // created. Resetting them with the size for the current mediaType triggers a new
                // layout pass.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
                layoutParams.width = getSizeForType(mediaType);
                layoutParams.height = getSizeForType(mediaType);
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

            coverImageView.setVisibility(VISIBLE);
            coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverImageView.setImageResource(imgId);
        }

        // Runs on both branches, so every showImage call reapplies whatever shared background is
        // current.
        videoContainer.setBackgroundResource(globalVideoBackground);
    }
}
