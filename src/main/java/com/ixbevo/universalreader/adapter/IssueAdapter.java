/*
 * Binds a list of Issue objects to RecyclerView rows, each showing a cover image, date title,
 * issue number, product id and a download state taken from the issue's status code.
 * onBindViewHolder first sets defaults, then branches on status to show a size, a status label, a
 * progress bar or an install layout. After that it applies helpers whose order matters, because
 * later ones override visibility set earlier. Trash-marking mode is shared state held by the
 * IssueMarkingTrashManager singleton: it decides whether delete checkboxes appear, which issues
 * are checked, and whether row taps reach the listener.
 */
package com.ixbevo.universalreader.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbevo.universalreader.Issue;
import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.listener.OnFastClickListener;
import com.ixbevo.universalreader.util.IssueMarkingTrashManager;
import com.ixbevo.universalreader.util.PDFUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class IssueAdapter extends RecyclerView.Adapter<IssueAdapter.IssueViewHolder> {
    private Context context;
    private List<Issue> issueList;
    private String section;
    private OnIssueItemClickListener onIssueItemClickListener;

    public IssueAdapter(Context context, String section, OnIssueItemClickListener onIssueItemClickListener) {
        this(context, null, section, onIssueItemClickListener);
    }

    public IssueAdapter(Context context, List<Issue> issueList, String section,
                        OnIssueItemClickListener onIssueItemClickListener) {
        this.context = context;
        this.issueList = issueList;
        this.section = section;
        this.onIssueItemClickListener = onIssueItemClickListener;
    }

    @Override
    public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IssueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single, parent, false));
    }

    @Override
    public void onBindViewHolder(IssueViewHolder holder, int position) {
        // Every view state below is set on each bind, because RecyclerView reuses holders and a
        // recycled row would otherwise keep the previous issue's visibility, icon and checkbox
        // state.
        final Issue issue = issueList.get(position);
        holder.mTitle.setText(issue.getChineseDate());
        holder.mIssueNo.setText(issue.getIssueNo());
        holder.mProductId.setText(issue.getProductId());

        if (TextUtils.equals(issue.getFolio(), "daily")) {
            holder.mCoverMask.setVisibility(View.VISIBLE);
        } else {
            holder.mCoverMask.setVisibility(View.INVISIBLE);
        }

        // Hidden by default; updateMarkingDelete makes it visible again only for P or Y issues
        // while trashing is on.
        holder.mTrash.setVisibility(View.INVISIBLE);

        // Shown again here because showInstalling and updateUnDownloadState hide it, and this
        // holder may come from such a row.
        holder.mFileSize.setVisibility(View.VISIBLE);

        Picasso.with(context).load(issue.getSmallImageURL()).into(holder.mImage);

        String status = issue.getStatus();
        if (TextUtils.equals(status, "Y")) {
            // Issue is downloaded
            holder.mInstall.setVisibility(View.INVISIBLE);
            holder.mDownloadImage.setImageResource(R.drawable.icon_downloaded);
            holder.mCircleProgressBar.setVisibility(View.INVISIBLE);
            // The empty-string prefix turns whatever PDFUtil.getSize returns for this issue number
            // and section into text.
            holder.mFileSize.setText("" + PDFUtil.getSize(issue.getIssueNo(), issue.getSection()));

        } else {
            // Issue is not downloaded, then show the progress
            if (TextUtils.equals(status, "W")) {
                // Only W, P and D set a label here; a null or empty status is handled later by
                // updateUnDownloadState, which hides this field.
                holder.mFileSize.setText("等待下載");
            } else if (TextUtils.equals(status, "P")) {
                holder.mFileSize.setText("已暫停");
            } else if (TextUtils.equals(status, "D")) {
                holder.mFileSize.setText("下載中");
            }

            holder.mDownloadImage.setImageResource(R.drawable.icon_download);
            updateProgress(holder, issue);
        }

        updateDownloadIconState(holder, issue);
        updateMarkingDelete(holder, issue);

        // Must stay last: for an empty or null status it hides the install layout, progress bar
        // and size text, overriding whatever the branches above set.
        updateUnDownloadState(holder, issue);

        holder.itemView.setOnClickListener(new OnFastClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (onIssueItemClickListener == null) return;

                // While trashing mode is on, row taps do nothing; only the checkbox reacts.
                if (IssueMarkingTrashManager.getInstance().isOnTrashing()) {
                    return; // Not to response when "onTrashing"
                }

                onIssueItemClickListener.onIssueItemClick(issue);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so an adapter built with the three-argument constructor
        // shows no rows until setIssueList is called.
        return issueList == null ? 0 : issueList.size();
    }

    /**
     * Only replaces the reference; RecyclerView redraws only after the caller sends a notify call
     * such as notifyDataSetChanged.
     */
    public void setIssueList(List<Issue> issueList) {
        this.issueList = issueList;
    }

    private void updateUnDownloadState(IssueViewHolder holder, Issue issue) {
        // TextUtils.isEmpty treats null and "" alike, so both count as not downloaded and show
        // none of the download-progress views.
        if (TextUtils.isEmpty(issue.getStatus())) {
            holder.mInstall.setVisibility(View.INVISIBLE);
            holder.mCircleProgressBar.setVisibility(View.INVISIBLE);
            holder.mFileSize.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A missing or empty percent counts as 0. For example "45" shows the progress bar at 45 with
     * the label "45%", while "100" switches to the install layout instead.
     */
    private void updateProgress(IssueViewHolder holder, Issue issue) {
        int percent = 0;
        String percentStr = issue.getPercent();
        if (!TextUtils.isEmpty(percentStr)) {
            percent = Integer.parseInt(percentStr);
        }

        if (percent == 100) {
            showInstalling(holder);
        } else {
            showProgress(holder, percent);
        }
    }

    private void showInstalling(IssueViewHolder holder) {
        holder.mInstall.setVisibility(View.VISIBLE);
        holder.mCircleProgressBar.setVisibility(View.INVISIBLE);
        holder.mFileSize.setVisibility(View.INVISIBLE);
    }

    private void showProgress(IssueViewHolder holder, int percent) {
        holder.mCircleProgressBar.setVisibility(View.VISIBLE);
        holder.mInstall.setVisibility(View.INVISIBLE);

        holder.mProgressbar.setProgress(percent);
        holder.mProgressIndex.setText(percent + "%");
    }

    private void updateMarkingDelete(final IssueViewHolder holder, final Issue issue) {
        // Only P and Y issues take part in trash marking; others return here with the checkbox
        // still hidden from onBindViewHolder.
        if (!checkDownloadStatus(issue)) {
            return;
        }

        if (IssueMarkingTrashManager.getInstance().isOnTrashing()) {
            holder.mTrash.setVisibility(View.VISIBLE);
        } else {
            holder.mTrash.setVisibility(View.INVISIBLE);
        }

        // The checked state comes from the manager's marked set, not from the recycled checkbox,
        // so marks survive scrolling.
        if (IssueMarkingTrashManager.getInstance().checkMarkingOnTrash(issue)) {
            holder.mTrash.setChecked(true);
        } else {
            holder.mTrash.setChecked(false);
        }

        holder.mTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current mark from the manager rather than the checkbox, so each click
                // flips the stored state and forces the checkbox to match; an unmarked issue
                // becomes marked and is added to the manager.
                boolean setMarked = !IssueMarkingTrashManager.getInstance().checkMarkingOnTrash(issue);
                holder.mTrash.setChecked(setMarked);
                if (setMarked) {
                    IssueMarkingTrashManager.getInstance().addIssue(issue);
                } else {
                    IssueMarkingTrashManager.getInstance().removeIssue(issue);
                }
                onIssueItemClickListener.onUpdateCheckBox();
            }
        });
    }

    private void updateDownloadIconState(IssueViewHolder holder, Issue issue) {
        // In trashing mode the download icon is hidden for P and Y issues, the same ones that show
        // the trash checkbox; every other case shows it.
        if (IssueMarkingTrashManager.getInstance().isOnTrashing()) {
            if (checkDownloadStatus(issue)) {
                holder.mDownloadImage.setVisibility(View.INVISIBLE);
            } else {
                holder.mDownloadImage.setVisibility(View.VISIBLE);
            }
        } else {
            holder.mDownloadImage.setVisibility(View.VISIBLE);
        }
    }

    private boolean checkDownloadStatus(Issue issue) {
        // Status P or Y makes an issue eligible for trash marking and hides its download icon
        // while trashing.
        return TextUtils.equals(issue.getStatus(), "P") ||
                TextUtils.equals(issue.getStatus(), "Y");
    }

    public List<Issue> getIssueList() {
        return issueList;
    }

    public interface OnIssueItemClickListener {
        void onIssueItemClick(Issue issue);
        void onUpdateCheckBox();
    }

    class IssueViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mCircleProgressBar;
        private ImageView mCoverMask;
        private LinearLayout mDownloadIcon;
        private ImageView mDownloadImage;
        private TextView mFileSize;
        private ImageView mImage;
        private TextView mIssueNo;
        private TextView mProductId;
        private ProgressBar mProgressbar;
        private TextView mProgressIndex;
        private LinearLayout mInstall;
        private CheckBox mTrash;
        private TextView mTitle;
        private TextView mDescription;

        public IssueViewHolder(View itemView) {
            super(itemView);
            mCircleProgressBar = itemView.findViewById(R.id.layoutCircleProgressBar);
            mCoverMask = itemView.findViewById(R.id.cover_mask);
            mDownloadIcon = itemView.findViewById(R.id.layoutDownloadIcon);
            mDownloadImage = itemView.findViewById(R.id.DownloadIcon2);
            mFileSize = itemView.findViewById(R.id.textFileSize);
            mImage = itemView.findViewById(R.id.icon);
            mIssueNo = itemView.findViewById(R.id.issueNo);
            mProductId = itemView.findViewById(R.id.productid);
            mProgressbar = itemView.findViewById(R.id.progressBar2);
            mProgressIndex = itemView.findViewById(R.id.textProgressIndex);
            mInstall = itemView.findViewById(R.id.layoutInstallIcon);
            mTrash = itemView.findViewById(R.id.cb_delete);

            mTitle = itemView.findViewById(R.id.textTitle);
        }
    }
}
