/*
 * The upload body of /nw/ne.
 */
package com.gh.analytics;

import java.util.List;

public class EventBatch {
    List<Event> events;
}
