/*
 * Fetches the latest-issues JSON and turns the entries of one folio into Issue objects, delivered
 * to the listener on the main thread. The request URL gets the current time in seconds appended as
 * a query parameter, so it changes from call to call. json2IssueList walks folios, then years,
 * months and dates, adding one Issue per date entry in document order. Any network or parse
 * failure is logged and null is delivered, while a section that matches no folio gives an empty
 * list.
 */
package com.ixbevo.universalreader.api;

import android.os.AsyncTask;
import android.util.Log;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiIssueAutoUpdate extends AsyncTask<String, String, List<Issue>> {
	private OnIssueListener onIssueListener;
	private String latestURL = "";
	private String section = "";

	public interface OnIssueListener {
		public void onIssueList(List<Issue> iList);
	}

	public ApiIssueAutoUpdate(String latestURL, String section,
			OnIssueListener onIssueListener) {
		this.latestURL = latestURL;
		this.section = section;
		this.onIssueListener = onIssueListener;

	}

	@Override
	protected List<Issue> doInBackground(String... arg0) {
		ByteArrayOutputStream outstr = null;
		InputStream is = null;

		try {

			// Whole seconds since the epoch, e.g. 1234567 ms gives "1234" and the URL becomes
			// latestURL?t=1234.
			String timeStemp = ""
					+ TimeUnit.MILLISECONDS.toSeconds(System
							.currentTimeMillis());

			this.latestURL += "?t=" + timeStemp;

			URL rssfeed = new URL(this.latestURL);
			URLConnection connection = rssfeed
					.openConnection();
			// Connecting gives up after 10 seconds.
			connection.setConnectTimeout(10000);
			connection.connect();
			is = connection.getInputStream();
			outstr = new ByteArrayOutputStream();
			int buff_length = 0;
			byte[] buffer = new byte[1024];

			while ((buff_length = is.read(buffer)) != -1) {
				outstr.write(buffer, 0, buff_length);
			}

			outstr.flush();

			outstr.close();
			is.close();

			JSONObject root = new JSONObject(outstr.toString());
			// Parsing starts only once the whole body has been read and both streams closed.
			return json2IssueList(root, this.section);

		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (outstr != null)
				try {
					outstr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return null;
	}

	@Override
	protected void onPostExecute(List<Issue> obj) {
		if (onIssueListener != null)
			onIssueListener.onIssueList(obj);
	}

	private List<Issue> json2IssueList(JSONObject root, String section)
			throws Exception {
		List<Issue> listIssues = new ArrayList<Issue>();
		JSONArray foliosArray = root.getJSONArray("folios");
		if (foliosArray.length() > 0) {
			for (int a = 0; a < foliosArray.length(); a++) {
				// Exact, case-sensitive match on the folio name; optString gives "" for a missing
				// folio, so such an entry never matches a non-empty section.
				if (foliosArray.getJSONObject(a).optString("folio")
						.equals(section)) {
					JSONArray yearArray = foliosArray.getJSONObject(a)
							.getJSONArray("years");
					for (int b = 0; b < yearArray.length(); b++) {
						JSONArray monthArray = yearArray.getJSONObject(b)
								.getJSONArray("months");
						for (int c = 0; c < monthArray.length(); c++) {
							JSONArray dateArray = monthArray.getJSONObject(c)
									.getJSONArray("dates");
							for (int d = 0; d < dateArray.length(); d++) {
								// Fields come from every level: the date entry supplies issue
								// number, description, path, covers, release and Chinese dates,
								// ts, product type and product id; the enclosing month and year
								// give their names; the folio gives its name and isRTL. The zip
								// URL is hostURL + path + ".zip", e.g. path "x/y" gives hostURL +
								// "x/y.zip". Missing strings become "", but a missing years,
								// months, dates or cover entry throws and the whole list is lost.
								listIssues.add(new Issue(
										dateArray.getJSONObject(d).optString(
												"issueNo"), foliosArray
												.getJSONObject(a).optString(
														"folio"), dateArray
												.getJSONObject(d).optString(
														"description"), "",
										Config.hostURL
												+ dateArray.getJSONObject(d)
														.optString("path")
												+ ".zip", Config.hostURL
												+ dateArray.getJSONObject(d)
														.getJSONObject("cover")
														.optString("small"),
										Config.hostURL
												+ dateArray.getJSONObject(d)
														.getJSONObject("cover")
														.optString("large"),
										foliosArray.getJSONObject(a)
												.optString("isRTL"), null, dateArray
										.getJSONObject(d).optString(
														"releaseDate"), dateArray
										.getJSONObject(d).optString(
														"ChineseDate"),null, dateArray
										.getJSONObject(d).optString(
														"ts"), section, dateArray
										.getJSONObject(d).optString(
														"productType"),
										monthArray.getJSONObject(c).optString(
														"month"), yearArray
										.getJSONObject(b).optString("year"),
												foliosArray
												.getJSONObject(a).optString("folio"), dateArray
												.getJSONObject(d).optString("productId"))
										);
							}
						}
					}
				}
			}
		}
		// Empty when folios is empty or no folio matches the section.
		return listIssues;
	}
}
