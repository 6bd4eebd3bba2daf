/*
 * Static helpers that read and write one private SharedPreferences file named "Client", so client,
 * user and request keys all share one namespace. Getters return a default ("", false or 0) when a
 * key is missing, which means a missing key looks the same as a stored default. Every setter and
 * remover opens its own editor and commits right away.
 */
package com.vallero.Data;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	private static Context mContext; 
	
	 
	public Prefs(Context context) {
		mContext = context;
	}
	
	public static String getString(Context c, String key) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    // An absent key and a stored empty string both come back as "".
	    return prefs.getString(key, "");
	}
	
	public static boolean getBoolean(Context c, String key) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    return prefs.getBoolean(key, false);
	}
	
	public static float getFloat(Context c, String key) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    // A missing extent or distance reads as 0, the same as a stored 0.
	    return prefs.getFloat(key, 0);
	}
	
	public static int getInt(Context c, String key) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    return prefs.getInt(key, 0);
	}
	
	public static void setString(Context c, String key, String value) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(key,  value);
	    // commit writes synchronously and returns whether it succeeded; that result is ignored
	    // here and in the other setters.
	    editor.commit();
	}
	
	public static void setBoolean(Context c, String key, boolean value) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean(key,  value);
	    editor.commit();
	}
	
	public static void setFloat(Context c, String key, float value) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putFloat(key,  value);
	    editor.commit();
	}
	
	public static void setInt(Context c, String key, int value) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt(key,  value);
	    editor.commit();
	}
	
	public static void removeKey(Context c, String key) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    // Removing a key that is not present leaves the file unchanged.
	    editor.remove(key);
	    editor.commit();		
	}
	
	/**
	 * Unlike Client.clearClientData, this wipes the whole file, including the user and request
	 * keys kept in it.
	 */
	public static void clearClient(Context c) {
	    SharedPreferences prefs = c.getSharedPreferences("Client", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.clear(); 
	    editor.commit();
		
	}


}
