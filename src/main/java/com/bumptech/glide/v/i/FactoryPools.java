package com.bumptech.glide.v.i;

import android.support.annotation.NonNull;
import android.support.v4.util.Pools.Pool;
import android.support.v4.util.Pools.SimplePool;
import android.support.v4.util.Pools.SynchronizedPool;
import android.util.Log;

import java.util.List;

/**
 * Utility classes for using and building
 * {@link Pool android.support.v4.util.Pools.Pool}s that use factories to create instances of their
 * objects.
 *
 * <p> Use {@link #a(int, FactoryPools.Factory)} for simplicity and performance if you don't
 * need any synchronization at all. Use {@link #b(int, FactoryPools.Factory)} if you need
 * simple synchronization.
 */
public final class FactoryPools {
  private static final String TAG = "FactoryPools";

  /**
   * One stateless no-op instance is shared by every pool built without a resetter, and
   * emptyResetter casts it to any element type.
   */
  private static final Resetter<Object> EMPTY_RESETTER =
          new Resetter<Object>() {
            @Override
            public void reset(@NonNull Object object) {
              // do nothing
            }
          };

  /** Interface for resetting objects before this are put back into the pool. */
  public interface Resetter<T> {
    /**
     * Reset the given object to be reused later. If the object has state that could cause a memory
     * leak, or cause confusion for future uses of the object, this is the place to clear that
     * state.
     */
    void reset(@NonNull T object);
  }

  /** Interface for creating instances of the objects managed by this pool. */
  public interface Factory<T> {
    T create();
  }

  /**
   * Interface for {@link Factory Factories} producing {@link Poolable Poolables} and exposing state
   * verification.
   */
  public interface Poolable {
    /**
     * Returns the {@link StateVerifier} associated with this object that can be used to asseert when
     * illegal state might occur (for example if the object is accidentally used after being
     * released).
     *
     * <p> This class should almost always be constructed with {@link StateVerifier#newInstance()}.
     */
    @NonNull
    StateVerifier getStateVerifier();
  }

  /**
   * Backed by a SimplePool, which has no synchronization, so the pool must be used from one thread
   * or under an outside lock.
   */
  @NonNull
  public static <T extends Poolable> Pool<T> a(
          int size, @NonNull Factory<T> factory) {
    return build(new SimplePool<T>(size), factory);
  }

  /**
   * Returns a thread safe {@link Pool android.support.v4.util.Pools.Pool} that
   * implements {@link Poolable} allowing for state verification around object lifecycle and that
   * uses the given {@link Factory} to create new objects.
   */
  @NonNull
  public static <T extends Poolable> Pool<T> b(
          int size, @NonNull Factory<T> factory) {
    return build(new SynchronizedPool<T>(size), factory);
  }

  /**
   * Returns a caching {@link android.support.v4.util.Pools.Pool} of
   * {@link java.util.List List}s. The pool is thread safe and clears each list that is put back
   * into the pool.
   */
  @NonNull
  public static <T> Pool<List<T>> a() {
    // Holds at most 20 idle lists. Each list is cleared on release, so an acquired list starts
    // empty.
    return build(
            new SynchronizedPool<List<T>>(20),
            new b_2<T>(),
            new c_2<T>());
  }

  @NonNull
  private static <T> Pool<T> build(
          @NonNull Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
    return new FactoryPool<T>(pool, factory, resetter);
  }

  @NonNull
  private static <T extends Poolable> Pool<T> build(
          @NonNull Pool<T> pool, @NonNull Factory<T> factory) {
    Resetter<T> resetter = emptyResetter();
    return new FactoryPool<T>(pool, factory, resetter);
  }

  /**
   * The unchecked cast holds because the no-op reset never touches its argument, so any T fits.
   */
  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> emptyResetter() {
    return (Resetter<T>) EMPTY_RESETTER;
  }

  /**
   * Wraps a pool so that an empty underlying pool falls back to the factory instead of returning
   * null. It also keeps the StateVerifier flag of Poolable objects in step with their lifecycle.
   */
  private static final class FactoryPool<T> implements Pool<T> {
    private final Factory<T> factory;
    private final Resetter<T> resetter;
    private final Pool<T> pool;

    FactoryPool(
            @NonNull Pool<T> pool, @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, "Created new " + result.getClass());
        }
      }
      // Reused and newly created objects alike are marked in use, so throwIfReleased passes until
      // the next release.
      if (result instanceof Poolable) {
        ((Poolable) result).getStateVerifier().setReleased(false /*isReleased*/);
      }
      return result;
    }

    @Override
    public boolean release(@NonNull T instance) {
      // The object is flagged released and reset even when the underlying pool is full and drops
      // it (release returns false).
      if (instance instanceof Poolable) {
        ((Poolable) instance).getStateVerifier().setReleased(true /*isReleased*/);
      }
      resetter.reset(instance);
      return pool.release(instance);
    }
  }
}
