/*
 * A trash icon on the issue list that toggles a mark-for-delete mode. Its state lives in the
 * IssueMarkingTrashManager singleton, and the icon mirrors that mode. Each handleTrash call flips
 * the mode: leaving the mode with issues marked deletes their PDFs and reloads the list. The
 * listeners are told to reload and to refresh their checkboxes.
 */
package com.ixbevo.universalreader.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.ixbevo.universalreader.R;
import com.ixbevo.universalreader.listener.OnIssueListener;
import com.ixbevo.universalreader.listener.OnUsedSpaceChangeListener;
import com.ixbevo.universalreader.util.IssueMarkingTrashManager;
import com.ixbevo.universalreader.util.PDFUtil;

public class TrashButton extends AppCompatImageView {

    public TrashButton(Context context) {
        super(context);
    }

    public TrashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrashButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows or hides the button and always leaves trash mode with no issues marked and the icon
     * off, whether the button is shown or hidden.
     */
    public void onTrashButton(Boolean trashBtnVisibility) {

            setVisibility(trashBtnVisibility ? View.VISIBLE : View.INVISIBLE);
            IssueMarkingTrashManager.getInstance().clearIssue();
            IssueMarkingTrashManager.getInstance().setOnTrashing(false);
            updateTrashStatusIcon(false);
    }

    public void updateTrashStatusIcon(boolean trashIconFlag) {
        if (trashIconFlag) setImageResource(R.drawable.btn_trash_on);
        else setImageResource(R.drawable.btn_trash_off);
    }

    /**
     * Toggles trash mode and returns whether PDFs were deleted. For example, the first tap in
     * normal mode reloads with false and enters the mode with the icon on. A second tap with two
     * issues marked deletes both, reloads with true and leaves the mode with the icon off.
     */
    public Boolean handleTrash(OnIssueListener onIssueListener, OnUsedSpaceChangeListener onUsedSpaceChangeListener)  {
        boolean isRemove = false;
        boolean onTrashing = IssueMarkingTrashManager.getInstance().isOnTrashing();

        if(onTrashing) {
            // A tap in trash mode with nothing marked just reloads with false and leaves the mode.
            if (IssueMarkingTrashManager.getInstance().getDeletingIssueList().size() > 0) {
                isRemove = true;
                PDFUtil.deletePDF(IssueMarkingTrashManager.getInstance().getDeletingIssueList());
                IssueMarkingTrashManager.getInstance().clearIssue();
                if (onUsedSpaceChangeListener != null)
                    onUsedSpaceChangeListener.onUsedSpaceChange();
                if (onIssueListener != null) {
                    onIssueListener.onReload(isRemove);
                    // The storage-indicator broadcast is sent only when an issue listener was
                    // given, even though the files are deleted either way.
                    Intent intent = new Intent();
                    intent.setAction("update_storage_indicator");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            } else if (onIssueListener != null) {
                onIssueListener.onReload(isRemove);
            }
        } else if (onIssueListener != null) {
            onIssueListener.onReload(isRemove);
        }

        // The new mode is the opposite of the mode read at the start, so the icon is on exactly
        // when trash mode has just been entered.
        boolean isReload = !onTrashing;
        IssueMarkingTrashManager.getInstance().setOnTrashing(isReload);
        updateTrashStatusIcon(isReload);

        // Called after the mode flip, so the listener can show or hide checkboxes for the new
        // mode.
        if(onIssueListener!=null)
            onIssueListener.displayCheckBox();


        return isRemove;
    }
}
