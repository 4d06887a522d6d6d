/*
 * Stand-in for the CLI framework's action help entry, which no registry serves: only the members
 * this project calls.
 */
package org.swift.common.cli.objects;

public class ActionHelp {
    protected final String name;
    protected final String description;
    protected final String required;
    protected final String optional;
    protected final String outputFormats;

    public ActionHelp(String name, String description, String required, String optional) {
        this(name, description, required, optional, "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.optional = optional;
        this.outputFormats = outputFormats;
    }

    @Override
    public String toString() {
        return name + " - " + description + "\n\t Required parameters: " + required + "\n\t Optional parameters: " + optional
                + (outputFormats.isEmpty() ? "" : "\n\t Output formats: " + outputFormats);
    }
}
