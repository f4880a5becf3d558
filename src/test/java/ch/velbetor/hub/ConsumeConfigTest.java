/*
 * Checks how Consume turns command line arguments and a config file into its settings and port
 * list, and the byte-level parsing helpers that config reading relies on. Each config case writes
 * a file into a JUnit temporary folder, points Consume at it with -f, and then calls readConfig,
 * which reads the file named in ConfigFilename. Bad input surfaces as a HubException, and the
 * tests compare its message text exactly.
 */
package ch.velbetor.hub;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line and config file jobs of Consume, and the parsing rules under them.
 */
public class ConsumeConfigTest {

	@TempDir
	Path dir;

	/**
	 * Runs the -f step before readConfig, because readConfig reads the name that step stores; -f
	 * must give true here, as against the false that --version and --help give below.
	 */
	private Consume readConfig(String config) throws Exception {
		Path file = dir.resolve("test.conf");
		Files.writeString(file, config);
		Consume app = new Consume();
		assertTrue(app.digestCommandlineParameters(new String[] { "-f", file.toString() }));
		app.readConfig();
		return app;
	}

	/**
	 * Returns the message of the HubException that reading the config throws; if nothing is
	 * thrown, assertThrows fails the test instead.
	 */
	private String errorOf(String config) {
		return assertThrows(HubException.class, () -> readConfig(config)).getMessage();
	}

