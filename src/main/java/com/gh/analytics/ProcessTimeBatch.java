/*
 * The upload body of /ap/rt.
 */
package com.gh.analytics;

import java.util.List;

public class ProcessTimeBatch {
    List<ProcessTime> records;
}
