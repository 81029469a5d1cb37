package com.mycard.pay;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the MyCard payment SDK (a billing service, not rebuilt). It starts the pay screen
 * for result with the authcode and the sandbox flag. Nothing here pays: a payment counts only as
 * RESULT_OK whose data carries EXTRA_PAY_RESULT, which only a test's own result gives.
 */
public final class MyCardPay {
    public static final int REQUEST_CODE = 9999;
    public static final String ACTION_PAY = "com.mycard.pay.PAY";
    public static final String EXTRA_AUTHCODE = "authcode";
    public static final String EXTRA_SANDBOX = "sandbox";
    public static final String EXTRA_PAY_RESULT = "pay_result";

    private MyCardPay() {
    }

    public static void startPayActivityForResult(Activity activity, String authcode, boolean sandbox) {
        Intent intent = new Intent(ACTION_PAY);
        intent.putExtra(EXTRA_AUTHCODE, authcode);
        intent.putExtra(EXTRA_SANDBOX, sandbox);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
