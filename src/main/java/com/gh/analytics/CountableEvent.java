/*
 * A counted event: the event JSON in data, how often it happened, and when it was first stored.
 */
package com.gh.analytics;

public class CountableEvent {
    String data;
    int count;
    long time;
}
