// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): record operations.
package net.moddity.droidnubekit.utils;

public enum DNKOperationType {
    FORCE_UPDATE,
    FORCE_DELETE
}
