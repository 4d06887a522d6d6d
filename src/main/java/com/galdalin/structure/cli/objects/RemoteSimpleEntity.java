/*
 * Base holder for a remote object's numeric id, readable as a Long or as its decimal string.
 */
package com.galdalin.structure.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

public class RemoteSimpleEntity {
    protected Long id;

    RemoteSimpleEntity() {
    }

    RemoteSimpleEntity(Long id) {
        this.id = id;
    }

    RemoteSimpleEntity(JSONObject jsonObject) {
        this.id = JsonUtils.getLongOrNull(jsonObject, "id");
    }

    public Long getId() {
        return id;
    }

    /**
     * Unboxes the id, so callers check getId for null first, as getJson does.
     */
    public String getIdString() {
        return Long.toString(id);
    }

    public void setId(Long id) {
        this.id = id;
    }
}
