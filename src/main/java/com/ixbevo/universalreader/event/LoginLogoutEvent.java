package com.ixbevo.universalreader.event;

/**
 * Asks for the login screen (true) or the logout screen (false).
 */
public class LoginLogoutEvent {
    private boolean login;

    public LoginLogoutEvent(boolean login) {
        this.login = login;
    }

    public boolean isLogin() {
        return login;
    }
}
