/*
 * Holds one record of type "Data": an identifier, an update stamp, the record name and change tag,
 * and an asset field that carries the payload.
 */
package com.calvania.pendo.model;

import java.io.Serializable;

import net.moddity.droidnubekit.annotations.RecordType;
import net.moddity.droidnubekit.objects.DNKObject;
import net.moddity.droidnubekit.responsemodels.DNKAssetField;

@SuppressWarnings("serial")
@RecordType("Data")
public class Data extends DNKObject implements Serializable {

	public String id;
	public long dataUpdate;
	public String recordName;		// CKRecordID
	public String recordChangeTag;  // CKRecordChangeTag

	public DNKAssetField data;	// CKAsset
}
