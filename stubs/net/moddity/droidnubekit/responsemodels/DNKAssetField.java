// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): an asset field, read
// from the JSON that an asset upload answers.
package net.moddity.droidnubekit.responsemodels;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class DNKAssetField implements Serializable {
    public String receipt;
    public long size;
    public String downloadURL;

    public DNKAssetField(JsonObject json) {
        receipt = json.has("receipt") ? json.get("receipt").getAsString() : null;
        size = json.has("size") ? json.get("size").getAsLong() : 0;
        downloadURL = json.has("downloadURL") ? json.get("downloadURL").getAsString() : null;
    }
}
