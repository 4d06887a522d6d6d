/*
 * Stand-in for the CLI framework's output utilities, which no registry serves: the method this
 * project calls.
 */
package org.swift.common.cli;

public class PrettyUtils {

    public static void appendLine(StringBuilder output, String label, Object value) {
        output.append(label).append(": ").append(value).append('\n');
    }
}
