/*
 * Collects stateless static helpers. They cover date arithmetic, parsing and formatting with the
 * pattern constants, finding a publication in the config JSON file, and finding a menu item by
 * code. Others keep small integer counters in two SharedPreferences files, check running services
 * and free storage, validate JSON and email text, and run a Handler-based delayed callback. Apart
 * from those preference files, the methods share nothing and can be called in any order.
 */
package com.ixbevo.universalreader.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.MyMenu;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static final String PATTERN_YMD = "yyyy-MM-dd";
	public static final String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";
	public static final String PATTERN_HOUR = "HH";

	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes, which still fits in int arithmetic before it widens
	 * to long.
	 */
	public static final long MIN_USABLE_SPACE = 200 * 1024 * 1024; // 200 MB

	/**
	 * A preferences file with one int per version string, used by setShowUpdateTimes and
	 * getShowUpdateTimes.
	 */
	public static final String SHARE_PREF_FILE = "max_optional_update.data";
	public static final String RETRY_PREF_FILE = "retry_count";

	public static void delay( int second, final DelayCallback delayCallback ) {
		// The Handler binds to the calling thread's looper, so the callback runs on that thread,
		// and that thread must have a looper.
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delayCallback.afterDelay();
			}
		};
		// Seconds become milliseconds; for example, 5 gives 5000.
		handler.postDelayed( runnable, second * 1000 );
	}

	/**
	 * Returns an empty JSONObject, never null, when the file is missing, lacks "publications", or
	 * has no entry whose folio matches.
	 */
	public static JSONObject getPublication(String folio) {

		JSONObject result = new JSONObject();
		JSONObject publicationInfo = new JSONObject();

		try {

			final String publicationJSONPath = Config.appConfigPath + Config.publicationFileName;

			File f = new File( publicationJSONPath );
			if ( f.exists() ) {
				OpenJSON openJSON = new OpenJSON( publicationJSONPath );
				publicationInfo = openJSON.read();
				if ( publicationInfo != null && publicationInfo.has( "publications" ) ) {
					JSONArray publicationArr = publicationInfo.getJSONArray( "publications" );
					for ( int i = 0; i < publicationArr.length(); i++ ) {
						// The loop does not break, so when folios repeat, the last match wins. If
						// an entry lacks "folio", the JSONException ends the search, and the match
						// found so far is returned.
						if ( publicationArr.getJSONObject( i ).getString( "folio" ).equals( folio ) ) {
							result = publicationArr.getJSONObject( i );
						}
					}
				}
			}

		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		return result;
	}

	public static void setShowUpdateTimes(Context context, String version, int total) {

		SharedPreferences prefs = context.getSharedPreferences( SHARE_PREF_FILE, Context.MODE_PRIVATE );
		// commit writes synchronously on the calling thread.
		prefs.edit().putInt( version, total ).commit();
	}

	public static int getShowUpdateTimes(Context context, String version) {
		int result = 0;
		SharedPreferences prefs = context.getSharedPreferences( SHARE_PREF_FILE, 0 );
		// Returns 0 for a version that was never stored.
		return prefs.getInt( version, result );
	}

	public static MyMenu getMenuByCode(List<MyMenu> myMenus, String code) {

		MyMenu myMenu = null;

		if ( myMenus != null && myMenus.size() != 0 ) {
			for ( MyMenu item : myMenus ) {
				// TextUtils.equals accepts nulls; the first match wins, and null is returned when
				// nothing matches or the list is null or empty.
				if ( TextUtils.equals( item.getCode(), code ) ) {
					myMenu = item;
					break;
				}
			}
		}

		return myMenu;
	}

	public static Date addDays(Date dateTime, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime( dateTime );
		// Negative values go back in time, and months and years roll over; for example, 31 January
		// plus 1 gives 1 February.
		cal.add( Calendar.DATE, days );
		return cal.getTime();
	}

	public static Date addHours(Date dateTime, int hours) {
		Calendar cal = Calendar.getInstance();
		cal.setTime( dateTime );
		cal.add( Calendar.HOUR, hours );
		return cal.getTime();
	}

	public static Date addMinutes(Date dateTime, int minutes) {
		Calendar cal = Calendar.getInstance();
		cal.setTime( dateTime );
		cal.add( Calendar.MINUTE, minutes );
		return cal.getTime();
	}

	public static Date parseDate(String strDate, String pattern) {
		// If parsing fails, the result is the time of the call, not null, because date starts as
		// new Date().
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat( pattern );
		try {
			date = df.parse( strDate );
		} catch ( ParseException e ) {
			e.printStackTrace();
		}
		return date;
	}

	public static String formatDate(Date dateTime, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat( pattern );
		String dateString = sdf.format( dateTime );
		return dateString;
	}

	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		// Integer.MAX_VALUE avoids capping the list, and services are matched by fully qualified
		// class name.
		for ( RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE ) ) {
			if ( serviceClass.getName().equals( service.service.getClassName() ) ) {
				return true;
			}
		}
		return false;
	}

	public static long getUsableSpace(Context context) {
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	public interface DelayCallback {
		void afterDelay();
	}

	public static boolean isJSONValid(String jsonInString ) {

	    // Tries an object first, then an array; for example, "[1,2]" fails as an object but passes
	    // as an array.
	    try {
	       new JSONObject(jsonInString);
	    } catch(JSONException ex) {
	        try {
				new JSONArray(jsonInString);
			} catch (JSONException ex1) {
				return false;
			}
	    }
	    return true;
	}

	public static void setRetry(Context context, int total) {

		SharedPreferences prefs = context.getSharedPreferences( RETRY_PREF_FILE, Context.MODE_PRIVATE );
		prefs.edit().putInt( "Total", total ).commit();
	}

	public static int getRetry(Context context) {
		SharedPreferences prefs = context.getSharedPreferences( RETRY_PREF_FILE, 0 );
		return prefs.getInt( "Total", 0 );
	}

	public static boolean isValidEmail(CharSequence target) {
		// Null or empty input is rejected before the pattern match.
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
