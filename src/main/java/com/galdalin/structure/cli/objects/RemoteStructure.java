/*
 * Represents a remote structure, built from the id, name and description keys of a response
 * object, with CSV and labeled-line output matching RemoteEntity's.
 */
package com.galdalin.structure.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteStructure extends RemoteEntity {
    public RemoteStructure(Long id, String name, String description) {
        super(id, name, description);
    }

    public RemoteStructure(JSONObject jsonObject) {
        this(JsonUtils.getLong(jsonObject, "id"), JsonUtils.getString(jsonObject, "name"), JsonUtils.getString(jsonObject, "description"));
    }

    /**
     * Static, so it hides rather than overrides the parent method; StructureHelper calls this one
     * by class name before writing rows.
     */
    public static void appendCsvHeader(StringBuilder output) {
        output.append("\"Id\",\"Name\",\"Description\"");
    }

    @Override
    public void appendCsv(StringBuilder output) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(output, getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, getName());
        CliUtils.appendDoubleQuoteString(output, getDescription());
    }

    @Override
    public void appendFormattedOutput(StringBuilder output) throws CliClient.ClientException {
        PrettyUtils.appendLine(output, "Id", getId());
        PrettyUtils.appendLine(output, "Name", getName());
        PrettyUtils.appendLine(output, "Description", getDescription());

    }
}
