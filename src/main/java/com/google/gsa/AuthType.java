package com.google.gsa;

/**
 * String names of the HTTP authentication schemes; Kerberos uses the "negotiate" scheme.
 */
public class AuthType
{
	/** Basic authentication method */
    public static final String BASIC_AUTH = "basic";
    
	/** Digest authentication method */
    public static final String DIGEST_AUTH = "digest";
    
    /** NTLM authentication method */
    public static final String NTLM_AUTH = "ntlm";
    
    /** KERBEROS authentication method */
    public static final String KRB5_AUTH = "negotiate";
	
}
