/*
 * Shows a bottom dialog that loads a questionnaire by the satisfaction_id and ulink_confid
 * arguments, builds one input view per question it can render, and posts the answers back.
 * queryQuestionnaire starts from onCreateView, and its response feeds showQuestions. showQuestions
 * fills questions and answerViews together, so submit can pair each question with its view through
 * readAnswer. Questions whose type or content cannot be built are left out of both lists, so they
 * are neither shown nor sent. After a successful submit the dialog closes first, and then any
 * lottery in the response goes to OnLotteryListener.
 */
package com.alvoria.phone.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.Feedback;
import com.alvoria.phone.model.Satisfaction;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播问卷（满意度调查）：参数 satisfaction_id（问卷 ID）、ulink_confid（直播 ID）。
 * 拉取问卷题目，按题型（1 单选、2 多选、3 分数、4 文本、5 星级）生成答题控件，提交到 answerSatisfaction。
 * 提交结果带有抽奖活动时交给 OnLotteryListener。
 */
public class QuestionnaireFragment extends DialogFragment {
    private static final String TAG = "QuestionnaireFragment";

    /**
     * Called only after a successful submit whose response data carries a non-empty activityId;
     * this class always passes auto as true.
     */
    public interface OnLotteryListener {
        void onQuestionnaireLottery(String lotteryId, String lotteryName, boolean auto);
    }

    /**
     * Window height in pixels, applied in onStart; 0 or less, as left by the no-arg constructor,
     * falls back to WRAP_CONTENT.
     */
    private int height;
    /**
     * Stays null with the no-arg constructor, and then lottery results from submit are ignored.
     */
    private OnLotteryListener onLotteryListener;
    private String satisfactionId;
    private String liveId;
    private TextView tvTitle;
    private LinearLayout llQuestions;
    /**
     * questions and answerViews are parallel lists: entry i of answerViews is the input view built
     * for entry i of questions, and both grow only in showQuestions.
     */
    private final List<Satisfaction> questions = new ArrayList<>();
    private final List<View> answerViews = new ArrayList<>();

    /**
     * Leaves height at 0 and no listener; the framework needs a no-argument constructor when it
     * recreates a fragment.
     */
    public QuestionnaireFragment() {
    }

    public QuestionnaireFragment(int height, OnLotteryListener listener) {
        this.height = height;
        this.onLotteryListener = listener;
    }

