/*
 * One visit of a page: state 0 while resumed, 1 once paused, with both times.
 */
package com.gh.analytics;

/**
 * Mirrors one row of StatDatabase's page table, and queryPageLives fills every field from it. Only
 * states 0 (resumed) and 1 (paused) are used, and a visit is uploaded only once it reaches state
 * 1.
 */
public class PageLife {
    private String name;
    private int state;
    private long resumeTime;
    private long pauseTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }
}
