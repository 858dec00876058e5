// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): the signed-in user.
package net.moddity.droidnubekit.responsemodels;

public class DNKUser {
    public final String userRecordName;

    public DNKUser(String userRecordName) {
        this.userRecordName = userRecordName;
    }
}
