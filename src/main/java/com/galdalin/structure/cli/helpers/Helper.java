/*
 * Shared base for helpers that call the remote REST service through the client's remote helper,
 * always with JSON content type.
 */
package com.galdalin.structure.cli.helpers;

import com.galdalin.structure.cli.StructureClient;

import java.util.Map;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class Helper {
    protected StructureClient client;

    static final int CHUNK_SIZE = 100;

    Helper(final StructureClient client) {
        this.client = client;
    }

    /**
     * Serializes data with toString as the request body; a null data object sends a null body, as
     * every GET call here does.
     */
    public void restRequest(DefaultRemoteHelper.RequestType requestType, String request, Map<String, String> params, JSONObject data) throws CliClient.ClientException, CliClient.RemoteRestException {
        client.getRemoteHelper().restRequest(requestType, DefaultRemoteHelper.RequestContentType.JSON, request, params, data == null ? null : data.toString());
    }
}
