/*
 * Stand-in for the CLI framework's utilities, which no registry serves: the methods this project
 * calls.
 */
package org.swift.common.cli;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class CliUtils {

    public static boolean isNumeric(String value) {
        return StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value);
    }

    /**
     * Compares segment by segment as numbers (the leading digits of each); a missing segment is 0.
     */
    public static boolean compareSeparatedGreaterThanOrEqual(String value, String base, String separator) {
        String[] left = StringUtils.split(StringUtils.defaultString(value), separator);
        String[] right = StringUtils.split(StringUtils.defaultString(base), separator);
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long leftSegment = segment(left, i);
            long rightSegment = segment(right, i);
            if (leftSegment != rightSegment) {
                return leftSegment > rightSegment;
            }
        }
        return true;
    }

    private static long segment(String[] segments, int index) {
        return index < segments.length ? NumberUtils.toLong(segments[index].replaceAll("\\D.*", "")) : 0;
    }

    public static void appendDoubleQuoteString(StringBuilder output, Object value) {
        output.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder output, Object value) {
        appendDoubleQuoteString(output, value);
        output.append(',');
    }
}
