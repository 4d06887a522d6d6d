/*
 * Stand-in for the CLI framework's REST helper, which no registry serves: only the members this
 * project calls. HTTP with basic authentication; a non-2xx answer is a RemoteRestException.
 */
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;

public class DefaultRemoteHelper {

    public enum RequestType { GET, POST, PUT, DELETE }

    public enum RequestContentType { JSON }

    protected final DefaultRemoteClient client;
    protected final String service;
    protected int responseCode;
    protected String responseUrl;
    protected String responseBody;

    public DefaultRemoteHelper(DefaultRemoteClient client, String service) {
        this.client = client;
        this.service = service;
    }

    public String getStandardRequest(String request) {
        return service + request;
    }

    public void restRequest(RequestType requestType, RequestContentType contentType, String request, Map<String, String> params, String data)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        restRequest(requestType, contentType, request, query.toString(), data);
    }

    /**
     * A request that does not start with /rest/ is taken as under this helper's service.
     */
    public void restRequest(RequestType requestType, RequestContentType contentType, String request, String params, String data)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        responseUrl = client.getServer() + (request.startsWith("/rest/") ? request : getStandardRequest(request))
                + (params == null || params.isEmpty() ? "" : "?" + params);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(responseUrl).openConnection();
            connection.setRequestMethod(requestType.name());
            connection.setRequestProperty("Authorization", client.getAuthorization());
            connection.setRequestProperty("Accept", "application/json");
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(data.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            try (InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                responseBody = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new CliClient.ClientException("Unable to reach " + responseUrl + ": " + e.getMessage());
        }
        if (responseCode / 100 != 2) {
            throw new CliClient.RemoteRestException("Request " + responseUrl + " failed with " + responseCode + ": " + responseBody);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseUrl() {
        return responseUrl;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public JSONObject getResponseJson() {
        return JsonUtils.getJsonOrNull(responseBody);
    }
}
