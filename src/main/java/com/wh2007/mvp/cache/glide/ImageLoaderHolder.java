/*
 * Creates one shared GlideImageLoader lazily with double-checked locking. Because the field is
 * volatile, a thread that reads it as non-null also sees a fully constructed loader.
 */
package com.wh2007.mvp.cache.glide;

public class ImageLoaderHolder {

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoaderHolder.class) {
                if (instance == null) {
                    instance = new GlideImageLoader();
                }
            }
        }
        return instance;
    }

    private static volatile ImageLoader instance = null;
}
