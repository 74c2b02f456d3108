package com.velvonex.sdk.bean;

/**
 * The game's own user, as the game reports it after its login.
 */
public class User {
    private String uid = "";
    private String name = "";
    private String sessionId = "";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
