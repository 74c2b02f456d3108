/*
 * Answer of login and logout: the signed-in Account on login code 0, null for every other answer.
 */
package com.velvonex.sdk.iapi.callback;

import com.velvonex.sdk.database.entity.Account;

public class LoginResult {
    private final Account account;

    public LoginResult(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
