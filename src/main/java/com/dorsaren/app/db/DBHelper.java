/*
 * Keeps a local SQLite store of saved items and of read markers. Forum posts, news and pictures
 * all go into the record table, told apart by the flag column ("0" for posts, "1" for the other
 * two), and queryBBS and queryNews split rows on that flag. A second table, read_record, holds
 * fid/tid/aid triples written by read and checked by hasRead. Every data method first opens the
 * writable database into the shared db field when it is still null, and close releases that same
 * handle.
 */
package com.dorsaren.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsaren.app.BaseActivity;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Picture;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "record.db";

	private static final String TBL_NAME = "record";

	/**
	 * All item columns are TEXT, so counts such as reply and views are stored as strings.
	 */
	private static final String CREATE_TBL = " create table record (_id INTEGER primary key autoincrement,fid TEXT,tid TEXT,name TEXT,username TEXT,reply TEXT,views TEXT,dateline TEXT,flag TEXT) ";
	
	private static final String TBL_RECORD_NAME = "read_record";
	
	private static final String CREATE_RECORD_TABLE = "create table read_record (_id INTEGER primary key autoincrement,fid TEXT,tid TEXT,aid TEXT) ";
	
	private SQLiteDatabase db;
	
	private BaseActivity mContext;
	
	public DBHelper(Context c) {
		// Version 3 is the schema onUpgrade moves to, and moving to it from version 2 adds
		// read_record.
		super(c, DB_NAME, null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Keeps the handle given during creation so later calls reuse it instead of opening
		// another.
		this.db = db;
		db.execSQL(CREATE_TBL);
		db.execSQL(CREATE_RECORD_TABLE);
	}
	
	public long insert(BBS bbs) {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("fid", bbs.getFid());
		cv.put("tid", bbs.getId());
		cv.put("name", bbs.getSubject());
		cv.put("username", bbs.getUsername());
		// Null counts are stored as "0" rather than left empty.
		cv.put("reply", bbs.getReplies() == null ? "0" : bbs.getReplies());
		cv.put("views", bbs.getViews() == null ? "0" : bbs.getViews());
		cv.put("dateline", bbs.getDateline());
		cv.put("flag", "0");
		return db.insert(TBL_NAME, null, cv);	
	}
	
	public long insert(News news) {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("fid", "0");
		cv.put("tid", news.getId());
		cv.put("name", news.getTitle());
		cv.put("username", news.getAuthor());
		cv.put("reply", "0");
		// News reuses the post columns: description goes in views and the image in dateline.
		cv.put("views", news.getDescription());
		cv.put("dateline", news.getImg());
		cv.put("flag", "1");
		return db.insert(TBL_NAME, null, cv);	
	}
	
	public long insert(Picture pic) {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		// Image URLs are joined with commas into the username column, e.g. ["a","b"] becomes
		// "a,b"; an empty list gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (String temp : pic.getImgurls()) {
			sb.append(temp).append(",");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		ContentValues cv = new ContentValues();
		cv.put("fid", "0");
		cv.put("tid", pic.getId());
		cv.put("name", pic.getTitle());
		cv.put("username", sb.toString());
		// Pictures get reply "1" while news gets "0", so among flag "1" rows the reply column is
		// what differs between the two kinds.
		cv.put("reply", "1");
		cv.put("views", pic.getBody());
		cv.put("dateline", pic.getImg());
		cv.put("flag", "1");
		return db.insert(TBL_NAME, null, cv);	
	}
	
	public int update(ContentValues cv, String id) {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		// Matches on the row's _id and returns how many rows changed.
		return db.update(TBL_NAME, cv, "_id=?", new String[]{id});
	}
	
	public Cursor queryBBS() {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		return db.query(TBL_NAME, null, "flag=?", new String[] {"0"}, null, null, null);
	}
	
	public Cursor queryNews() {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		return db.query(TBL_NAME, null, "flag=?", new String[] {"1"}, null, null, null);
	}
	
	public boolean has(String tid, String fid) {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		// The loop ends true if at least one row matches, so duplicate rows still give true.
		Cursor cursor = db.query(TBL_NAME, null, "tid=? and fid=?", new String[]{tid, fid}, null, null, null);
		boolean flag = false;
		while (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		return flag;
	}
	
	public int del(String tid, String fid) {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		// Returns the number of removed rows, 0 when none matched.
		return db.delete(TBL_NAME, "tid=? and fid=?", new String[]{tid, fid});
	}
	
	public long read(String fid, String tid, String aid) {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("fid", fid);
		cv.put("tid", tid);
		cv.put("aid", aid);
		// Every call adds a new row; an existing identical triple is not checked for.
		return db.insert(TBL_RECORD_NAME, null, cv);	
	}
	
	public boolean hasRead(String fid, String tid, String aid) {
		if (this.db == null) {
			this.db = getWritableDatabase();
		}
		Cursor cursor = db.query(TBL_RECORD_NAME, null, "fid=? and tid=? and aid=?", new String[]{fid, tid, aid}, null, null, null);
		boolean flag = false;
		while (cursor.moveToNext()) {
			flag = true;
		}
		cursor.close();
		return flag;
	}
	
	@Override
	public void close() {
		// Only the handle held in db is closed.
		if (this.db != null) {
			this.db.close();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 2 to 3 is handled here.
		if (newVersion == 3 && oldVersion == 2) {
			db.execSQL(CREATE_RECORD_TABLE);
		}
	}
}
