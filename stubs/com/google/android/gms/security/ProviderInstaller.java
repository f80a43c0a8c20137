// Stand-in for Google Play services' ProviderInstaller: the platform's own security provider is used as it is, so installing returns at once.
package com.google.android.gms.security;

import android.content.Context;

public class ProviderInstaller {

    public static void installIfNeeded(Context context) {
    }
}
