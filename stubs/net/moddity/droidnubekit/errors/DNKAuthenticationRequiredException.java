// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): the error a
// session check reports when nobody is signed in.
package net.moddity.droidnubekit.errors;

public class DNKAuthenticationRequiredException extends Exception {
    public final int errorCode;

    public DNKAuthenticationRequiredException(int errorCode) {
        super("authentication required (" + errorCode + ")");
        this.errorCode = errorCode;
    }
}
