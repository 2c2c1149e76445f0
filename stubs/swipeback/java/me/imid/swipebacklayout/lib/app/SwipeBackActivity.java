/*
 * STAND-IN for SwipeBackLayout's SwipeBackActivity, a library that can't be had here: only what
 * TTSLockScreenActivity uses. It is a plain Activity; the screen can't be swiped away, and back
 * is left to the subclass.
 */
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;

public class SwipeBackActivity extends Activity {
}
