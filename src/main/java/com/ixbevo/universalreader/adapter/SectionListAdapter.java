/*
 * Feeds a section's issues to a list view, showing for each row a formatted date, the issue
 * number, a progress bar, a cover image and a download or open icon. The constructor and every
 * notifyDataSetChanged call run initStatus, which reads the download JSON at
 * Config.downloadJSONPath and flags each issue "S" or "W". getView reads those flags to choose
 * which overlay layouts are visible and what a click does. Covers not yet held by an Issue are
 * fetched by ImageDownloaderTask, which stores the bitmap back on the Issue so later binds reuse
 * it. When the count of fetches in flight drops to zero, the fragment's finishDownload is called.
 */
package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.fragment.BookShelfFragment;
import com.ixbevo.universalreader.fragment.SectionFragment;
import com.ixbevo.universalreader.util.DownloadTask;
import com.ixbevo.universalreader.util.OpenJSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Lists the issues of one section. issueStatus and progValue are kept parallel to
 * currentIssueList, so index i in each refers to the same issue.
 */
public class SectionListAdapter extends ArrayAdapter<Issue> {

    /**
     * One progress value per issue, read into the row's progress bar by getView; initStatus
     * inserts a 0 at each index i.
     */
    public ArrayList<Integer> progValue = new ArrayList<Integer>();
    /**
     * Per-issue flag: initStatus writes only "W" or "S", while getView also reacts to "D"
     * (progress circle shown) and "U" (install icon shown).
     */
    public ArrayList<String> issueStatus = new ArrayList<String>();

    private String currentSection;
    /**
     * Cover downloads started by getView and not yet counted off in onPostExecute; reaching 0
     * there triggers finishDownload.
     */
    private int itemCount = 0;

    private String filePath;
    /**
     * Section name used to build the PDF directory path and passed to openPDF and
     * BookShelfFragment; initStatus overwrites the constructor's value with
     * fragment.getCurrentSection().
     */
    private String type;
    /**
     * The same list handed to ArrayAdapter, so adapter positions and the indices used here refer
     * to the same issues.
     */
    private ArrayList<Issue> currentIssueList;
    private Context context;
    private LayoutInflater mInflater;
    int layoutResourceId;
    SectionFragment fragment;

    public SectionListAdapter(Context context, int layoutResourceId,
                              ArrayList<Issue> mIssue, SectionFragment fragment, String type) {
        super(context, layoutResourceId, mIssue);
        this.layoutResourceId = layoutResourceId;
        this.currentIssueList = mIssue;
        this.type = type;
        this.fragment = fragment;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);

