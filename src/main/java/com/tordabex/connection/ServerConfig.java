package com.tordabex.connection;

import com.tordabex.MainApp;
import com.tordabex.util.VersionUtils;

/**
 * Connection configuration for a store
 */


public class ServerConfig {
    public int id = -1;
    public String storeTitle = "";
    public String serverAddress = "";
    public String username = "";
    public String userpass = "";
    public int askPass = 0;
    public int fetchTitle = 1;
    public String sessionKey;
    public String orderStatuses = "";
    public int storeGroupId = -1;
    public String currency = "";
    public String statusColors = "";
    public int apiVersion;
    public int connectionType;
    public String tlsVersion = "TLSv1.2";
    public int urlWithStoreCode = 0;
    public int showStoreName = 0;
    public int pushNewOrder = 1;
    public String pushStatuses = "-1";
    public int pushNewCustomer = 1;
    public int showProductThumb = 1;
    public int moduleVersion = 0;
    public int useIon = 0;
    public int showNotRegisteredCustomers = 1;
    public int showCustomerWithoutOrders = 1;
    public int playNotificationUntilReviewed = 0;

    private String cartVersion = "";
    private String httpMethod = "POST";

    /**
     * Get encoded path of the bridge file,
     * depending on the path encryption level
     *
     * @return String
     */
    public String getEncryptedPath() {
        String path = username + userpass;
        // An encryption level below MainApp.displayMode selects the legacy path encoding.
        if(moduleVersion < MainApp.displayMode) {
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
        if(this.urlWithStoreCode == 1 && template.contains("index.php/")) {
            // Only this config's copy of the template loses index.php/; the shared
            // MainApp.urlTemplate is left as it is.
            template = template.replace("index.php/", "");
        }
        if(this.connectionType == 0 && !url.contains(template)) {
            url += template;
        }
        // connectionType 1 points at mobile-bridge.php; any other connectionType value returns just the base
        // url.
        if(1 == this.connectionType && !url.contains("mobile-bridge.php?mob=1")) {
            url += "mobile-bridge.php?mob=1";
        }

        return url;
    }

    /**
     * Check if current connection has a login set
     */
    public boolean hasLogin() {
        // A null login and an empty login both count as no login.
        return this.sessionKey != null && !this.sessionKey.isEmpty();
    }

    public String getCartVersion() {
        return cartVersion;
    }

    public void setCartVersion(String cartVersion) {
        this.cartVersion = cartVersion;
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
