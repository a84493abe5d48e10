/*
 * Runs DCCWrapper as a child java process, using this JVM's java binary and class path, and checks
 * its exit code and part of its merged output. Most cases first start DataCollectionServer as a
 * second process, take the URL it prints, and point the tool at that URL plus /dcc as user alice;
 * the server is destroyed after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the tool as its users do, as a separate java process, and reads its exit code and output.
 * The end-to-end cases run it against the stand-in DataCollectionServer on a free local port.
 */
public class DCCWrapperTest {

	/**
	 * Null until startServer runs, so stopServer skips it in the argument-error test; JUnit gives
	 * each test a new instance.
	 */
	private Process server;

	@After
	public void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	private static Process start(String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		// Stderr goes into the same stream, so run's single read also captures the tool's error
		// messages.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/**
	 * Asserts the tool's exit code and a part of what it printed.
	 */
	private static void run(int exitCode, String expected, String... args) throws Exception {
		Process tool = start("DCCWrapper", args);
		// Reading to the end of the stream before waitFor keeps the tool from blocking on a full
		// output pipe.
		String output = new String(tool.getInputStream().readAllBytes());
		assertEquals(output, exitCode, tool.waitFor());
		assertTrue(output, output.contains(expected));
	}

	/**
	 * Starts the stand-in server for user alice with password secret, and returns its URL under a
	 * path prefix.
	 */
	private String startServer(String sessionSeconds, String... jobs) throws IOException {
		// Port 0 lets the system choose a free port, and a session-seconds value of 0 makes
		// sessions never expire.
		List<String> args = new ArrayList<String>(List.of("0", "alice", "secret", sessionSeconds));
		args.addAll(Arrays.asList(jobs));
		server = start("DataCollectionServer", args.toArray(new String[0]));
		// The first line the server prints is its base URL with the real port; the /dcc prefix
		// then appears in every request path, as the log4j case checks.
		return new BufferedReader(new InputStreamReader(server.getInputStream())).readLine() + "/dcc";
	}

	private static void runAgainst(String url, String password, int exitCode, String expected, String... options)
			throws Exception {
		List<String> args = new ArrayList<String>(List.of("-url", url, "-user", "alice", "-password", password));
		args.addAll(Arrays.asList(options));
		run(exitCode, expected, args.toArray(new String[0]));
	}

	@Test
	public void argumentErrorsPrintUsageOrPromptAndExitOne() throws Exception {
		run(1, "Usage: java -jar dccwrapper.jar -url <server URL>");
		run(1, "Usage:", "-url", "http://localhost:9", "-user");
		run(1, "The password is missing", "-url", "http://localhost:9", "-user", "u", "-password", "  ");
	}

	@Test
	public void succeededJobsAreListedAndExitZero() throws Exception {
		runAgainst(startServer("0", "load:1", "metrics:2"), "secret", 0,
				"load\nmetrics\nAll data collection jobs succeeded.");
	}

	@Test
	public void failedJobIsNamedAndExitsOne() throws Exception {
		runAgainst(startServer("0", "load:1", "metrics:1:Failed"), "secret", 1,
				"The data collection job metrics failed.");
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		runAgainst(startServer("0", "load:1"), "wrong", 1,
				"Running the data collection jobs failed.");
	}

	@Test
	public void serverWithoutJobsFails() throws Exception {
		runAgainst(startServer("0"), "secret", 1,
				"The server started no data collection jobs.");
	}

	@Test
	public void sessionExpiredBetweenPollsIsRenewedOnce() throws Exception {
		// The first poll, at 5 seconds, sees the job running; the second, at 10, finds the session
		// expired and logs in again; the third, at 15, sees the job done.
		runAgainst(startServer("7", "load:8"), "secret", 0,
				"All data collection jobs succeeded.");
	}

	@Test
	public void sessionExpiredAgainAtNextPollFails() throws Exception {
		// Sessions of 3 seconds expire between polls 5 seconds apart, so the session renewed at
		// one poll is refused again at the next and the tool stops.
		runAgainst(startServer("3", "load:1"), "secret", 1,
				"Checking the status of the data collection jobs failed: HTTP401");
	}

	@Test
	public void log4jFileConfiguresTheHttpClientLog() throws Exception {
		Path properties = Files.createTempFile("log4j", ".properties");
		Files.writeString(properties, "log4j.rootLogger=DEBUG, console\n"
				+ "log4j.appender.console=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.console.layout=org.apache.log4j.SimpleLayout\n");
		// The server has no jobs, so the run exits 1, but its login request has already been
		// logged at DEBUG through the console appender.
		runAgainst(startServer("0"), "secret", 1,
				"DEBUG - Executing request POST /dcc/j_security_check", "-log4j", properties.toString());
	}
}
