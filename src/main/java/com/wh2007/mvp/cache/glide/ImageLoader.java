/*
 * Declares no methods of its own; it only nests ImageOptions, the settings that GlideImageLoader
 * reads.
 */
package com.wh2007.mvp.cache.glide;

import com.example.wanghuimeeting.R;

public interface ImageLoader {

    public class ImageOptions {
        /**
         * -1 means no placeholder is set, and the same holds for errorResId.
         */
        public int placeholderResId = -1;
        public int errorResId = -1;
        // 0 为 RGB_565，其他为 ARGB_8888
        public int bitmapFormat = 0;
        public ImageOptions() {
        }

        public static ImageOptions createDefault() {
            // The same default drawable serves as both the placeholder and the error image.
            return new ImageOptions(R.drawable.ic_glide_default, R.drawable.ic_glide_default);
        }

        public ImageOptions(int placeholderResId, int errorResId) {
            this.placeholderResId = placeholderResId;
            this.errorResId = errorResId;
        }

    }
}
