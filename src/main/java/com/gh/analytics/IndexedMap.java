/*
 * A map whose entries can also be read and removed by index; the support library's ArrayMap does
 * the work.
 */
package com.gh.analytics;

import android.support.v4.util.ArrayMap;

public class IndexedMap<K, V> extends ArrayMap<K, V> {
}
