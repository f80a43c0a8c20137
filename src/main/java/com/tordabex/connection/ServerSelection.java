package com.tordabex.connection;

import android.content.Context;

import com.tordabex.util.ConnectionErrorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSelection {
    public int serverId = 0;
    public String serverName = null;
    public String message;
    public ServerConfig config;
    public JSONArray items;
    public JSONObject json;
    private String tag = "";
    private int errorCode;

    public boolean hasServer() {
        // A positive id or a non-empty name each count as a selected server.
        return serverId > 0 || (serverName != null && !serverName.isEmpty());
    }

    public String getDisplayName(Context context) {
        String name = "";
        ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context);
        if(serverId > 0) {
            // For a positive id, the display text is looked up through
            // ConnectionErrorHandler.getErrorMessage with that id; with neither an id nor a name,
            // the result is "".
            name = errorHandler.getErrorMessage(serverId);
        } else if(serverName != null) {
            name = serverName;
        }

        return name;
    }

    public void clearServer() {
        // After this, hasServer returns false; tag, errorCode and config keep their values.
        serverId = 0;
        serverName = null;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
