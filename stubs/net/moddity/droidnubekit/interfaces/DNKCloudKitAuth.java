// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): the app's handler
// of session checks.
package net.moddity.droidnubekit.interfaces;

public interface DNKCloudKitAuth {
    void onAuthSucceed();

    void onAuthFailure(Throwable t);
}
