/*
 * Starts a Kerby KDC once per class with a password user alice, a keytab user bob and the service
 * HTTP/localhost, then logs the service in from its keytab. A /kerberos handler accepts each
 * Negotiate token as that service. It answers 200 with the client's principal, plus " by SPNEGO"
 * when the token carries that mechanism's OID, or 401 on any failure. Each test runs a process
 * that sends the same Kerberos request twice.
 */
package com.google.gsa;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.security.PrivilegedExceptionAction;
import java.security.URIParameter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Kerberos requests against a KDC started here, to a server that accepts the Negotiate token
 * with the service's keytab
 */
public class KerberosTest {
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private static final File DIR = new File("target/kdc").getAbsoluteFile();
	private static SimpleKdcServer kdc;
	private static Subject service;

	@Rule
	public ProcessRun server = new ProcessRun();

	@BeforeClass
	public static void startKdc() throws Exception {
		DIR.mkdirs();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(DIR);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setAllowUdp(false);
		// Binding port 0 picks a free port, which is released again for the KDC. With UDP off,
		// clients reach the KDC over TCP alone.
		try (ServerSocket free = new ServerSocket(0)) {
			kdc.setKdcTcpPort(free.getLocalPort());
		}
		kdc.init();
		kdc.start();
		kdc.createPrincipal("alice", "secret");
		kdc.createAndExportPrincipals(new File(DIR, "bob.keytab"), "bob");
		kdc.createAndExportPrincipals(new File(DIR, "http.keytab"), "HTTP/localhost");
		// Points this JVM's Kerberos at the krb5.conf in the KDC's work directory, which the
		// service login below needs.
		System.setProperty("java.security.krb5.conf", new File(DIR, "krb5.conf").getPath());
		String module = "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true doNotPrompt=true ";
		// The initiate entry has the name Krb5Credentials.LOGIN_ENTRY reads and logs bob in from
		// his keytab. The service entry keeps the HTTP key and only accepts contexts.
		File keytabConfig = ProcessRun.write(DIR + "/keytab.conf",
				"com.sun.security.jgss.krb5.initiate { " + module + "keyTab=\"" + DIR + "/bob.keytab\" principal=\"bob\"; };\n"
				+ "service { " + module + "keyTab=\"" + DIR + "/http.keytab\" principal=\"HTTP/localhost\" storeKey=true isInitiator=false; };\n");
		LoginContext login = new LoginContext("service", new Subject(), null,
				Configuration.getInstance("JavaLoginConfig", new URIParameter(keytabConfig.toURI())));
		login.login();
		service = login.getSubject();
	}

	@AfterClass
	public static void stopKdc() throws Exception {
		kdc.stop();
	}

	@Before
	public void startServer() throws Exception {
		server.server.createContext("/kerberos", exchange -> {
			String answer = server.record(exchange).getRequestHeaders().getFirst("Authorization");
			String user = null;
			try {
				byte[] token = Base64.getDecoder().decode(answer.substring("Negotiate ".length()));
				user = Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
					// A null credential makes the context take its acceptor key from the service
					// subject that doAs runs it in.
					GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
					context.acceptSecContext(token, 0, token.length);
					return context.isEstablished() ? context.getSrcName().toString() : null;
				});
				// ISO-8859-1 maps each byte to one char, so contains works as a byte search for
				// the DER form of the SPNEGO OID inside the token.
				boolean spnego = new String(token, ISO_8859_1).contains(new String(new Oid("1.3.6.1.5.5.2").getDER(), ISO_8859_1));
				user += spnego ? " by SPNEGO" : "";
			} catch (Exception e) {
				user = null;
			}
			ProcessRun.reply(exchange, user == null ? 401 : 200, user == null ? "denied" : "welcome " + user);
		});
	}

	private Map<String, String> run(String name, String kerberos) throws Exception {
		String request = "<request><type>GET</type><URL>" + server.url("/kerberos") + "</URL><authentication><Kerberos>"
				+ kerberos + "</Kerberos></authentication></request>";
		// Every run gets the shared examples/login.conf and the KDC's krb5.conf at process level,
		// followed by the request twice.
		return ProcessRun.run(name, "<Kerberos><config path='examples/login.conf' krb5='" + DIR + "/krb5.conf'/></Kerberos>"
				+ request + request);
	}

	@Test
	public void logsInWithTheUserNameAndPassword() throws Exception {
		Map<String, String> zip = run("kerberos", "<credentials><username>alice</username><password>secret</password></credentials>");
		assertEquals("welcome alice@EXAMPLE.COM by SPNEGO", zip.get("snifferRequest1.html"));
	}

	@Test
	public void logsInThroughTheRequestsOwnKeytabConfiguration() throws Exception {
		// The request's own config path becomes the login configuration, so bob logs in from his
		// keytab with no user name or password.
		Map<String, String> zip = run("keytab", "<config path='" + DIR + "/keytab.conf'/>");
		assertEquals("welcome bob@EXAMPLE.COM by SPNEGO", zip.get("snifferRequest1.html"));
	}

	@Test
	public void aWrongPasswordEndsTheRunWithTheErrorLogged() throws Exception {
		Map<String, String> zip = run("wrongpassword", "<credentials><username>alice</username><password>wrong</password></credentials>");
		// The login fails inside getToken before anything is sent, so only the log is zipped and
		// the server has received no request.
		assertEquals(Arrays.asList("sniffer.log"), Arrays.asList(zip.keySet().toArray()));
		assertTrue(zip.get("sniffer.log"), zip.get("sniffer.log").contains("Exception sending the request: "));
		assertEquals(0, server.received.size());
	}
}
