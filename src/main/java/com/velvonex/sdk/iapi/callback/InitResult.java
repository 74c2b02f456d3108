/*
 * Carries nothing; the code 100 or 101 tells the outcome.
 */
package com.velvonex.sdk.iapi.callback;

public class InitResult {
}
