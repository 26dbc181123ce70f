/*
 * Wraps the customer-service HTTP calls: submitting, listing, fetching and deleting questions,
 * posting, listing and rating replies, and fetching credentials from the files-token URL. Each
 * method builds a URL from ApiUrls and a string parameter map, then sends it through HttpManager
 * with the user's access token. JSON replies are read as an envelope: code 0 means success, any
 * other code is passed to the caller's callback with the desc text. Some methods read the stored
 * user from SdkPreferences and stop early with code 510004; others take the user as an argument.
 * Several share the LoadingDialogManager dialog, showing or dismissing it around the request.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.draviza.sdk.SdkCore;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.customerservice.callback.CredentialsCallback;
import com.draviza.sdk.customerservice.callback.DeleteCallback;
import com.draviza.sdk.customerservice.callback.QuestionCallback;
import com.draviza.sdk.customerservice.callback.QuestionDetailCallback;
import com.draviza.sdk.customerservice.callback.QuestionListCallback;
import com.draviza.sdk.customerservice.callback.ReplyListCallback;
import com.draviza.sdk.customerservice.callback.SubmitCallback;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.ResourceUtils;
import com.draviza.sdk.util.SdkPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the one shared instance through getInstance; the class keeps no fields, so every
 * call stands alone.
 */
public class CustomerServiceApi {
    /**
     * Private so SingletonHolder holds the only instance.
     */
    private CustomerServiceApi() {
    }

