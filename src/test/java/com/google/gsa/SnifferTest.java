/*
 * Runs web processes through ProcessRun against the loopback server. The tests check both what the
 * server received and what the run's zip holds: GET query strings, form and multipart POST bodies,
 * how headers and cookies merge, saveAs copies, variables typed at the console or loaded from
 * files, and how a failing request or a bad start ends the run. The /loop handler redirects to
 * itself; every other path reaches the default handler, whose reply names the method and URI it
 * got.
 */
package com.google.gsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.google.gsa.ProcessRun.Received;

public class SnifferTest {
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Rule
	public ProcessRun server = new ProcessRun();

	@Before
	public void startServer() throws Exception {
		server.server.createContext("/loop", exchange -> {
			// Location points back at /loop, so following the redirect returns to the same URL.
			server.record(exchange).getResponseHeaders().add("Location", server.url("/loop"));
			ProcessRun.reply(exchange, 302, "moved");
		});
	}

	private String request(String type, String path, String children) {
		return "<request><type>" + type + "</type><URL>" + server.url(path) + "</URL>" + children + "</request>";
	}

	@Test
	public void sendsEachRequestAndZipsEachReplyThenTheLog() throws Exception {
		File upload = ProcessRun.write("target/upload.txt", "uploaded text");
		// Only the third POST has a file, so it alone goes out as multipart, with its parameter as
		// a string part and the file as a file part.
		Map<String, String> zip = ProcessRun.run("requests",
				request("GET", "/search", "<parameter name='q' value='a b'/>")
				+ request("POST", "/form", "<parameter name='user' value='bob'/>")
				+ request("POST", "/upload", "<parameter name='note' value='hi'/><file name='doc' value='" + upload.getPath() + "'/>"));

		assertEquals(Arrays.asList("snifferRequest1.html", "snifferRequest2.html", "snifferRequest3.html", "sniffer.log"),
				Arrays.asList(zip.keySet().toArray()));
		// "a b" is form-encoded as a+b and sent as the query of the GET.
		assertEquals("reply to GET /search?q=a+b", zip.get("snifferRequest1.html"));
		assertEquals("reply to POST /form", zip.get("snifferRequest2.html"));
		List<Received> got = server.received;
		assertEquals("q=a+b", got.get(0).uri.getRawQuery());
		assertEquals("POST", got.get(1).method);
		assertEquals("user=bob", got.get(1).body);
		assertTrue(got.get(2).headers.getFirst("Content-Type").startsWith("multipart/form-data"));
		String multipart = got.get(2).body;
		assertTrue(multipart, multipart.contains("name=\"note\"") && multipart.contains("hi"));
		assertTrue(multipart, multipart.contains("name=\"doc\"; filename=\"upload.txt\"") && multipart.contains("uploaded text"));
		// No reply file is left behind in tmp once the zip is made.
		assertFalse(new File("tmp/snifferRequest3.html").exists());
	}

	@Test
	public void sendsTopLevelAndRequestHeadersAndCookies() throws Exception {
		ProcessRun.run("headers", "<header name='X-Test' value='top'/><header name='X-Kept' value='kept'/>"
				+ "<cookie domain='localhost' name='top' value='1'/>"
				+ request("GET", "/headers", "<header name='X-Test' value='mine'/><cookie domain='localhost' name='mine' value='2'/>"));

		Received got = server.received.get(0);
		// The request's X-Test replaces the top-level header of the same name, since each header
		// is set rather than added; X-Kept stays, and cookies from both levels are sent.
		assertEquals(Arrays.asList("mine"), got.headers.get("X-Test"));
		assertEquals("kept", got.headers.getFirst("X-Kept"));
		// Cookies may arrive on one header line or several, so they are joined before the search.
		String cookies = String.join(";", got.headers.get("Cookie"));
		assertTrue(cookies, cookies.contains("top=1") && cookies.contains("mine=2"));
	}

