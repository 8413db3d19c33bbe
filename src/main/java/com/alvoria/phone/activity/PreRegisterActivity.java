/*
 * Runs a pre-registration questionnaire that must be completed before a live session opens.
 * initData reads a LiveInfo from the intent and asks the server whether this user's stored token
 * has already registered. If it has, the activity goes straight to LivingAcitivity; otherwise it
 * fetches the questions and adds one inflated row per question to llItems. Each row's EditText
 * holds its question id, required flag, type and chosen value as view tags, and choice questions
 * open a picker instead of accepting typed text. On the join button, getAnswer reads those tags
 * back from every row, checks the required answers and builds the JSON body that submitAnswer
 * posts; a success code then opens the live activity.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.ProvinceModel;
import com.alvoria.phone.model.Satisfaction;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.pickerview.pickerview.builder.OptionsPickerBuilder;
import com.alvoria.phone.view.pickerview.pickerview.view.OptionsPickerView;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;

import ecm.model.LiveInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function 预登记
 */
public class PreRegisterActivity extends BaseActivity {

    /**
     * qesType value for a single-choice question answered with a list picker. Its stored value is
     * the chosen option's integer key as a string.
     */
    private static final int QES_TYPE_SINGLE = 1;

    /**
     * qesType value for an area question answered with a three-level picker. Its stored value is
     * the codes joined by commas, which is just two commas until something is picked.
     */
    private static final int QES_TYPE_AREA = 6;

    private LiveInfo liveInfo;

    @BindView(R.id.tv_live_name)
    TextView tvLiveName;

    @BindView(R.id.ll_items)
    LinearLayout llItems;

    /**
     * Questions from getLiveRegister. This stays null until that call succeeds, and while it is
     * null getAnswer returns an empty string, which blocks submission.
     */
    private List<Satisfaction> questionList;

