/*
 * How long a process ran between two reports, and whether it was the first report since start.
 */
package com.gh.analytics;

public class ProcessTime {
    private String processName;
    private long duration;
    private long coldStart;

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getColdStart() {
        return coldStart;
    }

    public void setColdStart(long coldStart) {
        this.coldStart = coldStart;
    }
}
