/*
 * Settings the host app sets before reporting.
 */
package com.gh.analytics;

public class StatSettings {
    /**
     * Pages whose name contains one of these entries are not recorded by PageLifeEventTask.
     */
    public static String[] ignoredPages;
}
