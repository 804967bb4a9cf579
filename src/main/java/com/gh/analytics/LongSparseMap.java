/*
 * A map from long keys to objects, readable by index; the support library's LongSparseArray does
 * the work.
 */
package com.gh.analytics;

import android.support.v4.util.LongSparseArray;

public class LongSparseMap<E> extends LongSparseArray<E> {
}
