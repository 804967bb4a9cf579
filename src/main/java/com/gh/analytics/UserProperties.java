/*
 * The user properties sent to /nw/np, as {"values":{...}}.
 */
package com.gh.analytics;

import java.util.Map;

public class UserProperties {
    private Map<String, String> values;

    public Map<String, String> getValues() {
        return values;
    }
}