    @Override
    public int getTheme() {
        return R.style.CustomDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read before the query starts so the request carries both ids; without
        // arguments both stay null.
        if (getArguments() != null) {
            satisfactionId = getArguments().getString("satisfaction_id");
            liveId = getArguments().getString("ulink_confid");
        }
        View view = inflater.inflate(R.layout.fragment_questionnaire, container, false);
        tvTitle = view.findViewById(R.id.tv_questionnaire_title);
        llQuestions = view.findViewById(R.id.ll_questions);
        view.findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btn_submit).setOnClickListener(v -> submit());
        // The load starts as soon as the view exists; llQuestions is filled later from the
        // response.
        queryQuestionnaire();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            // For example, height 800 gives a full-width window 800 pixels high at the bottom,
            // while height 0 wraps the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.BottomDialogAnimation);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending load by its tag so a late response does not arrive after the views
        // are gone; the submit request has no tag and is not cancelled here.
        AsyncHttpUtil.cancelTag("queryQuestionnaire");
        super.onDestroyView();
    }

    /**
     * Sends type 3, the questionnaire id and the live id as destId; a JSONException while building
     * the body is only logged, and the request still goes out.
     */
    private void queryQuestionnaire() {
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("type", 3);
            reqObj.put("id", satisfactionId);
            reqObj.put("destId", liveId);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/associated/getSatisfaction")
                .addHeaderParam("Authorization", Config.getVmsToken()).reqObj(reqObj.toString())
                .tag("queryQuestionnaire").mainThread(true).build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String response) {
                        // A response that lands after the fragment has left its host is dropped,
                        // since getContext and getString need an attached fragment.
                        if (!isAdded()) return;
                        try {
                            JSONObject res = new JSONObject(response);
                            JSONArray data = res.optJSONArray("data");
                            // A non-zero code, missing data or an empty array shows the server
                            // message, or a default text when message is absent; the lists then
                            // stay empty, so submit just closes the dialog.
                            if (res.optInt("code") != 0 || data == null || data.length() == 0) {
                                ToastUtil.toast(getContext(), res.optString("message", "问卷不存在"));
                                return;
                            }
                            // Only the first questionnaire in the data array is used.
                            JSONObject questionnaire = data.getJSONObject(0);
                            String title = questionnaire.optString("name");
                            tvTitle.setText(TextUtils.isEmpty(title) ? getString(R.string.satisfaction_survey) : title);
                            JSONArray details = questionnaire.optJSONArray("satisfactionDetailList");
                            if (details != null) {
                                // The detail array is mapped to Satisfaction objects with Gson;
                                // when the list is missing, only the title is shown.
                                List<Satisfaction> list = JsonUtils.fromJson(details.toString(), new TypeToken<List<Satisfaction>>() {
                                }.getType());
                                showQuestions(list);
                            }
                        } catch (JSONException e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        if (isAdded()) {
                            ToastUtil.toast(getContext(), errorMsg);
                        }
                    }
                });
    }

    /**
     * For each question that createAnswerView can build, adds a subject label and then its answer
     * view; required questions get a leading asterisk. A question whose view is null is skipped
     * before either list grows, which keeps the two lists aligned.
     */
    private void showQuestions(List<Satisfaction> list) {
        if (list == null || llQuestions == null) return;
        for (Satisfaction question : list) {
            View answerView = createAnswerView(question);
            if (answerView == null) continue;
            TextView subject = new TextView(getContext());
            subject.setTextColor(Color.BLACK);
            subject.setText(question.getIsRequired() == 1 ? "* " + question.getSubject() : question.getSubject());
            subject.setPadding(0, 24, 0, 8);
            llQuestions.addView(subject);
            llQuestions.addView(answerView);
            questions.add(question);
            answerViews.add(answerView);
        }
    }

    /**
     * Builds the input view for one question from qesType and content, preselecting defaultValue.
     * It returns null for an unknown type or for content that is not valid JSON, and the caller
     * then drops the question.
     */
    private View createAnswerView(Satisfaction question) {
        String defaultValue = question.getDefaultValue() == null ? "" : question.getDefaultValue();
        try {
            switch (question.getQesType()) {
                case 1:
                case 2: {
                    boolean single = question.getQesType() == 1;
                    // Type 1 uses a RadioGroup so only one option stays checked; type 2 uses a
                    // plain LinearLayout of CheckBoxes so any number can be. Both give a vertical
                    // ViewGroup whose children are all CompoundButtons, which readAnswer casts
                    // them to.
                    LinearLayout group = single ? new RadioGroup(getContext()) : new LinearLayout(getContext());
                    group.setOrientation(LinearLayout.VERTICAL);
                    JSONArray options = new JSONArray(question.getContent());
                    // A default of "a,c" checks the options whose key is a or c; an empty default
                    // splits into one empty string, which matches only an option with an empty
                    // key.
                    List<String> defaults = Arrays.asList(defaultValue.split(","));
                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.getJSONObject(i);
                        String key = option.optString("key");
                        CompoundButton button = single ? new RadioButton(getContext()) : new CheckBox(getContext());
                        // Each button gets its own id before it is added; a RadioGroup uses child
                        // ids to know which button is checked.
                        button.setId(View.generateViewId());
                        button.setText(option.optString("value"));
                        button.setTag(key);
                        group.addView(button);
                        // For type 1 the RadioGroup clears an earlier checked button when a later
                        // default is checked, so at most one default stays selected.
                        button.setChecked(defaults.contains(key));
                    }
                    return group;
                }
                case 3: {
                    JSONObject range = new JSONObject(question.getContent());
                    // Missing keys fall back to min 20, max 100 and interval 20, which gives
                    // buttons 20, 40, 60, 80 and 100. An interval of 0 or less is raised to 1 so
                    // the loop always advances. Min 0, max 10, interval 3 gives 0, 3, 6 and 9, and
                    // 10 is never reached. If max is below min, no button is made.
                    int min = range.optInt("min", 20);
                    int max = range.optInt("max", 100);
                    int interval = Math.max(1, range.optInt("interval", 20));
                    RadioGroup group = new RadioGroup(getContext());
                    group.setOrientation(LinearLayout.HORIZONTAL);
                    for (int score = min; score <= max; score += interval) {
                        RadioButton button = new RadioButton(getContext());
                        button.setId(View.generateViewId());
                        button.setText(score + "分");
                        // The tag holds the bare score that readAnswer returns, while the visible
                        // text adds the unit suffix.
                        button.setTag(String.valueOf(score));
                        group.addView(button);
                        // The default must equal the score text exactly, e.g. "60".
                        button.setChecked(defaultValue.equals(String.valueOf(score)));
                    }
                    return group;
                }
                case 4: {
                    EditText editText = new EditText(getContext());
                    // Type 4 is free text, with the question description as the hint.
                    editText.setHint(question.getDescription());
                    editText.setMinLines(3);
                    editText.setGravity(Gravity.START | Gravity.TOP);
                    editText.setText(defaultValue);
                    return editText;
                }
                case 5: {
                    RatingBar ratingBar = new RatingBar(getContext());
                    // content is parsed as the star count, with 5 passed to NumberUtil.parseInt as
                    // its fallback, and the result is raised to at least 1; a step of 1 keeps
                    // ratings to whole stars.
                    ratingBar.setNumStars(Math.max(1, NumberUtil.parseInt(question.getContent(), 5)));
                    ratingBar.setStepSize(1);
                    ratingBar.setRating(NumberUtil.parseInt(defaultValue, 0));
                    // The bar sits in a LinearLayout at WRAP_CONTENT so it is not stretched to the
                    // row's width; readAnswer reads it back as child 0 of this wrapper.
                    LinearLayout wrapper = new LinearLayout(getContext());
                    wrapper.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    return wrapper;
                }
                default:
                    return null;
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "题目内容解析失败：" + question.getSubject());
            return null;
        }
    }

    /**
     * Reads the answer from the view createAnswerView built for the same question; the casts rely
     * on the pairing that showQuestions keeps. Types 1 to 3 join the tags of checked buttons with
     * commas in child order, so options a, b and c with a and c checked give "a,c". Text is
     * trimmed, and a rating of 0 gives an empty string, so an untouched required rating fails the
     * check in submit.
     */
    private String readAnswer(Satisfaction question, View view) {
        switch (question.getQesType()) {
            case 1:
            case 2:
            case 3: {
                StringBuilder result = new StringBuilder();
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    CompoundButton button = (CompoundButton) group.getChildAt(i);
                    if (button.isChecked()) {
                        result.append(result.length() > 0 ? "," : "").append(button.getTag());
                    }
                }
                return result.toString();
            }
            case 4:
                return ((EditText) view).getText().toString().trim();
            case 5:
                // The float rating is cut to an int; with step size 1 it already holds a whole
                // number.
                int rating = (int) ((RatingBar) ((ViewGroup) view).getChildAt(0)).getRating();
                return rating > 0 ? String.valueOf(rating) : "";
            default:
                return "";
        }
    }

    /**
     * Collects every answer, stops at the first required question left empty, then posts the
     * feedback to answerSatisfaction.
     */
    private void submit() {
        // With no questions loaded there is nothing to send, so the dialog just closes.
        if (questions.isEmpty()) {
            dismiss();
            return;
        }
        Feedback feedback = new Feedback();
        // The questionnaire key comes from the first question, falling back to the satisfaction_id
        // argument when that key is empty.
        String fkSatisfaction = questions.get(0).getFkSatisfaction();
        feedback.setFkSatisfaction(TextUtils.isEmpty(fkSatisfaction) ? satisfactionId : fkSatisfaction);
        feedback.setDestId(liveId);
        String userId = SpfUtils.getString("sp_userid", "");
        // A logged-in user id is preferred; otherwise the temporary id stored for this live is
        // used, or an empty string.
        feedback.setCreateUserId(!TextUtils.isEmpty(userId) ? userId : SpfUtils.getString("live_tmp_user_id_" + liveId, ""));
        String userName = SpfUtils.getString("ulink_name", "");
        // The same fallback applies to the name, but the temporary name key does not depend on the
        // live id.
        feedback.setCreateUserName(!TextUtils.isEmpty(userName) ? userName : SpfUtils.getString("live_tmp_user_name", ""));
        ArrayList<Feedback.ResultDetail> details = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            Satisfaction question = questions.get(i);
            Feedback.ResultDetail detail = new Feedback.ResultDetail();
            detail.setId(question.getId());
            detail.setQesType(question.getQesType());
            detail.setSubject(question.getSubject());
            detail.setContent(question.getContent());
            detail.setRequire(question.getIsRequired() == 1);
            // answerViews.get(i) is the view built for question i, because both lists were filled
            // together.
            detail.setResult(readAnswer(question, answerViews.get(i)));
            // Returns without sending and leaves the dialog open so the user can fill in the named
            // question; the details gathered so far are discarded and rebuilt on the next tap.
            if (detail.isRequire() && TextUtils.isEmpty(detail.getResult())) {
                ToastUtil.toast(getContext(), question.getSubject() + "是必填项！");
                return;
            }
            details.add(detail);
        }
        feedback.setResultDetailList(details);

        // The application context outlives this dialog, so the toasts in the callback still have a
        // context after dismissal or detach.
        final Context context = requireContext().getApplicationContext();
        String body;
        try {
            // Feedback is serialised with JsonUtils and then extended with the per-live token and
            // the terminal name, which Feedback has no fields for; a JSONException here stops
            // without sending a request.
            JSONObject obj = new JSONObject(JsonUtils.toJson(feedback));
            obj.put("token", SpfUtils.getString("live_token_" + liveId, ""));
            obj.put("terminalName", SpfUtils.getString("sp_ecm_terminal_name", ""));
            body = obj.toString();
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
            return;
        }
        // This request has no tag, so onDestroyView does not cancel it and its callback can run
        // after the dialog is gone.
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/associated/answerSatisfaction")
                .addHeaderParam("Authorization", Config.getVmsToken()).reqObj(body)
                .mainThread(true).build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String response) {
                        JSONObject res;
                        try {
                            res = new JSONObject(response);
                        } catch (JSONException e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                            return;
                        }
                        // A non-zero code shows the server message and keeps the dialog open for
                        // another try.
                        if (res.optInt("code") != 0) {
                            ToastUtil.toast(context, res.optString("message"));
                            return;
                        }
                        ToastUtil.toast(context, "感谢您的反馈");
                        // 先关闭问卷，抽奖才能自动弹出（问卷显示时不弹抽奖）
                        if (isAdded()) {
                            // dismissAllowingStateLoss is used because this callback can arrive
                            // after the host has saved its state, when a plain dismiss would
                            // throw.
                            dismissAllowingStateLoss();
                        }
                        JSONObject data = res.optJSONObject("data");
                        // A null data gives an empty id, so the listener is called, with auto
                        // true, only when data exists and holds a non-empty activityId.
                        String activityId = data != null ? data.optString("activityId") : "";
                        if (!TextUtils.isEmpty(activityId) && onLotteryListener != null) {
                            onLotteryListener.onQuestionnaireLottery(activityId, data.optString("activityName"), true);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        // On failure the error is shown and the dialog stays open, so the answers
                        // can be sent again.
                        ToastUtil.toast(context, errorMsg);
                    }
                });
    }
}
