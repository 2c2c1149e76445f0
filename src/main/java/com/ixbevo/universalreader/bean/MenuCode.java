/*
 * Names the menu code strings used across the app as constants, along with the list of codes whose
 * issues are downloadable.
 */
package com.ixbevo.universalreader.bean;

import java.util.ArrayList;
import java.util.List;

public class MenuCode {
    public static final String BOOKS = "books";
    public static final String FREEBIES = "freebies";
    public static final String DOWNLOAD = "download";
    public static final String FEEDBACK = "feedback";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String SETTINGS = "settings";
    public static final String FAQ = "faq";
    public static final String ABOUTUS = "aboutus";
    public static final String GUIDE = "guide";

    public static final String DAILY = "daily";
    public static final String LJ = "lj";
    public static final String HKEJ = "hkej";

    public static final String SPECIALS = "specials";
    public static final String MONTHLY = "monthly";

    public static final String OFFLINE = "offline";

    /**
     * Filled once when the class loads with daily, lj, specials and monthly in that order; hkej
     * and the other codes are not in it.
     */
    public static final List<String> DOWNLOAD_ISSUE = new ArrayList<String>();

    static {
        DOWNLOAD_ISSUE.add(DAILY);
        DOWNLOAD_ISSUE.add(LJ);
        DOWNLOAD_ISSUE.add(SPECIALS);
        DOWNLOAD_ISSUE.add(MONTHLY);
    }
}
