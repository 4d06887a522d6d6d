/*
 * Runs Structure command-line actions against a JIRA server's Structure REST service, on top of
 * the shared remote-client base. main hands the arguments to doWork, defaulting to --help.
 * handleRequest upper-cases the action name and maps it to the Action enum. It then checks server
 * and password, validates the license through a JiraClient that is created once and reused, and,
 * on Cloud, allows only license and server-info actions. Server details come from the Structure
 * /info endpoint, are merged with the Galdalin helper's connector data and are cached; a child
 * client reads and writes the parent StructureClient's copy instead.
 */
package com.galdalin.structure.cli;

import com.galdalin.structure.cli.helpers.RemoteHelper;
import com.galdalin.structure.cli.helpers.StructureHelper;

import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.ServerInfo;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.jira.cli.JiraClient;

/**
 * Executes Structure CLI commands.
 */

public class StructureClient extends DefaultRemoteClient {

    /**
     * Null until getRemoteServerInfo or getServerInfoAlternate fills it; getServerInfoAlternate
     * writes this field directly even when a parent client exists, while setRemoteServerInfo
     * stores on the parent.
     */
    protected ServerInfo serverInfo = null;
    
    /** JIRA client. **/
    protected JiraClient jiraClient;

    // Default REST service path for Structure
    static final String DEFAULT_SERVICE = "/rest/structure/2.0";

    /**
     * Replaced with a new helper on every call to getNewRemoteHelper.
     */
    protected RemoteHelper remoteHelper;

    /**
     * Created on first use by getStructureHelper and reused after that.
     */
    protected StructureHelper structureHelper;
    
    public StructureClient() {}
    
    /**
     * Takes its settings from an existing client through cloneClient, the same way getNewClient
     * builds a copy.
     */
    public StructureClient(CliClient client) {
        this.cloneClient(client);
    }

    /**
     * Returns a new remote helper for the Structure REST service.
     *
     * @return Remote helper client.
     */
    @Override
    protected RemoteHelper getNewRemoteHelper() {
        // Binds the helper to the /rest/structure/2.0 path, so requests such as "/info" resolve
        // under that service.
        this.remoteHelper = new RemoteHelper(this, DEFAULT_SERVICE);
        return this.remoteHelper;
    }

