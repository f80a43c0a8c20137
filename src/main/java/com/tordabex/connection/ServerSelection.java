package com.tordabex.connection;

import android.content.Context;

import com.tordabex.util.ConnectionErrorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSelection {
    public int errorId = 0;
    public String errorText = null;
    public String message;
    public ServerConfig config;
    public JSONArray items;
    public JSONObject json;
    private String tag = "";
    private int errorCode;

    public boolean hasError() {
        // A positive id or a non-empty text each count as an error.
        return errorId > 0 || (errorText != null && !errorText.isEmpty());
    }

    public String getErrorText(Context context) {
        String name = "";
        ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context);
        if(errorId > 0) {
            // For a positive id, the display text is looked up through
            // ConnectionErrorHandler.getErrorMessage with that id; with neither an id nor a text,
            // the result is "".
            name = errorHandler.getErrorMessage(errorId);
        } else if(errorText != null) {
            name = errorText;
        }

        return name;
    }

    public void clearError() {
        // After this, hasError returns false; tag, errorCode and config keep their values.
        errorId = 0;
        errorText = null;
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
