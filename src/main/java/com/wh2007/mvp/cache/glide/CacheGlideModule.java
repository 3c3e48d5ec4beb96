/*
 * Glide application module that sets a 100 MB image disk cache in a directory named imgCache. The
 * cache goes on external storage when it is mounted and in the app's internal cache directory
 * otherwise. The module registers no extra components and turns off manifest module parsing.
 */
package com.wh2007.mvp.cache.glide;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

public class CacheGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 100M
        final long imageSize = 100 * 1024 * 1024;
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "imgCache", imageSize));
        // Each setDiskCache call replaces the factory set before it, so whichever branch runs here
        // decides the cache that is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String sDCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String dirPath = sDCardDir + "/imgCache";
            builder.setDiskCache(new DiskLruCacheFactory(dirPath, imageSize));
        } else {
            builder.setDiskCache(new InternalCacheDiskCacheFactory(context, "imgCache", imageSize));
        }
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from scanning AndroidManifest.xml for more GlideModule
        // entries.
        return false;
    }
}
