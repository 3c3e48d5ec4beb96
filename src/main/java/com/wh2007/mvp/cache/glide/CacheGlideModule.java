package com.wh2007.mvp.cache.glide;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.bumptech.glide.k;

public class CacheGlideModule extends com.bumptech.glide.r.a_2 {
    @Override
    public void a(@NonNull Context context, @NonNull com.bumptech.glide.e_2 glide, @NonNull k registry) {
    }

    @Override
    public void a(Context context, com.bumptech.glide.f_2 builder) {
        // 100M
        final long imageSize = 100 * 1024 * 1024;
        // The cache limit is 100 * 1024 * 1024 = 104857600 bytes.
        builder.a(new com.bumptech.glide.q.o.b0.f_2(context, "imgCache", imageSize));
        // Only when external storage is mounted is the cache placed in imgCache on its root;
        // otherwise the internal setting is repeated.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String sDCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            String dirPath = sDCardDir + "/imgCache";
            builder.a(new com.bumptech.glide.q.o.b0.d_2(dirPath, imageSize));
        } else {
            builder.a(new com.bumptech.glide.q.o.b0.f_2(context, "imgCache", imageSize));
        }
    }

    @Override
    public boolean a() {
        return false;
    }
}
