/*
 * Exercises the Structure command-line client end to end against a local HTTP server, which is
 * started once for the class from stubs/jira.json on a free loopback port. Most tests go through
 * execute, which adds the shared connection arguments after each action's own arguments and
 * returns the output. Tests that expect a failure go through error, which returns the thrown
 * message instead. Run actions are refused when sent through execute, so parsed builds such a
 * client by hand and the test calls its run method directly. The server and its data are shared by
 * every test, so a test that changes server.data restores it in finally.
 */
package com.galdalin.structure.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalin.structure.cli.objects.RemoteEntity;
import com.galdalin.structure.cli.objects.RemoteStructure;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import jira.JiraServer;

import org.apache.commons.lang.ArrayUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.swift.common.cli.CliClient;

class StructureClientTest {

    /**
     * Started once for the whole class; tests change server.data in place and expect the next
     * response to show it, so each change is undone in a finally block.
     */
    static JiraServer server;
    /**
     * Added after every action's own arguments by execute; index 1 holds the server URL, which
     * several expected messages repeat.
     */
    static String[] connection;

    /**
     * A non-static field, so JUnit gives each test its own new directory and file names reused
     * across tests never clash.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 leaves the choice of a free port to the system; the relative data path means the
        // tests must run from the project root.
        server = new JiraServer(0, (JSONObject) JSONValue.parse(Files.readString(Paths.get("stubs/jira.json"))));
        // start returns the port actually bound, so the URL is known only after this call;
        // admin/admin must match the data file's user and password, or requests get a 401.
        connection = new String[] { "--server", "http://127.0.0.1:" + server.start(), "--user", "admin", "--password", "admin" };
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static String execute(String... args) throws Exception {
        // addAll makes its result with the first array's component type, so the cast holds; the
        // connection options come after the action's own.
        return new StructureClient().execute((String[]) ArrayUtils.addAll(args, connection));
    }

    static String error(String... args) {
        // Catching Exception takes ClientException and RemoteRestException alike; only the message
        // is kept so tests can compare text.
        return assertThrows(Exception.class, () -> execute(args)).getMessage();
    }

    /** Parsed as doWork does, behind the licence check that ends every run action from the command line. */
    static StructureClient parsed(String... args) throws Exception {
        // A run action sent through execute must end at the licence check; only then does the test
        // build the client by hand.
        assertTrue(error(args).startsWith("License is not valid."));
        StructureClient client = new StructureClient();
        client.parseArguments((String[]) ArrayUtils.addAll(args, connection));
        // Must follow parsing: it reads --common and zeroes the action count, failure count and
        // run output that the run methods add to.
        client.runFromSetUp();
        return client;
    }

