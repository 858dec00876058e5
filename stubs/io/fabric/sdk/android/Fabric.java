// Stand-in for the Fabric crash-reporting SDK (not served by any registry): it only lets the
// app's start-up call run; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
