package com.dorrelio.dragons.util;

/**
 * The outcome of an in-app billing operation: the billing response code (0 is success) with a
 * message.
 */
public class IabResult {
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }

    int mResponse;
    String mMessage;
}
