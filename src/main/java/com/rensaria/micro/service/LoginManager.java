/*
 * Process-wide holder created eagerly as a singleton. The field is volatile, so a user set from
 * the bridge thread is seen by the UI thread without locking; setting null logs the user out.
 */
package com.rensaria.micro.service;

/**
 * Holds the signed-in user for the whole process; null when nobody has logged in.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private volatile UserInfo userInfo;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
