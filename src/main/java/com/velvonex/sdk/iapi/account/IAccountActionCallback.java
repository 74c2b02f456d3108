package com.velvonex.sdk.iapi.account;

/**
 * Told when the account signs out from the SDK's side, such as from the user centre.
 */
public interface IAccountActionCallback {
    void onAccountLogout();
}
