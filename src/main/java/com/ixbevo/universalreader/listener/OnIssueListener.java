package com.ixbevo.universalreader.listener;

import com.ixbevo.universalreader.Issue;

/**
 * A page that lists issues: reloads its lists, shows the trash check boxes, opens an issue.
 */
public interface OnIssueListener {

    void onReload(boolean reloadData);

    void displayCheckBox();

    void prepareOpenPDF(Issue issue);
}
