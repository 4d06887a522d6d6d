/*
 * Stand-in for the CLI framework's base client, which no registry serves: only the members this
 * project calls, written from their callers.
 */
package org.swift.common.cli;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.swift.common.cli.objects.ActionHelp;

public abstract class CliClient {

    public enum ExitCode {
        SUCCESS(0), FAILURE(1);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    public static class RemoteRestException extends Exception {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    protected JSAP jsap;
    protected JSAPResult jsapResult;
    protected CliClient parentClient;
    protected boolean verbose;

    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    public abstract boolean isValidAction(String action);

    public abstract String getClientName();

    public abstract CliClient getNewClient();

    protected abstract void addActionHelp(List<ActionHelp> actionsHelp);

    protected abstract void addParameters();

    public PrintStream getOut() {
        return System.out;
    }

    /**
     * A clone runs its own arguments, falling back to this parent for what they leave out.
     */
    public void cloneClient(CliClient client) {
        this.parentClient = client;
        this.verbose = client.verbose;
    }

    public void setJsapResult(JSAPResult jsapResult) {
        this.jsapResult = jsapResult;
        this.verbose = this.verbose || jsapResult.getBoolean("verbose");
    }

    /**
     * Parses the arguments with the options of addParameters, as doWork does.
     */
    public void parseArguments(String[] args) throws ClientException {
        if (jsap == null) {
            jsap = new JSAP();
            addParameters();
        }
        JSAPResult result = jsap.parse(args);
        if (!result.success()) {
            throw new ClientException(String.valueOf(result.getErrorMessageIterator().next()));
        }
        setJsapResult(result);
    }

    /**
     * Parses the arguments and handles their action, returning its output.
     */
    public String execute(String[] args) throws ClientException, RemoteRestException {
        parseArguments(args);
        if (jsapResult.getBoolean("help")) {
            return getHelp();
        }
        String action = jsapResult.getString("action");
        if (action == null || !isValidAction(action)) {
            throw new InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");
        }
        return handleRequest(action);
    }

    public ExitCode doWork(String[] args) {
        try {
            getOut().println(execute(args));
            return ExitCode.SUCCESS;
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            return ExitCode.FAILURE;
        }
    }

    protected String getHelp() {
        List<ActionHelp> actionsHelp = new ArrayList<>();
        addActionHelp(actionsHelp);
        StringBuilder help = new StringBuilder("Usage: --action ACTION [options]\n\nActions:\n");
        for (ActionHelp actionHelp : actionsHelp) {
            if (actionHelp != null) {
                help.append(actionHelp).append('\n');
            }
        }
        return help.append("\nOptions:\n").append(jsap.getHelp()).toString();
    }
}
