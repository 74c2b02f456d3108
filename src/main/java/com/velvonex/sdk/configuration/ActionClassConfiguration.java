/*
 * Creates a new PayAction on each getPayAction call; PayAction keeps no fields, so instances share
 * state only through SharedPreferences.
 */
package com.velvonex.sdk.configuration;

import com.velvonex.sdk.framework.business.pay.PayAction;
import com.velvonex.sdk.iapi.pay.IPayAction;

/**
 * Hands out the SDK's action classes.
 */
public class ActionClassConfiguration {
    public static ActionClassConfiguration newInstance() {
        return new ActionClassConfiguration();
    }

    public IPayAction getPayAction() {
        return new PayAction();
    }
}
