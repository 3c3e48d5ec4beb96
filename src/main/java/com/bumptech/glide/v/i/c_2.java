/*
 * Empties each list on release, so a reused list starts out empty.
 */
package com.bumptech.glide.v.i;

import android.support.annotation.NonNull;

import java.util.List;

class c_2<T> implements FactoryPools.Resetter<List<T>> {
  @Override
  public void reset(@NonNull List<T> object) {
    object.clear();
  }
}
