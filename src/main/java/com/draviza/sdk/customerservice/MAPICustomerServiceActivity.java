/*
 * Runs the customer-service screen as two layouts in one activity: a question list with a submit
 * form, and a question detail with its replies. The two are switched by visibility rather than by
 * opening separate screens. Every server action goes through CustomerServiceApi, and on success it
 * reloads the affected list, while failures only toast. The loaded JSON arrays are kept in the
 * same order as their list adapters, so a tapped row's position indexes straight into them.
 * questionId ties the detail actions to the question that was last opened.
 */
package com.draviza.sdk.customerservice;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.CustomerServiceApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.customerservice.callback.DeleteCallback;
import com.draviza.sdk.customerservice.callback.QuestionCallback;
import com.draviza.sdk.customerservice.callback.QuestionDetailCallback;
import com.draviza.sdk.customerservice.callback.QuestionListCallback;
import com.draviza.sdk.customerservice.callback.ReplyListCallback;
import com.draviza.sdk.customerservice.callback.SubmitCallback;
import com.draviza.sdk.util.LoadingDialogManager;
import com.draviza.sdk.util.SdkPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer service for the stored user (SdkCore.openCustomerService opens it only when there is
 * one): the player's questions and a form for a new one; a tapped question opens with its replies,
 * where a reply can be sent, a tapped reply is rated with the stars shown, and the question deleted.
 * Back from a question returns to the list.
 */
public class MAPICustomerServiceActivity extends Activity {
    /**
     * Read once in onCreate; its token goes with every rating, and the whole user goes with
     * listing and deleting questions.
     */
    private MAPIUser user;
    /**
     * Replaced on every load and never edited in place, so it matches questionAdapter row for row.
     */
    private JSONArray questions = new JSONArray();
    /**
     * Kept in step with replyAdapter the same way, for reply taps.
     */
    private JSONArray replies = new JSONArray();
    /**
     * Id of the open question, set only when fetchQuestion succeeds; it is 0 until a question has
     * been opened, and loadReplies, sendReply and deleteQuestion all use it.
     */
    private long questionId;

