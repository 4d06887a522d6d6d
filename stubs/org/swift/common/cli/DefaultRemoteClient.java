/*
 * Stand-in for the CLI framework's remote client, which no registry serves: only the members this
 * project calls, written from their callers.
 */
package org.swift.common.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.helpers.ConnectorHelper;
import org.swift.common.cli.helpers.DateFormatHelper;
import org.swift.common.cli.helpers.DefaultRemoteHelper;
import org.swift.common.cli.objects.ActionHelp;

public abstract class DefaultRemoteClient extends CliClient {

    protected String server;
    protected DefaultRemoteHelper remoteHelper;
    protected ConnectorHelper connectorHelper;
    protected DateFormatHelper dateFormatHelper;

    // state of the run action in progress
    protected String common;
    protected int actionCount;
    protected int failureCount;
    protected StringBuilder runOutput;

    protected abstract DefaultRemoteHelper getNewRemoteHelper();

    public abstract ServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException;

    public abstract String getLicenseAddonKey();

    @Override
    public void setJsapResult(JSAPResult jsapResult) {
        super.setJsapResult(jsapResult);
        this.server = StringUtils.removeEnd(getOption("server"), "/");
    }

    /**
     * The value the user gave, else the parent client's, else the default.
     */
    protected String getOption(String name) {
        if (!jsapResult.userSpecified(name) && parentClient instanceof DefaultRemoteClient) {
            return ((DefaultRemoteClient) parentClient).getOption(name);
        }
        return jsapResult.getString(name);
    }

    public String getServer() {
        return server;
    }

