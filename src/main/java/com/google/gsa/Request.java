/*
 * Holds one request's credentials, headers, parameters, type, URL, file pairs and save-as name,
 * with a zip stream and sequence number; the constructor sets every field once and the class
 * offers only getters, no setters.
 */
package com.google.gsa;

import java.util.zip.ZipOutputStream;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.NameValuePair;

class Request 
{
	private Header[] headers = null; 
	private NameValuePair[] params = null;
	private String type = null;
	private String url = null;
	private Credentials credentials = null;
	private ZipOutputStream zos = null;
	private int seqNbr = 0;
	private NameValuePair[] files;
	private String saveAs = null;
	
	/**
	 * Arrays and the stream are stored as passed, so callers sharing them see any later changes.
	 */
	Request(Credentials credentials, Header[] headers, NameValuePair[] params, String type, String url, ZipOutputStream zos, int seqNbr, NameValuePair[] files, String saveAs) {
		this.credentials = credentials;
		this.headers = headers;
		this.params = params;
		this.type = type;
		this.url = url;
		this.zos = zos;
		this.seqNbr = seqNbr;
		this.files = files;
		this.saveAs = saveAs;
	}
	
	public int getSeqNbr() {
		return seqNbr;
	}

	public Header[] getHeaders() {
		return headers;
	}

	public NameValuePair[] getParams() {
		return params;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	/**
	 * Nothing in this class writes to or closes the stream it hands back.
	 */
	public ZipOutputStream getZos() {
		return zos;
	}
	
	public String getSaveAs() {
		return saveAs;
	}

	public NameValuePair[] getFiles() {
		return files;
	}
}
