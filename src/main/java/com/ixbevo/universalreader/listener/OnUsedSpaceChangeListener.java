/*
 * A no-argument callback that tells a listener the used storage space has changed.
 */
package com.ixbevo.universalreader.listener;

public interface OnUsedSpaceChangeListener {

    void onUsedSpaceChange();
}