	@Test
	public void savesTheReplyAsAskedToo() throws Exception {
		File saved = new File("target/saved.html");
		saved.delete();
		ProcessRun.run("saveas", request("GET", "/saved", "<saveAs>" + saved.getPath() + "</saveAs>"));

		assertEquals("reply to GET /saved", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		// A saveAs into a directory that does not exist is only logged, and the reply still goes
		// into the zip.
		Map<String, String> zip = ProcessRun.run("nosave", request("GET", "/kept", "<saveAs>target/no/dir/saved.html</saveAs>"));
		assertEquals("reply to GET /kept", zip.get("snifferRequest1.html"));
		assertTrue(zip.get("sniffer.log").contains("Could not create output file"));
	}

	@Test
	public void asksForVariablesAndReplacesThem() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		Map<String, String> zip;
		try {
			// Typed lines answer the prompts in declaration order. "abc" fails \d+ and num is
			// asked for again, "42" is accepted, an empty line keeps dflt, and "s3cret" goes to
			// the protected pw.
			System.setIn(ProcessRun.typed("abc", "42", "", "s3cret"));
			System.setOut(new PrintStream(console, true));
			zip = ProcessRun.run("variables", "<variable name='num' default='1' type='\\d+'/>"
					+ "<variable name='kept' default='dflt' type=''/>"
					+ "<variable name='pw' default='' type='' protected='true'/>"
					+ request("GET", "/vars", "<parameter name='n' value='{$num}'/><parameter name='k' value='{$kept}'/>"
							+ "<parameter name='u' value='a{$nope}b'/><header name='X-Pw' value='{$pw}'/>"));
		} finally {
			System.setIn(in);
			System.setOut(out);
		}

		Received got = server.received.get(0);
		// {$nope} names no declared variable, so it is sent unchanged and the log reports it.
		assertEquals("n=42&k=dflt&u=a{$nope}b", got.uri.getQuery());
		assertEquals("s3cret", got.headers.getFirst("X-Pw"));
		String typed = console.toString("UTF-8");
		assertTrue(typed, typed.contains("Enter new value for variable num") && typed.contains("Incorrect value!!!"));
		// Each character typed for a protected variable is echoed as a backspace and an asterisk.
		assertTrue(typed, typed.contains("\b*"));
		String log = zip.get("sniffer.log");
		assertTrue(log, log.contains("Adding variable: pw/********") && log.contains("Undeclared variable [nope]"));
		assertFalse(log, log.contains("s3cret"));
	}

	@Test
	public void loadsFileVariablesAndGoesOnWhenOneIsMissing() throws Exception {
		ProcessRun.write("target/variable.txt", "line1\nline2");
		new File("target/missing.txt").delete();
		Map<String, String> zip = ProcessRun.run("files", "<file name='text' src='target/variable.txt'/>"
				+ "<file name='none' src='target/missing.txt'/>"
				+ request("POST", "/files", "<parameter name='t' value='{$text}'/><parameter name='n' value='[{$none}]'/>"));

		// Each line of a file variable ends with \r\n, and a missing file leaves its variable
		// empty without stopping the run.
		assertEquals("t=line1\r\nline2\r\n&n=[]", URLDecoder.decode(server.received.get(0).body, "UTF-8"));
		assertTrue(zip.get("sniffer.log").contains("missing.txt is not found"));
	}

	@Test
	public void aFailedRequestEndsTheRunWithTheLogZipped() throws Exception {
		Map<String, String> zip = ProcessRun.run("loop", request("GET", "/loop", "") + request("GET", "/after", ""));
		assertEquals(Arrays.asList("sniffer.log"), Arrays.asList(zip.keySet().toArray()));
		assertTrue(zip.get("sniffer.log").contains("CircularRedirectException"));
		// Only the first /loop request reached the server; the failure ended the run, so /after
		// was never sent.
		assertEquals(1, server.received.size());

		// Closing a socket bound to port 0 leaves a port with no listener, so the request's
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		zip = ProcessRun.run("refused", "<request><type>GET</type><URL>http://localhost:" + closed.getLocalPort() + "/</URL></request>");
		assertEquals(Arrays.asList("sniffer.log"), Arrays.asList(zip.keySet().toArray()));
		assertTrue(zip.get("sniffer.log").contains("Exception sending the request: Connection refused"));
	}

	@Test
	public void exitsWithUsageOrLoggedErrorOnABadStart() throws Exception {
		// Each bad start runs in its own JVM and must exit with code 1. The cases are no argument,
		// a missing file, an unknown element, and a process name with a slash, which puts the zip
		// path in a directory that does not exist.
		assertTrue(ProcessRun.exits(1).contains("Usage: sniffer web_process.xml"));
		assertTrue(ProcessRun.exits(1, "target/nothing.xml").contains("could not be opened"));
		ProcessRun.write("target/invalid.xml", "<process xmlns='http://www.google.com/enterprise/gsa' name='x'><bogus/></process>");
		assertTrue(ProcessRun.exits(1, "target/invalid.xml").contains("is not well-formed or valid"));
		ProcessRun.write("target/nozip.xml", "<process xmlns='http://www.google.com/enterprise/gsa' name='no/dir'>"
				+ request("GET", "/nozip", "") + "</process>");
		assertTrue(ProcessRun.exits(1, "target/nozip.xml").contains("Can't create Zip file"));
	}
}
