/*
 * Fetches a push token from the Google Play services InstanceID API for the app's sender id.
 * GcmRegistrar turns the token into a registration id, then stores and registers it, all on the
 * background thread. The id becomes the task's result; an IOException is logged and the result is
 * null.
 */
package com.tordabex.receivers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tordabex.gcm.GcmRegistrar;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegistrationTask extends AsyncTask<Void, Void, String> {

  Context context;

  public GcmRegistrationTask(Context context) {
    this.context = context;
  }

  @Override protected String doInBackground(Void... params) {
    return fetchGcmToken(params);
  }

  protected String fetchGcmToken(Void... params) {
    try {
      String senderID = GcmRegistrar.getSenderId();
      InstanceID instanceID = InstanceID.getInstance(context);
      // Blocking network call, which is why this runs inside doInBackground.
      String token = instanceID.getToken(senderID, "GCM");
      String gcmID = GcmRegistrar.extractRegistrationId(token);
      GcmRegistrar registrar = new GcmRegistrar(context);
      registrar.storeAndRegister(gcmID);
      return gcmID;
    } catch (IOException e) {
      Log.e("GcmRegistrationTask", "GCM token fetch or registration failed", e);
      return null;
    }
  }
}
