package com.tordabex.connection;

import com.tordabex.MainApp;
import com.tordabex.util.VersionUtils;

/**
 * Connection configuration for a store
 */


public class ServerConfig {
    public int id = -1;
    public String folder = "";
    public String serverAddress = "";
    public String prefix = "";
    public String scriptName = "";
    public int retryCount = 0;
    public int protocolMode = 1;
    public String login;
    public String password = "";
    public int serverId = -1;
    public String username = "";
    public String apiKey = "";
    public int apiVersion;
    public int apiMode;
    public String tlsVersion = "TLSv1.2";
    public int removeIndexPhp = 0;
    public int connectTimeout = 0;
    public int maxAttempts = 1;
    public String lastKnownVersion = "-1";
    public int priority = 1;
    public int enabled = 1;
    public int encryptionLevel = 0;
    public int flags = 0;
    public int verifyCert = 1;
    public int compression = 1;
    public int state = 0;

    private String authToken = "";
    private String httpMethod = "POST";

    /**
     * Get encoded path of the bridge file,
     * depending on the path encryption level
     *
     * @return String
     */
    public String getEncryptedPath() {
        String path = prefix + scriptName;
        // An encryption level below MainApp.displayMode selects the legacy path encoding.
        if(encryptionLevel < MainApp.displayMode) {
            path = VersionUtils.encodePathLegacy(path);
        } else {
            path = VersionUtils.encodePath(path);
        }

        return path;
    }

    /**
     * Get base url of the store.
     *
     * @return String
     */
    public String getBaseUrl() {

        String url = VersionUtils.normalizeAddress(serverAddress);
        // An empty address returns an empty string, with no scheme and no trailing slash added.
        if(url.isEmpty()) {
            return url;
        }

        if(tlsVersion.equals("no SSL")) {
            if (!url.contains("http://")) {
                url = "http://" + url;
            }
        } else {
            if (!url.contains("https://")) {
                url = "https://" + url;
            }
        }
        //force url to contain slash at the end
        if(url.charAt(url.length()-1) != '/') {
            url += "/";
        }
        return url;
    }

    /**
     * Get full url to the bridge script of the store.
     *
     * @return String
     */
    public String getFullUrl() {
        String url = getBaseUrl();

        // Appended only when the url does not already contain it, so a stored full url is not
        // doubled.
        String template = MainApp.urlTemplate;
        if(this.removeIndexPhp == 1 && template.contains("index.php/")) {
            // Only this config's copy of the template loses index.php/; the shared
            // MainApp.urlTemplate is left as it is.
            template = template.replace("index.php/", "");
        }
        if(this.apiMode == 0 && !url.contains(template)) {
            url += template;
        }
        // apiMode 1 points at mobile-bridge.php; any other apiMode value returns just the base
        // url.
        if(1 == this.apiMode && !url.contains("mobile-bridge.php?mob=1")) {
            url += "mobile-bridge.php?mob=1";
        }

        return url;
    }

    /**
     * Check if current connection has a login set
     */
    public boolean hasLogin() {
        // A null login and an empty login both count as no login.
        return this.login != null && !this.login.isEmpty();
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public int getId() {
        return id;
    }
}
