/*
 * Callback that receives a parsed JSON object as its result.
 */
package com.tordabex.products.edit.combination;

import org.json.JSONObject;

public interface OnJsonResultListener {
    void onJsonResult(JSONObject response);
}
