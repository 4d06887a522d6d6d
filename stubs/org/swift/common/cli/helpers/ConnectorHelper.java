/*
 * Stand-in for the CLI framework's connector helper, which no registry serves: server info from
 * the server's connector, where it has one.
 */
package org.swift.common.cli.helpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.cli.ServerInfo;

public class ConnectorHelper extends DefaultRemoteHelper {

    protected Boolean serverInfoAvailable;
    protected ServerInfo serverInfo;

    public ConnectorHelper(DefaultRemoteClient client) {
        super(client, "/rest/connector/1.0");
    }

    /**
     * Asks the connector once; a 404 means the server has none.
     */
    public boolean isServerInfoAvailable() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (serverInfoAvailable == null) {
            try {
                restRequest(RequestType.GET, RequestContentType.JSON, getStandardRequest("/serverInfo"), "", null);
            } catch (CliClient.RemoteRestException e) {
                if (getResponseCode() != 404) {
                    throw e;
                }
                return serverInfoAvailable = false;
            }
            JSONObject json = getResponseJson();
            ServerInfo connectorInfo = new ServerInfo();
            connectorInfo.setConnectorAvailable(true);
            connectorInfo.setConnectorVersion(JsonUtils.getString(json, "version"));
            connectorInfo.setLicenseMessage(JsonUtils.getString(json, "licenseMessage"));
            connectorInfo.setTitle(JsonUtils.getString(json, "title"));
            connectorInfo.setTime(JsonUtils.getString(json, "time"));
            if (serverInfo == null) {
                serverInfo = connectorInfo;
            }
            serverInfoAvailable = true;
        }
        return serverInfoAvailable;
    }

    public ServerInfo getServerInfo() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (serverInfo == null) {
            isServerInfoAvailable();
        }
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * Every field of the server info, one a line.
     */
    public String getServerInfoWithFormat() throws CliClient.ClientException, CliClient.RemoteRestException {
        StringBuilder output = new StringBuilder();
        try {
            for (Field field : ServerInfo.class.getDeclaredFields()) {
                if (!Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    PrettyUtils.appendLine(output, field.getName(), field.get(getServerInfo()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return output.toString().trim();
    }
}
