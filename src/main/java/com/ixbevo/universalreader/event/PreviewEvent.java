package com.ixbevo.universalreader.event;

import com.ixbevo.universalreader.Issue;

/**
 * Asks for the preview of the issue's publication.
 */
public class PreviewEvent {
    private Issue issue;

    public PreviewEvent(Issue issue) {
        this.issue = issue;
    }

    public Issue getIssue() {
        return issue;
    }
}