    @Test
    void helpListsEveryActionAndOption() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            // --help exits with 0 and an unknown action with 1; as only System.out is swapped,
            // captured holds just the help text.
            assertEquals(0, new StructureClient().doWork(new String[] { "--help" }).value());
            assertEquals(1, new StructureClient().doWork(new String[] { "--action", "nonsense" }).value());
        } finally {
            // Restored in finally so a failing assertion doesn't leave later tests printing into
            // the buffer.
            System.setOut(out);
        }
        for (StructureClient.Action action : StructureClient.Action.values()) {
            // Each constant but NOTFOUND must appear, upper-cased, at the start of a help line
            // followed by " - "; the leading newline stops a match inside a sentence from
            // counting.
            assertEquals(action != StructureClient.Action.NOTFOUND, captured.toString().toUpperCase().contains("\n" + action + " - "), action.name());
        }
        assertTrue(captured.toString().contains("--password"));
    }

    @Test
    void getClientInfoNeedsNoServer() throws Exception {
        // No connection arguments: getClientInfo must answer without a server.
        assertTrue(new StructureClient().execute(new String[] { "--action", "getClientInfo" }).startsWith("structure client version: "));
        assertTrue(error("--action", "nonsense").startsWith("Invalid action specified: nonsense."));
    }

    @Test
    void getServerInfo() throws Exception {
        // --dateFormat yyyy cuts the build date to its year, and the URL at the end is the
        // server's own, connection[1].
        assertEquals("Structure for JIRA version: 8.2.0, platform version: 9.12.0, build: 4f2a9c1, build date: 2024, url: " + connection[1],
                execute("--action", "getServerInfo", "--dateFormat", "yyyy"));
        JSONObject connector = new JSONObject();
        connector.put("version", "3.1");
        // The connector entry exists only during this test; outputFormat 2 prints one field a
        // line, so both versions are checked as whole lines.
        server.data.put("connector", connector);
        try {
            String detail = execute("--action", "getServerInfo", "--outputFormat", "2");
            assertTrue(detail.contains("\nplatformVersion: 9.12.0\n") && detail.contains("\nconnectorVersion: 3.1\n"), detail);
        } finally {
            // Removed again so other tests see a server without a connector.
            server.data.remove("connector");
        }
    }

    @Test
    void cloudAllowsOnlyServerInfoAndLicence() throws Exception {
        JSONObject jira = (JSONObject) server.data.get("serverInfo");
        // The client treats version 1001 as Cloud: the server info comes back as plain JIRA, and
        // Structure actions are refused.
        jira.put("version", "1001.0.0");
        try {
            assertTrue(execute("--action", "getServerInfo").startsWith("JIRA version: 1001.0.0, "));
            assertEquals("Structure CLI is not available for Cloud at this time.", error("--action", "getStructureList"));
        } finally {
            // Set back to 9.12.0, the platform version that getServerInfo expects.
            jira.put("version", "9.12.0");
        }
    }

    @Test
    void validateLicenseIsRefused() {
        assertTrue(error("--action", "validateLicense").startsWith("License is not valid. Request " + connection[1] + "/rest/license/"));
    }

    @Test
    void credentialsAreChecked() {
        // Built in full without execute, so no password reaches the client, and the check fails
        // before any request with exactly this message.
        String[] noPassword = { "--action", "getStructureList", "--server", connection[1], "--user", "admin" };
        assertEquals("Missing required parameter: --password.",
                assertThrows(CliClient.ClientException.class, () -> new StructureClient().execute(noPassword)).getMessage());
        // With a wrong password the request is sent, and the server's 401 must show in the
        // message.
        String[] wrongPassword = (String[]) ArrayUtils.addAll(noPassword, new String[] { "--password", "wrong" });
        assertTrue(assertThrows(Exception.class, () -> new StructureClient().execute(wrongPassword)).getMessage().contains("failed with 401"));
    }

    @Test
    void getStructureList() throws Exception {
        // CSV output: a count line, a quoted header and one quoted row per structure, for ids 1, 2
        // and 12.
        assertEquals("3 structures in list\n\"Id\",\"Name\",\"Description\"\n\"1\",\"Releases\",\"Release planning\"\n"
                + "\"2\",\"Roadmap\",\"Product roadmap\"\n\"12\",\"Team backlog\",\"Backlog of the team\"", execute("--action", "getStructureList"));
        // The regex must match a whole name: R matches none, while R.* matches Releases and
        // Roadmap, giving 2.
        assertTrue(execute("--action", "getStructureList", "--regex", "R").startsWith("0 structures"));
        assertTrue(execute("--action", "getStructureList", "--regex", "R.*").startsWith("2 structures"));
        assertTrue(execute("--action", "getStructureList", "--limit", "1").startsWith("1 structures"));
    }

    @Test
    void getStructureListAppendsToFileWithOneHeader() throws Exception {
        String file = dir.resolve("list.csv").toString();
        // The first call creates the file with the header and the Releases row; the second finds
        // the file with --append and adds only the Roadmap row.
        execute("--action", "getStructureList", "--regex", "Releases", "--file", file, "--append");
        execute("--action", "getStructureList", "--regex", "Roadmap", "--file", file, "--append");
        assertEquals(List.of("\"Id\",\"Name\",\"Description\"", "\"1\",\"Releases\",\"Release planning\"", "\"2\",\"Roadmap\",\"Product roadmap\""),
                Files.readAllLines(Paths.get(file)));
    }

    @Test
    void getStructure() throws Exception {
        // Names match regardless of case: roadmap finds Roadmap.
        assertEquals("Structure information\nId: 2\nName: Roadmap\nDescription: Product roadmap", execute("--action", "getStructure", "--structure", "roadmap"));
        // --name also takes an id: no structure is named 12, so structure 12 is found.
        assertTrue(execute("--action", "getStructure", "--name", "12").contains("Name: Team backlog"));
        assertEquals("Missing required parameter: --structure or --name.", error("--action", "getStructure"));
        assertEquals("Structure not found: 99", error("--action", "getStructure", "--structure", "99"));
    }

    @Test
    void findTakesNameBeforeId() {
        List<RemoteStructure> structures = Arrays.asList(new RemoteStructure(12L, "Backlog", null), new RemoteStructure(3L, "12", null));
        // Both entries fit 12, one by id and one by name, and the name wins, giving id 3; with
        // only the first entry, the id match gives 12.
        assertEquals(3L, RemoteEntity.find("12", structures).getId());
        assertEquals(12L, RemoteEntity.find("12", structures.subList(0, 1)).getId());
    }

    @Test
    void renderRequest() throws Exception {
        assertEquals("{\"name\":\"Roadmap\",\"description\":\"Product roadmap\",\"id\":2}",
                execute("--action", "renderRequest", "--request", "/rest/structure/2.0/structure/2"));
    }

    @Test
    void validateStructureRelease() throws Exception {
        StructureClient client = new StructureClient();
        // Only connection arguments are parsed; the server data reports Structure version 8.2.0.
        client.parseArguments(connection);
        assertTrue(client.validateStructureRelease("8.2", true, null));
        // Segments compare as numbers, so 8.10 is above 8.2.0 (10 against 2); with false, the
        // answer is false rather than an exception.
        assertFalse(client.validateStructureRelease("8.10", false, null));
        assertEquals("Structure 8.10 or higher is required for this.",
                assertThrows(CliClient.ClientException.class, () -> client.validateStructureRelease("8.10", true, "for this")).getMessage());
    }

    @Test
    void run() throws Exception {
        // A comment line and a blank line, both skipped, plus a quoted name that must stay one
        // argument.
        Path file = Files.writeString(dir.resolve("actions.txt"),
                "# comment\n--action getStructure --structure \"Team backlog\"\n\n--action getStructureList --regex Roadmap\n");
        // The flags are continue on error, quiet and simulate, in that order.
        String output = parsed("--action", "run", "--file", file.toString()).run(false, false, false);
        assertTrue(output.startsWith("Structure information\nId: 12\n") && output.contains("\n\"2\",\"Roadmap\""), output);
        assertTrue(output.endsWith("Run completed with 0 errors. 2 actions were run."), output);
        // A fresh client from parsed, since a second run on the first client would count on from
        // 2; simulate lists each action's joined arguments, without quotes, and runs none.
        assertEquals("Simulate: --action getStructure --structure Team backlog\nSimulate: --action getStructureList --regex Roadmap\n"
                + "Run completed with 0 errors. 2 actions were run.", parsed("--action", "run", "--file", file.toString()).run(false, false, true));
    }

    @Test
    void runStopsAtFailureUnlessContinue() throws Exception {
        Path file = Files.writeString(dir.resolve("actions.txt"), "--action nonsense\n--action getStructure --structure 1\n");
        StructureClient client = parsed("--action", "run", "--file", file.toString());
        // Without continue, the first failure ends the run, so structure 1, Releases, is never
        // fetched.
        String stopped = assertThrows(CliClient.ClientException.class, () -> client.run(false, false, false)).getMessage();
        assertTrue(stopped.startsWith("Action failed: --action nonsense\nInvalid action") && !stopped.contains("Releases"), stopped);
        // With continue and quiet, the failure is noted and the second action runs, but its output
        // is dropped, and the one error still makes the run throw.
        String continued = assertThrows(CliClient.ClientException.class,
                () -> parsed("--action", "run", "--file", file.toString()).run(true, true, false)).getMessage();
        assertTrue(continued.startsWith("Error: --action nonsense: Invalid action") && !continued.contains("Releases"), continued);
        assertTrue(continued.endsWith("Run completed with 1 errors. 2 actions were run."), continued);
    }

    @Test
    void runFromList() throws Exception {
        // Entries are split at commas and trimmed, each replacing @entry@; 2 selects Roadmap by
        // id.
        String output = parsed("--action", "runFromList", "--list", "Releases, 2", "--common", "--action getStructure --structure @entry@")
                .runFromList(false, false, false);
        assertTrue(output.contains("Name: Releases\n") && output.contains("Name: Roadmap\n") && output.endsWith("2 actions were run."), output);
    }

    @Test
    void runFromCsv() throws Exception {
        // The header names the options: each row adds --structure NAME --dateFormat yyyy after the
        // common arguments, and the quoted field stays one value.
        Path file = Files.writeString(dir.resolve("rows.csv"), "structure,dateFormat\nRoadmap,yyyy\n\"Team backlog\",yyyy\n");
        String output = parsed("--action", "runFromCsv", "--file", file.toString(), "--common", "--action getStructure").runFromCsv(false, false, false);
        assertTrue(output.contains("Name: Roadmap\n") && output.contains("Name: Team backlog\n") && output.endsWith("2 actions were run."), output);
    }

    @Test
    void runFromSql() throws Exception {
        // An unnamed in-memory H2 database needs no tables: the query builds two rows itself, and
        // the quoted column label keeps its lower case, so it becomes --structure.
        StructureClient client = parsed("--action", "runFromSql", "--url", "jdbc:h2:mem:", "--common", "--action getStructure",
                "--sql", "SELECT * FROM (VALUES ('Releases'), ('12')) AS T(\"structure\")");
        // getDatabaseParameters takes --url; no database user or password is given.
        String output = client.runFromSql(client.getDatabaseParameters(), false, false, false);
        // Releases is matched by name and 12 by id.
        assertTrue(output.contains("Name: Releases\n") && output.contains("Name: Team backlog\n") && output.endsWith("2 actions were run."), output);
    }
}
