/*
 * Base fragment for a grid of issues that decides, on each tap, whether to open, stop or download
 * an issue, based on its download status, login, network and server checks. Taps on issues that
 * are already downloaded go to a forced-update check (sections "freebies" and "lj") or a
 * service-plan check (other sections). Taps on other issues lead to a download dialog, a preview,
 * or the service-plan check. Each async check sets a global busy flag that the callbacks below
 * clear, and taps that arrive in between are ignored. A local broadcast receiver, alive from
 * onAttach to onDestroy, passes DownloadTask progress to updateProgress, which edits the matching
 * adapter item and redraws that row. Subclasses supply recyclerView, section and issueList, which
 * setupRecyclerView and setDownloadStatus read.
 */
package com.ixbevo.universalreader.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ixbevo.universalreader.Config;
import com.ixbevo.universalreader.DividerGridItemDecoration;
import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.activities.DeregisterActivity;
import com.ixbevo.universalreader.activities.MainActivity;
import com.ixbevo.universalreader.activities.MultiplePDFViewAct;
import com.ixbevo.universalreader.adapter.IssueAdapter;
import com.ixbevo.universalreader.api.ApiIssueUpdate;
import com.ixbevo.universalreader.event.LoginLogoutEvent;
import com.ixbevo.universalreader.event.PreviewEvent;
import com.ixbevo.universalreader.util.ConnectingServerUtil;
import com.ixbevo.universalreader.util.DownloadTask;
import com.ixbevo.universalreader.util.GAUtils;
import com.ixbevo.universalreader.util.Globals;
import com.ixbevo.universalreader.util.Network;
import com.ixbevo.universalreader.util.OpenJSON;
import com.ixbevo.universalreader.util.PDFStatus;
import com.ixbevo.universalreader.util.PDFUtil;
import com.ixbevo.universalreader.util.ServicePlan;
import com.ixbevo.universalreader.util.Utils;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseIssueFragment extends Fragment implements IssueAdapter.OnIssueItemClickListener,
        ServicePlan.AsyncResponse, ApiIssueUpdate.OnCheckIssueUpdateListener {

    protected static final String PARAM_SECTION = "section";

    protected View view;
    protected Globals globals;
    protected RecyclerView recyclerView;

    /**
     * Created in setupRecyclerView; its list, not issueList, is the one that updateProgress edits.
     */
    protected IssueAdapter issueAdapter;
    /**
     * Filled by subclasses; setDownloadStatus copies saved status and percent into these items.
     */
    protected List<Issue> issueList;
    private IntentFilter downloadFilter;
    /**
     * Registered in onAttach and unregistered in onDestroy, so it outlives the fragment's view.
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * Section key handed to IssueAdapter and used to look up saved download records.
     */
    protected String section;

    @Override
    public void onAttach(Context context) {
        // Globals and the receiver are set up here because createDownloadReceiver needs
        // getContext(), which is only available once the fragment is attached.
        super.onAttach(context);
        this.globals = Globals.getInstance();
        this.createDownloadReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles the return from DeregisterActivity, which processDeviceLimit starts with
        // request code 12; the issue it sends back opens at page 1 if its status is "Y", otherwise
        // the user is offered a download.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            Issue issue = (Issue) data.getSerializableExtra("issue");
            if (TextUtils.equals(issue.getStatus(), "Y")) {
                openNewspaper(issue, 1);
            } else {
                showDownloadDialog(issue);
            }
        }
    }

    /**
     * broadcast receiver for listen download pdf event from DownloadTask
     */
    private void createDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloadListener(intent);
            }
        };
        downloadFilter = new IntentFilter();
        // Only this action is heard, so DownloadTask has to broadcast this exact string for
        // progress to reach the list.
        downloadFilter.addAction("com.ixbevo.universalreader.DOWNLOAD_RESULT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, downloadFilter);
    }

    /**
     * set RecyclerView and IssueAdapter for inflater
     */
    protected void setupRecyclerView() {
        // Without a RecyclerView no adapter is made, and updateProgress and updateAdapter then
        // find issueAdapter null and do nothing.
        if (recyclerView == null)
            return;

        // Passing this as the listener routes taps on items back to onIssueItemClick.
        issueAdapter = new IssueAdapter(getContext(), section, this);
        recyclerView.setAdapter(issueAdapter);
        recyclerView.addItemDecoration(new DividerGridItemDecoration(getContext(), R.drawable.divider));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // to check if the device is a tablet
        if (getResources().getBoolean(R.bool.isTablet)) {
            // to check the orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                        getResources().getInteger(R.integer.numColumnsP)));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                        getResources().getInteger(R.integer.numColumnsL)));
            }
        } else {
            // Phones use the portrait column count in both orientations; only tablets switch to
            // numColumnsL in landscape.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(),
                    getResources().getInteger(R.integer.numColumnsP)));
        }
    }

    /**
     * Merges the saved download records for the given year and month into issueList, so issues
     * that are fully or partly downloaded show their status and percent. Issues are matched by
     * issue number alone, and items with no saved record keep their current values. Returns early
     * when either list is null or empty.
     */
    protected void setDownloadStatus(int year, int month) {
        if (issueList == null || issueList.size() == 0)
            return;

        List<Issue> downloadedIssueList = PDFStatus.getDownloadedIssueList(PDFStatus.getPDF(), section, year, month);
        if (downloadedIssueList == null || downloadedIssueList.size() == 0)
            return;

        for (Issue issue : issueList) {
            Issue downloadedIssue = checkIssueDownloaded(downloadedIssueList, issue);
            if (downloadedIssue != null) {
                issue.setStatus(downloadedIssue.getStatus());
                issue.setPercent(downloadedIssue.getPercent());
            }
        }


    }

    /**
     * Linear search that returns the first saved issue with the same issue number;
     * TextUtils.equals treats two nulls as equal, so two issues without a number also match.
     */
    private Issue checkIssueDownloaded(List<Issue> downloadedIssueList, Issue sectionIssue) {
        for (Issue downloadIssue : downloadedIssueList) {
            if (TextUtils.equals(downloadIssue.getIssueNo(), sectionIssue.getIssueNo())) {
                return downloadIssue;
            }
        }
        return null;
    }

    /**
     * implement IssueAdapter.OnIssueItemClickListener
     * handle when item click from adapter
     * @param issue a object contain single issue of the issue list
     */
    @Override
    public void onIssueItemClick(Issue issue) {
        // The busy flag is set before each ServicePlan or ApiIssueUpdate call and cleared by their
        // callbacks, so a second tap cannot start another check while one is still running.
        if (ConnectingServerUtil.isConnectingServer())
            return;

        //  Read specific pdf directly if the status is Y (done)
        String status = issue.getStatus();
        // "Y" is set on unzip_success and "D" marks a download in progress; anything else, whether
        // blank, null or "P", counts as not yet downloaded.
        if (TextUtils.equals(status, "Y")) {
            handleDownload(issue);
        } else if (TextUtils.equals(status, "D")) {
            handleDownloading(issue);
        } else {
            handleUnDownload(issue);
        }
    }

    /**
     * A tap on a downloading issue removes its task with status "P", the same status
     * updateProgress gives to cancelled downloads, so the next tap offers the resume prompt.
     */
    private void handleDownloading(Issue issue) {
        DownloadTask.getInstance(getContext()).removeTask(issue, "P");
    }

    /**
     * Free sections and partly downloaded ("P") issues go straight to the download dialog. In
     * other sections, guests get a preview, while logged-in users go through the service-plan
     * check with action "1", whose result comes back through the callbacks.
     */
    private void handleUnDownload(Issue issue) {
        if (TextUtils.equals(issue.getSection(), "freebies") ||
                TextUtils.equals(issue.getSection(), "lj") ||
                issue.getStatus().equals("P")) {
            showDownloadDialog(issue);
        } else {
            if (!globals.getIsLogin()) {
                EventBus.getDefault().post(new PreviewEvent(issue));
            } else {
                ConnectingServerUtil.setConnectingServer(true);
                checkServicePlan(issue, "1");
            }
        }
    }

    /**
     * Path for downloaded issues. Free sections or a logged-in user may go on: offline, the PDF
     * opens at once without any check; online, free sections check for a forced update and other
     * sections check the service plan with action "2". Guests in paid sections are asked to log
     * in.
     */
    public void handleDownload(Issue issue) {
        // check login
        if (TextUtils.equals(issue.getSection(), "freebies") ||
                TextUtils.equals(issue.getSection(), "lj") ||
                globals.getIsLogin()) {
            if (Network.isConnected()) {
                if (TextUtils.equals(issue.getSection(), "freebies") ||
                        TextUtils.equals(issue.getSection(), "lj")) {
                    ConnectingServerUtil.setConnectingServer(true);
                    checkForceUpdate(issue);
                } else {
                    ConnectingServerUtil.setConnectingServer(true);
                    checkServicePlan(issue, "2");
                }
            } else {
                openPDF(issue);
            }
        } else {
            // The dialog needs a Context, so nothing is shown once the fragment is detached.
            if (!isAdded())
                return;
            showLoginMessageDialog(getContext().getString(R.string.loginFirst));
        }
    }

    /**
     * check the service plan for the issue with the saved login token
     * @param issue a object contain single issue of the issue list
     * @param userAction the action that perform by the user
     */
    private void checkServicePlan(Issue issue, String userAction) {
        String token = null;
        File statusJSON = new File(Config.statusJSONPath);
        try {
            JSONObject savedJSON = null;
            // The status file holds the saved login; with no file, or without LoginID or Token, no
            // check starts.
            if (statusJSON.exists()) {
                savedJSON = new OpenJSON(Config.statusJSONPath).read();
            }

            if (savedJSON != null) {
                if (savedJSON.has("LoginID") &&
                        savedJSON.has("Token")) {

                    token = savedJSON.getString("Token");
                    // Runs in the background; the result arrives through the callbacks below, and
                    // every one of them except processCheckForceUpdate clears the busy flag.
                    new ServicePlan(getContext(), this, token, issue, userAction).execute();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Without a saved token no check runs, so no callback will clear the busy flag.
        if (token == null)
            ConnectingServerUtil.setConnectingServer(false);
    }

    /**
     * Off Wi-Fi, the no-Wi-Fi warning is added in parentheses, giving
     * "<download_message>(<withoutwifi>)"; on Wi-Fi, the plain prompt is used.
     */
    private String getDownloadMessage() {
        String message = "";
        if (!Network.isConnectedToWifi()){
            String willWithoutWifiWarning = getResources().getString(R.string.download_message);
            String withoutWifiWarning = getResources().getString(R.string.withoutwifi);
            message = willWithoutWifiWarning + "(" + withoutWifiWarning + ")";
        }
        else
            message = getResources().getString(R.string.download_message);
        return message;
    }

    /**
     * Same as getDownloadMessage, but with the resume prompt, used for issues with status "P".
     */
    private String getResumeDownloadMessage() {
        String message = "";
        if (!Network.isConnectedToWifi()){
            String willWithoutWifiWarning = getResources().getString(R.string.resume_download_message);
            String withoutWifiWarning = getResources().getString(R.string.withoutwifi);
            message = willWithoutWifiWarning + "(" + withoutWifiWarning + ")";
        }
        else
            message = getResources().getString(R.string.resume_download_message);
        return message;
    }

    private void checkForceUpdate(Issue issue){
        ApiIssueUpdate updateApi = new ApiIssueUpdate(issue, this);
        // Runs on the thread-pool executor instead of the default serial one, so it does not queue
        // behind other AsyncTasks.
        updateApi.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for confirmation before downloading. The dialog cannot be dismissed by tapping outside
     * it: Yes logs an analytics event and calls downloadPDF, and Cancel does nothing.
     */
    private void showDownloadDialog(final Issue issue) {
        if (!isAdded())
            return;

        String message;
        if (issue.getStatus().equals("P"))
            message = getResumeDownloadMessage();
        else
            message = getDownloadMessage();
        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setMessage(message) //download message
                .setPositiveButton(getResources().getString(R.string.PostiveYesButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GAUtils.sendEvent("Download", "Description",
                                        issue.getDescription());
                                downloadPDF(issue);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.NegativeCancelButton), null)
                .show();
    }

    /**
     * Shows a server message with a single button. Pressing it opens the preview for previewIssue,
     * except in BookShelfFragment or when previewIssue is null, as with the timeout message.
     */
    private void showMessageDialog(final Issue previewIssue, String message) throws Resources.NotFoundException {
        if (!isAdded()) {
            return;
        }

        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.PostiveYesButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (previewIssue != null && !(BaseIssueFragment.this instanceof BookShelfFragment))
                                    processPreview(previewIssue);
                            }
                        })
                .show();
    }

    /**
     * Confirming posts a LoginLogoutEvent(true) for whichever component handles login.
     */
    private void showLoginMessageDialog(String message) {
        if (!isAdded()) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.PostiveYesButton),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EventBus.getDefault().post(new LoginLogoutEvent(true));
                            }
                        })
                .show();
    }

    /**
     * Offers a fresh copy of a downloaded issue. An optional update is skipped, and the local copy
     * opens, once the user has postponed it Config.getMaxOptionalUpdate() times for this product.
     * For example, with a limit of 3, three "later" presses bring the count to 3, and the next tap
     * opens directly because 3 >= 3.
     */
    private void showUpdateDialog(final Issue issue, final String timeStamp, final String forceUpdateTS, final boolean forceUpdate) throws Resources.NotFoundException {
        if (!isAdded())
            return;

        if (!forceUpdate) {
            if (Utils.getShowUpdateTimes(getContext(), issue.getProductId()) >= Config.getMaxOptionalUpdate()) {
                openPDF(issue);
                return;
            }
        }

        String updateNow = getResources().getString(R.string.updatenow);
        String updateLater = getResources().getString(R.string.updatelater);

        // A forced update reuses the Yes/Cancel labels.
        if (forceUpdate) {
            updateNow = getResources().getString(R.string.PostiveYesButton);
            updateLater = getResources().getString(R.string.NegativeCancelButton);
        }

        new AlertDialog.Builder(getContext())
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.updatemessage))
                .setPositiveButton(updateNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deletePDF receives a JSON object that maps the product id to
                        // "section,issueNo"; if put fails, the object is empty but is still
                        // passed.
                        JSONObject pdfIssue = new JSONObject();
                        try {
                            pdfIssue.put(issue.getProductId(), issue.getSection() + "," + issue.getIssueNo());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PDFUtil.deletePDF(pdfIssue);

                        if (timeStamp != null) {
                            // New timestamps are written to the issue before downloadPDF, so the
                            // new task carries them.
                            issue.setTimeStamp(timeStamp);
                        }

                        if (forceUpdateTS != null) {
                            issue.setForceUpdateTS(forceUpdateTS);
                        }

                        downloadPDF(issue);

                        // Accepting an update resets the postpone count for this product to zero.
                        Utils.setShowUpdateTimes(getContext(), issue.getProductId(), 0);
                    }
                })
                .setNegativeButton(updateLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A forced update cannot be put off: Cancel neither opens the outdated PDF
                        // nor adds to the count.
                        if (!forceUpdate) {
                            int times = Utils.getShowUpdateTimes(getContext(), issue.getProductId());
                            Utils.setShowUpdateTimes(getContext(), issue.getProductId(), times + 1);
                            openPDF(issue);
                        }
                    }
                })
                .show();
    }


    @Override
    public void forceUpdateAfterChecking(Issue issue, String timeStamp, String forceUpdateTS, boolean forceUpdate) {
        // Clears the busy flag before showing the dialog, so taps work again while it is open.
        ConnectingServerUtil.setConnectingServer(false);
        showUpdateDialog(issue, timeStamp, forceUpdateTS, forceUpdate);
    }

    @Override
    public void openPDFAfterChecking(Issue issue) {
        ConnectingServerUtil.setConnectingServer(false);
        openPDF(issue);
    }

    @Override
    public void processCheckForceUpdate(Issue issue) {
        // invoke forceUpate API
        ConnectingServerUtil.setConnectingServer(true);
        checkForceUpdate(issue);
    }

    @Override
    public void processDeviceLimit(String errorCode, String message1, String message2, Issue issue) {
        // The flag is cleared before the isAdded check, so a detached fragment does not leave
        // later taps blocked.
        ConnectingServerUtil.setConnectingServer(false);
        // The user may have left this list before the check ended.
        if (!isAdded()) return;
        // Assumes the host is MainActivity; nothing starts if DeregisterActivity is already in
        // front.
        Activity currentActivity = ((MainActivity) getActivity()).getCurrentActivity();
        if (!(currentActivity instanceof DeregisterActivity)) {
            Intent intent = new Intent(getContext(), DeregisterActivity.class);
            intent.putExtra("errorCode", errorCode);
            intent.putExtra("message1", message1);
            intent.putExtra("message2", message2);
            intent.putExtra("issue", issue);
            // SINGLE_TOP stops a second copy from being stacked, and request code 12 sends its
            // answer to onActivityResult.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 12);
        }
    }

    @Override
    public void processFinish(Issue issue) {
        // The plan check passed for an issue that is not downloaded, so the user is asked to
        // download it.
        ConnectingServerUtil.setConnectingServer(false);
        showDownloadDialog(issue);
    }

    @Override
    public void processErrorMessage(String message) {
        // Cleared before the isAdded check, so a detached fragment still releases the busy flag.
        ConnectingServerUtil.setConnectingServer(false);
        if (!isAdded()) return;
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void processPreview(Issue issue) {
        ConnectingServerUtil.setConnectingServer(false);
        // Posts the preview request for whichever component shows previews.
        EventBus.getDefault().post(new PreviewEvent(issue));
    }

    @Override
    public void processNoRight(Issue issue, String message) {
        ConnectingServerUtil.setConnectingServer(false);
        // The message dialog's Yes button offers this issue's preview.
        showMessageDialog(issue, message);
    }

    @Override
    public void processTimeout() {
        ConnectingServerUtil.setConnectingServer(false);

        if (!isAdded())
            return;

        // A null issue makes Yes simply close the dialog.
        showMessageDialog(null, getContext().getString(R.string.connectionfail));
    }

    @Override
    public void setLogin(Boolean login) {
        ConnectingServerUtil.setConnectingServer(false);
        // Marks the user as logged out in Globals, so the next tap on a paid issue asks for a
        // preview or login.
        globals.setIsLogin(false);
    }

    /**
     * open pdf in MultiplePDFViewAct, invoke reading newspaper
     *
     * @param issue a object contain single issue of the issue list
     */
    @Override
    public void openPDF(Issue issue) {
        ConnectingServerUtil.setConnectingServer(false);
        // The user may have left this list before the check ended.
        if (!isAdded()) return;
        // Skipped while DeregisterActivity is in front, so the reader does not open over the
        // device-limit screen.
        Activity currentActivity = ((MainActivity) getActivity()).getCurrentActivity();
        if (!(currentActivity instanceof DeregisterActivity)) {
            GAUtils.sendEvent("Open", "Description", issue.getDescription());
            openNewspaper(issue, 1);
        }
    }

    /**
     * Starts the reader with the "ReadNewspaper" action and the issue's number, section, RTL and
     * folio extras; every caller here passes page 1 as PAGECOUNT.
     */
    private void openNewspaper(Issue issue,int pageNo) {
        Intent intent = new Intent(getContext(), MultiplePDFViewAct.class);
        intent.setAction("ReadNewspaper");
        intent.putExtra("PAGECOUNT", pageNo);
        intent.putExtra("ISSUENO", issue.getIssueNo());
        intent.putExtra("SECTION", issue.getSection());
        intent.putExtra("ISRTL", issue.getIsRTL());
        intent.putExtra("FOLIO", issue.getFolio());
        startActivity(intent);
    }

    private void downloadPDF(Issue issue) {
        // Queues nothing when space is short; the dialog only offers a button that closes it.
        if (!checkUsableSpace()) {
            new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setMessage(R.string.insufficient_storage_space)// message
                    .setPositiveButton(getResources().getString(R.string.PostiveYesButton), null)
                    .show();
            return;
        }

        Issue previousTaskIssue;

        //  if cannot get issue from the JSON file,
        //  add the issue to downloadTask
        if (PDFStatus.getIssuePDF(issue.getSection(), issue.getProductId()) == null)
            previousTaskIssue = DownloadTask.getInstance(getContext()).addTask(issue);
        else {
            //status is blank
            if (TextUtils.isEmpty(issue.getStatus())) {
                // add issue to download task
                previousTaskIssue = DownloadTask.getInstance(getContext()).addTask(issue);
            } else {
                // update issue to the download task
                previousTaskIssue = DownloadTask.getInstance(getContext()).updateTask(issue);
            }
        }
        // Shows the state that DownloadTask returns right away, before the first progress
        // broadcast arrives; the returned issue must not be null.
        this.updateProgress("update_progressbar", previousTaskIssue.getProductId(),
                previousTaskIssue.getSection(), previousTaskIssue.getIssueNo(),
                previousTaskIssue.getPercent(), previousTaskIssue.getStatus());

    }

    private boolean checkUsableSpace() {
        // Threshold checked against Utils.getUsableSpace; below it, downloadPDF shows the
        // insufficient-storage dialog and returns.
        return Utils.getUsableSpace(getContext()) >= 209715200;
    }

    /**
     * handle the download result broadcast and update the matching issue
     *
     * @param data
     */
    public void downloadListener(Intent data) {
        // A null intent is ignored.
        if (data == null)
            return;

        String action = data.getStringExtra("ACTION");
        String productId = data.getStringExtra("PRODUCTID");
        String issueNo = data.getStringExtra("ISSUENO");
        String percent = data.getStringExtra("PCT");
        String section = data.getStringExtra("SECTION");
        // Broadcasts always report "D", so an update_progressbar broadcast marks the item as
        // downloading; the other actions ignore this status.
        updateProgress(action, productId, section, issueNo, percent, "D");
    }

    /**
     * Applies the action to every adapter item with the same product id, issue number and section:
     * update_progressbar sets percent and status, finish_download sets 100 percent, unzip_success
     * sets "Y", and unzip_unsuccess, network_error and cancel_by_user set "P". An unknown action
     * changes nothing but still redraws the matching row.
     */
    private void updateProgress(String action, String productId, String section, String issueNo, String pct, String status) {

        if (issueAdapter == null || issueAdapter.getIssueList() == null)
            return;

        // The adapter's own list, which hides the issueList field, so edits land on the items the
        // grid shows.
        List<Issue> issueList = issueAdapter.getIssueList();

        for (int i = 0; i < issueList.size(); i++) {

            Issue issue = issueList.get(i);
            if (TextUtils.equals(productId, issue.getProductId()) &&
                    TextUtils.equals(issueNo, issue.getIssueNo()) &&
                    TextUtils.equals(section, issue.getSection())) {
                if (TextUtils.equals(action, "update_progressbar")) {
                    issue.setPercent(pct);
                    issue.setStatus(status);
                } else if (TextUtils.equals(action, "finish_download")) {
                    issue.setPercent("100");
                }
                
                if (TextUtils.equals(action, "unzip_success")) {
                    issue.setStatus("Y");
                } else if (TextUtils.equals(action, "unzip_unsuccess")) {
                    issue.setStatus("P");
                } else if (TextUtils.equals(action, "network_error")) {
                    issue.setStatus("P");
                } else if (TextUtils.equals(action, "cancel_by_user")) {
                    issue.setStatus("P");
                }
                // Only matching rows are redrawn, not the whole grid.
                issueAdapter.notifyItemChanged(i);
            }
        }
    }

    public void updateAdapter() {
        // Redraws every row; does nothing before setupRecyclerView has created the adapter.
        if (issueAdapter != null)
            issueAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onAttach, so later broadcasts no longer reach
        // this fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }

    /**
     * Left empty here; subclasses may override it.
     */
    @Override
    public void onUpdateCheckBox() {}

}
