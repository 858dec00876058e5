/*
 * Models a note record: its text, dates, a type stored as a string, tags, repeat settings and a
 * comma-separated list of media IDs. Media objects are loaded from the database into a
 * per-instance map keyed by ID. The map is filled by note ID first, and then any listed ID still
 * missing is fetched on its own. The first media in the map supplies a cached thumbnail bitmap,
 * and a static helper picks the text to show as a summary.
 */
package com.calvania.pendo.model;

import android.graphics.Bitmap;

import com.google.common.base.Enums;
import com.calvania.pendo.db.LaDB;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.moddity.droidnubekit.annotations.RecordType;
import net.moddity.droidnubekit.objects.DNKObject;

@SuppressWarnings("serial")
@RecordType("Note")
public class Note extends DNKObject implements Serializable {

	/**
	 * Prefers a non-empty summary, otherwise the first non-empty line of text; for example,
	 * "\n\nHello\nWorld" gives "Hello". Returns an empty string if neither exists.
	 */
	public static String getSummary(String summary, String text) {
		//summary
		if(summary != null && !summary.isEmpty())
			return summary;
		//from text, split by \n, take the first non-empty line if any
		if(text != null && !text.isEmpty()) {
			String[] parts = text.split("\n");
			for(String part : parts) {
				if(!part.isEmpty())
					return part;
			}
		}
		return "";
	}
	
	public static enum Type {
		note,
		todo,
		journal,
		calendar,
		contact,
		wechat,
		weibo,
		facebook,
		twitter,
		email,
		message,
		help,
		love
	}
	
	public Type getNoteType() {
		if(type == null || type.isEmpty())
			return Type.note;
		return Enums.getIfPresent(Type.class, type).or(Type.note);		
	}
	
	public String id, recordName; 
	public String recordChangeTag;
	public String repeatRule, repeatMeta;
	public String type;
	/**
	 * Transient cache: once set, later calls reuse it even if the note's media change.
	 */
	private transient Bitmap thumb = null;
	public Long update, endDate, date;
	public String title, meta, mediaIDs, summary, text, tags;
	public Double fontSize;
	//caches the media objects of mediaIDs by id
	private Map<String, Media> mediaIdToObjs = new HashMap<String, Media>();
	
	public Note() {
		this.id = "";
		this.update = 0L;
		this.title = "";
		this.date = 0L;
		this.meta = "";
		this.endDate = 0L;
		this.mediaIDs = "";
		this.summary = "";
		this.text = "";
		this.fontSize = 0.0;
		this.type = "";
		this.tags = "";
		this.repeatRule = "";
		this.repeatMeta = "";
	}
	
	public Note(String id, long update, String title, long date, String meta,
			String mediaIDs, String summary, String text, double fontSize,
			String type, String tags, String repeatRule, String repeatMeta, long endDate) {

		this.id=id; 
		this.update = update;
		this.title = title;
		this.date = date;
		this.meta = meta;
		this.endDate = endDate;
		this.mediaIDs = mediaIDs;
		this.summary = summary;
		this.text = text;
		this.fontSize = fontSize;
		this.type = type;
		this.tags = tags;
		this.repeatRule = repeatRule;
		this.repeatMeta = repeatMeta;
	}

	public Bitmap getThumb(LaDB db) {
		// mediaIDs must not be null here; the default constructor sets it empty, but the full
		// constructor stores whatever it is given.
		if(mediaIDs.isEmpty()) {
			return null;
		}
		// A null thumbnail is not cached, so the media lookup runs again on later calls.
		if(thumb==null) {
			Media m = getFirstMedia(db);
			if(m!=null)
				thumb = m.getThumbImage(db);
		}
		return thumb;
	}
	
	public Media getFirstMedia(LaDB db) {
		// Loads only when the map is empty and IDs are listed; the media returned is the first in
		// HashMap order, not necessarily the first ID in mediaIDs.
		if(mediaIdToObjs.isEmpty() && !mediaIDs.isEmpty()) {
			reloadMedias(db);
		}
		Collection<Media> medias = mediaIdToObjs.values();
		if(medias!=null && !medias.isEmpty()) {
			for(Media m : medias)
				return m;
		}
		return null;
	}
	
	public Map<String, Media> getMediaIdToObjs(LaDB db, boolean forceUpdate) {
		if(forceUpdate || (mediaIdToObjs.isEmpty() && !mediaIDs.isEmpty())) {
			reloadMedias(db);
		}
		// An empty mediaIDs splits into one empty string, which is then looked up as an ID.
		for(String mid : mediaIDs.split(",")) {
			if(!mediaIdToObjs.containsKey(mid)) {
				Media m = db.selectMediaWithId(mid);
				if(m!=null)
					mediaIdToObjs.put(mid, m);
			}
		}
		return mediaIdToObjs;
	}
	
	public void reloadMedias(LaDB db) {
		// Clearing first drops entries for media no longer linked to this note; new entries are
		// keyed by each media's own id field.
		mediaIdToObjs.clear();
		for(Media m : db.selectMediasByNoteId(id)) {
			mediaIdToObjs.put(m.id, m);
		}
	}
}
