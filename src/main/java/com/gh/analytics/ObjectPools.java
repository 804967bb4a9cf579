/*
 * Object pools for reusing instances; the support library's Pools does the work.
 */
package com.gh.analytics;

import android.support.v4.util.Pools;

public final class ObjectPools {
    private ObjectPools() {
    }

    public interface Pool<T> extends Pools.Pool<T> {
    }

    public static class SimplePool<T> extends Pools.SimplePool<T> implements Pool<T> {
        public SimplePool(int maxPoolSize) {
            super(maxPoolSize);
        }
    }
}
