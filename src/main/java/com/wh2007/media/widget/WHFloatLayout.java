/*
 * Builds the child views of a media layout: a 5-pixel-high progress strip at the top, then a video
 * surface and an overlay container, both placed below that strip by its id. The strip is a
 * horizontal ProgressBar drawn with audioProgressDrawable when that resource is non-zero,
 * otherwise a WHSurfaceView. The layout registers itself as callback on each WHSurfaceView it
 * creates here.
 */
package com.wh2007.media.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.wh2007.base.widget.WHSurfaceView;

public class WHFloatLayout extends WHMediaLayout {

    public WHFloatLayout(Context context) {
        super(context);
    }

    /**
     * Resources.getDrawable(int) is deprecated on newer platform levels, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void initViews(Context context) {
        videoSurface = new WHSurfaceView(context, true);
        videoContainer = new RelativeLayout(context);

        // A non-zero drawable resource selects the ProgressBar, and 0 selects a surface-backed
        // strip. Both branches give the strip progressId so the BELOW rules further down can refer
        // to it.
        if (audioProgressDrawable != 0) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(progressId);
            progressBar.setMax(32767);
            progressBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            progressBar.setProgressDrawable(getResources().getDrawable(audioProgressDrawable));
            // The height 5 is in raw pixels, because LayoutParams sizes are not density-scaled.
            progressBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 5));
            addView(progressBar);
        } else {
            progressSurface = new WHSurfaceView(context);
            progressSurface.setId(progressId);
            progressSurface.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 5));

            progressSurface.addCallback(this);
            addView(progressSurface);
        }

        videoSurface.setId(videoId);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, progressId);
        videoSurface.setLayoutParams(layoutParams);
        videoSurface.addCallback(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, progressId);
        videoContainer.setLayoutParams(params);

        // Order matters: videoContainer is added after videoSurface, so it is drawn on top of the
        // video.
        addView(videoSurface);
        addView(videoContainer);
    }

    public WHFloatLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WHFloatLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
