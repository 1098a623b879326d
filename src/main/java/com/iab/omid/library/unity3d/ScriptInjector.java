/*
 * Returns an HTML page with a script, wrapped in a script tag, placed inside it. After noting
 * where HTML comments begin and end, it passes the page, a single builder, the tag and those
 * ranges to a fixed series of helper calls, with one pattern per call. The first call to return
 * true yields the builder's text; otherwise the tag is prepended to the page.
 */
package com.iab.omid.library.unity3d;

import com.iab.omid.library.unity3d.utils.g;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.tjkapp.adfurikunsdk.moviereward.j_2;

/**
 * Helper class for script injection.
 */
public final class ScriptInjector {
    /**
     * Injects script content into HTML.
     *
     * @param scriptContent - javascript that will be injected into HTML.
     * @param htmlContent   - html getting to be injected script into.
     * @return HTML containing the injected script
     */
    public static String injectScriptContentIntoHtml(String scriptContent, String htmlContent) {
        Pattern firstPattern = c.a;
        String scriptTag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        g.a(htmlContent, "HTML is null or empty");

        // Collect the ranges of HTML comments; an unterminated comment runs to the end.
        ArrayList list = new ArrayList<>();
        int length = htmlContent.length();
        int i = 0;
        // Each pair holds the index of "<!--" and of the following "-->"; with "<!--x-->" that is
        // {0,5}, and the search resumes at 8. An unclosed comment is stored as {start, length}.
        while (i < length) {
            int commentStart = htmlContent.indexOf("<!--", i);
            if (commentStart >= 0) {
                int commentEnd = htmlContent.indexOf("-->", commentStart);
                if (commentEnd >= 0) {
                    list.add(new int[]{commentStart, commentEnd});
                    i = commentEnd + 3;
                    continue;
                }
                list.add(new int[]{commentStart, length});
            }
            i = length;
        }
        int[] dimensions = new int[2];
        dimensions[1] = 2;
        // Array.newInstance with {0, 2} gives an empty int[][] that fixes the array type passed to
        // toArray.
        dimensions[0] = 0;
        int[][] commentRanges = (int[][]) list.toArray((int[][]) Array.newInstance(int.class, dimensions));

        StringBuilder sb = new StringBuilder(j_2.a(htmlContent.length(), 16, scriptTag));

        // Patterns are tried in this set order, so an earlier match takes precedence over later
        // ones.
        if (c.b(htmlContent, sb, c.b, scriptTag, commentRanges)) {
            return sb.toString();
        }

        if (c.a(htmlContent, sb, c.a, scriptTag, commentRanges)) {
            return sb.toString();
        }

        if (c.b(htmlContent, sb, c.d, scriptTag, commentRanges)) {
            return sb.toString();
        }

        if (c.a(htmlContent, sb, c.c, scriptTag, commentRanges)) {
            return sb.toString();
        }

        if (c.b(htmlContent, sb, c.f, scriptTag, commentRanges)) {
            return sb.toString();
        }

        if (c.a(htmlContent, sb, c.e, scriptTag, commentRanges)) {
            return sb.toString();
        }

        if (c.a(htmlContent, sb, c.g, scriptTag, commentRanges)) {
            return sb.toString();
        }

        return scriptTag.concat(htmlContent);
    }
}
