package com.bumptech.glide.v.i;

import android.support.annotation.NonNull;

/**
 * Verifies assumptions around object reuse.
 *
 * <p> Use {@link #newInstance()} to instantiate a StateVerifier object. Use
 * {@link #setReleased(boolean)} to notify the verifier when an object is about to be released (and
 * therefore when it's correct state is unused) and use {@link #throwIfReleased()} to indicate
 * operations that are only allowed on unused objects.
 */
public abstract class StateVerifier {

  /**
   * Package-private, so only code in this package, such as FactoryPool, sets the flag.
   */
  abstract void setReleased(boolean isReleased);
  public abstract void throwIfReleased();

  @SuppressWarnings({"unused", "WeakerAccess"})
  @NonNull
  public static StateVerifier newInstance() {
    return new DefaultStateVerifier();
  }

  /**
   * Package-private, so subclasses stay in this package and callers go through newInstance.
   */
  @SuppressWarnings("WeakerAccess")
  StateVerifier() {
    // Do nothing.
  }

  private static class DefaultStateVerifier extends StateVerifier {
    /**
     * Volatile, so a release on one thread is seen by throwIfReleased on another.
     */
    private volatile boolean isReleased;

    @Override
    public void setReleased(boolean isReleased) {
      this.isReleased = isReleased;
    }

    @Override
    public void throwIfReleased() {
      if (isReleased) {
        throw new IllegalStateException("Already released");
      }
    }
  }
}
