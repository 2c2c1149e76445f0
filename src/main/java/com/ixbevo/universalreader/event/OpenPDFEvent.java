/*
 * Event that carries one Issue, set when it is built and read back through getIssue.
 */
package com.ixbevo.universalreader.event;

import com.ixbevo.universalreader.Issue;

public class OpenPDFEvent {
    private Issue issue;

    public OpenPDFEvent(Issue issue) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }
}
