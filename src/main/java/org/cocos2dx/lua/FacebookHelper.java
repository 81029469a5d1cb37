/*
 * Bridges native game code to the Facebook SDK for login and for link or photo sharing. commonCall
 * dispatches a JSON request by its strFuncName. Each handler posts its SDK work to the handler and
 * returns a status object at once. The real outcome reaches native code later through
 * commonCallback, as FacebookHelper_OnLoginResult or FacebookHelper_OnShareResult.
 * onMainActivityCreate must run first, because it sets the static activity, handler, dialog and
 * callback manager that the other methods read, and onActivityResult must forward activity results
 * so that the registered callbacks fire.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper
{
    private static final String TAG = "cocos";

    /**
     * Set by onMainActivityCreate; commonCallback casts it to AppActivity, so it must be one.
     */
    static private Activity mActivity = null;

    /**
     * Created in onMainActivityCreate and so bound to the looper of the thread that called it;
     * asyncRunOnUiThread runs all posted SDK work there.
     */
    static private Handler mHandler = null;

    static private ShareDialog shareDialog = null;

    /**
     * Shared by the share-dialog and LoginManager registrations; onActivityResult feeds it
     * results, and onMainActivityDestroy leaves it in place.
     */
    static private CallbackManager callbackManager = null;

    /**
     * Returns Handler.post's result, false if the looper is quitting; valid only between
     * onMainActivityCreate and onMainActivityDestroy, while mHandler is set.
     */
    static private boolean asyncRunOnUiThread( Runnable r ){
        return mHandler.post( r );
    }

    static public void onMainActivityCreate( Activity activity ){
        Log.i( TAG, "onMainActivityCreate" );
        mHandler = new Handler();
        mActivity = activity;

        // The second argument is the SDK's callback request-code offset. The SDK must be
        // initialised before the dialog and managers below are created.
        FacebookSdk.sdkInitialize( mActivity, 20000 );

        // One manager collects the results of both the share flow and the login flow registered
        // below.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog( mActivity );

        // 分享功能的回调
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Share outcomes reach native code as status success, cancel or error, the last
                // with the exception text as result; the request methods can add cannot.
                commonCallback("FacebookHelper_OnShareResult", buildCommonRet("success", null));
            }

            @Override
            public void onCancel() {
                commonCallback("FacebookHelper_OnShareResult", buildCommonRet("cancel", null));
            }

            @Override
            public void onError(FacebookException error) {
                commonCallback("FacebookHelper_OnShareResult", buildCommonRet("error", error.toString()));
            }
        });

        // 登录功能的回调
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token string becomes the result, so native code gets status success with the
                // token under result.
                String accessTokenString = loginResult.getAccessToken().getToken();

                commonCallback("FacebookHelper_OnLoginResult", buildCommonRet("success", accessTokenString));
            }

            @Override
            public void onCancel() {
                commonCallback("FacebookHelper_OnLoginResult", buildCommonRet("cancel", null));
            }

            @Override
            public void onError(FacebookException error) {
                // An authorization failure while a token is current logs that session out, so the
                // next Login starts without it; the error is still reported below.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                }

                commonCallback("FacebookHelper_OnLoginResult", buildCommonRet("error", error.toString()));
            }
        });
    }

    /**
     * After this, commonCallback only logs, and share tasks already queued return at once;
     * callbackManager is kept, so onActivityResult still forwards results.
     */
    static public void onMainActivityDestroy(){
        Log.i( TAG, "onMainActivityDestroy" );
        mActivity = null;
        mHandler = null;

        shareDialog = null;
    }

    /**
     * Moves delivery onto the GL thread and serialises args there. A null args, which
     * buildCommonRet returns on JSON failure, is sent as an empty string. With no activity, the
     * result is dropped after a warning.
     */
    static void commonCallback(final String funcName, final JSONObject args)
    {
        if( mActivity == null ) {
            Log.w(TAG, "FacebookHelper commonCallback Failed with mActivity == null, funcName:" + funcName + " args:" + args);
            return;
        }

        AppActivity activity = (AppActivity)mActivity;
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (args != null) {
                    AppActivity.nativeCommonCallToCpp(funcName, args.toString());
                } else {
                    AppActivity.nativeCommonCallToCpp(funcName, "");
                }
            }
        });
    }

    /**
     * Builds the reply shape used throughout: buildCommonRet("error", "x") gives
     * {"status":"error","result":"x"}, a null result omits the result key, and a throwing put
     * makes it return null.
     */
    private static JSONObject buildCommonRet(String status, Object result){
        JSONObject js = null;
        try
        {
            js = new JSONObject();
            js.put("status", status);

            if (result != null)
            {
                js.put("result", result);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "FacebookHelper, buildCommonRet:" + e.getMessage());
            js = null;
        }

        return js;
    }

    // 需要处理 FaceBook 登录及分享的回调, 否则回调无法触发
    static public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Results that arrive before onMainActivityCreate are ignored.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads every field on the calling thread, then posts the dialog work. The returned success
     * only means the task was queued; the share outcome comes later as
     * FacebookHelper_OnShareResult.
     */
    private static JSONObject requestShareLink(final JSONObject args) {
        // A null fallback leaves absent keys as null, and each null field below skips its builder
        // setter.
        final String contentUrl = args.optString("strContentUrl", null);
        final List<String> peopleIds = new ArrayList<String>();
        JSONArray ids = args.optJSONArray("tPeopleIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); ++i) {
                // Null entries are dropped; an absent or empty array leaves peopleIds empty, so
                // setPeopleIds is skipped.
                String one = ids.optString(i, null);
                if (one != null) {
                    peopleIds.add(one);
                }
            }
        }
        final String placeId = args.optString("strPlaceId", null);
        final String ref = args.optString("strRef", null);
        final String shareHashtag = args.optString("strShareHashtag", null);
        final String contentDescription = args.optString("strContentDescription", null);
        final String contentTitle = args.optString("strContentTitle", null);
        final String imageUrl = args.optString("strImageUrl", null);
        final String quote = args.optString("strQuote", null);

        asyncRunOnUiThread( new Runnable() {
            @Override
            public void run() {
                // onMainActivityDestroy may have cleared the dialog after this was queued.
                if (shareDialog == null) return;

                // 构造参数
                ShareLinkContent.Builder shareLinkContentBuilder = new ShareLinkContent.Builder();

                if (contentUrl != null)
                    shareLinkContentBuilder.setContentUrl(Uri.parse(contentUrl));

                if (!peopleIds.isEmpty())
                    shareLinkContentBuilder.setPeopleIds(peopleIds);

                if (placeId != null)
                    shareLinkContentBuilder.setPlaceId(placeId);

                if (ref != null)
                    shareLinkContentBuilder.setRef(ref);

                if (shareHashtag != null)
                    shareLinkContentBuilder.setShareHashtag(new ShareHashtag.Builder().setHashtag(shareHashtag).build());

                if (contentDescription != null)
                    shareLinkContentBuilder.setContentDescription(contentDescription);

                if (contentTitle != null)
                    shareLinkContentBuilder.setContentTitle(contentTitle);

                if (imageUrl != null)
                    shareLinkContentBuilder.setImageUrl(Uri.parse(imageUrl));

                if (quote != null)
                    shareLinkContentBuilder.setQuote(quote);

                ShareLinkContent shareLinkContent = shareLinkContentBuilder.build();

                // 是否可以分享
                if (ShareDialog.canShow(ShareLinkContent.class))
                {
                    // AUTOMATIC lets the SDK pick the share mode; the result arrives through the
                    // callback registered in onMainActivityCreate.
                    shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
                }
                else
                {
                    // 无法分享时的处理
                    FacebookHelper.commonCallback("FacebookHelper_OnShareResult", buildCommonRet("cannot", null));
                }
            }});

        return buildCommonRet("success", null);
    }

    /**
     * Captures the decor view's drawing cache and crops off the status bar, whose height is the
     * top of the visible frame. For example, on a 1080x1920 display with top 63, the bitmap is
     * 1080x1857 taken from y 63. It needs mActivity set and is called from the task posted by
     * requestSharePhotos.
     */
    private static Bitmap getScreen() {
        View view = mActivity.getWindow().getDecorView();
        view.buildDrawingCache();
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0,
                statusBarHeight, width, height - statusBarHeight);

        view.destroyDrawingCache();
        return bmp;
    }

    /**
     * Unlike requestShareLink, args is read inside the posted task on the handler thread. The
     * method returns success once the task is queued, and the outcome follows as
     * FacebookHelper_OnShareResult.
     */
    private static JSONObject requestSharePhotos(final JSONObject args) {
        asyncRunOnUiThread( new Runnable() {
            @Override
            public void run() {
                // onMainActivityDestroy may have cleared the dialog after this was queued.
                if (shareDialog == null) return;

                // 构造参数
                final String contentUrl = args.optString("strContentUrl", null);
                final List<String> peopleIds = new ArrayList<String>();
                JSONArray ids = args.optJSONArray("tPeopleIds");
                if (ids != null) {
                    for (int i = 0; i < ids.length(); ++i) {
                        String one = ids.optString(i, null);
                        if (one != null) {
                            peopleIds.add(one);
                        }
                    }
                }
                final String placeId = args.optString("strPlaceId", null);
                final String ref = args.optString("strRef", null);
                final String shareHashtag = args.optString("strShareHashtag", null);

                // SharePhoto 构造参数
                final List<SharePhoto> photos = new ArrayList<SharePhoto>();
                JSONArray photoArray = args.optJSONArray("tPhotos");
                if (photoArray != null) {
                    for (int i = 0; i < photoArray.length(); ++i) {
                        // Entries that are not JSON objects come back null and add no photo.
                        JSONObject onePhoto = photoArray.optJSONObject(i);
                        if (onePhoto != null) {
                            String base64BitmapData = onePhoto.optString("strBase64BitmapData", null);
                            byte[] bitmapByte = null;
                            if (base64BitmapData != null) {
                                bitmapByte = android.util.Base64.decode(base64BitmapData, android.util.Base64.DEFAULT);
                            }

                            String imageUrl = onePhoto.optString("strImageUrl", null);
                            boolean userGenerated = onePhoto.optBoolean("bUserGenerated", false);

                            // Source priority: decoded strBase64BitmapData first, then
                            // strImageUrl, and with neither a screenshot from getScreen. So
                            // {"strImageUrl":"u"} shares by URL and {} shares the current screen.
                            SharePhoto.Builder builder = new SharePhoto.Builder();
                            if (bitmapByte != null) {
                                builder.setBitmap(BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length));
                            } else if ( imageUrl != null ) {
                                Log.d(TAG, "SharePhotos, imageUrl:" + imageUrl);
                                builder.setImageUrl(Uri.parse(imageUrl));
                            } else {
                                builder.setBitmap(getScreen());
                            }

                            // bUserGenerated defaults to false when absent.
                            builder.setUserGenerated(userGenerated);

                            photos.add(builder.build());
                        }
                    }
                }

                SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
                if (contentUrl != null)
                    contentBuilder.setContentUrl(Uri.parse(contentUrl));

                if (!peopleIds.isEmpty())
                    contentBuilder.setPeopleIds(peopleIds);

                if (placeId != null)
                    contentBuilder.setPlaceId(placeId);

                if (ref != null)
                    contentBuilder.setRef(ref);

                if (shareHashtag != null)
                    contentBuilder.setShareHashtag(new ShareHashtag.Builder().setHashtag(shareHashtag).build());

                // An empty or absent tPhotos array adds no photos to the content.
                if (photos.size() > 0)
                    contentBuilder.addPhotos(photos);

                SharePhotoContent sharePhotoContent = contentBuilder.build();

                // 是否可以分享
                if (ShareDialog.canShow(SharePhotoContent.class))
                {
                    shareDialog.show(sharePhotoContent, ShareDialog.Mode.AUTOMATIC);
                }
                else
                {
                    // 无法分享时的处理
                    FacebookHelper.commonCallback("FacebookHelper_OnShareResult", buildCommonRet("cannot", null));
                }
            }});

        return buildCommonRet("success", null);
    }

    /**
     * Collects tPermissions on the handler thread and starts a read-permission login from
     * mActivity. It returns success once queued; the result arrives as
     * FacebookHelper_OnLoginResult, or as an error if the activity is gone by then.
     */
    private static JSONObject asyncLogin(final JSONObject args) {
        asyncRunOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    commonCallback("FacebookHelper_OnLoginResult", buildCommonRet("error", "mActivity == null"));
                } else {
                    List<String> permissionNeeds = new ArrayList<String>();
                    JSONArray permissionArray = args.optJSONArray("tPermissions");
                    if (permissionArray != null) {
                        // Null entries are skipped; with no array, an empty permission list is
                        // requested.
                        for (int i = 0; i < permissionArray.length(); ++i) {
                            String one = permissionArray.optString(i, null);
                            if (one != null) {
                                permissionNeeds.add(one);
                            }
                        }
                    }

                    LoginManager.getInstance().logInWithReadPermissions(mActivity, permissionNeeds);
                }
            }});

        return buildCommonRet("success", null);
    }

    /**
     * callInfo needs strFuncName and tArgs. For example,
     * {"strFuncName":"Login","tArgs":{"tPermissions":["email"]}} goes to asyncLogin and returns
     * {"status":"success"}. A missing key is logged and returns null, and so does an unknown name.
     */
    static public JSONObject commonCall(final JSONObject callInfo) {
        JSONObject retObj = null;
        try
        {
            final String funcName = callInfo.getString("strFuncName");
            final JSONObject args = callInfo.getJSONObject("tArgs");

            if (funcName.equals("ShareLink")) {
                retObj = requestShareLink(args);
            } else if (funcName.equals("SharePhotos")) {
                retObj = requestSharePhotos(args);
            } else if (funcName.equals("Login")) {
                retObj = asyncLogin(args);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "FacebookHelper, commonCallException:" + e.getMessage());
        }

        return retObj;
    }
}
