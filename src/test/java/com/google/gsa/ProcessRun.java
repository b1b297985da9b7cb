package com.google.gsa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.rules.ExternalResource;

/**
 * Test helper: a loopback HTTP server that records what it receives, started around each test,
 * and runs of web processes through Sniffer.main, as the program is started
 */
class ProcessRun extends ExternalResource {
	/** A request that the server received */
	static class Received {
		final String method;
		final URI uri;
		final Headers headers;
		final String body;

		Received(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			uri = exchange.getRequestURI();
			headers = exchange.getRequestHeaders();
			body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		}
	}

	final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	HttpServer server;

	/** Starts the server before each test, on a port chosen now */
	protected void before() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> reply(record(exchange), 200,
				"reply to " + exchange.getRequestMethod() + " " + exchange.getRequestURI()));
		server.start();
	}

	protected void after() {
		server.stop(0);
	}

	String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	HttpExchange record(HttpExchange exchange) throws IOException {
		received.add(new Received(exchange));
		return exchange;
	}

	static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static File write(String path, String text) throws IOException {
		File file = new File(path);
		Files.write(file.toPath(), text.getBytes(UTF_8));
		return file;
	}

	/** Runs a process of the given name and children through Sniffer.main and returns its zip's entries */
	static Map<String, String> run(String name, String children) throws Exception {
		File xml = write("target/" + name + ".xml",
				"<process xmlns='http://www.google.com/enterprise/gsa' name='" + name + "'>" + children + "</process>");
		new File("tmp").mkdirs();
		for (File old : zips(name)) {
			old.delete();
		}
		Sniffer.main(new String[] { xml.getPath() });
		// The worker of this run ends after main, and clears the queue last; the next run's
		// launch must come after that, as the program runs main once a JVM.
		Field queue = Sniffer.class.getDeclaredField("queue");
		queue.setAccessible(true);
		while (queue.get(Sniffer.getInstance()) != null) {
			Thread.sleep(10);
		}
		File[] zips = zips(name);
		assertEquals(1, zips.length);
		Map<String, String> entries = new LinkedHashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(in.readAllBytes(), UTF_8));
			}
		}
		return entries;
	}

	private static File[] zips(String name) {
		return new File("tmp").listFiles((dir, file) -> file.matches(name + "-\\d{6}\\.zip"));
	}

	/** Starts the program in its own JVM, since main calls System.exit on errors, and returns its output */
	static String exits(int code, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), Sniffer.class.getName()));
		command.addAll(Arrays.asList(args));
		File out = new File("target/exits.out");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = process.waitFor(30, TimeUnit.SECONDS);
		process.destroyForcibly();
		String output = new String(Files.readAllBytes(out.toPath()), UTF_8);
		assertTrue(output, ended);
		assertEquals(output, code, process.exitValue());
		return output;
	}

	/** Console input: each read hands out one typed line, a little later, as at a console */
	static InputStream typed(String... lines) {
		final Iterator<String> next = Arrays.asList(lines).iterator();
		return new InputStream() {
			public int read() {
				throw new UnsupportedOperationException();
			}

			public int read(byte[] b, int off, int len) {
				if (!next.hasNext()) {
					return -1;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return -1;
				}
				byte[] line = (next.next() + "\n").getBytes(UTF_8);
				System.arraycopy(line, 0, b, off, line.length);
				return line.length;
			}
		};
	}
}
