/*
 * Lists protocol names for selection; the TLS list is the SSL list without the SSLv3 entry.
 */
package com.tordabex;

public class SslProtocols {
    public static final String[] sslProtocolNames = {"Auto", "no SSL", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
    public static final String[] tlsProtocolNames = {"Auto", "no SSL", "TLSv1", "TLSv1.1", "TLSv1.2"};
}
