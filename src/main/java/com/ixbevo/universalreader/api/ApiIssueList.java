/*
 * Downloads a section's latest-issues index to a local file without parsing it, then calls the
 * listener with no arguments. The target path is Config.configPath with "[Category]" replaced by
 * the section, followed by Config.dailyLatestFileName. The URL gets the current time in seconds as
 * a query parameter. Failures are only logged, and the listener is called either way, so it cannot
 * tell whether the file was refreshed.
 */
package com.ixbevo.universalreader.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixbevo.universalreader.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

public class ApiIssueList extends AsyncTask<String, String, String> {
	private Context context;
	private OnIssueListener onIssueListener;
	private String latestURL = "";
	private String section = "";

	public interface OnIssueListener {
		public void onIssueList();
	}

	public ApiIssueList(Context context, String latestURL, String section,
			OnIssueListener onIssueListener) {
		this.context = context;
		this.latestURL = latestURL;
		this.section = section;
		this.onIssueListener = onIssueListener;

	}

	@Override
	protected String doInBackground(String... arg0) {

		int count;
		try {
			// If configPath were P/[Category]/ and the section S, the index would be saved as P/S/
			// followed by the daily file name.
			String path = Config.configPath.replace("[Category]", section)
					+ Config.dailyLatestFileName;

			String timeStemp = ""
					+ TimeUnit.MILLISECONDS.toSeconds(System
							.currentTimeMillis());

			// Appends whole seconds since the epoch, so the URL changes from call to call.
			this.latestURL += "?t=" + timeStemp;

			URL url = new URL(this.latestURL);
			URLConnection conexion = url.openConnection();

			// Both connecting and each read give up after 3 seconds.
			conexion.setConnectTimeout(3000);
			conexion.setReadTimeout(3000);
			conexion.connect();
			conexion.getContentLength();

			// download the file
			InputStream input = conexion.getInputStream();
			// Written beside the saved index and renamed over it once complete, so a download that
			// fails partway leaves the saved index as it was.
			OutputStream output = new FileOutputStream(path + ".tmp");

			byte buffer[] = new byte[1024];

			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}

			// flushing output
			output.flush();

			// closing streams
			output.close();
			input.close();
			new File(path + ".tmp").renameTo(new File(path));

		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
		}

		// Nothing is returned; the downloaded data exists only in the saved file.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		// Called whether or not the download succeeded.
		if (onIssueListener != null)
			onIssueListener.onIssueList();
	}
}
