/*
 * A started service that polls a JSON alert file on a fixed schedule and turns it into a local
 * broadcast for the screen to show. Each run of alertCheckTask sends a HEAD request, downloads the
 * file only when its Last-Modified time is newer than the one stored in preferences, and passes an
 * enabled alert to handleCustomAlert. An alert already inside its window is broadcast at once. One
 * that starts later is saved to the CustomAlert preferences, and a delayed task calls
 * checkPendingAlert at its start time, which broadcasts it and clears the stored copy.
 */
package com.ixbevo.universalreader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixbevo.universalreader.util.DelayedRunnable;
import com.ixbevo.universalreader.util.TypeUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAlertCheckService extends Service {
	/**
	 * Used when Config.alertURL is null or empty.
	 */
	private static final String DEFAULT_ALERT_MESSAGE_PATH = Config.publisherBaseURL + "/mobile/news/app/alert_message.json";

	public static final String CUSTOM_ALERT_PREFS = "CustomAlert";
	public static final String CUSTOM_ALERT_TITLE = "CUSTOM_ALERT_TITLE";
	public static final String CUSTOM_ALERT_BUTTON_LABEL = "CUSTOM_ALERT_BUTTON_LABEL";
	public static final String CUSTOM_ALERT_MESSAGE = "CUSTOM_ALERT_MESSAGE";
	public static final String CUSTOM_ALERT_START_DATE = "CUSTOM_ALERT_START_DATE";
	public static final String CUSTOM_ALERT_END_DATE = "CUSTOM_ALERT_END_DATE";
	public static final String CUSTOM_ALERT_LOCAL_LAST_MOD_MS = "CUSTOM_ALERT_LOCAL_LAST_MOD_MS";

	private final boolean FORCE_RETRIEVE = false;
	/**
	 * Parses HTTP Last-Modified headers. Locale.US keeps English day and month names parseable
	 * whatever the device locale is.
	 */
	private final SimpleDateFormat httpDateFormater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	private SimpleDateFormat alertDateFormater;

	private ScheduledFuture<?> future;
	private ScheduledExecutorService scheduler;
	/**
	 * Fires at a stored alert's start time and rechecks preferences through checkPendingAlert.
	 */
	private final DelayedRunnable delayedDisplayAlertTask = new DelayedRunnable() {
		@Override
		public void main() {
			checkPendingAlert();
		}
	};

	/**
	 * The service is only started, never bound, so it returns no binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Stops the polling with an interrupt, drops a pending delayed display, and shuts the
	 * scheduler down so its thread ends.
	 */
	@Override
	public void onDestroy() {
		if (future != null) {
			future.cancel(true);
		}
		if (delayedDisplayAlertTask.isScheduled()) {
			delayedDisplayAlertTask.unpost();
		}
		scheduler.shutdown();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The interval is in seconds; a config value of zero or less falls back to 3600, one hour.
		long interval = (Config.alertMessageCheckInterval > 0) ? Config.alertMessageCheckInterval : 3600;
		checkPendingAlert();
		// The initial delay is zero, so the first network check runs at once. The pending check
		// above only reads preferences. A further start replaces the running check.
		if (future != null) {
			future.cancel(true);
		}
		// With a fixed delay, each check begins one interval after the previous one finishes, so a
		// slow request pushes back later checks.
		future = scheduler.scheduleWithFixedDelay(alertCheckTask, 0, interval, TimeUnit.SECONDS);
		// START_STICKY asks the system to restart the service after it is killed.
		return START_STICKY;
	}

	private final Runnable alertCheckTask = new Runnable() {
		@Override
		public void run() {
			Log.i("CustomAlertCheckService", ">>>>> Proceed to alert checking ( Thread: " + Thread.currentThread().getId() + " ) <<<<<");

			try {
				Context app = getApplicationContext();
				SharedPreferences prefs = app.getSharedPreferences(CUSTOM_ALERT_PREFS, Context.MODE_PRIVATE);
				// -1 means no alert file has been downloaded yet.
				long localLastModMS = prefs.getLong(CUSTOM_ALERT_LOCAL_LAST_MOD_MS, -1);
				Date localLastMod = (localLastModMS != -1 ? new Date(localLastModMS) : null);
				String alertContent = null;
				String alertMessagePath = Config.alertURL;
				if (alertMessagePath == null || (alertMessagePath != null && alertMessagePath.length() <= 0)) {
					alertMessagePath = DEFAULT_ALERT_MESSAGE_PATH;
				}
				URL url = TypeUtil.toURL(alertMessagePath);
				// A HEAD request tells whether the alert file changed since the last download
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("HEAD");
				// Reading a header field makes the HEAD request.
				String lastModifiedStr = conn.getHeaderField("Last-Modified");
				Date lastModified = null;
				if (lastModifiedStr != null && lastModifiedStr.length() > 0) {
					lastModified = httpDateFormater.parse(lastModifiedStr);
				}
				// The file is fetched when nothing is stored yet, or when the server time is later
				// than the stored one. For example, stored 1000 ms and server 2000 ms gives true.
				// A missing header with a stored time gives false.
				boolean shouldRetrieve = (localLastMod == null || (lastModified != null && lastModified.after(localLastMod)));
				Log.i("CustomAlertCheckService", ">>>>> Response code: " + conn.getResponseCode() + " | last modified: " + lastModifiedStr + " | shouldRetrieve: " + shouldRetrieve);
				if (shouldRetrieve || FORCE_RETRIEVE) {
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(url.toString());
					HttpResponse response = httpclient.execute(httpget);
					SharedPreferences.Editor editor = prefs.edit();
					// The time is saved before the body is parsed, so a body that fails to parse
					// is not fetched again until the server's Last-Modified changes.
					if (lastModified != null && !FORCE_RETRIEVE) {
						editor.putLong(CUSTOM_ALERT_LOCAL_LAST_MOD_MS, lastModified.getTime());
					}
					editor.commit();
					alertContent = EntityUtils.toString(response.getEntity());
					JSONObject json = new JSONObject(alertContent);
					if (json != null) {
						alertDateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

						// Only "enabled" equal to 1 shows an alert; a missing key throws a
						// JSONException, which the catch below absorbs.
						boolean enabled = (json.getInt("enabled") == 1);
						if (enabled) {
							String title = json.getString("title");
							String message = json.getString("message");
							String buttonLabel = json.getString("buttonLabel");
							// The response body is read as Latin-1; decode the bytes again as UTF-8
							title = new String(title.getBytes("ISO-8859-1"), "UTF-8");
							message = new String(message.getBytes("ISO-8859-1"), "UTF-8");
							buttonLabel = new String(buttonLabel.getBytes("ISO-8859-1"), "UTF-8");

							// Start and end times use the pattern yyyy-MM-dd HH:mm:ss, read in the
							// device's default time zone.
							Date startDate = alertDateFormater.parse(json.getString("startDate"));
							Date endDate = alertDateFormater.parse(json.getString("endDate"));
							handleCustomAlert(title, message, buttonLabel, startDate, endDate);
						} // if
					} // if
				} // if
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} // run()
	}; // Runnable alertCheckTask

	/**
	 * Shows a stored alert whose window is open now, once. A future one waits until its start
	 * time, and an expired one is dropped.
	 */
	public void checkPendingAlert() {
		// Missing preferences fall back to the default title and button label, and to -1 for the
		// dates.
		Context app = getApplicationContext();
		SharedPreferences prefs = app.getSharedPreferences(CUSTOM_ALERT_PREFS, Context.MODE_PRIVATE);
		String title = prefs.getString(CUSTOM_ALERT_TITLE, "通告");
		String message = prefs.getString(CUSTOM_ALERT_MESSAGE, "");
		String buttonLabel = prefs.getString(CUSTOM_ALERT_BUTTON_LABEL, "確定");
		Long startDateLong = prefs.getLong(CUSTOM_ALERT_START_DATE, -1);
		Long endDateLong = prefs.getLong(CUSTOM_ALERT_END_DATE, -1);

		// Both stored times must be present. An alert saved by handleCustomAlert always has both.
		if (startDateLong != -1 && endDateLong != -1 && (message == null || (message != null && message.length() > 0))) {
			Date startDate = new Date(startDateLong.longValue());
			Date endDate = new Date(endDateLong.longValue());
			Date now = new Date();
			if (now.before(endDate) && now.after(startDate)) {
				Intent intent = new Intent("BROADCAST_CUSTOM_ALERT");
				intent.putExtra(CUSTOM_ALERT_TITLE, title);
				intent.putExtra(CUSTOM_ALERT_MESSAGE, message);
				intent.putExtra(CUSTOM_ALERT_BUTTON_LABEL, buttonLabel);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				// Handed to the screen once, so it is not shown again on the next resume.
				clearPendingAlert();
			} else if (now.before(startDate)) {
				// A start 90 seconds away gives a delay of 90000 ms before checkPendingAlert runs
				// again.
				Long delayMs = (startDate.getTime() - now.getTime());
				delayedDisplayAlertTask.postInBackgroundDelayed(delayMs);
			} else {
				// Past its end: dropped, not rescheduled.
				clearPendingAlert();
			} // if-else
		} // if
	}

	/**
	 * Alerts that have already ended are ignored. Empty titles and button labels get the same
	 * defaults checkPendingAlert uses.
	 */
	public void handleCustomAlert(String title, String message, String buttonLabel, Date startDate, Date endDate) {
		if (message == null || startDate == null || endDate == null) {
			return;
		} // if

		Date now = new Date();
		if (now.before(endDate)) {
			if (title == null || (title != null && title.length() <= 0)) {
				title = "通告";
			} // if
			if (buttonLabel == null || (buttonLabel != null && buttonLabel.length() <= 0)) {
				buttonLabel = "確定";
			} // if

			// An alert already inside its window is broadcast without being stored, so it is not
			// shown again after a restart.
			if (now.after(startDate)) {
				Intent intent = new Intent("BROADCAST_CUSTOM_ALERT");
				intent.putExtra(CUSTOM_ALERT_TITLE, title);
				intent.putExtra(CUSTOM_ALERT_BUTTON_LABEL, buttonLabel);
				intent.putExtra(CUSTOM_ALERT_MESSAGE, message);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} else if (now.before(startDate)) {
				// A future alert is persisted so that it survives a restart; onStartCommand's
				// checkPendingAlert call then reschedules it.
				Context app = getApplicationContext();
				SharedPreferences prefs = app.getSharedPreferences(CUSTOM_ALERT_PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(CUSTOM_ALERT_TITLE, title);
				editor.putString(CUSTOM_ALERT_BUTTON_LABEL, buttonLabel);
				editor.putString(CUSTOM_ALERT_MESSAGE, message);
				editor.putLong(CUSTOM_ALERT_START_DATE, startDate.getTime());
				editor.putLong(CUSTOM_ALERT_END_DATE, endDate.getTime());
				editor.commit();

				Long delayMs = (startDate.getTime() - now.getTime());
				delayedDisplayAlertTask.postInBackgroundDelayed(delayMs);
			} // if-else
		} // if
	} // handleCustomAlert()

	/**
	 * Static so it can run without a service instance; it uses the application's context and
	 * removes every stored alert key except the last-modified time.
	 */
	public static void clearPendingAlert() {
		Context app = HKEJApplication.getAppContext();
		SharedPreferences prefs = app.getSharedPreferences(CUSTOM_ALERT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(CUSTOM_ALERT_TITLE);
		editor.remove(CUSTOM_ALERT_MESSAGE);
		editor.remove(CUSTOM_ALERT_BUTTON_LABEL);
		editor.remove(CUSTOM_ALERT_START_DATE);
		editor.remove(CUSTOM_ALERT_END_DATE);
		editor.commit();
	}
} // class
