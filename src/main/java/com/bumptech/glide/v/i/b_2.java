/*
 * Supplies a new, empty ArrayList each time a pooled list is needed.
 */
package com.bumptech.glide.v.i;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

class b_2<T> implements FactoryPools.Factory<List<T>> {
  @Override
  @NonNull
  public List<T> create() {
    return new ArrayList<>();
  }
}
