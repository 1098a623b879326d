/*
 * Wraps a script in a JavaScript script tag and places it into an HTML page. It first gathers the
 * page's comment ranges, then tries a fixed sequence of helper calls, each given the page, one
 * shared builder, a pattern, the tag and those ranges; the first call that returns true supplies
 * the result.
 */
package com.iab.omid.library.fyber;

import com.iab.omid.library.fyber.utils.g;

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
     * @param scriptContent - JavaScript that will be injected into HTML.
     * @param htmlContent   - HTML getting to be injected script into.
     * @return HTML containing the injected script.
     */
    public static String injectScriptContentIntoHtml(String scriptContent, String htmlContent) {
        Pattern firstPattern = c.a;
        String scriptTag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        g.a(htmlContent, "HTML is null or empty");

        // Collect the ranges of HTML comments; an unterminated comment runs to the end.
        ArrayList list = new ArrayList<>();
        int length = htmlContent.length();
        int i = 0;
        // For "a<!--b-->c" the stored pair is {1,6}, where 6 is the start of "-->", and i jumps to
        // 9; a missing opener or closer sets i to length, which ends the loop.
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
        // The empty int[0][2] only gives toArray the element type, so toArray allocates an int[][]
        // of the list's size.
        dimensions[0] = 0;
        int[][] commentRanges = (int[][]) list.toArray((int[][]) Array.newInstance(int.class, dimensions));

        StringBuilder sb = new StringBuilder(j_2.a(htmlContent.length(), 16, scriptTag));

        // Order matters here: the earliest pattern that succeeds decides the placement, and a
        // false result moves on to the next pair.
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

        // Reached only when every attempt returns false; the tag then goes before the unchanged
        // HTML.
        return scriptTag.concat(htmlContent);
    }
}
