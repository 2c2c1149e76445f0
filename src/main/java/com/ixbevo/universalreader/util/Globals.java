/*
 * Keeps one lazily built instance whose login flag starts false and is read and set by callers.
 */
package com.ixbevo.universalreader.util;

/**
 * Holds the in-memory login flag for the running app.
 */
public class Globals {

    private static Globals instance;

    private boolean isLogin = false;

    /**
     * Synchronized so two first callers cannot each build and keep a separate instance.
     */
    public static synchronized Globals getInstance() {
        if (instance == null)
            instance = new Globals();
        return instance;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean getIsLogin() {
        return isLogin;
    }
}
