/*
 * Replaces placeholder tokens in a template string with values taken from a map.
 */
package org.tordelor.common.views;

import java.util.HashMap;
import java.util.Map;

/**
 * Fills the app's HTML templates, whose tokens read __NAME__.
 */
public class StyledContentHTML {

    /** The template with each __KEY__ replaced by its value. */
    public static String replaceTokens(String template, HashMap<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // "<p>__BODY__</p>" with BODY mapped to "Hi" gives "<p>Hi</p>". Keys are visited in
            // HashMap order, so a value that itself holds a token may or may not be replaced.
            template = template.replace("__" + entry.getKey() + "__", entry.getValue());
        }
        return template;
    }
}
