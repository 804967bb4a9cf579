/*
 * Adds no members; it is a LiveData subclass that can be instantiated directly.
 */
package com.gh.analytics;

import android.arch.lifecycle.LiveData;

public class TypedLiveData<T> extends LiveData<T> {
}
