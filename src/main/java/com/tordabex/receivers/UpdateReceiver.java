/*
 * On each broadcast it receives, starts a GcmRegistrationTask on AsyncTask's shared thread pool,
 * so the push token is fetched and registered again.
 */
package com.tordabex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class UpdateReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    if (context == null)
      return;

    AsyncTask task = new GcmRegistrationTask(context);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
}