    public String getAuthorization() {
        String credentials = getOption("user") + ":" + getOption("password");
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    protected void addParameters() {
        addOption("action", "Action to run.");
        addOption("server", "Server URL.");
        addOption("user", "User name.");
        addOption("password", "Password.");
        addOption("file", "Input or output file.");
        addSwitch("append", "Append to --file.");
        register(new FlaggedOption("encoding", JSAP.STRING_PARSER, "UTF-8", false, JSAP.NO_SHORTFLAG, "encoding", "File encoding."));
        addIntegerOption("outputFormat", "Output format.", 1);
        register(new FlaggedOption("dateFormat", JSAP.STRING_PARSER, "yyyy-MM-dd HH:mm:ss", false, JSAP.NO_SHORTFLAG, "dateFormat", "Date format."));
        addOption("regex", "Regex a whole name must match.");
        addSwitch("continue", "Run on past failed actions.");
        addSwitch("quiet", "Leave out action output.");
        addSwitch("simulate", "Print actions without running them.");
        addSwitch("verbose", "Verbose output.");
        addSwitch("help", "Show help.");
        addOption("list", "Comma separated entries.");
        addOption("common", "Arguments of each action of a run.");
        addOption("request", "REST request path.");
        addOption("url", "JDBC URL.");
        addOption("sql", "SQL query.");
        addOption("dbUser", "Database user.");
        addOption("dbPassword", "Database password.");
    }

    private void register(Parameter parameter) {
        try {
            jsap.registerParameter(parameter);
        } catch (JSAPException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void addOption(String name, String help) {
        register(new FlaggedOption(name, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addSwitch(String name, String help) {
        register(new Switch(name, JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addIntegerOption(String name, String help, int defaultValue) {
        register(new FlaggedOption(name, JSAP.INTEGER_PARSER, Integer.toString(defaultValue), false, JSAP.NO_SHORTFLAG, name, help));
    }

    protected int getInteger(String name) {
        return jsapResult.getInt(name);
    }

    protected Pattern getRegexPattern() {
        String regex = jsapResult.getString("regex");
        return regex == null ? null : Pattern.compile(regex);
    }

    /**
     * The first of the named options that was given.
     */
    protected String getRequiredString(String... names) throws ClientException {
        for (String name : names) {
            if (jsapResult.getString(name) != null) {
                return jsapResult.getString(name);
            }
        }
        throw new ClientException("Missing required parameter: --" + StringUtils.join(names, " or --") + ".");
    }

    protected void verifyRequiredServer() throws ClientException {
        if (StringUtils.isBlank(server)) {
            throw new ClientException("Missing required parameter: --server.");
        }
    }

    protected void verifyRequiredPassword() throws ClientException {
        if (getOption("password") == null) {
            throw new ClientException("Missing required parameter: --password.");
        }
    }

    public DefaultRemoteHelper getRemoteHelper() {
        if (remoteHelper == null) {
            remoteHelper = getNewRemoteHelper();
        }
        return remoteHelper;
    }

    /**
     * The connector helper is shared with the parent client, as the server info is.
     */
    public ConnectorHelper getGaldalinRemoteHelper() {
        if (parentClient instanceof DefaultRemoteClient) {
            return ((DefaultRemoteClient) parentClient).getGaldalinRemoteHelper();
        }
        if (connectorHelper == null) {
            connectorHelper = new ConnectorHelper(this);
        }
        return connectorHelper;
    }

    protected boolean okToTryGaldalinClient() throws ClientException, RemoteRestException {
        return getGaldalinRemoteHelper().isServerInfoAvailable();
    }

    public String getLicenseRestRequest() {
        return "/rest/license/1.0/" + getLicenseAddonKey();
    }

    /**
     * Asks the server's licence endpoint; a refusal is a RemoteRestException.
     */
    public String requestLicense() throws ClientException, RemoteRestException {
        DefaultRemoteHelper helper = new DefaultRemoteHelper(this, "");
        helper.restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, getLicenseRestRequest(), "", null);
        return helper.getResponseBody();
    }

    public String getClientInfo() {
        String version = getClass().getPackage().getImplementationVersion();
        return getClientName() + " client version: " + (version == null ? "development" : version);
    }

    public String renderRequest() throws ClientException, RemoteRestException {
        getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                getRequiredString("request"), "", null);
        return getRemoteHelper().getResponseBody();
    }

    public DateFormatHelper getDateFormatHelper() {
        if (dateFormatHelper == null) {
            dateFormatHelper = new DateFormatHelper(jsapResult.getString("dateFormat"));
        }
        return dateFormatHelper;
    }

    public boolean isExistingFileWithAppend() {
        String file = jsapResult.getString("file");
        return file != null && jsapResult.getBoolean("append") && Files.exists(Paths.get(file));
    }

    public String standardFinishNew(String title, StringBuilder output) throws ClientException, RemoteRestException {
        return standardFinishNew(title, true, output);
    }

    /**
     * An empty title leads with the server's product and version, and the output continues that
     * line. With --file the output goes to the file and only the title is returned.
     */
    public String standardFinishNew(String title, boolean hasData, StringBuilder output) throws ClientException, RemoteRestException {
        String file = jsapResult.getString("file");
        if (title.isEmpty()) {
            output.insert(0, getRemoteServerInfo().getProduct() + " version: " + getRemoteServerInfo().getVersion());
        } else if (hasData && file == null) {
            output.insert(0, title + "\n");
        }
        if (!hasData) {
            return title;
        }
        if (file == null) {
            return StringUtils.chomp(output.toString());
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, jsapResult.getBoolean("append")), getEncoding())) {
            writer.write(output.toString());
        } catch (IOException e) {
            throw new ClientException("Unable to write file " + file + ": " + e.getMessage());
        }
        return (title.isEmpty() ? "Server information" : title) + " written to file: " + file;
    }

    protected Charset getEncoding() {
        return Charset.forName(jsapResult.getString("encoding"));
    }

    /**
     * Starts a run: the common arguments are read and the counts and output begin anew.
     */
    public void runFromSetUp() {
        common = StringUtils.defaultString(jsapResult.getString("common"));
        actionCount = 0;
        failureCount = 0;
        runOutput = new StringBuilder();
    }

    /**
     * Runs each line of --file as one action's arguments; blank and # lines are skipped.
     */
    public String run(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        String file = getRequiredString("file");
        try {
            for (String line : Files.readAllLines(Paths.get(file), getEncoding())) {
                if (!line.isBlank() && !line.trim().startsWith("#")) {
                    runAction(splitArguments(line), continueOnError, quiet, simulate);
                }
            }
        } catch (IOException e) {
            throw new ClientException("Unable to read file " + file + ": " + e.getMessage());
        }
        return finishRun();
    }

    public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        for (String entry : getRequiredString("list").split(",")) {
            runAction(splitArguments(common.replace("@entry@", entry.trim())), continueOnError, quiet, simulate);
        }
        return finishRun();
    }

    public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        String file = getRequiredString("file");
        try (Reader reader = Files.newBufferedReader(Paths.get(file), getEncoding())) {
            for (CSVRecord record : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(reader)) {
                runAction(withColumns(record.toMap()), continueOnError, quiet, simulate);
            }
        } catch (IOException e) {
            throw new ClientException("Unable to read file " + file + ": " + e.getMessage());
        }
        return finishRun();
    }

    public Map<String, String> getDatabaseParameters() throws ClientException {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("url", getRequiredString("url"));
        parameters.put("user", jsapResult.getString("dbUser"));
        parameters.put("password", jsapResult.getString("dbPassword"));
        return parameters;
    }

    /**
     * Runs --sql as given, and the common action once per result row.
     */
    public String runFromSql(Map<String, String> database, boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        String sql = getRequiredString("sql");
        try (Connection connection = DriverManager.getConnection(database.get("url"), database.get("user"), database.get("password"));
                ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            while (resultSet.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.put(resultSet.getMetaData().getColumnLabel(i), resultSet.getString(i));
                }
                runAction(withColumns(row), continueOnError, quiet, simulate);
            }
        } catch (SQLException e) {
            throw new ClientException("SQL error: " + e.getMessage());
        }
        return finishRun();
    }

    /**
     * The common arguments, then each column as --COLUMN value.
     */
    private String[] withColumns(Map<String, String> columns) {
        List<String> args = new ArrayList<>(Arrays.asList(splitArguments(common)));
        for (Map.Entry<String, String> column : columns.entrySet()) {
            args.add("--" + column.getKey());
            args.add(StringUtils.defaultString(column.getValue()));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Splits on white space; double quotes group words.
     */
    private static String[] splitArguments(String line) {
        List<String> args = new ArrayList<>();
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (matcher.find()) {
            args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Runs one action through a new client; without continueOnError the first failure stops the run.
     */
    protected void runAction(String[] args, boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        actionCount++;
        String action = StringUtils.join(args, " ");
        if (simulate) {
            runOutput.append("Simulate: ").append(action).append('\n');
            return;
        }
        try {
            String output = getNewClient().execute(args);
            if (!quiet) {
                runOutput.append(output).append('\n');
            }
        } catch (Exception e) {
            failureCount++;
            if (!continueOnError) {
                throw new ClientException(runOutput + "Action failed: " + action + "\n" + e.getMessage());
            }
            runOutput.append("Error: ").append(action).append(": ").append(e.getMessage()).append('\n');
        }
    }

    protected String finishRun() throws ClientException {
        String summary = "Run completed with " + failureCount + " errors. " + actionCount + " actions were run.";
        if (failureCount > 0) {
            throw new ClientException(runOutput + summary);
        }
        return runOutput + summary;
    }

    protected ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get information about this client.", "", "");
    }

    protected ActionHelp actionHelpForValidateLicense() {
        return new ActionHelp("validateLicense", "Validate the licence of this client on the server.", "", "");
    }

    protected ActionHelp actionHelpForRenderRequest() {
        return new ActionHelp("renderRequest", "Show the server's response to a GET request.", "request", "");
    }

    protected ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run the actions of a file, one action's arguments a line.", "file",
                "continue, quiet, simulate, encoding");
    }

    protected ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run the common action once per row of an SQL query, each column added as a parameter.",
                "url, sql, common", "dbUser, dbPassword, continue, quiet, simulate");
    }

    protected ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run the common action once per row of a CSV file, each column added as a parameter.",
                "file, common", "continue, quiet, simulate, encoding");
    }

    protected ActionHelp actionHelpForRunFromList() {
        return new ActionHelp("runFromList", "Run the common action once per list entry, replacing @entry@.", "list, common",
                "continue, quiet, simulate");
    }
}