    public String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;  
    }

    public String getLicenseAddonKey() {
        return "org.swift.jira.cli";  
    }

    @Override
    public String getLicenseRestRequest() {
        // The base request path with "/structure" appended, the value of getClientName.
        return super.getLicenseRestRequest() + "/" + getClientName(); 
    }
    
    public static void main(String[] args) {
        
        // With no arguments the client behaves as if --help was given, so the user sees usage
        // rather than an error.
        if (args == null || args.length == 0) {
            args = new String[] { "--help" };
        }
        
        CliClient.ExitCode exitCode = new StructureClient().doWork(args);
        // The process exit status is the numeric value of the exit code that doWork returns.
        System.exit(exitCode.value());
    
    }
    
    public JiraClient getJiraClient() throws ClientException {

        // Built once and reused; it receives this client's parsed arguments and uses this client
        // for licensing, so every JIRA call shares one set of options.
        if (this.jiraClient == null) {

            this.jiraClient = new JiraClient();
            this.jiraClient.setJsapResult(this.jsapResult);
            this.jiraClient.setLicenseClient(this);
            
        }

        return this.jiraClient;

    }
    
    public StructureHelper getStructureHelper() {
        if (this.structureHelper == null) {
            this.structureHelper = new StructureHelper(this);
        }
        return this.structureHelper;
    }

    /**
     * Creates a new client cloned from this client.
     *
     * @return New client object.
     */
    public CliClient getNewClient() {
        StructureClient newClient = new StructureClient();
        newClient.cloneClient(this);
        return newClient;
    }
    
    /**
     * Name of client.
     *
     * @return Client name.
     */
    public String getClientName() {
        return "structure";
    }

    protected void addActionHelp(List<ActionHelp> actionsHelp) {
        
        // Adds one help entry per enum constant, in declaration order.
        for (Action action: Action.values()) {
            actionsHelp.add(this.getActionHelp(action.toString()));
        }

    }

    protected ActionHelp getActionHelp(String action) {
        // The string is passed as given, not upper-cased, so only exact constant names such as
        // "RUN" match; any other spelling maps to NOTFOUND.
        return this.getActionHelp(Action.toAction(action));
    }

    public boolean isValidAction(String action) {
        // The action string is upper-cased here, as handleRequest does, so any case is accepted.
        return Action.toAction(action.toUpperCase()) != Action.NOTFOUND;
    }

    /**
     * NOTFOUND is the sentinel that toAction returns for any name that matches no action.
     */
    protected enum Action {

        GETCLIENTINFO,
        GETSERVERINFO,
        VALIDATELICENSE,
        RENDERREQUEST,
        RUN, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST,
        GETSTRUCTURELIST, GETSTRUCTURE, 

        NOTFOUND;
        
        private static Action toAction(String string) {

            try {
                // valueOf is case-sensitive and throws for unknown names or null; both are caught
                // here, so "GETSTRUCTURE" gives GETSTRUCTURE while "getStructure" or null gives
                // NOTFOUND.
                return valueOf(string);
            } catch (Exception e) {
                return NOTFOUND;
            }

        }

    }
    
    /**
     * Handles the action specified by the user.
     *
     * @param actionString Action specified by the user.
     * @return Output information.
     * @throws org.swift.common.cli.CliClient.ClientException Client related exception.
     * @throws org.swift.common.cli.CliClient.RemoteRestException REST request related exception.
     */
    public String handleRequest(String actionString) throws CliClient.ClientException, CliClient.RemoteRestException {

        // Upper-casing lets the user type any case, e.g. "getStructureList" maps to
        // GETSTRUCTURELIST.
        Action action = Action.toAction(actionString.toUpperCase());

        // Client info is answered before the server and password checks, so it works with no
        // server connection at all.
        if (action.equals(Action.GETCLIENTINFO)) {
            return this.getClientInfo();
        }

        verifyRequiredServer();
        verifyRequiredPassword();

        // Every action except VALIDATELICENSE and GETSERVERINFO, NOTFOUND included, passes a
        // license check first; the flag is true only for action names starting with "run", the
        // four run variants.
        switch (action) {
            case VALIDATELICENSE:
            case GETSERVERINFO:
                break;
            default:
                getJiraClient().validateLicense(actionString.toLowerCase().startsWith("run"));
        }

        // isCloud loads the server info if it is not cached yet, so this line can issue a REST
        // request and throw for non-Cloud servers too.
        if (getJiraClient().isCloud()) {
            switch (action) {
                case VALIDATELICENSE:
                    return getJiraClient().validateLicense(true);
                case GETSERVERINFO:
                    return getJiraClient().getServerInfo();
                default:
                    throw new ClientException("Structure CLI is not available for Cloud at this time.");
            }
        }

        switch (action) {
            case VALIDATELICENSE:
                return getJiraClient().validateLicense(true);
            case GETSERVERINFO:
                return this.getServerInfo();
            case RENDERREQUEST:
                return renderRequest();
            // Each run variant calls runFromSetUp first, then passes three flags that are true
            // only when the user gave continue, quiet or simulate.
            case RUN:
                runFromSetUp();
                return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMSQL:
                runFromSetUp();
                return runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"),
                        jsapResult.userSpecified("simulate"));
            case RUNFROMCSV:
                runFromSetUp();
                return runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), 
                        jsapResult.userSpecified("simulate"));
            case RUNFROMLIST:
                runFromSetUp();
                return runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), 
                        jsapResult.userSpecified("simulate"));
            case GETSTRUCTURELIST:
                // When the user gives no limit, the default of Integer.MAX_VALUE from
                // addParameters applies.
                return getStructureHelper().getStructureList(this.getInteger("limit"), getRegexPattern());
            case GETSTRUCTURE:
                return getStructureHelper().getStructure(getRequiredString("structure", "name"));
        }

        // Reached only for NOTFOUND.
        throw new CliClient.InvalidActionClientException("Invalid action specified: " + actionString + ".  Use --help for more information.");

    }

    protected ActionHelp getActionHelp(Action action) {

        // NOTFOUND has no case, so it reaches the null return below.
        switch (action) {

            case VALIDATELICENSE:
                return this.actionHelpForValidateLicense();
            case RENDERREQUEST:
                return this.actionHelpForRenderRequest();
            case GETSERVERINFO:
                return new ActionHelp("getServerInfo",
                        "Get information about the Structure for JIRA.",
                        "", 
                        "outputFormat, dateFormat, file, append, encoding",
                        "1 - basic, 2 - detail");
            case RUN:
                return actionHelpForRun();
            case RUNFROMSQL:
                return actionHelpForRunFromSql();
            case RUNFROMCSV:
                return actionHelpForRunFromCsv();
            case RUNFROMLIST:
                return actionHelpForRunFromList();
            case GETSTRUCTURELIST:
                return new ActionHelp("getStructureList",
                        "Get a list of structures with regex filtering on structure name.",
                        "",
                        "limit, regex"); 
            case GETSTRUCTURE:
                return new ActionHelp("getStructure",
                        "Get structure information.",
                        "structure", 
                        ""); 
            case GETCLIENTINFO:
                return this.actionHelpForGetClientInfo();

        }

        return null;
    }

    protected String getDefaultDbTableKeys(String action) {

        // Only getClientInfo has default table keys; any other action, including unknown ones,
        // gets an empty string.
        switch (Action.toAction(action.toUpperCase())) {
            case GETCLIENTINFO:
                return "client,version,name";
        }
        
        return "";

    }

    /**
    * Add parameters for the client.
    */
    @Override
    protected void addParameters() {
        super.addParameters();
        this.addOption("name", "Name.");  
        this.addOption("description", "Description.");  
        this.addOption("structure", "Structure name or id.");
        // The Integer.MAX_VALUE default means lists are effectively unlimited unless the user
        // gives a limit.
        this.addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);  
    }
    
    public ServerInfo getRemoteServerInfo() throws CliClient.ClientException, CliClient.RemoteRestException {

        if (this.serverInfo == null) {

            // A child client returns its parent's result directly, so the whole chain uses one
            // fetch and one cached object.
            if (this.parentClient != null && this.parentClient instanceof StructureClient) {
                return ((StructureClient)this.parentClient).getRemoteServerInfo();
            }

            // When the Galdalin helper may be tried, its result is stored first.
            // getServerInfoAlternate then runs anyway for its side effects: it overwrites
            // this.serverInfo with data from the Structure /info endpoint and merges in the
            // connector fields.
            if (!this.okToTryGaldalinClient()) {
                this.setRemoteServerInfo(this.getServerInfoAlternate());
            } else {
                this.setRemoteServerInfo(this.getGaldalinRemoteHelper().getServerInfo()); 
                this.getServerInfoAlternate();
            }
            
        }
        
        // The license message is checked again on every call, even when the info comes from the
        // cache.
        this.serverInfo.checkAndSetLicenseMessage(this.server, this);
        return this.serverInfo;
    
    }

    public void setRemoteServerInfo(ServerInfo serverInfo) {
        // Writes climb the parent chain to the top StructureClient, so children never keep their
        // own copy.
        if (this.parentClient != null && this.parentClient instanceof StructureClient) {
            ((StructureClient)this.parentClient).setRemoteServerInfo(serverInfo);
        } else {
            this.serverInfo = serverInfo;
        }
    }

    public ServerInfo getServerInfoAlternate() throws CliClient.ClientException, CliClient.RemoteRestException {

        // Starts from a fresh object each time, so every call re-queries the server and replaces
        // the cached info.
        this.serverInfo = new ServerInfo();
        String request = "/info";
        // Timing covers only the REST request, in milliseconds; the parsing below is not included.
        long time = System.currentTimeMillis();

        try {
            this.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                    this.getRemoteHelper().getStandardRequest(request), "", null);
        } catch (RemoteRestException e) {
            // A 404 means the /info endpoint is absent and is reported as Structure not being
            // installed; any other REST failure is rethrown unchanged.
            if (this.getRemoteHelper().getResponseCode() == 404) {
                throw new ClientException("Structure x.x or higher is required to be installed on the JIRA server. "
                        + "The following did not return data: " + this.getRemoteHelper().getResponseUrl() + ".");
            } else {
                throw e;
            }
        }

        time = System.currentTimeMillis() - time;
        JSONObject jsonObject = this.getRemoteHelper().getResponseJson();
        this.serverInfo.setProduct("Structure for JIRA");
        this.serverInfo.setVersion(JsonUtils.getString(jsonObject, "version"));
        this.serverInfo.setPlatformVersion(JsonUtils.getString(jsonObject, "platformVersion"));
        this.serverInfo.setProductIsLicensed(JsonUtils.getBooleanOrNull(jsonObject, "isLicensedForUse"));
        this.serverInfo.setBuild(JsonUtils.getString(jsonObject, "buildChangeSet"));
        String buildDate = JsonUtils.getString(jsonObject, "buildDate");
        JSONObject buildDateObject = JsonUtils.getJsonOrNull(buildDate);
        // buildDate may itself hold JSON text; if it parses, its "jira" field is used, otherwise
        // the raw string is kept as the build date.
        this.serverInfo.setBuildDate((buildDateObject != null ? JsonUtils.getString(buildDateObject, "jira") : buildDate));

        // The _links value is read as a string and parsed again to reach its "self" entry.
        String self = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(jsonObject, "_links")), "self");
        int index = self.indexOf("/rest/");

        // The base URL is everything before "/rest/", e.g. "X/jira/rest/structure/2.0/info" gives
        // "X/jira"; if "/rest/" is absent or at the start, no base URL is set.
        if (index > 0) {
            this.serverInfo.setBaseUrl(self.substring(0, index));
        }

        // Cloud is decided by whether the platform version compares at or above "1000" in
        // checkJiraRelease's dot-separated comparison.
        this.serverInfo.setCloud(this.checkJiraRelease("1000", serverInfo.getPlatformVersion()));
        // License status mirrors the Cloud flag; the fallback message below uses it to append "
        // for this Cloud instance.".
        this.serverInfo.setLicenseStatus(this.isCloud());

        // Connector fields come from the Galdalin helper when its server info is available;
        // otherwise the connector is marked unavailable with a "Not available" message.
        if (this.getGaldalinRemoteHelper().isServerInfoAvailable()) {
            ServerInfo altServerInfo = this.getGaldalinRemoteHelper().getServerInfo();
            this.serverInfo.setConnectorAvailable(altServerInfo.getConnectorAvailable());
            this.serverInfo.setLicenseMessage(altServerInfo.getLicenseMessage());
            this.serverInfo.setConnectorVersion(altServerInfo.getConnectorVersion());
            this.serverInfo.setTitle(altServerInfo.getTitle());
            this.serverInfo.setTime(altServerInfo.getTime());
        } else {
            this.serverInfo.setConnectorAvailable(false);
            this.serverInfo.setLicenseMessage("Not available" + (this.serverInfo.getLicenseStatus() ? " for this Cloud instance." : ""));
        }

        // Records the time measured above the request, and is applied after the merge, so the
        // response time is the Structure request's.
        this.serverInfo.setResponseTime(time);
        // This is stored back on the Galdalin helper, so its later getServerInfoWithFormat output
        // reflects these merged values.
        this.getGaldalinRemoteHelper().setServerInfo(this.serverInfo);
        return this.serverInfo;

    }
    
    public String getServerInfo() throws CliClient.ClientException, CliClient.RemoteRestException {

        // Loads or reuses the cached info and refreshes its license message before either output
        // path runs.
        ServerInfo serverInfo = getRemoteServerInfo();
        
        // Output formats above 1 (detail) go through the Galdalin helper's formatted output. On
        // Cloud, the license check is forced first so the message is current.
        if (jsapResult.getInt("outputFormat") > 1) {
            if (isCloud()) {
                serverInfo.forceCloudLicenseCheck();
                serverInfo.checkAndSetLicenseMessage(this.server, this);
            }
            return this.getGaldalinRemoteHelper().getServerInfoWithFormat();
        }
        
        // Basic output: each detail starts with ", " and goes to standardFinishNew with an empty
        // prefix; each getRemoteServerInfo call returns the cached object but checks the license
        // message again.
        StringBuilder message = new StringBuilder();
        message.append(", platform version: ").append(this.getRemoteServerInfo().getPlatformVersion());
        message.append(", build: ").append(this.getRemoteServerInfo().getBuild());
        message.append(", build date: ").append(this.getDateFormatHelper().getJsonDateAsString(getRemoteServerInfo().getBuildDate(), true));
        message.append(", url: ").append(this.getRemoteServerInfo().getBaseUrl());
        
        return standardFinishNew("", message);
    
    }

    /**
     *
     * Checks that the installed Structure version is at least the given release.
     * If it is not, throws a ClientException when throwException is set, otherwise
     *  returns false. Returns true if the minimum release is met.
     *
     * @param release Minimum Structure release.
     * @param throwException Whether to throw instead of returning false.
     * @param messageAfterRelease Optional text appended to the error message.
     * @return boolean
     * @throws ClientException
     * @throws RemoteRestException
     */
    public boolean validateStructureRelease(String release, boolean throwException, String messageAfterRelease) 
            throws CliClient.ClientException, CliClient.RemoteRestException {
        
        // The installed Structure version from the cached server info; null is treated as a
        // retrieval error rather than as a failed check.
        String structureRelease = this.getRemoteServerInfo().getVersion();
        
        if (structureRelease == null) {
            throw new CliClient.ClientException("Unexpected error retrieving the Structure for JIRA version.");
        }
        
        // Uses the same dot-separated comparison as the JIRA checks, with the required release as
        // the lower bound.
        if (!this.checkJiraRelease(release, structureRelease)) {
            if (throwException) {
                throw new CliClient.ClientException("Structure " + release + " or higher is required" +
                        (messageAfterRelease != null ? " " + messageAfterRelease : "") + ".");
            } else {
                return false;
            }
        }
        
        return true;
    
    }

    protected boolean checkJiraRelease(String release, String jiraRelease) {

        // In verbose mode the version being compared is printed first.
        if (this.verbose) {
            this.getOut().println("check JIRA release: " + jiraRelease);
        }
        
        // True when jiraRelease is at least release, comparing the two dot-separated strings
        // through CliUtils.
        return (CliUtils.compareSeparatedGreaterThanOrEqual(jiraRelease, release, "."));

    }

    protected void requiresCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
        
        // Throws for any server not identified as Cloud by the cached server info.
        if (!isCloud()) {
            throw new CliClient.ClientException("This action is only available for Cloud at this time.");
        }

    }

    public boolean isCloud() throws CliClient.ClientException, CliClient.RemoteRestException {
        // Can trigger the first server-info fetch, so it may make a REST request and throw its
        // exceptions.
        return this.getRemoteServerInfo().isCloud();
    }

}
