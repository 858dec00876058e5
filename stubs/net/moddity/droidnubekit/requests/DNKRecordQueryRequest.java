// Stand-in for the DroidNubeKit CloudKit client (not served by any registry): a query for every
// record of one type.
package net.moddity.droidnubekit.requests;

public class DNKRecordQueryRequest {
    public final String recordType;

    private DNKRecordQueryRequest(String recordType) {
        this.recordType = recordType;
    }

    public static DNKRecordQueryRequest queryWithRecordType(String recordType) {
        return new DNKRecordQueryRequest(recordType);
    }
}
