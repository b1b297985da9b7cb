/*
 * Runs web processes whose requests carry Basic, Digest or NTLM authentication against handlers
 * added to the ProcessRun server. Each handler records every request, answers 401 with a
 * WWW-Authenticate challenge until the Authorization header proves alice's password, and then
 * answers 200 with a welcome naming the user. The tests read the replies back from the zip that
 * ProcessRun.run returns, where the reply to the Nth request is snifferRequestN.html.
 */
package com.google.gsa;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Basic, Digest and NTLM against a server that challenges and checks the answer
 */
public class AuthenticationTest {
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Rule
	public ProcessRun server = new ProcessRun();

	@Before
	public void startServer() throws Exception {
		server.server.createContext("/basic", exchange -> {
			String answer = server.record(exchange).getRequestHeaders().getFirst("Authorization");
			// Only the exact header for alice:secret passes. Any other value, or none, gets the
			// challenge again, so the second request in the Basic test is denied.
			if (("Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(US_ASCII))).equals(answer)) {
				ProcessRun.reply(exchange, 200, "welcome alice");
			} else {
				challenge(exchange, "Basic realm=\"test\"");
			}
		});
		server.server.createContext("/digest", exchange -> {
			String answer = server.record(exchange).getRequestHeaders().getFirst("Authorization");
			// With no header, an empty string parses to an empty map, and the null check skips
			// digestResponse altogether.
			Map<String, String> f = fields(answer == null ? "" : answer);
			if (answer != null && digestResponse(exchange.getRequestMethod(), f).equals(f.get("response"))) {
				ProcessRun.reply(exchange, 200, "welcome " + f.get("username"));
			} else {
				challenge(exchange, "Digest realm=\"test\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
			}
		});
		server.server.createContext("/ntlm", exchange -> {
			String answer = server.record(exchange).getRequestHeaders().getFirst("Authorization");
			// Strips the five characters of "NTLM " before decoding. With no header, a zero-filled
			// 12-byte array is used so the buffer can still be wrapped.
			byte[] message = answer == null ? new byte[12] : Base64.getDecoder().decode(answer.substring(5));
			ByteBuffer in = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
			if (answer == null) {
				challenge(exchange, "NTLM");
			} else if (in.getInt(8) == 1) {
				ByteBuffer type2 = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
				// The signature (8 bytes), type 2 (4), an empty 8-byte buffer, a flags int (4) and
				// an 8-byte challenge fill the 32 bytes exactly.
				type2.put("NTLMSSP\0".getBytes(US_ASCII)).putInt(2).putLong(0).putInt(0x8201).putLong(0x0123456789abcdefL);
				challenge(exchange, "NTLM " + Base64.getEncoder().encodeToString(type2.array()));
			} else {
				ProcessRun.reply(exchange, 200, "welcome " + field(in, 28) + "\\" + field(in, 36) + " from " + field(in, 44));
			}
		});
	}

	private static void challenge(HttpExchange exchange, String header) throws java.io.IOException {
		exchange.getResponseHeaders().add("WWW-Authenticate", header);
		ProcessRun.reply(exchange, 401, "denied");
	}

	private static Map<String, String> fields(String header) {
		Map<String, String> fields = new HashMap<String, String>();
		// Collects key=value pairs, with or without quotes. For example, username="alice",
		// nc=00000001 gives username to alice and nc to 00000001; the scheme word has no '=' and
		// is skipped.
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header);
		while (m.find()) {
			fields.put(m.group(1), m.group(2));
		}
		return fields;
	}

	/** The Digest response (RFC 2617, qop auth) that the password alice:secret gives */
	private static String digestResponse(String method, Map<String, String> f) {
		// Rebuilds the answer from the client's own nonce count, cnonce and uri. It hashes
		// user:realm:password, then joins that with nonce, nc, cnonce, qop and the hash of
		// method:uri, and hashes the result.
		return md5(md5("alice:test:secret") + ":" + f.get("nonce") + ":" + f.get("nc") + ":" + f.get("cnonce") + ":auth:"
				+ md5(method + ":" + f.get("uri")));
	}

	private static String md5(String text) {
		try {
			// %032x pads to 32 hex digits because BigInteger drops leading zero bytes; a digest
			// starting 0x0a would otherwise print 31 digits.
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(US_ASCII))));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A string of an NTLM message, from its security buffer at offset */
	private static String field(ByteBuffer message, int offset) {
		// A security buffer holds a little-endian short length at offset and an int data offset
		// four bytes later. For example, length 5 with data offset 64 reads bytes 64 to 68.
		return new String(message.array(), message.getInt(offset + 4), message.getShort(offset), US_ASCII);
	}

	private String request(String path, String authentication) {
		return "<request><type>GET</type><URL>" + server.url(path) + "</URL>" + authentication + "</request>";
	}

	@Test
	public void basicSendsTheCredentialsOfItsOwnRequestOnly() throws Exception {
		Map<String, String> zip = ProcessRun.run("basic", request("/basic",
				"<authentication><Basic><username>alice</username><password>secret</password></Basic></authentication>")
				+ request("/basic", ""));
		assertEquals("welcome alice", zip.get("snifferRequest1.html"));
		assertEquals("denied", zip.get("snifferRequest2.html"));
	}

	@Test
	public void digestAnswersWithTheHashOfThePassword() throws Exception {
		Map<String, String> zip = ProcessRun.run("digest", request("/digest",
				"<authentication><Digest><username>alice</username><password>secret</password></Digest></authentication>"));
		assertEquals("welcome alice", zip.get("snifferRequest1.html"));
	}

	/** HttpClient sends the user name in capitals */
	@Test
	public void ntlmSendsUserHostAndDomain() throws Exception {
		Map<String, String> zip = ProcessRun.run("ntlm", request("/ntlm", "<authentication><NTLM><username>alice</username>"
				+ "<password>secret</password><host>WORKSTATION</host><domain>CORP</domain></NTLM></authentication>"));
		assertEquals("welcome CORP\\ALICE from WORKSTATION", zip.get("snifferRequest1.html"));
	}
}