        // Must come after fragment, context and the list are assigned, since initStatus reads all
        // three.
        initStatus();

    }

    /**
     * Rebuilds issueStatus from the saved download JSON: an issue whose stored flag is "N", or
     * which is absent from the JSON, becomes "W"; any other flag becomes "S". Example: with JSON
     * {"123":"X"}, issue 123 gets "S" and issue 124 gets "W".
     */
    private void initStatus() {
        type = fragment.getCurrentSection();

        // Cleared first so add(i, …) keeps indices in step with currentIssueList on each rebuild.
        issueStatus.clear();

        filePath = context.getFilesDir().toString();
        // Stays null when the file does not exist, and then every issue is marked "W".
        JSONObject mJSONstat = null;
        if ((new File(Config.downloadJSONPath)).exists())
            mJSONstat = new OpenJSON(Config.downloadJSONPath).read();

        // An exception such as a non-string JSON value ends the loop silently, leaving flags only
        // for the issues before it.
        try {
            for (int i = 0; i < currentIssueList.size(); i++) {

                progValue.add(i, 0);

                if (mJSONstat == null) {
                    issueStatus.add(i, "W");
                } else {

                    // Default for issues the JSON does not mention, so they count as not
                    // downloaded.
                    String statusFlag = "N";

                    if (mJSONstat.has(currentIssueList.get(i).getIssueNo()))
                        statusFlag = mJSONstat.getString(currentIssueList.get(i).getIssueNo());

                    if (statusFlag.equals("N")) {
                        issueStatus.add(i, "W");
                    } else {
                        issueStatus.add(i, "S");
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * inner class for holding view
     */
    private class ViewHolder {

        /**
         * Child views of one row, looked up once per inflated view so recycled rows skip
         * findViewById.
         */
        private TextView mTitle;
        private TextView mDescription;
        private ImageView mImage;
        private TextView mIssueNo;
        private ProgressBar mProgressbar;
        private LinearLayout mDownloadIcon;
        private LinearLayout mCircleProgressBar;
        private LinearLayout mInstall;
        private ImageView mDownloadImage;

        public TextView getIssueNo() {
            return mIssueNo;
        }
    }

    /**
     * Binds the issue at position to a row view, reusing convertView when the list supplies one.
     * It reads issueStatus, progValue and currentIssueList at the same index, so all three must be
     * at least position+1 long.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final ViewHolder vHolder;

        if (convertView == null) {

            convertView = mInflater.inflate(layoutResourceId, parent, false);

            vHolder = new ViewHolder();
            vHolder.mTitle = convertView.findViewById(R.id.textTitle);
            vHolder.mIssueNo = convertView.findViewById(R.id.issueNo);
            vHolder.mImage = convertView.findViewById(R.id.icon);
            vHolder.mProgressbar = convertView.findViewById(R.id.progressBar2);
            vHolder.mDownloadIcon = convertView.findViewById(R.id.layoutDownloadIcon);
            vHolder.mCircleProgressBar = convertView.findViewById(R.id.layoutCircleProgressBar);
            vHolder.mInstall = convertView.findViewById(R.id.layoutInstallIcon);
            vHolder.mDownloadImage = convertView.findViewById(R.id.DownloadIcon2);
            // Stores the holder on the view so a later reuse of this view can fetch it with
            // getTag.
            convertView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) convertView.getTag();
        }

        //Set text for TextView
        vHolder.mTitle.setText(myDateFormat(currentIssueList.get(position).getChineseDate()));
        vHolder.mIssueNo.setText(currentIssueList.get(position).getIssueNo());
        vHolder.mProgressbar.setProgress(progValue.get(position));

        // "W" hides both overlays, "D" shows only the progress circle, "U" shows only the install
        // icon, and any other flag, including "S", hides both.
        if (issueStatus.get(position).equals("W")) {
            vHolder.mCircleProgressBar.setVisibility(View.GONE);
            vHolder.mInstall.setVisibility(View.GONE);

        } else if (issueStatus.get(position).equals("D")) {
            vHolder.mCircleProgressBar.setVisibility(View.VISIBLE);
            vHolder.mInstall.setVisibility(View.GONE);

        } else if (issueStatus.get(position).equals("U")) {
            vHolder.mCircleProgressBar.setVisibility(View.GONE);
            vHolder.mInstall.setVisibility(View.VISIBLE);
        } else {
            vHolder.mCircleProgressBar.setVisibility(View.GONE);
            vHolder.mInstall.setVisibility(View.GONE);
        }
        //Set image for ImageView. The view is tagged with the position it shows, so that a cover
        // that arrives after the row was reused leaves it alone.
        vHolder.mImage.setTag(position);
        // No cached cover yet, so a download starts and is counted. A row rebound before its
        // download finishes starts another task, and each one is counted separately.
        if (currentIssueList.get(position).getPImage() == null) {
            new ImageDownloaderTask(vHolder.mImage, position).execute(currentIssueList.get(position).getSmallImageURL());
            itemCount++;
        } else {
            vHolder.mImage.setImageBitmap(currentIssueList.get(position).getPImage());
        }

        // Decided by whether the PDF directory exists on disk, independently of the issue's status
        // flag.
        if (pdfDownloaded(vHolder.mIssueNo.getText().toString())) {
            vHolder.mDownloadImage.setImageResource(R.drawable.icon_downloaded);
        } else {
            vHolder.mDownloadImage.setImageResource(R.drawable.icon_download);
        }

        // Only an "S" row reacts to a click, opening its PDF when the context is a MainActivity.
        // The position captured here is replaced each time the view is rebound, because a new
        // listener is set.
        convertView.setOnClickListener(new View.OnClickListener() {
            DownloadTask task;

            @Override
            public void onClick(View v) {
                if (issueStatus.get(position).equals("S")) { //Already downloaded

                    if (context instanceof MainActivity) {
                        fragment.openPDF(currentIssueList.get(position).getIssueNo(), type);
                    }

                }

            }
        });

        vHolder.mDownloadImage.setOnClickListener(new View.OnClickListener() {
            DownloadTask task;

            @Override
            public void onClick(View v) {

                // if not download, switch to download once clicked.
                if (issueStatus.get(position).equals("W")) {

                    // This local fragment shadows the adapter's SectionFragment field inside this
                    // branch only; the "S" branch below still uses the field.
                    BookShelfFragment fragment = new BookShelfFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", type);
                    fragment.setArguments(bundle);

                    // Requires the adapter's context to be a FragmentActivity, otherwise the cast
                    // throws.
                    FragmentTransaction transaction = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.containerView, fragment);
                    transaction.commit();
                } else if (issueStatus.get(position).equals("S")) { //Already downloaded

                    if (context instanceof MainActivity) {
                        fragment.openPDF(currentIssueList.get(position).getIssueNo(), type);
                    }

                }

            }
        });
        return convertView;
    }

    private void finishDownload() {
        fragment.finishDownload();
    }

    /**
     * The weak reference lets a recycled or destroyed ImageView be collected while the download
     * runs. pos is fixed at creation and indexes currentIssueList.
     */
    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Holds the ImageView weakly so it can be collected while the download runs.
         */
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Index into currentIssueList, compared with the ImageView's tag when the result arrives.
         */
        private int pos;

        public ImageDownloaderTask(ImageView imageView, int pos) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.pos = pos;
        }

        /**
         * Reads the whole response into memory in 4096-byte chunks, then decodes it. Returns null
         * when cancelled, on an IOException, or when BitmapFactory cannot decode the bytes.
         */
        @Override
        // Actual download method, run in the task thread
        protected Bitmap doInBackground(String... params) {
            // params comes from the execute() call: params[0] is the url.
            InputStream in = null;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per chunk, so cancellation stops the read mid-stream.
                    if (isCancelled()) {
                        return null;
                    }

                    out.write(buffer, 0, count);
                }

                byte[] data = out.toByteArray();
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the stream on every path, including the early return on cancellation.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        //Once the image is downloaded, associates it to the imageView
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Drops a result that arrives after cancellation, so it is neither shown nor cached.
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    // getView tags the view with the position it currently shows. Example: a task
                    // for pos 3 whose view has been rebound to position 10 sees sameRow false, so
                    // it neither sets the bitmap nor shows the placeholder on that row.
                    boolean sameRow = Integer.valueOf(pos).equals(imageView.getTag());
                    if (bitmap != null) {
                        if (sameRow)
                            imageView.setImageBitmap(bitmap);
                        // Cached on the Issue even when the row has moved on, so the next bind of
                        // that position shows it without downloading.
                        currentIssueList.get(pos).setPImage(bitmap);

                    } else if (sameRow) {
                        // Set default image here
                        Drawable placeholder = imageView.getContext().getResources().getDrawable(R.drawable.launch_logo);
                        imageView.setImageDrawable(placeholder);
                    }
                    // Counted off only when the ImageView is still reachable.
                    itemCount--;
                }
            }

            // Example: two covers start and itemCount is 2; the first result brings it to 1, and
            // the second brings it to 0 and calls finishDownload.
            if (itemCount == 0) {
                finishDownload();
            }
        }
    }

    private Bitmap downloadBitmap(String url) {

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            URL ulrn = new URL(url);
            URLConnection con = ulrn.openConnection();
            con.connect();
            InputStream is = con.getInputStream();
            if (is == null) {
                return null;
            }
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Log.w("ImageDownloader", "Error downloading image from " + url);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * @param myDate, date as yyyyMMdd
     * @return date with format 2014年11月24日(一)
     */
    private String myDateFormat(String myDate) {
        // Parses a yyyyMMdd string and appends a weekday numeral in parentheses, so "20141124"
        // becomes "2014年11月24日(一)".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date myDateTmp = null;
        try {
            myDateTmp = sdf.parse(myDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String newDateString = new SimpleDateFormat("yyyy年MM月dd日").format(myDateTmp);
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(myDateTmp);
        int dayOfWeek = myCal.get(Calendar.DAY_OF_WEEK);
        String result = null;
        // Monday through Saturday map to the numerals one through six, and Sunday maps to seven.
        if (Calendar.MONDAY == dayOfWeek) {
            result = "一";
        } else if (Calendar.TUESDAY == dayOfWeek) {
            result = "二";
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            result = "三";
        } else if (Calendar.THURSDAY == dayOfWeek) {
            result = "四";
        } else if (Calendar.FRIDAY == dayOfWeek) {
            result = "五";
        } else if (Calendar.SATURDAY == dayOfWeek) {
            result = "六";
        } else if (Calendar.SUNDAY == dayOfWeek) {
            result = "七";
        }

        return newDateString + "(" + result + ")";
    }


    /**
     * Treats an issue as downloaded when files/<type>/PDF/<issueNo> exists as a directory.
     * Example: with type "news" and issue "123", the path checked ends in "/news/PDF/123".
     */
    private boolean pdfDownloaded(String issueNo) {
        String path = context.getFilesDir().getAbsolutePath();

        File pdfIssueDir = new File(path + "/" + type + "/PDF/" + issueNo);
        return pdfIssueDir.isDirectory();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Rebuilds the flags after each data change so they follow the list's current size and
        // order.
        initStatus();
    }
}
