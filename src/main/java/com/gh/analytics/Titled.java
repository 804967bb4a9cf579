/*
 * Declares one method that returns a title as a CharSequence.
 */
package com.gh.analytics;

/**
 * Provides a human-readable title for an object.
 */
public interface Titled {
    CharSequence getTitle();
}
