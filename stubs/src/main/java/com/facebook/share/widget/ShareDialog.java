package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/**
 * Stand-in for the Facebook SDK's share dialog (a sharing service, not rebuilt). show starts the
 * share screen for result under the SDK's request code offset + 1, with the content's fields as
 * extras; the screen answers RESULT_OK, RESULT_CANCELED, or EXTRA_ERROR.
 */
public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final String EXTRA_ERROR = "error";

    /**
     * Only AUTOMATIC exists here; the SDK also has NATIVE, WEB and FEED.
     */
    public enum Mode {
        AUTOMATIC
    }

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    private static int requestCode() {
        return FacebookSdk.getCallbackRequestCodeOffset() + 1;
    }

    /**
     * Always true here, whereas the SDK checks whether this content type can be shown.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(requestCode(), new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * mode is ignored.
     */
    public void show(ShareContent content, Mode mode) {
        mActivity.startActivityForResult(new Intent(ACTION_SHARE).putExtras(content.getFields()), requestCode());
    }
}
