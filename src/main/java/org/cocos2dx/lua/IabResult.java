/*
 * Carries a billing response code and its message from IabHelper to its listeners; isSuccess holds
 * only for code 0.
 */
package org.cocos2dx.lua;

/**
 * The outcome of a billing operation: a response code (0 is success; Google Play's codes are
 * positive, the helper's own errors are negative) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		// Code -1005 with message "User canceled." prints as "IabResult: User canceled. (response:
		// -1005)".
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
