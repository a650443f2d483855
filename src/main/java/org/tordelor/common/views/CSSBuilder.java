/*
 * Reads the text colour and text size of an app style and writes them as a CSS rule, adds a rule
 * for the link colour, and formats colours as six-digit hex. Callers join the returned rules into
 * the style sheet of the HTML they show.
 */
package org.tordelor.common.views;

import android.content.Context;
import android.content.res.TypedArray;

import org.tordelor.R;

/**
 * Turns the app's text styles into CSS rules for the HTML that web views show.
 */
public class CSSBuilder {

    /** "selector { color: #rrggbb; font-size: Npx; }" from the style's text colour and size. */
    public static String getCSSStyle(Context context, int styleResId, String selector) {
        // Index 0 in the TypedArray is textSize and index 1 is textColor; the hasValue and get
        // calls below use those indices.
        TypedArray a = context.obtainStyledAttributes(styleResId,
                new int[] { android.R.attr.textSize, android.R.attr.textColor });
        StringBuilder css = new StringBuilder(selector).append(" {");
        // A style that sets neither attribute yields an empty rule, "selector { }".
        if (a.hasValue(1)) {
            css.append(" color: ").append(cssColor(a.getColor(1, 0))).append(';');
        }
        if (a.hasValue(0)) {
            // getDimension returns pixels; dividing by the density gives density-independent
            // units. For example, 24 px at density 1.5 becomes font-size 16px.
            float px = a.getDimension(0, 0) / context.getResources().getDisplayMetrics().density;
            css.append(" font-size: ").append(Math.round(px)).append("px;");
        }
        // The TypedArray is recycled only after both values have been read from it.
        a.recycle();
        return css.append(" }\n").toString();
    }

    /** "selector a { color: #rrggbb; }" in the app's link colour. */
    public static String linkColorRule(Context context, String selector) {
        return selector + " a { color: " + cssColor(context.getResources().getColor(R.color.linkColor)) + "; }\n";
    }

    private static String cssColor(int color) {
        // The mask drops the alpha byte and %06x pads with zeros, so 0xff336699 gives "#336699"
        // and 0xff0000ff gives "#0000ff".
        return String.format("#%06x", color & 0xffffff);
    }
}
