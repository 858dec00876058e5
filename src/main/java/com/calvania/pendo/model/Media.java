/*
 * Describes one media item attached to a note: its metadata, a placement rectangle, the path of a
 * local image file and a stored thumbnail string. Bitmaps are decoded only when asked for and kept
 * in transient fields, so they are not serialized. The thumbnail string is built once from the
 * full image and written back through the database, so later loads decode the string instead of
 * the file.
 */
package com.calvania.pendo.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvania.pendo.db.LaDB;
import com.calvania.pendo.utils.ImageUtil;

import java.io.Serializable;

import net.moddity.droidnubekit.annotations.RecordType;
import net.moddity.droidnubekit.objects.DNKObject;

@SuppressWarnings("serial")
@RecordType("Media")
public class Media extends DNKObject implements Serializable {

	public String id;
	public long update;
	public String title;
	public long date;
	public String meta;
	public long dataUpdate;
	public double x, y, width, height;
	public String recordName;	// CKRecordID
	public String recordChangeTag;	// CKRecordChangeTag
	public String noteID;
	public String dataFilePath;	// local image file
	private transient Bitmap dataImage;
	public String type;
	
	// base64-like string form of the thumbnail, kept in the local db
	public String thumb;
	private transient Bitmap thumbImage;
	
	public Bitmap getDataImage() {
		// Decodes at most once per instance; a null or empty path leaves the result null, and a
		// decode that returns null is tried again on the next call.
		if(dataImage == null && dataFilePath != null && !dataFilePath.isEmpty()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 decodes at half width and half height, about a quarter of the
			// pixels; for example, a 4000x3000 file gives a 2000x1500 bitmap.
			options.inSampleSize = 2;
			dataImage = BitmapFactory.decodeFile(dataFilePath, options);
		}		
		return dataImage;
	}

	public Bitmap getThumbImage(LaDB db) {
		// An empty thumb string means no thumbnail has been built yet, so one is made from the
		// full image and saved.
		if(thumb==null || thumb.isEmpty()) {
			Bitmap image = getDataImage();
			if(image != null) {
				thumbImage = ImageUtil.INSTANCE.getScaledBitmap(image, 80, 80);
				if(thumbImage != null) {
					thumb = ImageUtil.INSTANCE.bitmapToString(thumbImage);
					// Saves this object, which now carries the new thumb string, so later loads
					// find the string.
					db.upsertMedia(this);
				}
			}
		}
		// Reached when the string was already stored: it is decoded once and kept in the transient
		// field for later calls.
		if(thumbImage==null)
			thumbImage = ImageUtil.INSTANCE.stringToBitmap(thumb);
		return thumbImage;
	}
	public Media() {
		this.id = "";
		this.update = 0;
		this.title = "";
		this.date = 0;
		this.meta = "";
		this.dataUpdate = 0;
		// String fields start empty rather than null, which the getters above treat as having no
		// file and no thumbnail.
		this.dataFilePath = "";
		this.x = this.y = this.width = this.height = 0;
		this.noteID="";
		this.type="";
		this.thumb="";
	}

	public Media(String id) {
		this.id = id;
		this.update = 0;
		this.title = "";
		this.date = 0;
		this.meta = "";
		this.dataUpdate = 0;
		this.dataFilePath = "";
		this.x = this.y = this.width = this.height = 0;
		this.noteID="";
		this.type="";
		this.thumb="";
	}
	
	public Media(String id, long update, String title, long date, String meta, 
			String dataFilePath, long dataUpdate, 
			double x, double y, double width, double height, String noteID, String typeName, String thumb) {
		this.id=id; 
		this.update = update;
		this.title = title;
		this.date = date;
		this.meta = meta;
		this.dataFilePath = dataFilePath;
		this.dataUpdate = dataUpdate;
		this.x=x; this.y=y; 
		this.width=width; this.height=height;
		this.noteID=noteID;
		this.type=typeName;
		this.thumb = thumb;
	}
}
