// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): the base of every
// record class; a record's fields are its class's public fields.
package net.moddity.droidnubekit.objects;

public class DNKObject {
}
