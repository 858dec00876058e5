// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): its constants.
package net.moddity.droidnubekit;

public class DroidNubeKitConstants {
    public enum kEnvironmentType {
        kDevelopmentEnvironment,
        kProductionEnvironment
    }

    public enum kDatabaseType {
        kPrivateDatabase
    }
}