    /**
     * The JVM initialises SingletonHolder on the first call here, so the instance is created
     * lazily and then reused.
     */
    public static CustomerServiceApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Posts reply text to a question with fromUser fixed to "0". With no stored user or an empty
     * user id it reports 510004 and the localized account-exception text, and sends nothing. It
     * does not show the loading dialog itself, but dismisses it on both outcomes, closing one the
     * caller may have opened.
     */
    public void postQuestionReply(final Activity activity, long complainId, String content, final QuestionCallback callback) {
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onFailure(510004, activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        String url = ApiUrls.getInstance().getReplicationsUrl();
        Map<String, String> params = new HashMap<>();
        // Concatenating with the empty string turns the long id into text, e.g. 42 becomes "42".
        params.put("questionId", "" +complainId);
        params.put("content", content);
        params.put("fromUser", "0");
        HttpManager.getInstance().postWithAccessToken(url, params, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialogManager.getInstance().dismissLoading();
                // The default of 1 makes a missing or non-numeric code a failure, e.g.
                // {"desc":"x"} gives onFailure(1, "x").
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Shows the loading dialog before the request and dismisses it on both outcomes. It asks only
     * for page 0 with up to 100 replies, so later replies are not fetched.
     */
    public void fetchReplies(final Activity activity, long questionId, final ReplyListCallback callback) {
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onFailure(510004, activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        LoadingDialogManager.getInstance().showLoading(activity);
        // The question id is appended straight to the path, e.g. base URL plus "42".
        String url = ApiUrls.getInstance().getReplicationUrl() +questionId;
        HashMap<String, String> param = new HashMap<>();
        param.put("pageNo", "0");
        param.put("pageSize", "100");
        HttpManager.getInstance().getWithAccessToken(url, param, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.d("ReplyResponse", response.toString());
                LoadingDialogManager.getInstance().dismissLoading();
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    // Code 110013 is replaced by the localized account-exception text with a
                    // "110013:" prefix; other codes keep the server desc.
                    if (code == 110013) {
                        callback.onFailure(110013, 110013 + ":" + activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
                    } else {
                        callback.onFailure(code, desc);
                    }
                } else {
                    // The "list" array is passed on as is, so the callback gets null when the
                    // field is absent.
                    JSONObject data = response.optJSONObject("data");
                    JSONArray list = data.optJSONArray("list");
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Posts with no parameters to the complaint URL plus the id; success only signals completion
     * and hands back none of the response data.
     */
    public void fetchQuestion(final Activity activity, final long questionId, final QuestionDetailCallback callback) {
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onFailure(510004, activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        LoadingDialogManager.getInstance().showLoading(activity);
        String url = ApiUrls.getInstance().getComplaintUrl() +questionId;
        HttpManager.getInstance().postWithAccessToken(url, null, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialogManager.getInstance().dismissLoading();
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    callback.onSuccess();
                }
            }
        });
    }


    //提交问题的回复评分
    public void rateReply(final Activity activity, long replyId, int rating, String token) {
        // The reply id goes both in the path and in the body next to the star value. This uses the
        // caller's token and the raw OkHttp Callback, so no result reaches the caller: failures
        // are dropped, and the response is logged, then closed to release its body and connection.
        String url = ApiUrls.getInstance().getReplicationUrl() + replyId;
        HashMap<String, String> param = new HashMap<>();
        param.put("replyId", String.valueOf(replyId));
        param.put("star", String.valueOf(rating));
        HttpManager.getInstance().putWithAccessToken(url, param, token, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("ReplyResponse", response.toString());
                response.close();
            }
        });
    }

    /**
     * Uses the given user, not the stored one, and asks for page 0 with up to 50 questions for the
     * game id from SdkCore. It dismisses the loading dialog on every outcome without showing it.
     */
    public void listQuestions(final Activity activity, MAPIUser user, final QuestionListCallback callback) {
        Map<String, String> param = new HashMap<>();
        param.put("gameId", SdkCore.defaultSdk().getGameId());
        param.put("userId", user.getId());
        param.put("pageNo", "0");
        param.put("pageSize", "50");
        String url = ApiUrls.getInstance().getComplaintsUrl();
        HttpManager.getInstance().getWithAccessToken(url, param, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                LoadingDialogManager.getInstance().dismissLoading();
                callback.onFailure(errCode, errMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialogManager.getInstance().dismissLoading();
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    // Same 110013 mapping as fetchReplies, so both lists report an account problem
                    // with the same text.
                    if (code == 110013) {
                        callback.onFailure(110013, 110013 + ":" + activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
                    } else {
                        callback.onFailure(code, desc);
                    }
                } else {
                    JSONObject data = response.optJSONObject("data");
                    JSONArray list = data.optJSONArray("list");
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Sends a DELETE with no parameters; the loading dialog is shown first and dismissed after the
     * callback on every path.
     */
    public void deleteQuestion(final Activity activity, long questionId, MAPIUser user, final DeleteCallback callback) {
        LoadingDialogManager.getInstance().showLoading(activity);
        String url = ApiUrls.getInstance().getComplaintUrl() + questionId;
        HttpManager.getInstance().deleteWithAccessToken(url, null, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
                LoadingDialogManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                    LoadingDialogManager.getInstance().dismissLoading();
                } else {
                    callback.onSuccess();
                    LoadingDialogManager.getInstance().dismissLoading();
                }
            }
        });
    }

    /**
     * Shows no loading dialog; success hands the "credentials" object inside "data" to the
     * callback.
     */
    public void fetchCredentials(final Activity activity, MAPIUser user, final CredentialsCallback callback) {
        String url = ApiUrls.getInstance().getFilesTokenUrl();
        HttpManager.getInstance().getWithAccessToken(url, null, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                // getJSONObject throws when "data" or "credentials" is missing, so credentials
                // stays null. The null check comes first, so {"code":0,"desc":"ok"} gives
                // onFailure(0, "ok").
                JSONObject credentials = null;
                try {
                    JSONObject data = response.getJSONObject("data");
                    credentials = data.getJSONObject("credentials");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (credentials == null) {
                    callback.onFailure(code, desc);
                } else if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    callback.onSuccess(credentials);
                }
            }
        });
    }

    /**
     * Posts a new question to the complaints URL with the device's OS version and model. It needs
     * a stored user with a non-empty id, or reports 510004, and shows no loading dialog.
     */
    public void submitQuestion(final Activity activity, String type, String content, String picUrl, String roleId, String roleName, String serverId, String serverName, final SubmitCallback callback) {
        MAPIUser user = SdkPreferences.getCurrentUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onFailure(510004, activity.getString(ResourceUtils.getStringId(activity, "bbg_tips_account_exception")));
            return;
        }
        String url = ApiUrls.getInstance().getComplaintsUrl();
        Map<String, String> params = new HashMap<>();
        // The four role and server fields are sent only when both roleId and serverId are
        // non-null; roleName and serverName go in as given, even if null.
        if (roleId != null && serverId != null) {
            params.put("roleId", roleId);
            params.put("roleName", roleName);
            params.put("serverId", serverId);
            params.put("serverName", serverName);
        }
        params.put("type", type);
        params.put("content", content);
        params.put("os", "android");
        params.put("osVersion", DeviceUtil.getSdkVersion());
        params.put("model", DeviceUtil.getModel());
        params.put("picUrl", picUrl);

        HttpManager.getInstance().postWithAccessToken(url, params, user.getToken(), new JsonCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                callback.onFailure(errCode, errMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                int code = response.optInt("code", 1);
                String desc = response.optString("desc");
                if (code != 0) {
                    callback.onFailure(code, desc);
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Holder for the lazily built singleton.
     */
    private static class SingletonHolder {
        private static final CustomerServiceApi INSTANCE = new CustomerServiceApi();
    }
}
