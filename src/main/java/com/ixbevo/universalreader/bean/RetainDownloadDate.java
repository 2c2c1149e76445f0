/*
 * Holds one retention choice for downloads: a label to show, a confirmation label, a number of
 * days, and a flag for deleting by release date.
 */
package com.ixbevo.universalreader.bean;

public class RetainDownloadDate {
	private String retainLabel, confirmLabel;
	private int days;
    /**
     * Defaults to false, and the three-argument constructor keeps it false.
     */
    private boolean deleteByReleaseDate = false;

	public RetainDownloadDate(String retainLabel, String confirmLabel, int days) {
		// Delegates to the four-argument constructor, so both paths set the same fields.
		this(retainLabel, confirmLabel, days, false);
	}

    public RetainDownloadDate(String retainLabel, String confirmLabel, int days, boolean deleteByReleaseDate) {
        this.retainLabel = retainLabel;
        this.confirmLabel = confirmLabel;
        this.days = days;
        this.deleteByReleaseDate = deleteByReleaseDate;
    }

    public String getRetainLabel() {
		return retainLabel;
	}

	public void setRetainLabel(String retainLabel) {
		this.retainLabel = retainLabel;
	}

	public String getConfirmLabel() {
		return confirmLabel;
	}

	public void setConfirmLabel(String confirmLabel) {
		this.confirmLabel = confirmLabel;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

    public boolean isDeleteByReleaseDate() {
        return deleteByReleaseDate;
    }

    public void setDeleteByReleaseDate(boolean deleteByReleaseDate) {
        this.deleteByReleaseDate = deleteByReleaseDate;
    }
}
