/*
 * Stand-in for the framework's JIRA client, which no registry serves: only the members this
 * project calls. It reaches the server through the licence client's server and credentials.
 */
package org.swift.jira.cli;

import com.martiansoftware.jsap.JSAPResult;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class JiraClient {

    protected JSAPResult jsapResult;
    protected DefaultRemoteClient licenseClient;
    protected JSONObject serverInfo;

    public void setJsapResult(JSAPResult jsapResult) {
        this.jsapResult = jsapResult;
    }

    public void setLicenseClient(DefaultRemoteClient licenseClient) {
        this.licenseClient = licenseClient;
    }

    /**
     * Asks the licence endpoint. A refusal is a ClientException when throwException is set;
     * otherwise its answer is returned and the caller goes on.
     */
    public String validateLicense(boolean throwException) throws CliClient.ClientException {
        try {
            return licenseClient.requestLicense();
        } catch (CliClient.RemoteRestException e) {
            if (throwException) {
                throw new CliClient.ClientException("License is not valid. " + e.getMessage());
            }
            return e.getMessage();
        }
    }

    protected JSONObject getServerInfoJson() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (serverInfo == null) {
            DefaultRemoteHelper helper = new DefaultRemoteHelper(licenseClient, "/rest/api/2");
            helper.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                    helper.getStandardRequest("/serverInfo"), "", null);
            serverInfo = helper.getResponseJson();
        }
        return serverInfo;
    }

    /**
     * Cloud JIRA versions start at 1000.
     */
    public boolean isCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
        return CliUtils.compareSeparatedGreaterThanOrEqual(JsonUtils.getString(getServerInfoJson(), "version"), "1000", ".");
    }

    public String getServerInfo() throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject json = getServerInfoJson();
        return "JIRA version: " + json.get("version") + ", build: " + json.get("buildNumber") + ", url: " + json.get("baseUrl");
    }
}
