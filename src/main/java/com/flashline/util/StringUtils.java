package com.flashline.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers. A null argument gives null, or false for predicates.
 */
public final class StringUtils {

    private static final Pattern URI_PREFIX = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:(//[^/]*)?");

    private StringUtils() {
    }

    /**
     * Whitespace-only strings are not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Returns the last token of a path separated by "/" or "\", ignoring trailing separators;
     * artifact store download URLs use their path parameter.
     */
    public static String getShortName(String path) {
        if (path == null) {
            return null;
        }
        String download = FileUtils.downloadPath(path);
        String p = stripTrailingSeparators(download != null ? download : path);
        return p.substring(lastSeparator(p) + 1);
    }

    /**
     * Returns the text before the last "/" or "\", ignoring trailing separators, or "." when
     * there is no separator.
     */
    public static String getPath(String path) {
        if (path == null) {
            return null;
        }
        String p = stripTrailingSeparators(path);
        int separator = lastSeparator(p);
        return separator < 0 ? "." : p.substring(0, separator);
    }

    /**
     * Returns the text after the last occurrence of c, for example "Read" for "tns:Read".
     */
    public static String getShortCharName(String s, char c) {
        return s == null ? null : s.substring(s.lastIndexOf(c) + 1);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String lrtrim(String s) {
        return trim(s);
    }

    public static String truncate(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Trims and collapses each run of whitespace to one space; case is kept.
     */
    public static String normalize(String s) {
        return s == null ? null : s.trim().replaceAll("\\s+", " ");
    }

    /**
     * Returns the path of target relative to the directory of base, using "../" where needed.
     * When either is null or their scheme and authority differ, target is returned unchanged.
     */
    public static String relativize(String target, String base) {
        if (target == null || base == null) {
            return target;
        }
        String targetPrefix = uriPrefix(target);
        String basePrefix = uriPrefix(base);
        if (!targetPrefix.equalsIgnoreCase(basePrefix)) {
            return target;
        }
        String[] targetSegments = target.substring(targetPrefix.length()).split("/", -1);
        String[] baseSegments = base.substring(basePrefix.length()).split("/", -1);
        int baseDirLength = baseSegments.length - 1;
        int common = 0;
        while (common < baseDirLength && common < targetSegments.length - 1
                && targetSegments[common].equals(baseSegments[common])) {
            common++;
        }
        StringBuilder b = new StringBuilder();
        for (int i = common; i < baseDirLength; i++) {
            b.append("../");
        }
        return b.append(String.join("/", Arrays.copyOfRange(targetSegments, common, targetSegments.length))).toString();
    }

    private static String uriPrefix(String s) {
        Matcher m = URI_PREFIX.matcher(s);
        return m.find() ? m.group() : "";
    }

    private static String stripTrailingSeparators(String path) {
        int end = path.length();
        while (end > 0 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) {
            end--;
        }
        return path.substring(0, end);
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }
}
