/*
 * Keeps one process-wide list of issues marked for deletion, keyed by product ID, plus a separate
 * trashing-mode flag. addIssue, removeIssue and checkMarkingOnTrash all compare getProductId()
 * with TextUtils.equals, so two issues count as the same when their IDs are equal or both null.
 * The flag is only stored and is not tied to the list.
 */
package com.ixbevo.universalreader.util;

import android.text.TextUtils;

import com.ixbevo.universalreader.Issue;

import java.util.ArrayList;
import java.util.List;

public class IssueMarkingTrashManager {
    private List<Issue> deletingIssueList = new ArrayList<Issue>();
    private boolean onTrashing = false;

    public void setOnTrashing(boolean onTrashing) {
        this.onTrashing = onTrashing;
    }

    public boolean isOnTrashing() {
        return onTrashing;
    }

    /**
     * 添加issue到list
     * @param issue
     */
    public void addIssue(Issue issue) {
        boolean isChecked = false;
        for (Issue deleteIssue : deletingIssueList) {
            // A match stops the scan and the new issue is skipped. The list therefore holds at
            // most one entry per product ID, as long as it is changed only through this method.
            if (TextUtils.equals(issue.getProductId(), deleteIssue.getProductId())) {
                isChecked = true;
                break;
            }
        }

        if (!isChecked) {
            deletingIssueList.add(issue);
        }
    }

    /**
     * 移除指定issue
     * @param issue
     */
    public void removeIssue(Issue issue) {
        Issue selectedIssue = null;
        for (Issue deleteIssue : deletingIssueList) {
            if (TextUtils.equals(issue.getProductId(), deleteIssue.getProductId())) {
                // The loop does not break, so the last match is the one removed. An issue with no
                // match leaves the list unchanged.
                selectedIssue = deleteIssue;
            }
        }

        if (selectedIssue != null) {
            deletingIssueList.remove(selectedIssue);
        }
    }

    /**
     * 清空列表
     */
    public void clearIssue() {
        deletingIssueList.clear();
    }

    /**
     * 获取list中的数据
     * @return
     */
    public List<Issue> getDeletingIssueList() {
        // The live list is returned, so callers that change it bypass the duplicate check in
        // addIssue.
        return deletingIssueList;
    }

    /**
     * 检查issue是否已经加入删除列表
     * @param issue
     * @return
     */
    public boolean checkMarkingOnTrash(Issue issue) {
        for (Issue deleteIssue : deletingIssueList) {
            if (TextUtils.equals(issue.getProductId(), deleteIssue.getProductId())) {
                return true;
            }
        }

        return false;
    }

    private static IssueMarkingTrashManager instance = null;

    /**
     * Creates the single instance on the first call. The private constructor keeps other code from
     * making more.
     */
    public static IssueMarkingTrashManager getInstance() {
        if (instance == null) {
            synchronized (Object.class) {
                if (instance == null) {
                    instance = new IssueMarkingTrashManager();
                }
            }
        }
        return instance;
    }

    private IssueMarkingTrashManager() {}
}
