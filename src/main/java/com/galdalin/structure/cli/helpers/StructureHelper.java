/*
 * Reads structures from the remote service and renders them for the command line. Both public
 * commands go through getStructureListInternal, which issues one GET on /structure and builds
 * RemoteStructure objects from the response's structures array; getStructureInternal then picks
 * one entry by name or id. Results are written either as CSV rows or as labeled lines and handed
 * to the client's standardFinishNew. The response JSON is read back from the client's remote
 * helper, so it has to be read right after the request that produced it.
 */
package com.galdalin.structure.cli.helpers;

import com.galdalin.structure.cli.StructureClient;
import com.galdalin.structure.cli.objects.RemoteStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRemoteHelper;

public class StructureHelper extends Helper {
    public StructureHelper(StructureClient client) {
        super(client);
    }

    public String getStructure(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteStructure remoteStructure = getStructureInternal(name);
        StringBuilder output = new StringBuilder();
        remoteStructure.appendFormattedOutput(output);
        return client.standardFinishNew("Structure information", output);
    }

    /**
     * Finds the structure by name or numeric id in the full list, then issues a GET for that id.
     * The GET response is not read; the returned object is the list entry. If nothing matches,
     * a not-found error is thrown.
     */
    protected RemoteStructure getStructureInternal(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Passes Integer.MAX_VALUE and no regex so the whole list is searched; find checks names
        // before ids.
        RemoteStructure fromList = (RemoteStructure) RemoteStructure.find(name, getStructureListInternal(Integer.MAX_VALUE, null));
        if (fromList == null) {
            throw new CliClient.ClientException("Structure not found: " + name);
        }
        String request = "/structure/" + fromList.getId();
        Map<String, String> params = new HashMap<>();
        restRequest(DefaultRemoteHelper.RequestType.GET, request, params, null);
        return fromList;
    }

    public String getStructureList(int limit, Pattern regex) throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteStructure> structures = getStructureListInternal(limit, regex);
        StringBuilder output = new StringBuilder();
        // The header is skipped when output is appended to an existing file, so the file keeps a
        // single header row.
        if (!client.isExistingFileWithAppend()) {
            RemoteStructure.appendCsvHeader(output);
            output.append("\n");
        }
        for (RemoteStructure structure : structures) {
            structure.appendCsv(output);
            output.append("\n");
        }
        return client.standardFinishNew(structures.size() + " structures in list", structures.size() > 0, output);
    }

    protected List<RemoteStructure> getStructureListInternal(int limit, Pattern regex) throws CliClient.ClientException, CliClient.RemoteRestException {
        String request = "/structure";
        Map<String, String> params = new HashMap<String, String>();
        restRequest(DefaultRemoteHelper.RequestType.GET, request, params, null);

        List<RemoteStructure> structures = new ArrayList<RemoteStructure>();
        JSONObject resultJson = client.getRemoteHelper().getResponseJson();
        JSONArray structureList = JsonUtils.getJsonArray(resultJson, "structures");
        if (structureList != null) {
            // Entries that are not JSON objects are skipped but still reach the limit check below.
            Iterator iterator = structureList.iterator();
            while (iterator.hasNext()) {
                Object structureObject = iterator.next();
                if (structureObject instanceof JSONObject) {
                    RemoteStructure structure = new RemoteStructure((JSONObject) structureObject);
                    // matches() needs the whole name to fit the pattern, so the pattern dev does
                    // not select dev-team.
                    if (regex == null || regex.matcher(structure.getName()).matches()) {
                        structures.add(structure);
                    }
                }
                // the limit is checked only after an entry has been looked at
                if (structures.size() >= limit) {
                    // With limit 2 and entries a, b and c all matching, the loop stops after b and
                    // c is never examined.
                    break;
                }
            }
        }
        return structures;
    }
}
