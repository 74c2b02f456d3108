package com.velvonex.sdk.database.entity;

/**
 * The signed-in SDK account: the temp token is its session, the password its authorize code.
 */
public class Account {
    private final String uid;
    private final String userName;
    private final String tempToken;
    private final String password;

    public Account(String uid, String userName, String tempToken, String password) {
        this.uid = uid;
        this.userName = userName;
        this.tempToken = tempToken;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getTempToken() {
        return tempToken;
    }

    public String getPassword() {
        return password;
    }
}
