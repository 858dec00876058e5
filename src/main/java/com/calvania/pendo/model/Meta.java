/*
 * Holds a record whose recordNames field lists other record names, one per line, and splits that
 * list when asked.
 */
package com.calvania.pendo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.moddity.droidnubekit.annotations.RecordType;
import net.moddity.droidnubekit.objects.DNKObject;

@SuppressWarnings("serial")
@RecordType("Meta")
public class Meta extends DNKObject implements Serializable {

	public String recordName;		// CKRecordID
	public String recordChangeTag;	// CKRecordChangeTag
	
	public String recordNames;		// newline-separated recordNames
	
	public List<String> parseMeta() {
		if(recordNames == null || recordNames.isEmpty()) {
			return new ArrayList<String>();
		} else {
			// Returns a fixed-size list; for example, "a\nb\n" gives [a, b], because split drops
			// trailing empty strings.
			return Arrays.asList(recordNames.split("\n"));
		}
	}
}
