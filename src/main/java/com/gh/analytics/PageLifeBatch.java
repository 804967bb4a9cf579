/*
 * The upload body of /ac/rt.
 */
package com.gh.analytics;

import java.util.List;

public class PageLifeBatch {
    List<PageLife> pages;
}
