package com.google.krb5;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.URIParameter;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos credentials of a request: a JAAS login with a login configuration file and a krb5.conf,
 * then the initial context token for the HTTP service of the request's host
 */
public class Krb5Credentials implements Credentials
{
	/** The entry of the login configuration file that the login reads */
	public static final String LOGIN_ENTRY = "com.sun.security.jgss.krb5.initiate";

	private String loginConfig = null;
	private String krb5Path = null;
	private UsernamePasswordCredentials credentials = null;

	/**
	 * @param krbPath the JAAS login configuration file
	 * @param krb5Path the Kerberos configuration (krb5.conf)
	 * @param credentials the user name and password handed to the login module
	 */
	public Krb5Credentials(String krbPath, String krb5Path, UsernamePasswordCredentials credentials) {
		this.loginConfig = krbPath;
		this.krb5Path = krb5Path;
		this.credentials = credentials;
	}

	/**
	 * @param configPath a login configuration used in place of krbPath, whose login module gets
	 *                the credentials itself (keytab or ticket cache)
	 */
	public Krb5Credentials(String krbPath, String krb5Path, String configPath) {
		this.loginConfig = configPath;
		this.krb5Path = krb5Path;
	}

	/**
	 * Logs in and creates the initial context token for the service HTTP@host
	 *
	 * @param mechanism SPNEGO or Kerberos V5
	 */
	public byte[] getToken(final String host, final Oid mechanism) throws GeneralSecurityException, GSSException {
		if (krb5Path != null) {
			System.setProperty("java.security.krb5.conf", krb5Path);
		}
		Configuration config = (loginConfig == null) ? null
				: Configuration.getInstance("JavaLoginConfig", new URIParameter(new File(loginConfig).toURI()));
		CallbackHandler handler = (credentials == null) ? null : new CallbackHandler() {
			public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
				for (Callback c : callbacks) {
					if (c instanceof NameCallback) {
						((NameCallback) c).setName(credentials.getUserName());
					} else if (c instanceof PasswordCallback) {
						((PasswordCallback) c).setPassword(credentials.getPassword().toCharArray());
					} else {
						throw new UnsupportedCallbackException(c);
					}
				}
			}
		};
		LoginContext login = new LoginContext(LOGIN_ENTRY, new Subject(), handler, config);
		login.login();
		try {
			return Subject.doAs(login.getSubject(), new PrivilegedExceptionAction<byte[]>() {
				public byte[] run() throws GSSException {
					GSSManager manager = GSSManager.getInstance();
					GSSName service = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE);
					GSSContext context = manager.createContext(service, mechanism, null, GSSContext.DEFAULT_LIFETIME);
					byte[] token = context.initSecContext(new byte[0], 0, 0);
					context.dispose();
					return token;
				}
			});
		} catch (PrivilegedActionException e) {
			throw (GSSException) e.getException();
		} finally {
			login.logout();
		}
	}
}
