/*
 * Stores news items and their images in two SQLite tables and reads them back as RssNews objects.
 * addNews maps a JSON news object onto one row of the news table. It first replaces that item's
 * rows in news_images through addNews_Image, and writes the news row only if every image insert
 * succeeded. The read methods query news by id or by tappname, and fillNewsWithCursor builds each
 * RssNews, running a second query per row to attach its images. Each public method calls open()
 * before using the shared database handle, and onUpgrade adds late columns to old news tables
 * before re-running onCreateTable.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.Renrivo.android.slitte.data.model.NewsImage;
import com.Renrivo.android.slitte.data.model.RssNews;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.network.ImageDataConnector;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBNewsManager extends DBBaseManager
{
	// -----------------------------------------------------------------------------------------------------------------
	// Members
	// -----------------------------------------------------------------------------------------------------------------

	private static DBNewsManager			INSTANCE;
	public static final String				TAG					= DBNewsManager.class.getName();
	public static final String				NEWS_TABLE			= "news";
	public static final String				NEWS_IMAGE_TABLE	= "news_images";

	// -----------------------------------------------------------------------------------------------------------------
	// SQL-Statements
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreateTable(SQLiteDatabase database)
	{
		Log.v(TAG, "onCreateTable");

		// News Tabelle
		database.execSQL("CREATE TABLE IF NOT EXISTS news ("
				+ "_id long, "
				+ "creationtimestamp long, "
				+ "type integer, "
				+ "name text, "
				+ "caption text, "
				+ "message text, "
				+ "url text, "
				+ "description text, "
				+ "read integer, "
				+ "postedby text, "
				+ "eventstarttime long, "
				+ "tappname text, "
				+ "albumid long, "
				+ "albumpicturecount integer, "
				+ "orderid integer, "
				+ "orderno integer, "
				+ "pickuptime text, "
				+ "expirationtimestamp integer, "
				+ "beaconvisibility integer default 3, "
				+ "beaconminor integer, "
				+ "livebanner integer, "
				+ "livebannerheight integer)");

		// The unique index on _id lets insertWithOnConflict with CONFLICT_REPLACE in addNews
		// overwrite an existing item instead of adding a second row for it.
		database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS news_INDEX ON news(_id)");

		// News Image Tabelle
		database.execSQL("CREATE TABLE IF NOT EXISTS news_images (" +
				"newsid long, " +
				"url text, " +
				"width integer, " +
				"height integer)");

		// Unique on the pair (newsid, url): inserting the same URL twice for one news item keeps a
		// single row, carrying the width and height of the last insert.
		database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS news_images_INDEX ON news_images(newsid, url)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int iOldVersion)
	{
		// Columns count as existing unless the check proves otherwise
		boolean bIsExistingColumn = true;
		boolean bIsExistingColumnLat = true;
		boolean bIsExistingColumnBanner = true;
		boolean bIsExistingColumnBannerHeight = true;
		Log.v(TAG, "onUpgrade", new LogData().add("oldVersion", iOldVersion));
		Cursor cursor = null;
		try
		{
			// Only the column names of the result are needed. A query that fails, for example on a
			// missing table, leaves all flags true, so no ALTER runs and onCreateTable below
			// builds the full table.
			cursor = database.rawQuery("SELECT * FROM news", null);
			if (cursor != null)
			{
				bIsExistingColumn = cursor.getColumnIndex("beaconvisibility") != -1;
				bIsExistingColumnLat = cursor.getColumnIndex("beaconminor") != -1;
				bIsExistingColumnBanner = cursor.getColumnIndex("livebanner") != -1;
				bIsExistingColumnBannerHeight = cursor.getColumnIndex("livebannerheight") != -1;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		// The default of 3 matches the beaconvisibility default in onCreateTable, so rows that
		// existed before the upgrade get the same value as newly created rows.
		if (!bIsExistingColumn)
			database.execSQL("ALTER TABLE news ADD beaconvisibility INTEGER DEFAULT 3");

		if (!bIsExistingColumnLat)
			database.execSQL("ALTER TABLE news ADD beaconminor INTEGER");

		if (!bIsExistingColumnBanner)
			database.execSQL("ALTER TABLE news ADD livebanner INTEGER");

		if (!bIsExistingColumnBannerHeight)
			database.execSQL("ALTER TABLE news ADD livebannerheight INTEGER");

		// Runs last so that missing tables and indexes get created; IF NOT EXISTS keeps it
		// harmless when they already exist.
		onCreateTable(database);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Methods - Singleton & Common
	// -----------------------------------------------------------------------------------------------------------------

	public static DBNewsManager getInstance()
	{
		// Created lazily on the first call; after clearInstance the next call builds a new
		// manager.
		if (INSTANCE == null)
			INSTANCE = new DBNewsManager();
		return INSTANCE;
	}

	public void clearInstance()
	{
		INSTANCE = null;
	}

	@Override
	public boolean del(String strTable, String strWhereClause)
	{
		// Makes sure the base delete runs against an opened database, since addNews calls del
		// before its own inserts.
		open();
		return super.del(strTable, strWhereClause);
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Methods - AllNews
	// -----------------------------------------------------------------------------------------------------------------

	public boolean addNews(JSONObject jNews, boolean bRead)
	{
		return addNews(jNews, bRead, null);
	}

	public boolean addNews(JSONObject jNews, boolean bRead, Tab tappData)
	{
		Log.v(TAG, "addNews", new LogData().add("jsonNews", jNews).add("bRead", bRead));

		open();

		ContentValues newsValues = null;
		newsValues = new ContentValues();
		newsValues.put("read", 1);

		boolean bError = false;
		try
		{
			// A missing ID falls back to 0, so all such items share the _id 0 row and replace each
			// other.
			long lNewsID = jNews.has("ID") ? jNews.getLong("ID") : 0;
			newsValues.put("_id", lNewsID);

			long lCreationTimeStamp = jNews.has("CreationTimeStamp") ? jNews.getLong("CreationTimeStamp") : 0;
			newsValues.put("creationtimestamp", lCreationTimeStamp);

			int iType = 0;
			if (jNews.has("Type"))
			{
				iType = jNews.getInt("Type");
				// The tab's timestamp only moves forward, and only when the JSON has a Type. With
				// a tab timestamp of 100 and a TimeStamp of 150 it becomes 150, while a TimeStamp
				// of 90 leaves it at 100. The changed Tab is not saved here.
				if (jNews.has("TimeStamp")
						&& tappData != null
						&& tappData.getTimestamp() < jNews.getLong("TimeStamp"))
				{
					tappData.setTimestamp(jNews.getLong("TimeStamp"));
				}
			}
			newsValues.put("type", iType);

			newsValues.put("tappname", jNews.optString("TappName"));
			// For events (type 2) EventName wins. optString yields an empty string when it is
			// absent, so the code falls back to Name. If Name is also absent, the value stays
			// empty for events and null for other types.
			String strName = iType == 2 ? jNews.optString("EventName") : null;
			newsValues.put("name",
					TextUtils.isEmpty(strName) && jNews.has("Name") ? jNews.getString("Name") : strName);

			newsValues.put("caption", jNews.has("Caption") ? jNews.getString("Caption") : null);

			// Same rule as for the name: EventDescription for type 2 events, and the Message field
			// otherwise or when that is empty.
			String strMessage = iType == 2 ? jNews.optString("EventDescription") : null;
			strMessage = TextUtils.isEmpty(strMessage) && jNews.has("Message") ? jNews.getString("Message") :
				strMessage;
			newsValues.put("message", strMessage);

			newsValues.put("url", jNews.has("URL") ? jNews.getString("URL") : null);
			newsValues.put("description", jNews.has("Description") ? jNews.getString("Description") : null);
			newsValues.put("postedby", jNews.optString("PostedBy"));
			newsValues.put("eventstarttime", jNews.optLong("EventStartTime"));
			newsValues.put("albumid", jNews.optLong("AlbumID"));
			newsValues.put("albumpicturecount", jNews.optInt("AlbumPictureCount"));

			// Alle Bilder aus diesem abgeleiteten Objekt eintragen
			if (jNews.has("Images"))
			{
				JSONArray jaImageList = jNews.getJSONArray("Images");

				// Lösche Bild-Url
				del(NEWS_IMAGE_TABLE, "newsid=" + lNewsID);

				for (int iIndex = 0; iIndex < jaImageList.length(); iIndex++)
				{
					int iWidth = 0;
					// Width and Height default to 0 when missing or not readable as int; a failure
					// here only skips that dimension, not the whole item.
					if (jaImageList.getJSONObject(iIndex).has("Width"))
					{
						try
						{
							iWidth = jaImageList.getJSONObject(iIndex).getInt("Width");
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					int iHeight = 0;
					if (jaImageList.getJSONObject(iIndex).has("Height"))
					{
						try
						{
							iHeight = jaImageList.getJSONObject(iIndex).getInt("Height");
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}

					// A missing URL throws JSONException, which ends addNews with false after the
					// earlier images of this item have already been written. A failed insert only
					// flags the error, and the loop goes on with the remaining images.
					if (!addNews_Image(lNewsID, jaImageList.getJSONObject(iIndex).getString("URL"), iWidth, iHeight))
						bError = true;
				}
			}

			// The news row is written only when every image insert succeeded.
			if (!bError)
			{
				// Fehler prüfen
				if (database != null && database.isOpen())
				{
					// The explicit delete and CONFLICT_REPLACE each keep a single row per _id;
					// insertWithOnConflict returns -1 on failure.
					del(NEWS_TABLE, "_id=" + lNewsID);
					if (database.insertWithOnConflict(NEWS_TABLE, null, newsValues, SQLiteDatabase.CONFLICT_REPLACE) != -1)
					{
						return true;
					}
				}
			}
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}

		// Reached on JSON errors, image insert failures, a closed database or a failed news
		// insert.
		Log.e(TAG, "addNews - Fehler beim Hinzufuegen der News!");
		return false;
	}

	public boolean addNews_Image(long lNewsId, String strImageUrl, int iWidth, int iHeight)
	{
		Log.v(TAG, "addNews_Image", new LogData().add("lNewsId", lNewsId).add("strImageUrl", strImageUrl)
				.add("width", iWidth).add("height", iHeight));
		open();
		ContentValues imageValues = new ContentValues();

		imageValues.put("newsid", lNewsId);
		imageValues.put("url", strImageUrl);
		imageValues.put("width", iWidth);
		imageValues.put("height", iHeight);
		if (database != null && database.isOpen())
		{
			// insertWithOnConflict returns the new row id or -1 on failure; a closed database also
			// counts as a failure.
			if (database.insertWithOnConflict(NEWS_IMAGE_TABLE, null, imageValues, SQLiteDatabase.CONFLICT_REPLACE) != -1)
			{
				return true;
			}
		}

		Log.e(TAG, "Fehler beim Hinzufuegen der News - Url-Verknuepfung!");
		return false;
	}

	public RssNews getNews(long lId)
	{
		Log.v(TAG, "getNews", new LogData().add("lId", lId));

		open();

		Cursor cursor = null;
		try
		{
			cursor = getDataset(NEWS_TABLE, "*", "WHERE _id=" + lId, null, false, 1);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					RssNews news = fillNewsWithCursor(cursor);
					ImageDataConnector.setImagePosition(news);
					return news;
				}
				// No matching row returns null without logging. The error log below is only
				// reached on a null cursor or an exception, which also return null.
				return null;
			}
			else
			{
				Log.e(TAG, "getNews - Cursor ist null!");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		Log.e(TAG, "getNews - Fehler beim Abrufen der News!");
		return null;
	}

	public ArrayList<RssNews> getNews(String strTappName, int iOffset, int iLimit)
	{
		Log.v(TAG, "getNews", new LogData().add("strTappName", strTappName).add("offset", iOffset)
				.add("iLimit", iLimit));

		open();
		ArrayList<RssNews> newsList = new ArrayList<RssNews>();
		RssNews news = null;
		Cursor cursor = null;

		try
		{
			// Single quotes in the tapp name are doubled so the name stays a valid SQL string
			// literal; a null name becomes the literal text null. Only rows of type 50 match, so
			// the CASE term gives 1 for every row and the order is effectively creationtimestamp
			// ascending.
			cursor = getDataset(
					NEWS_TABLE,
					"*",
					"WHERE tappname='" + String.valueOf(strTappName).replace("'", "''") + "' AND type=50",
					"CASE type WHEN 3 THEN 0 ELSE 1 END, creationtimestamp",
					false, iOffset, iLimit);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					// An exception mid-loop is caught below, so callers may get the rows read so
					// far rather than an empty list.
					do
					{
						news = fillNewsWithCursor(cursor);
						ImageDataConnector.setImagePosition(news);
						newsList.add(news);
					}
					while (cursor.moveToNext());
				}
			}
			else
			{
				Log.e(TAG, "getNews - Cursor ist null!");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e(TAG, "getNews - Fehler beim Abrufen der News!");
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return newsList;
	}

	public HashMap<Long, RssNews> getNewsAsHashMap(String strTappName, int iOffset, int iLimit)
	{
		Log.v(TAG, "getNewsAsHashMap", new LogData().add("strTappName", strTappName).add("offset", iOffset)
				.add("iLimit", iLimit));

		open();
		HashMap<Long, RssNews> newsList = new HashMap<Long, RssNews>();
		RssNews news = null;
		Cursor cLog = null;

		try
		{
			// Same filter and order as getNews; SQLite treats == like =.
			cLog = getDataset(NEWS_TABLE, "*",
					"WHERE tappname='" + String.valueOf(strTappName).replace("'", "''") + "' AND type==50",
					"CASE type WHEN 3 THEN 0 ELSE 1 END, creationtimestamp",
					false, iOffset, iLimit);
			if (cLog != null)
			{
				if (cLog.moveToFirst())
				{
					do
					{
						news = fillNewsWithCursor(cLog);
						ImageDataConnector.setImagePosition(news);
						// Keyed by _id, which the unique index keeps distinct, so no entry
						// overwrites another; the map keeps no ordering from the query.
						newsList.put(news.getId(), news);
					}
					while (cLog.moveToNext());
				}
			}
			else
			{
				Log.e(TAG, "getNewsAsHashMap - Cursor ist null!");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e(TAG, "getNewsAsHashMap - Fehler beim Abrufen der News!");
		}
		finally
		{
			if (cLog != null)
				cLog.close();
		}

		return newsList;
	}

	private RssNews fillNewsWithCursor(Cursor c)
	{
		Log.v(TAG, "fillNewsWithCursor");

		RssNews news = new RssNews();
		int iIndex = -1;

		// Each column is looked up by name and skipped when absent, leaving the RssNews default
		// for that field.
		iIndex = c.getColumnIndex("_id");
		if (iIndex != -1)
			news.setId(c.getLong(iIndex));

		iIndex = c.getColumnIndex("creationtimestamp");
		if (iIndex != -1)
			news.setCreationTimeStamp(c.getLong(iIndex));

		iIndex = c.getColumnIndex("name");
		if (iIndex != -1)
			news.setName(c.getString(iIndex));

		iIndex = c.getColumnIndex("caption");
		if (iIndex != -1)
			news.setCaption(c.getString(iIndex));

		iIndex = c.getColumnIndex("message");
		if (iIndex != -1)
			news.setMessages(c.getString(iIndex));

		iIndex = c.getColumnIndex("url");
		if (iIndex != -1)
			news.setUrl(c.getString(iIndex));

		// One extra query on news_images for every news row read, keyed by the id just set from
		// the row.
		Cursor cNewsImageUrl = getDataset(NEWS_IMAGE_TABLE, "url,width, height", "WHERE newsid=" + news.getId(), null,
				false, 0);

		if (cNewsImageUrl != null && cNewsImageUrl.moveToFirst())
		{
			ArrayList<NewsImage> alImageIdList = new ArrayList<NewsImage>();

			do
			{
				NewsImage image = new NewsImage(cNewsImageUrl.getInt(cNewsImageUrl.getColumnIndex("width")),
						cNewsImageUrl.getInt(cNewsImageUrl.getColumnIndex("height")),
						cNewsImageUrl.getString(cNewsImageUrl.getColumnIndex("url")));
				alImageIdList.add(image);

			}
			while (cNewsImageUrl.moveToNext());
			// The image list is set only when at least one image row exists; otherwise the RssNews
			// keeps its own default.
			news.setAllImageUrls(alImageIdList);
		}

		if (cNewsImageUrl != null)
			cNewsImageUrl.close();

		return news;
	}

}
