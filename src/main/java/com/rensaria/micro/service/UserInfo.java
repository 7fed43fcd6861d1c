/*
 * Immutable value holding uid, nick and token exactly as given, so empty strings from missing JSON
 * keys pass through unchanged.
 */
package com.rensaria.micro.service;

public class UserInfo {

    private final String uid;
    private final String nick;
    private final String token;

    public UserInfo(String uid, String nick, String token) {
        this.uid = uid;
        this.nick = nick;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getNick() {
        return nick;
    }

    public String getToken() {
        return token;
    }
}
