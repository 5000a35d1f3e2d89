/*
 * Stores the app's persistent data in one SQLite database: saved SMB hosts, cloud store accounts,
 * the play queue, named play lists with their items, integer settings and remembered subtitles per
 * media name. One shared instance, obtained through getInstance, opens the database on demand.
 * onCreate builds the version-5 schema, and onUpgrade adds whatever an older database lacks. Most
 * writes run inside a transaction that commits only after setTransactionSuccessful, and most
 * queries close their cursor in a finally block. The play queue is ordered by c_order: addToQueue
 * appends after the current maximum, shuffleQueue rewrites the values, and play lists are filled
 * from the queue and loaded back into it by copying rows.
 */
package com.quavomex.directcast.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.network.samba.SmbHostInfo;
import com.quavomex.directcast.playlist.PlayListItem;
import com.quavomex.directcast.playlist.QueueItem;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class DatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * The single shared instance, created once by getInstance and returned on every later call.
	 */
	private static DatabaseHelper instance;

	boolean initialized = false;
	private Context context = null;

	private DatabaseHelper(Context ctx)
	{
		// Opens "directcast.db" at schema version 5. SQLiteOpenHelper calls onCreate for a new
		// file and onUpgrade when the stored version is lower, so a schema change means raising
		// this number and adding a step to both methods.
		super(ctx, "directcast.db", null, 5);
		this.context = ctx;
	}

	public static synchronized DatabaseHelper getInstance(Context context)
	{
		// The outer check skips the class lock once the instance exists, and the inner check keeps
		// two threads from each constructing one.
		if (instance == null)
		{
			synchronized (DatabaseHelper.class)
			{
				if (instance == null)
				{
					// Keeps the application context rather than the caller's, so the singleton
					// does not hold on to a shorter-lived context such as an activity.
					instance = new DatabaseHelper(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS tblSamba (id integer primary key autoincrement, c_name varchar(50),c_host varchar(200),c_username varchar(200),c_password varchar(200),c_domain varchar(200),c_path varchar(512))");
		db.execSQL("CREATE TABLE IF NOT EXISTS tblHistory (id integer primary key autoincrement, c_hash varchar(50),c_type integer,c_uri varchar(1024))");
		db.execSQL("CREATE TABLE IF NOT EXISTS tblFavorite (id integer primary key autoincrement, c_name varchar(50),c_type integer,c_uri varchar(1024))");
		db.execSQL("CREATE TABLE IF NOT EXISTS tblCloudStore (id integer primary key autoincrement, c_name varchar(50),c_provider integer,c_configuration varchar(1024),c_last_refresh BIGINT DEFAULT 0)");
		// c_order gives the play order of queue rows; the index created next serves the order-by
		// and min/max queries on it.
		db.execSQL("CREATE TABLE IF NOT EXISTS tblPlayQueue (id integer primary key autoincrement, c_name varchar(250),c_provider_type integer,c_provider_id long,c_src varchar(1024),c_subtitle varchar(1024),c_mime varchar(30), c_order integer default 0)");
		db.execSQL("CREATE INDEX IF NOT EXISTS idx_play_queue_order on tblPlayQueue (c_order)");
		// c_name is UNIQUE, so putSystemInt's replace-on-conflict keeps one row per setting name.
		db.execSQL("CREATE TABLE IF NOT EXISTS tblSystem (id integer primary key autoincrement, c_name varchar(250) UNIQUE,c_int_value integer default 0,c_str_value varchar(200))");
		
		//version 4
		createPlayListTables(db);
		
		//version 5
		createSubtitleHistoryTable(db);
	}
	
	/**
	 * Play list items point to their list through c_play_list_id and share the queue's columns, so
	 * rows can be copied between the two tables.
	 */
	private void createPlayListTables(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS tblPlayList (id integer primary key autoincrement, c_name varchar(250),c_items int,c_created bigint,c_last_used bigint)");
		db.execSQL("CREATE TABLE IF NOT EXISTS tblPlayListItem (id integer primary key autoincrement, c_play_list_id integer,c_name varchar(250),c_provider_type integer,c_provider_id long,c_src varchar(1024),c_subtitle varchar(1024),c_mime varchar(30), c_order integer default 0)");
	}
	
	private void createSubtitleHistoryTable(SQLiteDatabase db)
	{
		// c_media_name is UNIQUE, so each media name has at most one remembered subtitle file.
		db.execSQL("CREATE TABLE IF NOT EXISTS tblOnlineSubtitleHistory (id integer primary key autoincrement, c_media_name varchar(550) UNIQUE, c_subtitle_file varchar(1024))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The checks are not else-if, so an old database runs every later step in turn. For
		// example, a version-2 database gets the c_subtitle column, the play list tables and the
		// subtitle table.
		if (oldVersion <= 1)
		{
			db.execSQL("ALTER TABLE tblPlayQueue add column c_mime varchar(30)");
		}
		if (oldVersion <= 2)
		{
			db.execSQL("ALTER TABLE tblPlayQueue add column c_subtitle varchar(1024)");
		}
		if (oldVersion <= 3)
		{
			// These helpers use CREATE TABLE IF NOT EXISTS, so running them where the tables
			// already exist leaves them unchanged.
			createPlayListTables(db);
		}
		if (oldVersion <= 4)
		{
			createSubtitleHistoryTable(db);
		}
	}

	/**
	 * Returns all saved SMB hosts sorted by display name. The list is empty when there are no rows
	 * or the database cannot be opened.
	 */
	public List<SmbHostInfo> getSmbHosts()
	{
		SQLiteDatabase db = getReadableDatabase();
		List<SmbHostInfo> all = null;
		if (db == null)
		{
			all = new LinkedList<SmbHostInfo>();
		}
		else
		{
			Cursor cs = null;
			try
			{
				all = new LinkedList<SmbHostInfo>();
				cs = db.rawQuery("select * from tblSamba order by c_name", new String[] {});
				while (cs.moveToNext())
				{
					SmbHostInfo info = new SmbHostInfo();
					// The row id is stored in lastSeen, and updateSmbHost uses that field as its
					// key, so it must carry the id read here.
					info.lastSeen = cs.getLong(cs.getColumnIndex("id"));
					info.host = cs.getString(cs.getColumnIndex("c_host"));
					info.displayName = cs.getString(cs.getColumnIndex("c_name"));
					info.user = cs.getString(cs.getColumnIndex("c_username"));
					info.password = cs.getString(cs.getColumnIndex("c_password"));
					info.path = cs.getString(cs.getColumnIndex("c_path"));
					info.domain = cs.getString(cs.getColumnIndex("c_domain"));
					all.add(info);
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}
		return all;
	}

	public void insertSmbHost(SmbHostInfo info)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = null;
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				args = new ContentValues();
				args.put("c_name", info.displayName);
				args.put("c_username", info.user);
				args.put("c_password", info.password);
				args.put("c_domain", info.domain);
				args.put("c_host", info.host);
				args.put("c_path", info.path);
				// db.insert returns the new row id, or -1 on failure, and it is written back into
				// lastSeen so later updates and deletes can find the row.
				info.lastSeen = db.insert("tblSamba", null, args);
				db.setTransactionSuccessful();
			}
			finally
			{
				// endTransaction commits only if setTransactionSuccessful ran; an exception before
				// that point rolls the insert back.
				db.endTransaction();
			}
		}

	}

	public void updateSmbHost(SmbHostInfo info)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = null;
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				args = new ContentValues();
				args.put("c_name", info.displayName);
				args.put("c_username", info.user);
				args.put("c_password", info.password);
				args.put("c_domain", info.domain);
				args.put("c_host", info.host);
				args.put("c_path", info.path);
				String whereClause = "id=?";
				// Updates the row whose id equals lastSeen; if no row matches, nothing changes.
				db.update("tblSamba", args, whereClause, new String[] { String.valueOf(info.lastSeen) });
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	public void deleteSmbHost(long hostId)
	{
		SQLiteDatabase db = getWritableDatabase();
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				// Deleting an id that does not exist changes nothing and still commits.
				db.delete("tblSamba", "id=" + hostId, null);
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Looks up one cloud store by id and returns null when no row matches or the database cannot
	 * be opened.
	 */
	public CloudStoreInfo getCloudStore(long storeId)
	{
		CloudStoreInfo hinf = null;
		SQLiteDatabase db = getReadableDatabase();
		if (db != null)
		{
			Cursor cs = null;
			try
			{
				cs = db.rawQuery("select * from tblCloudStore where id=?", new String[] { String.valueOf(storeId) });
				if (cs.moveToNext())
				{
					hinf = new CloudStoreInfo();
					hinf.storeId = cs.getLong(cs.getColumnIndex("id"));
					hinf.user = cs.getString(cs.getColumnIndex("c_name"));
					hinf.type = cs.getString(cs.getColumnIndex("c_provider"));
					// The configuration is kept as one string column and passed to
					// setConfiguration; insert and update store the string that getConfiguration
					// returns.
					hinf.setConfiguration(cs.getString(cs.getColumnIndex("c_configuration")));
					hinf.timestamp = cs.getLong(cs.getColumnIndex("c_last_refresh"));
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}

			}
		}
		return hinf;
	}

	/**
	 * Uses the same row mapping as getCloudStore for every store, sorted by name, and returns an
	 * empty list when there are none.
	 */
	public List<CloudStoreInfo> getCloudStores()
	{
		SQLiteDatabase db = getReadableDatabase();
		List<CloudStoreInfo> all = null;
		if (db == null)
		{
			all = new LinkedList<CloudStoreInfo>();
		}
		else
		{
			Cursor cs = null;
			try
			{
				all = new LinkedList<CloudStoreInfo>();
				cs = db.rawQuery("select * from tblCloudStore order by c_name", new String[] {});
				while (cs.moveToNext())
				{
					CloudStoreInfo info = new CloudStoreInfo();
					info.storeId = cs.getLong(cs.getColumnIndex("id"));
					info.user = cs.getString(cs.getColumnIndex("c_name"));
					info.type = cs.getString(cs.getColumnIndex("c_provider"));
					info.setConfiguration(cs.getString(cs.getColumnIndex("c_configuration")));
					info.timestamp = cs.getLong(cs.getColumnIndex("c_last_refresh"));
					all.add(info);
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}
		return all;
	}

	/**
	 * A null info is ignored; otherwise the new row id is written back into storeId.
	 */
	public void insertCloudStore(CloudStoreInfo info)
	{
		if (info != null)
		{
			SQLiteDatabase db = getWritableDatabase();
			ContentValues args = null;
			if (db != null)
			{
				try
				{
					db.beginTransaction();
					args = new ContentValues();
					args.put("c_name", info.user);
					args.put("c_provider", info.type);
					args.put("c_configuration", info.getConfiguration());
					args.put("c_last_refresh", info.timestamp);
					info.storeId = db.insert("tblCloudStore", null, args);
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
			}
		}
	}

	/**
	 * Writes every field over the row whose id equals storeId.
	 */
	public void updateCloudStore(CloudStoreInfo info)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = null;
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				args = new ContentValues();
				args.put("c_name", info.user);
				args.put("c_provider", info.type);
				args.put("c_configuration", info.getConfiguration());
				args.put("c_last_refresh", info.timestamp);
				String whereClause = "id=?";
				db.update("tblCloudStore", args, whereClause, new String[] { String.valueOf(info.storeId) });
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	public void deleteCloudStore(long cloudStoreId)
	{
		SQLiteDatabase db = getWritableDatabase();
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				db.delete("tblCloudStore", "id=" + cloudStoreId, null);
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Adds one queue row with the given order; addToQueue is the caller that picks that order.
	 */
	private void insertPlayQueueItem(String fileTitle, String filePath, String subTitles, String mime, int sourceType, long sourceId, int order)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues args = null;
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				args = new ContentValues();
				args.put("c_name", fileTitle);
				args.put("c_provider_type", sourceType);
				args.put("c_provider_id", sourceId);
				args.put("c_src", filePath);
				args.put("c_subtitle", subTitles);
				args.put("c_order", order);
				args.put("c_mime", mime);

				db.insert("tblPlayQueue", null, args);
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns the queue row with the smallest c_order strictly greater than order, or null when
	 * there is none. For example, with orders 1, 2, 5 and 7, an argument of 2 yields the row with
	 * order 5, and 7 yields null.
	 */
	public QueueItem getQueueItemAfter(int order)
	{
		SQLiteDatabase db = getReadableDatabase();
		QueueItem queueItem = null;
		if (db != null)
		{

			Cursor cs = null;
			try
			{
				cs = db.rawQuery("select * from tblPlayQueue where c_order>? order by c_order asc", new String[] { String.valueOf(order) });
				if (cs.moveToNext())
				{
					return readQueueItem(cs);
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}
		return queueItem;
	}

	/**
	 * Queue rows have no play list, so the play list id is set to 0.
	 */
	private QueueItem readQueueItem(Cursor cs)
	{
		return readQueueItem(cs, 0);
	}

	/**
	 * Maps a row from tblPlayQueue or tblPlayListItem, which share these columns. The fields are
	 * reused: playListItemId holds c_order, fileSize holds c_provider_id and position holds the
	 * row id. The copy methods rely on this same mapping to write rows back.
	 */
	private QueueItem readQueueItem(Cursor cs, long pid)
	{
		QueueItem item = new QueueItem();
		item.playListId = pid;
		item.filePath = cs.getString(cs.getColumnIndexOrThrow("c_src"));
		item.subtitle = cs.getString(cs.getColumnIndexOrThrow("c_subtitle"));
		item.title = cs.getString(cs.getColumnIndexOrThrow("c_name"));
		item.playListItemId = cs.getInt(cs.getColumnIndexOrThrow("c_order"));
		item.fileSize = cs.getInt(cs.getColumnIndexOrThrow("c_provider_id"));
		item.mediaType = cs.getInt(cs.getColumnIndexOrThrow("c_provider_type"));
		item.mimeType = cs.getString(cs.getColumnIndexOrThrow("c_mime"));
		item.position = cs.getLong(cs.getColumnIndexOrThrow("id"));
		return item;
	}


	/**
	 * Returns every queue item in play order. The result is null, not empty, when the database
	 * cannot be opened.
	 */
	public List<QueueItem> getPlayQueue()
	{
		SQLiteDatabase db = getReadableDatabase();

		List<QueueItem> all = null;
		if (db != null)
		{

			Cursor cs = null;
			try
			{
				all = new LinkedList<QueueItem>();
				cs = db.rawQuery("select * from tblPlayQueue order by c_order asc", new String[] {});
				while (cs.moveToNext())
				{
					all.add(readQueueItem(cs));
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}

		return all;
	}
	
	private PlayListItem readPlayList(Cursor cs)
	{
		PlayListItem item = new PlayListItem();
		item.name = cs.getString(cs.getColumnIndexOrThrow("c_name"));
		item.id = cs.getLong(cs.getColumnIndexOrThrow("id"));
		item.createdAt = cs.getLong(cs.getColumnIndexOrThrow("c_created"));
		item.modifiedAt = cs.getLong(cs.getColumnIndexOrThrow("c_last_used"));
		item.itemCount = cs.getInt(cs.getColumnIndexOrThrow("c_items"));
		return item;
	}
	
	/**
	 * Lists play lists with the oldest c_last_used value first, and returns null when the database
	 * cannot be opened.
	 */
	public List<PlayListItem> getPlayLists()
	{
		SQLiteDatabase db = getReadableDatabase();

		List<PlayListItem> all = null;
		if (db != null)
		{

			Cursor cs = null;
			try
			{
				all = new LinkedList<PlayListItem>();
				cs = db.rawQuery("select * from tblPlayList order by c_last_used asc", new String[] {});
				while (cs.moveToNext())
				{
					all.add(readPlayList(cs));
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}

		return all;
	}
	
	
	/**
	 * Items are removed before their list inside one transaction, so either both deletions happen
	 * or neither does.
	 */
	public void deletePlayList(long playListId)
	{
		SQLiteDatabase db = getWritableDatabase();
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				db.delete("tblPlayListItem", "c_play_list_id=" + playListId, null);
				db.delete("tblPlayList", "id=" + playListId, null);
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Returns the id of the play list with this name. When none exists, it inserts one stamped
	 * with the current time as both its creation and last-used time. A result of -1 means the
	 * database could not be opened or the insert failed, and the row id is narrowed to int.
	 */
	private int findOrCreatePlayList(String playListName)
	{
		SQLiteDatabase db = getWritableDatabase();
		int pid=-1;
		if (db != null)
		{
			 Cursor cs=null;
			 try 
			 {
	             cs= db.rawQuery("select id from tblPlayList where c_name=?", 
	                                         new String[] {playListName});
	             if (cs.moveToNext())
	             {
	            	 pid = cs.getInt(0);
	             }
	             else
	             {
		             ContentValues args = new ContentValues();
		             args.put("c_name",playListName);
		             args.put("c_created", System.currentTimeMillis());
		             args.put("c_last_used", System.currentTimeMillis());
		             pid =(int) db.insert("tblPlayList", null, args);
			         
	             }
			 }
			 finally
			 {
				 if (cs!=null)
				 {
					 cs.close();
					 
				 }
			 }
		}
		return pid;
	}
	
	/**
	 * Appends the current queue to the named play list up to the item cap and returns how many
	 * items were added. For example, a list already holding 3 items, with a queue of 4, gains the
	 * first 2 queue items by c_order, and the method returns 2.
	 */
	public int savePlayQueueToPlayList(String playListName)
	{
		int added=0;
		int pid = findOrCreatePlayList(playListName);
		if (pid!=-1)
		{
			SQLiteDatabase db = getWritableDatabase();
			if (db != null)
			{
				Cursor cs=null;
				try
				{
					db.beginTransaction();
					// The existing item count seeds the cap check, so repeated saves fill toward
					// the limit instead of adding a fresh batch each time.
					cs= db.rawQuery("select count(*) from tblPlayListItem where c_play_list_id=?", 
							new String[] {String.valueOf(pid)});
					int itemCount = 0;
					if (cs.moveToNext())
					{
						int count = cs.getInt(0);
						itemCount = count;
					}
					cs.close();
					cs=db.rawQuery("select * from tblPlayQueue order by c_order asc", new String[] {});
					// a play list holds at most 5 items
					while(cs.moveToNext()  && itemCount<5)
					{
						itemCount++;
						QueueItem qi = readQueueItem(cs);
						 ContentValues args = new ContentValues();
			             args.put("c_play_list_id",pid);
			             args.put("c_name",qi.title);
			             args.put("c_provider_type", qi.mediaType);
			             args.put("c_provider_id", qi.fileSize);
			             args.put("c_src", qi.filePath);
			             args.put("c_subtitle", qi.subtitle);
			             // The queue's c_order value is kept, so loading the list later restores
			             // the same order.
			             args.put("c_order", qi.playListItemId);
			             args.put("c_mime", qi.mimeType);
			             db.insert("tblPlayListItem", null, args);
			             added++;
					}
					cs.close();
					// c_items is recounted from the item table after the inserts, so it matches
					// the rows actually stored.
					cs= db.rawQuery("select count(*) from tblPlayListItem where c_play_list_id=?", 
							new String[] {String.valueOf(pid)});
					if (cs.moveToNext())
					{
						int count = cs.getInt(0);
						 ContentValues args = new ContentValues();
			             args.put("c_items",count);
			             db.update("tblPlayList", args, "id=?", new String[] {String.valueOf(pid)});
					}
					db.setTransactionSuccessful();
				}finally
				{
					// The transaction ends first, and the cursor is still closed when an exception
					// escapes.
					db.endTransaction();
					if (cs!=null)
					{
						cs.close();
					}
				}
			}
		}
		return added;
	}
	
	/**
	 * Replaces the whole play queue with the items of the given play list, in c_order, and returns
	 * how many were copied. The delete and the inserts share one transaction, so a failure leaves
	 * the old queue in place. Only plitem.id is read.
	 */
	public int getPlayQueueSizeForList(PlayListItem plitem)
	{
		int added=0;
		
			SQLiteDatabase db = getWritableDatabase();
			if (db != null)
			{
				Cursor cs=null;
				try
				{
					db.beginTransaction();
					db.execSQL("delete from tblPlayQueue");
					cs= db.rawQuery("select * from tblPlayListItem where c_play_list_id=? order by c_order asc", 
							new String[] {String.valueOf(plitem.id)});
					while(cs.moveToNext())
					{
						QueueItem qi = readQueueItem(cs, plitem.id);
						 ContentValues args = new ContentValues();
			             args.put("c_name",qi.title);
			             args.put("c_provider_type", qi.mediaType);
			             args.put("c_provider_id", qi.fileSize);
			             args.put("c_src", qi.filePath);
			             args.put("c_subtitle", qi.subtitle);
			             args.put("c_order", qi.playListItemId);
			             args.put("c_mime", qi.mimeType);
			             db.insert("tblPlayQueue", null, args);
			             added++;
					}
					db.setTransactionSuccessful();
				}finally
				{
					db.endTransaction();
					if (cs!=null)
					{
						cs.close();
						
					}
				}
			}
		return added;
	}

	
	/**
	 * Counts queue rows and returns 0 when the database cannot be opened. count(*) always yields
	 * one row, so the loop returns on its first pass.
	 */
	public int getPlayQueueSize()
	{
		SQLiteDatabase db = getReadableDatabase();

		if (db != null)
		{
			Cursor cs = null;
			try
			{
				cs = db.rawQuery("select count(*) from tblPlayQueue", new String[] {});
				while (cs.moveToNext())
				{
					return cs.getInt(0);
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}
		return 0;
	}

	/**
	 * Appends at the end: if the largest c_order in the queue is 4, the new item gets 5.
	 */
	public void addToQueue(String fileTitle, String filePath, String subTitles, String mime, int sourceType, long sourceId)
	{
		insertPlayQueueItem(fileTitle, filePath,subTitles,mime, sourceType, sourceId, getEdgeQueueOrder(false) + 1);
	}

	/**
	 * Returns the smallest or largest c_order in the queue, or 0 when the database cannot be
	 * opened.
	 */
	private int getEdgeQueueOrder(boolean getMin)
	{
		SQLiteDatabase db = getReadableDatabase();
		int order = 0;
		if (db != null)
		{
			Cursor cs = null;
			try
			{
				cs = db.rawQuery(getMin ? "select min(c_order) as theOrder from tblPlayQueue" : "select max(c_order) as theOrder from tblPlayQueue",
						new String[] {});
				if (cs.moveToNext())
				{
					order = cs.getInt(cs.getColumnIndex("theOrder"));
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}
		return order;
	}

	/**
	 * Removes one queue row by id. The remaining rows keep their c_order values, so gaps are left.
	 */
	public void deleteQueueItem(long id_)
	{
		SQLiteDatabase db = getWritableDatabase();
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				db.delete("tblPlayQueue", "id=" + id_, null);
				db.setTransactionSuccessful();

			}
			finally
			{
				db.endTransaction();
			}
		}

	}

	/**
	 * Shuffles the queue at random, renumbers c_order from 1 and returns the items in their new
	 * order. The item whose id equals protectQueueItemId gets order 1 and moves to the front. For
	 * example, items A, B and C shuffled to C, B, A with B protected get C=2, B=1 and A=3, and the
	 * returned list is B, C, A.
	 */
	public LinkedList<QueueItem> shuffleQueue(long protectQueueItemId)
	{
		LinkedList<QueueItem> queue = null;
		SQLiteDatabase db = getWritableDatabase();
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				queue = new LinkedList<QueueItem>();
				Cursor cursor = db.rawQuery("select * from tblPlayQueue", new String[] {});
				if (cursor != null)
				{
					while (cursor.moveToNext())
					{
						queue.add(readQueueItem(cursor));
					}
					cursor.close();
					// Seeding from System.nanoTime gives a different permutation on each call.
					long time = System.nanoTime();
					Collections.shuffle(queue, new Random(time));
					// Numbering for the other items starts at 2, leaving 1 for the protected item.
					// If no id matches, the orders run from 2 to n+1 and no item has 1.
					int ii = 2;
					QueueItem protectedQueueItem = null;
					for (QueueItem qi : queue)
					{
						if (qi.position == protectQueueItemId)
						{
							qi.playListItemId = 1;
							protectedQueueItem = qi;
						}
						else
						{
							qi.playListItemId = ii;
							ii++;
						}
						// playListItemId carries c_order and position carries the row id, as set
						// by readQueueItem.
						db.execSQL("update tblPlayQueue set c_order=? where id=?", new Object[] { qi.playListItemId, qi.position });

					}
					if (protectedQueueItem != null)
					{
						queue.remove(protectedQueueItem);
						queue.add(0, protectedQueueItem);
					}
					db.setTransactionSuccessful();
				}
				else
				{
					// Without a cursor the method returns null, and the transaction ends without
					// being marked successful.
					queue = null;
				}

			}
			finally
			{
				db.endTransaction();
			}
		}
		return queue;
	}

	/**
	 * Deletes every queue row in one transaction.
	 */
	public void clearQueue()
	{
		SQLiteDatabase db = getWritableDatabase();
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				db.delete("tblPlayQueue", null, null);
				db.setTransactionSuccessful();

			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Stores an integer setting under name. Because c_name is UNIQUE, CONFLICT_REPLACE removes any
	 * existing row with that name and inserts a fresh one, so that row's c_str_value becomes NULL
	 * and it gets a new id.
	 */
	public void putSystemInt(String name, int value)
	{
		SQLiteDatabase db = getWritableDatabase();
		if (db != null)
		{
			try
			{
				db.beginTransaction();
				ContentValues args = new ContentValues();
				args.put("c_name", name);
				args.put("c_int_value", value);
				db.insertWithOnConflict("tblSystem", null, args, SQLiteDatabase.CONFLICT_REPLACE);
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns the stored integer for name, or defaultValue when there is no such row or the
	 * database cannot be opened.
	 */
	public int getSystemInt(String name,int defaultValue)
	{
		SQLiteDatabase db = getReadableDatabase();
		if (db != null)
		{

			Cursor cs = null;
			try
			{
				cs = db.rawQuery("select * from tblSystem where c_name=?", new String[] { name });
				if (cs.moveToNext())
				{
					return cs.getInt(cs.getColumnIndex("c_int_value"));
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}
		return defaultValue;
	}
	
	/**
	 * Returns the subtitle file remembered for an exact media name match, or null.
	 */
	public String getSubtitleForMedia(String mediaUrl)
	{
		SQLiteDatabase db = getReadableDatabase();
		String subUrl = null;
		if (db != null)
		{

			Cursor cs = null;
			try
			{
				cs = db.rawQuery("select c_subtitle_file from tblOnlineSubtitleHistory where c_media_name=?", new String[] { mediaUrl });
				if (cs.moveToNext())
				{
					return cs.getString(0);
				}
			}
			finally
			{
				if (cs != null)
				{
					cs.close();
				}
			}
		}
		return subUrl;
	}
	
	/**
	 * Null arguments are ignored. An existing entry for the same media name is replaced, so each
	 * name keeps one subtitle file.
	 */
	public void saveSubtitleForMedia(String mediaUrl,String subtitleFile)
	{
		if (mediaUrl!=null && subtitleFile!=null)
		{
			SQLiteDatabase db = getWritableDatabase();
			if (db != null)
			{
				try
				{
					db.beginTransaction();
					ContentValues args = new ContentValues();
					args.put("c_media_name", mediaUrl);
					args.put("c_subtitle_file", subtitleFile);
					db.insertWithOnConflict("tblOnlineSubtitleHistory", null, args, SQLiteDatabase.CONFLICT_REPLACE);
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
			}
		}
		
		
	}

}
