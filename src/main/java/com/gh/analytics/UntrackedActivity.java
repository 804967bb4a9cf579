/*
 * Marks an activity whose resumes and pauses ActivityTracker does not report.
 */
package com.gh.analytics;

public interface UntrackedActivity {
}