    /**
     * Id of the questionnaire, sent as fkSatisfaction.
     */
    private String questionListId;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_pre_register;
    }

    @Override
    public void initView() {
        ImmersionBar.with(this)
                .fullScreen(true)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    public void initData() {
        // Nothing can be queried without the live_info extra, so the activity shows an error toast
        // and closes.
        liveInfo = getIntent().getParcelableExtra("live_info");
        if (liveInfo != null) {
            checkIsFinishedPreRegister();
        } else {
            ToastUtil.toast(this, "数据异常");
            finish();
        }
    }

    @OnClick(R.id.btn_join_live)
    public void joinLive() {
        submitAnswer();
    }

    @OnClick(R.id.iv_back)
    public void onBack() {
        finish();
    }

    /**
     * Runs only when the server reports that registration is not yet done. It fills in the title
     * and starts loading the questions.
     */
    private void initDataInternal() {
        tvLiveName.setText(liveInfo.getSubject());
        queryLiveRegister(liveInfo.getId());
    }

    private void startLivingActivity() {
        // Reuses the incoming intent so its extras, including live_info, go on to the live screen.
        // finish then closes this screen.
        Intent intent = getIntent();
        intent.setClass(this, LivingAcitivity.class);
        intent.putExtra("finishedPreRegister", true);
        intent.putExtra("ulink_confid", liveInfo != null ? liveInfo.getId() : "");
        startActivity(intent);
        finish();
    }

    private void queryLiveRegister(String id) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getLiveRegister")
                .reqObj(object.toString())
                .mainThread(true)
                .build()
                .request(new StringRequestCallable() {
                    @Override
                    public void onSuccess(String responseInfo) {
                        try {
                            JSONObject object = new JSONObject(responseInfo);
                            // The form is built only for code 0 with a data object that holds
                            // satisfactionDetailList. Any other response, or a parse error, leaves
                            // the form empty and shows no message.
                            if (object.optInt("code") == 0) {
                                if (object.optJSONObject("data") != null &&
                                        object.optJSONObject("data").optJSONArray("satisfactionDetailList") != null) {
                                    JSONArray satisfactionDetailList = object.optJSONObject("data").optJSONArray("satisfactionDetailList");
                                    // The TypeToken gives the parser the full List<Satisfaction>
                                    // type, so each element is read as a Satisfaction.
                                    Type listType = new TypeToken<List<Satisfaction>>() {
                                    }.getType();
                                    questionListId = object.optJSONObject("data").optString("id");
                                    questionList = JsonUtils.fromJson(satisfactionDetailList.toString(), listType);
                                    initPreRegisterList(questionList);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(PreRegisterActivity.this, errorMsg);
                    }
                });
    }

    /**
     * Rows are added in list order. getAnswer later walks llItems by index and treats each child
     * as one of these rows.
     */
    private void initPreRegisterList(List<Satisfaction> list) {
        for (Satisfaction satisfaction : list) {
            View editext = createEdittext(satisfaction.getId(), satisfaction);
            llItems.addView(editext);
        }
    }

    private View createEdittext(String key, Satisfaction satisfaction) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_pre_register_editext, null, false);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        EditText etVale = view.findViewById(R.id.et_value);
        etVale.setHorizontallyScrolling(true);
        tvTitle.setText(satisfaction.getSubject());
        // These tags are the row's only state: getAnswer reads the key, required flag, type and
        // value back from them, and casts the required and type tags to int.
        etVale.setTag(R.id.tag_qes_key, key);
        etVale.setTag(R.id.tag_qes_require, satisfaction.getIsRequired());
        etVale.setTag(R.id.tag_qes_type, satisfaction.getQesType());
        etVale.setTag(R.id.tag_case_type, satisfaction.getCaseType());
        etVale.setHint(satisfaction.getSubject());
        // Choice questions become read-only fields that open a picker when clicked. Every other
        // type stays a normal text field, and its typed text is the answer.
        switch (satisfaction.getQesType()) {
            case QES_TYPE_SINGLE:
                etVale.setClickable(false);
                etVale.setFocusable(false);
                etVale.setFocusableInTouchMode(false);
                etVale.setKeyListener(null);
                initSingleChoiceView(etVale, satisfaction);
                break;
            case QES_TYPE_AREA:
                etVale.setClickable(false);
                etVale.setFocusable(false);
                etVale.setFocusableInTouchMode(false);
                etVale.setKeyListener(null);
                // An area question starts at two commas, which getAnswer treats as unanswered
                // until the picker writes real codes.
                etVale.setTag(R.id.tag_qes_value, ",,");
                queryProvinceList(etVale);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * Loads the province tree and attaches the picker only after the request succeeds. Until then
     * a click on the field does nothing, and if the request fails it stays that way with no
     * message.
     */
    private void queryProvinceList(final EditText view) {

        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getProvinceList")
                .mainThread(true)
                .responseType(new TypeToken<Result<List<ProvinceModel>>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result<List<ProvinceModel>>>() {
                    @Override
                    public void onSuccess(Result<List<ProvinceModel>> responseInfo) {
                        if (view != null) {
                            if (responseInfo.getData() != null) {
                                OptionsPickerView pickerView = initProvinceView(view, responseInfo.getData());
                                view.setOnClickListener(v -> {
                                    // Hides any open keyboard first so it does not cover the
                                    // picker.
                                    InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                    if (methodManager != null) {
                                        methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                    pickerView.show();
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                    }
                });
        // Runs as soon as the request is queued, before any response arrives, so the arrow icon
        // appears at once.
        view.setCompoundDrawables(null, null, getDrawableSimple(R.drawable.ic_arrow_down_gray), null);
    }

    /**
     * keys and values are parallel lists built from the question's content JSON, so picker index i
     * maps to keys.get(i) and values.get(i). For example, with content [{"key":3,"value":"Yes"}],
     * picking the first item shows Yes and sets the value tag to "3".
     */
    private void initSingleChoiceView(EditText view, Satisfaction satisfaction) {
        List<Integer> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // The callback captures keys and values, which are filled below before the picker can be
        // shown.
        OptionsPickerView pickerView = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            int key = keys.get(options1);
            String value = values.get(options1);
            view.setText(value);
            view.setTag(R.id.tag_qes_value, key + "");
        })
                .build();
        // A malformed content string is only logged, and the picker keeps whatever options were
        // read before the error.
        try {
            JSONArray content = new JSONArray(satisfaction.getContent());
            for (int i = 0; i < content.length(); i++) {
                JSONObject object = (JSONObject) content.get(i);
                keys.add(object.optInt("key"));
                values.add(object.optString("value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pickerView.setPicker(values);
        view.setOnClickListener(v -> {
            InputMethodManager methodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (methodManager != null) {
                methodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            pickerView.show();
        });
        view.setCompoundDrawables(null, null, getDrawableSimple(R.drawable.ic_arrow_down_gray), null);
    }

    /**
     * The callback builds display text and a comma-joined code from the three indexes. Picking
     * province P, city C and area A gives the text "P C A" and the code "P,C,A". A province with
     * no cities gives "P,,", and a city with no areas gives "P,C,".
     */
    private OptionsPickerView<ProvinceModel> initProvinceView(EditText view, List<ProvinceModel> provinceBeans) {
        OptionsPickerView pickerView = new OptionsPickerBuilder(this, (options1, options2, options3, v) -> {
            String tempStr = "";
            String tempCode = "";
            if (options1 >= 0) {
                tempStr = provinceBeans.get(options1).getName();
                tempCode = provinceBeans.get(options1).getCode() + ",";
                if (options2 >= 0 && provinceBeans.get(options1).getChildren() != null && provinceBeans.get(options1).getChildren().size() > options2) {
                    tempStr += " " + provinceBeans.get(options1).getChildren().get(options2).getName();
                    tempCode += provinceBeans.get(options1).getChildren().get(options2).getCode() + ",";
                    if (options3 >= 0 && provinceBeans.get(options1).getChildren().get(options2).getChildren() != null && provinceBeans.get(options1).getChildren().get(options2).getChildren().size() > options3) {
                        tempStr += " " + provinceBeans.get(options1).getChildren().get(options2).getChildren().get(options3).getName();
                        tempCode += provinceBeans.get(options1).getChildren().get(options2).getChildren().get(options3).getCode();
                    }
                } else {
                    tempCode += ",";
                }
            }
            view.setText(tempStr);
            view.setTag(R.id.tag_qes_value, tempCode);
        }).setTitleText("地区选择")
                .isRestoreItem(true)
                .build();

        // The picker needs a list at each level for every parent. A province without cities
        // therefore gets a one-item placeholder list with code -1 and an empty name. The callback
        // never reads these placeholders, because it indexes the children of provinceBeans
        // directly.
        List<List<ProvinceModel>> city = new ArrayList<>();
        for (ProvinceModel provinceModel : provinceBeans) {
            if (provinceModel.getChildren() == null || provinceModel.getChildren().size() == 0) {
                List<ProvinceModel> lsit = new ArrayList<>();
                lsit.add(new ProvinceModel("-1", ""));
                city.add(lsit);
            } else {
                city.add(provinceModel.getChildren());
            }
        }
        // Applies the same padding one level down for cities without areas, so the three levels
        // line up index by index with provinceBeans and city.
        List<List<List<ProvinceModel>>> area = new ArrayList<>();
        for (List<ProvinceModel> lists : city) {
            List<List<ProvinceModel>> addreList = new ArrayList<>();
            for (ProvinceModel provinceModel : lists) {
                if (provinceModel.getChildren() == null || provinceModel.getChildren().size() == 0) {
                    List<ProvinceModel> lsit = new ArrayList<>();
                    lsit.add(new ProvinceModel("-1", ""));
                    addreList.add(lsit);
                } else {
                    addreList.add(provinceModel.getChildren());
                }
            }
            area.add(addreList);
        }
        // All three levels are set at once, so the picker's options1, options2 and options3
        // indexes match provinceBeans, its children and their children.
        pickerView.setPicker(provinceBeans, city, area);
        return pickerView;
    }

    /**
     * Returns the request body. It returns an empty string when no questionnaire is loaded, or
     * null after showing a toast for the first required row left unanswered; submitAnswer treats
     * both as a signal to stop.
     */
    private String getAnswer() throws JSONException {
        if (questionList == null || TextUtils.isEmpty(questionListId)) {
            return "";
        }
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        object.put("loginType", 2);
        object.put("fkSatisfaction", questionListId);
        // The token is stored per live id, and an empty token is sent if none was saved.
        object.put("token", SpfUtils.getString("live_token_" + liveInfo.getId(), ""));

        for (int i = 0; i < llItems.getChildCount(); i++) {
            ViewGroup viewGroup = (ViewGroup) llItems.getChildAt(i);
            // Assumes the row layout has the EditText as its second child.
            EditText editText = (EditText) viewGroup.getChildAt(1);
            JSONObject item = new JSONObject();
            item.put("id", editText.getTag(R.id.tag_qes_key));
            item.put("result", "");
            //下拉框特殊处理
            int type = (int) editText.getTag(R.id.tag_qes_type);
            if (type == QES_TYPE_AREA ||
                    type == QES_TYPE_SINGLE) {
                // putOpt skips a null value, so a single choice that was never picked keeps the
                // empty result set above.
                item.putOpt("result", editText.getTag(R.id.tag_qes_value));
            } else {
                item.putOpt("result", editText.getText().toString());
            }

            int isRequired = (int) editText.getTag(R.id.tag_qes_require);
            if (isRequired == 1) {
                if (type == QES_TYPE_AREA ||
                        type == QES_TYPE_SINGLE) {
                    // A choice counts as unanswered when its tag is missing because nothing was
                    // picked, or is still two commas, the area default.
                    if (editText.getTag(R.id.tag_qes_value) == null || ",,".equals(editText.getTag(R.id.tag_qes_value))) {
                        ToastUtil.toast(this, editText.getHint() + "不能为空");
                        return null;
                    }
                } else {
                    if (editText.getText().toString().isEmpty()) {
                        ToastUtil.toast(this, editText.getHint() + "不能为空");
                        return null;
                    }
                }
            }
            array.put(item);
        }

        object.put("resultDetailList", array);
        return object.toString();
    }

    private Drawable getDrawableSimple(int resId) {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, getTheme());
        if (drawable != null) {
            // Bounds must be set because setCompoundDrawables draws nothing for a drawable that
            // has none.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        }
        return drawable;
    }

    /**
     * Decides whether to show the form. A failure closes the screen, since the form cannot be
     * decided without this answer.
     */
    private void checkIsFinishedPreRegister() {
        JSONObject object = new JSONObject();
        try {
            object.put("token", SpfUtils.getString("live_token_" + liveInfo.getId(), ""));// token
            object.put("destId", liveInfo.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/checkLiveRegister")
                .reqObj(object.toString())
                .mainThread(true)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(PreRegisterActivity.this, errorMsg);
                        PreRegisterActivity.this.finish();
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        //缓存临时昵称
                        SpfUtils.putString("live_tmp_user_name", responseInfo.getMessage());
                        // Code 1 means already registered and opens the live screen; any other
                        // code builds the form.
                        if (responseInfo.getCode() == 1) {
                            startLivingActivity();
                        } else {
                            initDataInternal();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(PreRegisterActivity.this, getString(R.string.loading));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Hides the dialog that onStart showed.
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Validation happens in getAnswer. A JSON error shows a toast, and an empty or null body stops
     * the submission without another message.
     */
    private void submitAnswer() {
        String answerResult = "";
        try {
            answerResult = getAnswer();
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.toast(this, "数据错误！");
            return;
        }
        if (TextUtils.isEmpty(answerResult)) {
            return;
        }
        // The request and its loading dialog share the tag answerLiveRegister.
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/answerLiveRegister")
                .tag("answerLiveRegister")
                .reqObj(answerResult)
                .responseClazz(Result.class)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .mainThread(true)
                .build()
                .request(new JsonRequestCallable<Result>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        ToastUtil.toast(PreRegisterActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        // Success here is code 0, unlike the check call, where code 1 means done.
                        // Any other code shows the server message and keeps the form open.
                        if (responseInfo.getCode() == 0) {
                            startLivingActivity();
                        } else {
                            ToastUtil.toast(PreRegisterActivity.this, responseInfo.getMessage());
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(PreRegisterActivity.this, getString(R.string.loading), "answerLiveRegister");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }
}
