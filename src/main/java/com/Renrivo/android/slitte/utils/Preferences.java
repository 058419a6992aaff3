/*
 * Reads and writes single values in the app's default SharedPreferences, and keeps a list of
 * favorite orders there as a count key plus numbered string slots. Each getter returns the
 * caller's default when the context is null or the read throws, and each setter does nothing for a
 * null context or an empty key, then commits at once. The favorite-order methods share one layout:
 * sizeKey holds the count, and baseKey followed by 0..count-1 holds JSON with "order" and
 * "timestamp". getFavoriteOrders parses that layout into a newest-first map, and the delete and
 * set methods edit that map and write it back into the slots.
 */
package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    public static boolean exists(Context con, String key)
    {
    	if(con == null)
    	{
    		return(false);
    	}
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
    	return(pref.contains(key));
    }
    
    public static String getPreference(Context con, String key, String defaultValue)
    {
    	if(con == null)
    	{
    		return(defaultValue);
    	}
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
    	// getString throws ClassCastException when the key holds a non-string value; the catch
    	// prints it and the default is returned unchanged.
    	try
    	{
    		defaultValue = pref.getString(key, defaultValue);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return defaultValue;
    }
    
    public static void removePreference(Context con, String key) {
    	// An empty key is ignored, and commit() blocks until the change is written.
    	if((con == null) || (key.compareTo("") == 0)) return;
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(con);
    	SharedPreferences.Editor editor = preference.edit();
		editor.remove(key);
		editor.commit();
    }
    
    public static void removeAllPreferences(Context con) {
    	if(con == null) return;
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(con);
    	SharedPreferences.Editor editor = preference.edit();
		editor.clear();
		editor.commit();
    }

    public static void setPreference(Context con, String key, String value) 
	{
		if((con == null) || (key.compareTo("") == 0)) return;
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(con);
    	SharedPreferences.Editor editor = preference.edit();
    	editor.putString(key, value);
    	editor.commit();
	}
    
    /**
     * Uses the same fallback as the string getter: a stored value of another type makes getInt
     * throw, and the default comes back.
     */
    public static int getPreference(Context con, String key, int defaultValue)
    {
    	if(con == null) return defaultValue;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
    	try
    	{
    		defaultValue = pref.getInt(key, defaultValue);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return defaultValue;
    }
    
    public static long getPreference(Context con, String key, long defaultValue)
    {
    	if(con == null) return defaultValue;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
    	try
    	{
    		defaultValue = pref.getLong(key, defaultValue);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return defaultValue;
    }

    public static void setPreference(Context con, String key, int value)
	{
		if((con == null) || (key.compareTo("") == 0)) return;
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(con);
    	SharedPreferences.Editor editor = preference.edit();
		editor.putInt(key, value);
		editor.commit();
	}

    public static void setPreference(Context con, String key, long value)
	{
		if((con == null) || (key.compareTo("") == 0)) return;
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(con);
    	SharedPreferences.Editor editor = preference.edit();
		editor.putLong(key, value);
		editor.commit();
	}
    
    public static boolean getPreference(Context con, String key, boolean defaultValue)
    {
    	if(con == null) return defaultValue;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
    	try
    	{
    		defaultValue = pref.getBoolean(key, defaultValue);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return defaultValue;
    }
    
    public static void setPreference(Context con, String key, boolean value)
	{
		if((con == null) || (key.compareTo("") == 0)) return;
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(con);
    	SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

    /**
     * Rebuilds the stored favorite orders as a map from timestamp to order array. It returns null
     * for a null context, a count of zero or absent, or any slot that fails to parse, so callers
     * get every entry or none.
     */
    public static SortedMap<Long,JSONArray> getFavoriteOrders(Context con, String baseKey, String sizeKey)
    {
    	if(con == null) return null;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
    	int iCnt = 0;
    	try
    	{
	    	iCnt = pref.getInt(sizeKey, 0);
	    	if(iCnt == 0)
	    	{
	    		return null;
	    	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return null;
    	}
    	
    	// Reverse ordering puts the largest timestamp first, so iteration runs newest to oldest
    	// and lastKey() is the oldest; two slots with the same timestamp collapse into one entry.
    	SortedMap<Long, JSONArray> map = new TreeMap<Long, JSONArray>(Collections.reverseOrder());
    	for(int iIter = 0; iIter < iCnt; iIter++)
    	{
    		String strOrder = null;
    		try
    		{
    			strOrder = pref.getString(baseKey + iIter, null);
	    		JSONObject orderJson = new JSONObject(strOrder);
	    		long lts = orderJson.getLong("timestamp");
	    		JSONArray order = orderJson.getJSONArray("order");
	    		map.put(lts, order);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    			return null;
    		}
    	}
		return map;
    }
    
    /**
     * Finds the stored order whose contents hold the given article id, drops it, and rewrites the
     * rest into slots 0..n-1 newest first, shrinking the count.
     */
    public static void deleteArticleFromFavoriteOrder(Context con, long article_id, String baseKey, String sizeKey)
    {
    	if(con == null) return;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
	    SharedPreferences.Editor editor = pref.edit();
	    SortedMap<Long,JSONArray> map = getFavoriteOrders(con, baseKey, sizeKey);
	    if(map != null)
	    {
	    	int iIter = 0;
	    	long lTimeToDelete = -1;
	    	Set<Long> orderKeys = map.keySet();
	    	for (JSONArray value : map.values()) {
	    		JSONObject articles = null;
	    		try 
	    		{
		    		// Using the array as its own name list gives an object keyed by each element's
		    		// string form, so the id text appears in the serialized result.
		    		articles = value.toJSONObject(value);
		    		if (articles != null)
		    		{
		    			// The pattern needs the exact id with no digit after it: for id 12,
		    			// "ArticleID":12} matches while "ArticleID":123 does not, and (?s) lets it
		    			// span line breaks.
		    			if(articles.toString().matches("(?s).*\"ArticleID\":" + article_id + "(?![0-9]).*"))
		    			{
		    				// keySet and values iterate in the same sorted order, so position
		    				// iIter gives this value's timestamp; a later match overwrites an
		    				// earlier one, so at most one order is removed.
		    				lTimeToDelete = (Long)orderKeys.toArray()[iIter];
		    			}
		    		}
				} 
	    		catch (JSONException e) 
				{
					e.printStackTrace();
				}
	    		iIter++;
	    	}	    	
	    	if(lTimeToDelete != -1)
	    	{
	    		//delete
	    		map.remove(lTimeToDelete);
    	    	// Writing the remaining entries from slot 0 upward compacts the list: timestamps
    	    	// 300, 200, 100 with 200 removed become slot 0 = 300 and slot 1 = 100.
    	    	iIter = 0;
	    		for (JSONArray value : map.values()) {
	    			JSONObject orderJson = new JSONObject();
	    			long key = (Long)map.keySet().toArray()[iIter];
	    			try 
	    			{
		    			orderJson.put("order", map.get(key));
	    			    orderJson.put("timestamp", key);
	    				editor.putString(baseKey + iIter, orderJson.toString());
	    			} 
	    			catch (JSONException e) 
	    			{
						e.printStackTrace();
					}
    				iIter++;
	    		}
	    		// Slots at or past the new count still hold old data; an old count of 3 with two
	    		// rewrites leaves baseKey2 to remove.
	    		int iOldCnt = pref.getInt(sizeKey, 0);
	    		for (int i = iIter; i < iOldCnt; i++)
	    		{
	    			editor.remove(baseKey + i);
	    		}
	    		editor.putInt(sizeKey, iIter);
	    	}
	    	editor.commit();
	    }
    }
    
	/**
	 * Records an order as a favorite stamped with the current time. A positive lts refreshes an
	 * existing entry; otherwise the order is appended while the list is below iMaxFavorites, or
	 * replaces the oldest entry once the list is full.
	 */
	public static void setFavoriteOrder(Context con, JSONArray order, long lts, 
			String baseKey, String sizeKey, int iMaxFavorites)
	{
		if(con == null) return;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(con);
		int iFavoriteCnt = pref.getInt(sizeKey, 0);
		long lCurrent = System.currentTimeMillis();
		SharedPreferences.Editor editor = pref.edit();
		try
		{
			if (lts > 0)
			{
				//FavoriteOrder already exists, update timestamp
				SortedMap<Long,JSONArray> map = getFavoriteOrders(con, baseKey, sizeKey);
				// The entry is re-keyed to the current time so it sorts first, then the loop
				// rewrites the first iFavoriteCnt map entries newest first.
				JSONArray oldOrder = map.get(lts);
				map.remove(lts);
				map.put(lCurrent, oldOrder);

				for(int i = 0; i < iFavoriteCnt; i++)
				{
					long key = (Long)map.keySet().toArray()[i];
					JSONObject orderJson = new JSONObject();
					orderJson.put("order", map.get(key));
				    orderJson.put("timestamp", key);
				    editor.putString(baseKey + i, orderJson.toString());
				}
			} 
			else if (iFavoriteCnt < iMaxFavorites)
			{
				//First Favorite OR second Favorite ... 
				JSONObject orderJson = new JSONObject();
				orderJson.put("order", order);
			    orderJson.put("timestamp", lCurrent);
				iFavoriteCnt++;
				editor.putInt(sizeKey, iFavoriteCnt);
				// With a count of 2 before the call, the count becomes 3 and the new order goes
				// into baseKey2; getFavoriteOrders sorts appended slots when it reads them.
				editor.putString(baseKey + (iFavoriteCnt-1), orderJson.toString());
			} 
			else
			{
				//already max favorites, drop the oldest one
				SortedMap<Long,JSONArray> map = getFavoriteOrders(con, baseKey, sizeKey);
				// lastKey() is the smallest timestamp; with a limit of 3 and entries 300, 200,
				// 100, entry 100 is dropped and the new order takes slot 0, ahead of 300 and 200.
				// The count key is left as it is.
				map.remove(map.lastKey());
				map.put(lCurrent, order);
				for(int i = 0; i < iMaxFavorites; i++)
				{
					if(i < map.keySet().toArray().length)
					{
						long key = (Long)map.keySet().toArray()[i];
						JSONObject orderJson = new JSONObject();
						orderJson.put("order", map.get(key));
					    orderJson.put("timestamp", key);
					    editor.putString(baseKey + i, orderJson.toString());
					}
				}
			}
			// All writes of the chosen branch go out in one commit, and a JSONException while
			// building them skips the commit, so stored data stays unchanged.
			editor.commit();
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
