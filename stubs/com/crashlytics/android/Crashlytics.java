// Stand-in for the Crashlytics kit of the Fabric crash-reporting SDK (not served by any
// registry): handed to Fabric.with, which does nothing with it.
package com.crashlytics.android;

public class Crashlytics {
}
