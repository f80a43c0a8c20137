// Stand-in for Lollipin's LockManager: holds the app lock and shows the app's PIN activity when the locked app comes back to the front.
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class LockManager {

    private static LockManager instance;
    private AppLock appLock;

    public static synchronized LockManager getInstance() {
        if (instance == null) instance = new LockManager();
        return instance;
    }

    /** Sets the lock up with the activity that asks for the PIN, and watches the app's activities. */
    public void enableAppLock(Context context, Class<? extends Activity> pinActivity) {
        final AppLock lock = new AppLock(context.getApplicationContext(), pinActivity);
        appLock = lock;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                if (started++ == 0 && lock == appLock) lock.onAppToFront(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--started == 0) lock.onAppToBack();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public AppLock getAppLock() {
        return appLock;
    }

    /** Whether the app asks for a PIN: the lock is on and a PIN is set. */
    public boolean isAppLockEnabled() {
        return appLock != null && appLock.isEnabled() && appLock.isPasscodeSet();
    }
}
