package com.ixbevo.universalreader.util;

/**
 * A feedback form row: the text shown and its answer code ("title" for a heading row).
 */
public class Feedback {
    public String displayName;
    public String code;
}
