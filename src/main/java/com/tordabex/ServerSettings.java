/*
 * Holds one server entry: its URL, version text, an optional label and the secure, verbose and
 * debug switches. The overloaded constructors each set a leading subset of these, so unset
 * switches stay false and an unset label stays null.
 */
package com.tordabex;

import com.tordabex.util.VersionUtils;

public class ServerSettings {

	private String url;
    private String version;
    
    private String label;
    
    private boolean secure = false;
    private boolean verbose = false;
    private boolean debug = false;
    
	public ServerSettings(String url, String version, String label, boolean secure) {
		this.url = url;
		this.version = version;
		this.label = label;
		this.secure = secure;
	}

	public ServerSettings(String url, String version, String label, boolean secure, boolean verbose) {
		this.url = url;
		this.version = version;
		this.label = label;
		this.secure = secure;
		this.verbose = verbose;
	}

	public ServerSettings(String url, String version, String label, boolean secure, boolean verbose, boolean debug) {
		this.url = url;
		this.version = version;
		this.label = label;
		this.secure = secure;
		this.verbose = verbose;
		this.debug = debug;
	}

	public ServerSettings(String url, String version, boolean secure) {
		this.url = url;
		this.version = version;
		this.secure = secure;
	}
	
	public ServerSettings(String url, String version) {
		this.url = url;
		this.version = version;
	}

	public String getUrl() {
		return url;
	}
	
	public String getVersion() {
        // The stored version is run through VersionUtils.fromHtml and converted to a String on
        // every call; the converted value is not kept.
        return String.valueOf(VersionUtils.fromHtml(this.version));
	}

	public String getLabel() {
		return label;
	}

	public boolean isSecure() {
		return secure;
	}
	
	public boolean isVerbose() {
		return verbose;
	}


	public boolean isDebug() {
		return debug;
	}

}
