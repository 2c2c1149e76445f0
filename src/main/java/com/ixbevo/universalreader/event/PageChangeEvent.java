package com.ixbevo.universalreader.event;

/**
 * Asks to switch to the section with the given code and title.
 */
public class PageChangeEvent {
    private String section;
    private String title;

    public PageChangeEvent(String section, String title) {
        this.section = section;
        this.title = title;
    }

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }
}
