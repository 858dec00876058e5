// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): the answer of a
// request, delivered later on the main thread.
package net.moddity.droidnubekit.requests;

public interface DNKCallback<T> {
    void success(T result);

    void failure(Throwable t);
}
