/*
 * Holds a remote object's id, name and description and renders it as CSV, labeled lines or a JSON
 * request body. Entities are built from response JSON or from explicit values, looked up in a list
 * by name or id through find, and ordered by name through compareTo and the shared comparator.
 */
package com.galdalin.structure.cli.objects;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

public class RemoteEntity extends RemoteSimpleEntity implements Comparable<RemoteEntity> {
    protected String name;
    protected String description;

    public RemoteEntity(Long id, String name, String description) {
        super(id);
        this.name = name;
        this.description = description;
    }

    RemoteEntity(JSONObject jsonObject) {
        this(JsonUtils.getLong(jsonObject, "id"), JsonUtils.getString(jsonObject, "name"), JsonUtils.getString(jsonObject, "description"));
    }

    public static void appendCsvHeader(StringBuilder output) {
        output.append("\"Id\",\"Name\",\"Description\"");
    }

    /**
     * Writes the three fields in the same order as appendCsvHeader, with commas after the first
     * two only.
     */
    public void appendCsv(StringBuilder output) throws CliClient.ClientException {
        CliUtils.appendDoubleQuoteStringWithComma(output, getId());
        CliUtils.appendDoubleQuoteStringWithComma(output, getName());
        CliUtils.appendDoubleQuoteString(output, getDescription());
    }

    public void appendFormattedOutput(StringBuilder output) throws CliClient.ClientException {
        PrettyUtils.appendLine(output, "Id", getId());
        PrettyUtils.appendLine(output, "Name", getName());
        PrettyUtils.appendLine(output, "Description", getDescription());

    }

    /**
     * Name is always put, even when null, while id and description are left out when null; id is
     * sent as its decimal string.
     */
    public JSONObject getJson() {
        JSONObject body = new JSONObject();
        if (getId() != null) {
            body.put("id", getIdString());
        }
        body.put("name", getName());
        if (getDescription() != null) {
            body.put("description", getDescription());
        }
        return body;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // matches by name first (ignoring case), then by id if the name is numeric
    public static RemoteEntity find(String name, List<? extends RemoteEntity> list) {
        // A null list or a blank name returns null without searching.
        if (list != null && StringUtils.isNotBlank(name)) {
            for (RemoteEntity item : list) {
                if (name.equalsIgnoreCase(item.getName())) {
                    return item;
                }
            }
            // For input 42, an entity named 42 wins over one whose id is 42, because every name is
            // checked before any id.
            if (CliUtils.isNumeric(name)) {
                for (RemoteEntity item : list) {
                    if (name.equals(item.getIdString())) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public int compareTo(RemoteEntity o) {
        // Orders by String.compareTo on names, which is case-sensitive, unlike the name match in
        // find.
        return getName().compareTo(o.getName());
    }

    /**
     * Shared comparator that delegates to compareTo, for sorting lists typed as RemoteEntity.
     */
    public static Comparator<RemoteEntity> comparator = new Comparator<RemoteEntity>() {
        @Override
        public int compare(RemoteEntity left, RemoteEntity right) {
            return left.compareTo(right);
        }
    };
}