    private View listLayout;
    private View detailLayout;
    private Spinner typeSpinner;
    private EditText contentEdit;
    private EditText replyEdit;
    private TextView questionText;
    private RatingBar ratingBar;
    private ArrayAdapter<String> questionAdapter;
    private ArrayAdapter<String> replyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbg_activity_customer_service);
        user = SdkPreferences.getCurrentUser(this);
        listLayout = findViewById(R.id.cs_list_layout);
        detailLayout = findViewById(R.id.cs_detail_layout);
        typeSpinner = findViewById(R.id.cs_question_type);
        contentEdit = findViewById(R.id.cs_question_content);
        replyEdit = findViewById(R.id.cs_reply_content);
        questionText = findViewById(R.id.cs_question_text);
        ratingBar = findViewById(R.id.cs_reply_rating);

        ListView questionList = findViewById(R.id.cs_question_list);
        questionAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        questionList.setAdapter(questionAdapter);
        questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openQuestion(questions.optJSONObject(position));
            }
        });
        ListView replyList = findViewById(R.id.cs_reply_list);
        replyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        replyList.setAdapter(replyAdapter);
        replyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reply's id comes from the JSON at the tapped position; optLong yields 0 when
                // the field is missing.
                long replyId = replies.optJSONObject(position).optLong("id");
                // The star count is truncated to an int, so 3.5 stars are sent as 3; no callback
                // is passed, so the toast follows right away whatever the request's outcome.
                CustomerServiceApi.getInstance().rateReply(MAPICustomerServiceActivity.this, replyId, (int) ratingBar.getRating(), user.getToken());
                toast(getString(R.string.bbg_cs_rated));
            }
        });
        findViewById(R.id.cs_question_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitQuestion();
            }
        });
        findViewById(R.id.cs_reply_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });
        findViewById(R.id.cs_question_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteQuestion();
            }
        });
        // The list loads once on create; after that it reloads only when a submit or delete
        // succeeds.
        loadQuestions();
    }

    @Override
    public void onBackPressed() {
        // Back from the detail only switches layouts and does not reload, so the list shows what
        // was last loaded.
        if (detailLayout.getVisibility() == View.VISIBLE) {
            showList();
        } else {
            super.onBackPressed();
        }
    }

    private void loadQuestions() {
        LoadingDialogManager.getInstance().showLoading(this);
        CustomerServiceApi.getInstance().listQuestions(this, user, new QuestionListCallback() {
            @Override
            public void onSuccess(JSONArray list) {
                // A null list counts as empty, and the adapter is rebuilt from scratch so that
                // rows and array positions stay aligned.
                questions = list == null ? new JSONArray() : list;
                questionAdapter.clear();
                for (int i = 0; i < questions.length(); i++) {
                    questionAdapter.add(questions.optJSONObject(i).optString("content"));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                toast(msg);
            }
        });
    }

    /** The question's type is its position in bbg_cs_question_types, counted from 1. */
    private void submitQuestion() {
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            toast(getString(R.string.bbg_tips_cs_content_empty));
            return;
        }
        String type = String.valueOf(typeSpinner.getSelectedItemPosition() + 1);
        // If no role has been reported yet, the role id, role name, zone id and zone name are all
        // sent as null.
        RoleInfo role = SdkPreferences.getRoleInfo(this);
        String roleId = role == null ? null : role.getRoleId();
        String roleName = role == null ? null : role.getRoleName();
        String serverId = role == null ? null : role.getZoneId();
        String serverName = role == null ? null : role.getZoneName();
        CustomerServiceApi.getInstance().submitQuestion(this, type, content, "", roleId, roleName, serverId, serverName, new SubmitCallback() {
            @Override
            public void onSuccess() {
                // Clearing the form and then reloading makes the new question appear from the
                // server's list.
                contentEdit.setText("");
                loadQuestions();
            }

            @Override
            public void onFailure(int code, String msg) {
                toast(msg);
            }
        });
    }

    private void openQuestion(final JSONObject question) {
        // The detail response is not read; its success only lets the screen switch, using the
        // content already in the list item.
        CustomerServiceApi.getInstance().fetchQuestion(this, question.optLong("id"), new QuestionDetailCallback() {
            @Override
            public void onSuccess() {
                // Setting the id inside success means a failed fetch leaves the previously open
                // question's id in place.
                questionId = question.optLong("id");
                questionText.setText(question.optString("content"));
                // Old replies are cleared before loading, so a slow or failed load never shows
                // another question's replies.
                replyAdapter.clear();
                listLayout.setVisibility(View.GONE);
                detailLayout.setVisibility(View.VISIBLE);
                loadReplies();
            }

            @Override
            public void onFailure(int code, String msg) {
                toast(msg);
            }
        });
    }

    /** A reply shows its text and, once rated, its stars. */
    private void loadReplies() {
        CustomerServiceApi.getInstance().fetchReplies(this, questionId, new ReplyListCallback() {
            @Override
            public void onSuccess(JSONArray list) {
                replies = list == null ? new JSONArray() : list;
                replyAdapter.clear();
                for (int i = 0; i < replies.length(); i++) {
                    JSONObject reply = replies.optJSONObject(i);
                    // A missing star reads as 0 and adds nothing; for example, content Thanks with
                    // star 4 shows as Thanks (4/5).
                    int star = reply.optInt("star");
                    replyAdapter.add(reply.optString("content") + (star > 0 ? " (" + star + "/5)" : ""));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                toast(msg);
            }
        });
    }

    private void sendReply() {
        String content = replyEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            toast(getString(R.string.bbg_tips_cs_content_empty));
            return;
        }
        // After a reply is posted, the input clears and the replies reload, so the new reply
        // appears.
        CustomerServiceApi.getInstance().postQuestionReply(this, questionId, content, new QuestionCallback() {
            @Override
            public void onSuccess() {
                replyEdit.setText("");
                loadReplies();
            }

            @Override
            public void onFailure(int code, String msg) {
                toast(msg);
            }
        });
    }

    private void deleteQuestion() {
        // Deleting returns to the list and reloads it, so the removed question disappears.
        CustomerServiceApi.getInstance().deleteQuestion(this, questionId, user, new DeleteCallback() {
            @Override
            public void onSuccess() {
                showList();
                loadQuestions();
            }

            @Override
            public void onFailure(int code, String msg) {
                toast(msg);
            }
        });
    }

    /**
     * Only toggles visibility; the arrays and adapters keep their contents.
     */
    private void showList() {
        detailLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
