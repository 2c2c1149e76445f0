package com.ixbevo.universalreader.fragment;

/**
 * Marks a settings sub-page that the back key leaves.
 */
public interface IBackFragment {
}
