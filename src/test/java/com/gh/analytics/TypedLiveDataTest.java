/*
 * Checks that TypedLiveData behaves like a LiveData: a forever observer makes it active, and
 * getValue is null before any value is set.
 */
package com.gh.analytics;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TypedLiveDataTest {
    @Test
    public void isObservedLikeAnyLiveData() {
        TypedLiveData<String> data = new TypedLiveData<>();
        data.observeForever(value -> {
        });
        assertTrue(data.hasActiveObservers());
        assertNull(data.getValue());
    }
}
