/*
 * Reads and writes single values in two private SharedPreferences files. getSetPrefString and
 * putSetPrefString use "set_sp_data" and every other method uses "sp_data", so the same key in the
 * two files holds separate values. The generic putters use commit, which writes to disk before
 * returning; the two distance putters use apply, which writes in the background.
 */
package app.power;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
	
	public static boolean getPrefBoolean(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		// A missing key reads as false.
		boolean ret = sp.getBoolean(key, false);
		return ret;
	}
	
	public static String getDayDistance(Context context) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		// day_distance is stored as a string and defaults to empty. It lives in "sp_data", so
		// getPrefString with key "day_distance" reads the same value.
		String ret = sp.getString("day_distance", "");
		return ret;
	}
	
	public static int getPrefInt(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		// A missing key reads as -1 here, while getTotalDistance reads a missing "total_distance"
		// as 0. The same key therefore gives different defaults through the two methods.
		int ret = sp.getInt(key, -1);
		return ret;
	}
	
	public static String getSetPrefString(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("set_sp_data", Context.MODE_PRIVATE);
		String ret = sp.getString(key, "");
		return ret;
	}
	
	public static int getTotalDistance(Context context) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		int ret = sp.getInt("total_distance", 0);
		return ret;
	}
	
	public static String getPrefString(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		String ret = sp.getString(key, "");
		return ret;
	}

	public static void putPrefBoolean(Context context, String key, boolean value) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static void putDayDistance(Context context,String dayDistance) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("day_distance", dayDistance);
		// apply returns before the write reaches disk. A getter called right afterwards still sees
		// the new value, because the in-memory copy is updated first.
		editor.apply();
	}

	public static void putPrefInt(Context context, String key, int value) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putSetPrefString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences("set_sp_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void putTotalDistance(Context context,int totalDistance) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("total_distance", totalDistance);
		editor.apply();
	}

	public static void putPrefString(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences("sp_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
