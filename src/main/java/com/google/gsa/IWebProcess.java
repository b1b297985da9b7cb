package com.google.gsa;

import com.google.krb5.Krb5Credentials;

import java.io.File;
import java.util.Base64;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.ietf.jgss.Oid;

/**
 * Sends the requests of a web process through one HttpClient, so cookies and connections carry
 * from request to request
 */
public abstract class IWebProcess
{
	private static final String SPNEGO_OID = "1.3.6.1.5.5.2";
	private static final String KRB5_OID = "1.2.840.113554.1.2.2";

	private HttpClient client = new HttpClient();
	private boolean isSpnego = false;

	/**
	 * Chooses how a Kerberos token is sent: wrapped in SPNEGO, or as the plain Kerberos V5
	 * mechanism
	 */
	public void setIsSpnego(boolean isSpnego) {
		this.isSpnego = isSpnego;
	}

	public void addCookie(Cookie cookie) {
		client.getState().addCookie(cookie);
	}

	/**
	 * Executes one request and returns the method with its body still unread
	 *
	 * @param credentials the credentials for this request alone, or null
	 * @param type GET or POST
	 * @param files form field names and paths of the local files to upload with a POST
	 */
	public HttpMethodBase sendRequest(Credentials credentials, String type, Header[] headers, NameValuePair[] params,
			String url, NameValuePair[] files, String saveAs) throws Exception {
		HttpMethodBase method = null;
		if ("POST".equalsIgnoreCase(type)) {
			PostMethod post = new PostMethod(url);
			if (files.length == 0) {
				post.setRequestBody(params);
			} else {
				Part[] parts = new Part[params.length + files.length];
				for (int i = 0; i < params.length; i++) {
					parts[i] = new StringPart(params[i].getName(), params[i].getValue());
				}
				for (int i = 0; i < files.length; i++) {
					parts[params.length + i] = new FilePart(files[i].getName(), new File(files[i].getValue()));
				}
				post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
			}
			method = post;
		} else {
			method = new GetMethod(url);
			if (params.length > 0) {
				String query = EncodingUtil.formUrlEncode(params, "UTF-8");
				method.setQueryString(method.getQueryString() == null ? query : method.getQueryString() + "&" + query);
			}
			method.setFollowRedirects(true);
		}
		for (int i = 0; i < headers.length; i++) {
			method.setRequestHeader(headers[i]);
		}

		client.getState().clearCredentials();
		if (credentials instanceof Krb5Credentials) {
			byte[] token = ((Krb5Credentials) credentials).getToken(method.getURI().getHost(),
					new Oid(isSpnego ? SPNEGO_OID : KRB5_OID));
			method.setRequestHeader("Authorization", "Negotiate " + Base64.getEncoder().encodeToString(token));
		} else if (credentials != null) {
			client.getState().setCredentials(AuthScope.ANY, credentials);
		}
		client.executeMethod(method);
		return method;
	}
}