	@Test
	public void commandLine() throws Exception {
		// --version gives false, as --help does below, while -f and -v give true.
		assertFalse(new Consume().digestCommandlineParameters(new String[] { "--version" }));

		Consume app = new Consume();
		assertTrue(app.digestCommandlineParameters(new String[] { "-f", "other.conf" }));
		assertEquals("other.conf", app.ConfigFilename);

		// Const.VerboseLevel is static and shared by every test in the JVM, so it is saved and
		// restored in finally; each -v raises it by one.
		int verbose = Const.VerboseLevel;
		try {
			assertTrue(new Consume().digestCommandlineParameters(new String[] { "-v" }));
			assertEquals(verbose + 1, Const.VerboseLevel);
		} finally {
			Const.VerboseLevel = verbose;
		}

		// The help text goes to System.out, so it is captured in a buffer, and System.out is put
		// back in finally even if the assertion throws; the check only needs the text to mention
		// consume.conf.
		PrintStream out = System.out;
		ByteArrayOutputStream help = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(help));
			assertFalse(new Consume().digestCommandlineParameters(new String[] { "--help" }));
		} finally {
			System.setOut(out);
		}
		assertTrue(help.toString().contains("consume.conf"));

		// A flag with nothing after it and an unknown flag both throw; the first message reads
		// --config even though the argument was -f.
		assertEquals("missing filename after parameter --config",
				assertThrows(HubException.class, () -> new Consume().digestCommandlineParameters(new String[] { "-f" })).getMessage());
		assertEquals("unexpected parameter --bogus",
				assertThrows(HubException.class, () -> new Consume().digestCommandlineParameters(new String[] { "--bogus" })).getMessage());
	}

	@Test
	public void configFile() throws Exception {
		// Lines before the first section give the hub host and port; each [port N] section starts
		// a port, and a hubport inside a section applies only to that port (9443 for 7002, while
		// 7001 keeps 8443). Text after # is dropped, even after a value, and blank lines are
		// skipped.
		Consume app = readConfig(
				"# general settings\n" +
				"hub 127.0.0.1   # the hub\n" +
				"hubport 8443\n" +
				"\n" +
				"[port 7001]\n" +
				"service echo\n" +
				"targethost 127.0.0.1\n" +
				"\n" +
				"[port 7002]\n" +
				"service other # comment after a value\n" +
				"transport udp\n" +
				"hubport 9443\n");
		// Ports keep the order of their sections.
		assertEquals(2, app.PortDescriptors.size());

		PortDescriptor tcp = app.PortDescriptors.get(0);
		assertEquals(7001, tcp.Port);
		// With no transport line, a port defaults to tcp, and the service timeout defaults to 120
		// seconds.
		assertEquals("tcp", tcp.Transport);
		assertEquals("echo", tcp.Service.Name);
		assertEquals("127.0.0.1", tcp.Service.HubHost);
		assertEquals(8443, tcp.Service.HubPort);
		assertEquals(120, tcp.Service.TimeoutSecondsWaitingForConnectionFromTarget);
		// Only the port with transport udp gets a service parameter keyed udp, whose value is udp.
		assertNull(tcp.Service.ServiceParameters.get("udp"));

		PortDescriptor udp = app.PortDescriptors.get(1);
		assertEquals(7002, udp.Port);
		assertEquals("udp", udp.Transport);
		assertEquals("other", udp.Service.Name);
		assertEquals(9443, udp.Service.HubPort);
		assertEquals("udp", udp.Service.ServiceParameters.get("udp").Value);
	}

	@Test
	public void configFileErrors() {
		// A port above 65535 is reported with its section in brackets, while a section without a
		// service is named without brackets; for an unclosed bracket only the start of the message
		// is checked.
		assertEquals("illegal port in section [port 70000]", errorOf("hub h\n[port 70000]\nservice echo\n"));
		assertEquals("missing service in section port 7001", errorOf("hub h\n[port 7001]\ntargetport 1\n"));
		assertTrue(errorOf("hub h\n[port 7001\nservice echo\n").startsWith("illegal section definition"));

		// The missing file is set straight into ConfigFilename, skipping the command line, and the
		// error quotes that path.
		Consume app = new Consume();
		app.ConfigFilename = dir.resolve("missing.conf").toString();
		assertEquals("could not read config from file " + app.ConfigFilename,
				assertThrows(HubException.class, app::readConfig).getMessage());
	}

	@Test
	public void parsingRules() throws Exception {
		// Pairs are split at commas and newlines, keys may hold dots, spaces around = and around a
		// value are trimmed, and the last value runs to the end; empty= adds no entry, so five
		// keys give a count of 4.
		String text = "abc=x, empty=, bcd = y\na.b=1, last= runs to the end ";
		ByteBuffer buffer = new ByteBuffer().append(text);
		Hashtable<String, String> pairs = Const.parseKeyValue(buffer, 0, text.length());
		assertEquals("x", pairs.get("abc"));
		assertEquals("y", pairs.get("bcd"));
		assertEquals("1", pairs.get("a.b"));
		assertEquals("runs to the end", pairs.get("last"));
		assertEquals(4, pairs.size());
		// Text with no = throws instead of giving an empty table.
		assertThrows(HubException.class, () -> Const.parseKeyValue(new ByteBuffer().append("key value"), 0, 9));

		// A token matches only when = or the end of the data follows it, so port does not match
		// ports=1.
		assertTrue(new ByteBuffer().append("port=1").startsWithToken("port", 0));
		assertTrue(new ByteBuffer().append("port").startsWithToken("port", 0));
		assertFalse(new ByteBuffer().append("ports=1").startsWithToken("port", 0));

		// removeBytes(from, to) drops the bytes from index from up to before to and shifts the
		// tail left: 0123456789 becomes 0156789, with Count 7 and 5 at index 2; an end past Count
		// just cuts the buffer at 3.
		ByteBuffer bytes = new ByteBuffer().append("0123456789");
		bytes.removeBytes(2, 5);
		assertEquals(7, bytes.Count);
		assertEquals('5', bytes.Buffer[2]);
		bytes.removeBytes(3, 100);
		assertEquals(3, bytes.Count);

		// a dump from an offset, as of a parsed UDP body, ends its last line with the characters
		assertTrue(ByteBuffer.getHexDump("..hi".getBytes(), 2, 4).toString().matches("68 69 +hi\n"));
	}
}
