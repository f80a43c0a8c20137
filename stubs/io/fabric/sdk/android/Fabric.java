// Stand-in for Fabric (the crash reporting SDK's entry): accepts the kits and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
