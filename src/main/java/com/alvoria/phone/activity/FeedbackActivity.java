/*
 * Builds a questionnaire form at runtime from a template fetched from the server, then posts the
 * user's answers back. The intent extra "FeedbackType" picks the mode: 1 is a conference
 * satisfaction survey, and any other value is a contact page that also loads a hotline number.
 * When the template arrives, initSatisfcationData fills the shared Feedback model with one result
 * entry per question, and initSatisfcationListView builds each question's views and records them
 * in viewList by question id. On submit, collectSatisfcation reads those views back into the same
 * Feedback entries, checks required answers and serializes the model for posting. initView reads
 * type, so it depends on initData having assigned it first.
 */
package com.alvoria.phone.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import api.model.Result;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.Feedback;
import com.alvoria.phone.model.Satisfaction;
import api.util.DensityUtil;
import com.alvoria.phone.utils.LanguageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.FlowLayout;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈界面
 */
public class FeedbackActivity extends BaseHeadActivity {
	/**
	 * Container that receives each question block, appended in the order the server lists the
	 * questions.
	 */
	@BindView(R.id.satisfaction)
	LinearLayout parent;
	@BindView(R.id.tv_consumer_hotline)
	TextView tvHotline;

	@BindView(R.id.btn_submit_satisfaction)
	Button btnSubmitSatisfaction;
	@BindView(R.id.group_consumer_hotline)
	Group groupConsumerHotline;

	/**
	 * Conference id when type is 1, otherwise tenant id; it is sent in the template query and
	 * stored as the feedback's destId.
	 */
	private String id;
	private int type;// 1：会议满意度调查 其他：联系我们
	private Feedback feedback;
	/**
	 * Maps a question id to the input views built for it. collectSatisfcation walks only this map,
	 * so a question with no entry here is never answered or validated. This covers unknown
	 * question types and score or list content that failed to parse.
	 */
	private HashMap<String, ArrayList<View>> viewList;

	@Override
	public void initView() {
		super.initView();
		// type is already set here, because initData reads it from the intent.
		setTitle(getString(type == 1 ? R.string.satisfaction_survey : R.string.contact_us));
		if (type == 1) {
			groupConsumerHotline.setVisibility(View.GONE);
		} else {
			// Only the contact page shows the hotline, so the dictionary lookup is skipped for
			// surveys.
			queryContactUs();
			groupConsumerHotline.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_feedback;
	}

	@Override
	public void initData() {
		feedback = new Feedback();
		viewList = new HashMap<>();
		// A missing extra falls back to 2, which means contact-us mode.
		type = getIntent().getIntExtra("FeedbackType", 2);
		id = getIntent().getStringExtra("ID");// 会议id或租户id
		querySatisfactionTemplate(type);
	}

	@OnClick(R.id.btn_submit_satisfaction)
	public void submitSatisfactionClick() {
		submitSatisfcation();
	}

	@OnClick(R.id.tv_consumer_hotline)
	public void callConsumerHotline(TextView textView) {
		String phone = textView.getText().toString();
		// A "转" split is checked before the "/" split, so it wins when both appear. For example,
		// "123转45" dials "123".
		String[] split1 = phone.split("转");
		String[] split2 = phone.split("/");
		if (split1.length >= 2) {
			phone = split1[0];
		} else if (split2.length >= 2) {
			phone = split2[0];
		}
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	protected void onBackClick() {
		super.onBackClick();
		// In survey mode, leaving this screen returns the user to the conference info screen.
		if (type == 1) {
			jump2ConferenceInfoActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The survey back key opens ConfInfoActivity and finishes, then still passes the event to
		// super's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && type == 1) {
			jump2ConferenceInfoActivity();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Only the template query is tagged, so it is the only request cancelled here; the contact
		// and submit requests are untagged.
		AsyncHttpUtil.cancelTag("querySatisfactionTemplate");
		super.onDestroy();
	}

	/**
	 * 查询满意度调查项
	 */
	private void querySatisfactionTemplate(int type) {
		JSONObject reqObj = new JSONObject();
		try {
			reqObj.put("type", type);
			// The id key depends on the mode, for example {"type":1,"conferenceId":id} for a
			// survey.
			reqObj.put(type == 1 ? "conferenceId" : "tenantId", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/associated/getSatisfaction")
				.addHeaderParam("Authorization", Config.getVmsToken()).reqObj(reqObj.toString()).mainThread(true)
				.tag("querySatisfactionTemplate").build().request(new StringRequestCallable() {
					@Override
					public void onSuccess(String response) {
						try {
							JSONObject res = new JSONObject(response);
							// A code of 0 means success. Only the first element of data is read,
							// and its satisfactionDetailList holds the questions.
							if (res.optInt("code") == 0) {
								if (res.optJSONArray("data") != null) {
									JSONArray jsonArray = res.optJSONArray("data");
									if (jsonArray.length() > 0) {
										String str = ((JSONObject) jsonArray.get(0)).optJSONArray("satisfactionDetailList").toString();
										ArrayList<Satisfaction> datas = (ArrayList<Satisfaction>) JsonUtils.fromJson(str, new TypeToken<ArrayList<Satisfaction>>() {
										}.getType());
										// The model is filled before the views are built, and both
										// methods return early on an empty list.
										initSatisfcationData(datas);
										initSatisfcationListView(datas);
									}
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailed(int errorCode, String errorMsg) {

					}
				});
	}

	/**
	 * Creates one ResultDetail per question, carrying its id, type, subject, content and required
	 * flag. fkSatisfaction comes from the first question only. The creator fields come from
	 * SharedPreferences and default to empty strings.
	 */
	private void initSatisfcationData(ArrayList<Satisfaction> datas) {
		if (datas == null || datas.size() <= 0) {
			return;
		}
		feedback.setFkSatisfaction(datas.get(0).getFkSatisfaction());
		feedback.setDestId(id);
		feedback.setCreateUserId(SpfUtils.getString("sp_userid", ""));
		feedback.setCreateUserName(SpfUtils.getString("ulink_name", ""));
		ArrayList<Feedback.ResultDetail> resultList = new ArrayList<>();
		for (Satisfaction satisfaction : datas) {
			Feedback.ResultDetail resultDetail = new Feedback.ResultDetail();
			resultDetail.setId(satisfaction.getId());
			resultDetail.setQesType(satisfaction.getQesType());
			resultDetail.setSubject(satisfaction.getSubject());
			resultDetail.setContent(satisfaction.getContent());
			// Only an isRequired value of 1 marks a question as required; any other value leaves
			// it optional.
			resultDetail.setRequire(satisfaction.getIsRequired() == 1 ? true : false);
			resultList.add(resultDetail);
		}
		feedback.setResultDetailList(resultList);
	}

	private void initSatisfcationListView(ArrayList<Satisfaction> datas) {
		if (datas == null || datas.size() <= 0) {
			return;
		}
		// Enables submit and, in contact mode, adds a bold thank-you header before the questions.
		btnSubmitSatisfaction.setEnabled(true);
		if (type != 1) {
			TextView textView = new TextView(this);
			textView.setText(R.string.satisfaction_thanks);
			textView.setTextSize(16);
			textView.setTextColor(Color.BLACK);
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			parent.addView(textView);
			// The layout params exist only after addView, which assigns LinearLayout params from
			// parent; the margins are then changed in place.
			LinearLayout.LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
			layoutParams.leftMargin = DensityUtil.dp2px(this, 16);
			layoutParams.topMargin = DensityUtil.dp2px(this, 16);
		}
		for (Satisfaction satisfaction : datas) {
			createSatisfcationItem(satisfaction);
		}
	}

	private void createSatisfcationItem(Satisfaction satisfaction) {
		// Dispatches on question type: 5 star, 3 score, 1 single choice, 2 multiple choice, 4 free
		// text. Other values build nothing and add no viewList entry.
		switch (satisfaction.getQesType()) {
		case 5:
			createStarSatisfcationItem(satisfaction);
			break;
		case 3:
			createScoreSatisfcationItem(satisfaction);
			break;
		case 1:
			createSingleListSatisfcationItem(satisfaction);
			break;
		case 2:
			createMultiListSatisfcationItem(satisfaction);
			break;
		case 4:
			createEdittextSatisfcationItem(satisfaction);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds a title row only when showSubject is 1 and the subject is non-empty. Required questions
	 * get a red "*" before the text.
	 */
	private void addTitle(LinearLayout layout, Satisfaction satisfaction) {
		// 显示标题
		if (satisfaction.getShowSubject() == 1 && !TextUtils.isEmpty(satisfaction.getSubject())) {
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			// 是否必须填写
			if (satisfaction.getIsRequired() == 1) {
				TextView textView = new TextView(this);
				textView.setText("*");
				textView.setTextColor(Color.RED);
				linearLayout.addView(textView);
			}
			TextView textView = new TextView(this);
			textView.setText(satisfaction.getSubject());
			textView.setTextColor(Color.BLACK);
			linearLayout.addView(textView);
			layout.addView(linearLayout);
			// The bottom margin goes on the subject text view inside the row, not on the row
			// itself.
			LinearLayout.LayoutParams layoutParams = (LayoutParams) textView.getLayoutParams();
			layoutParams.bottomMargin = DensityUtil.dp2px(this, 16);
		}
	}

	/** 星级 */
	private void createStarSatisfcationItem(Satisfaction satisfaction) {
		LinearLayout layout = new LinearLayout(this);
		layout.setTag(satisfaction);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), 0);
		addTitle(layout, satisfaction);
		// content gives the number of stars, so "5" builds five stars; defaultValue preselects the
		// first N of them.
		int score = NumberUtil.parseInt(satisfaction.getContent());
		int defaultScore = NumberUtil.parseInt(satisfaction.getDefaultValue());
		LinearLayout linearLayout4 = new LinearLayout(this);
		layout.addView(linearLayout4);

		ArrayList<View> views = new ArrayList<>();
		for (int i = 0; i < score; i++) {
			ImageView imageView = new ImageView(this);
			// Tags run from "1" to the star count, and the highest selected tag becomes the
			// answer.
			imageView.setTag("" + (i + 1));
			// Unique ids let the click handler tell the clicked star apart from its siblings.
			imageView.setId(View.generateViewId());
			imageView.setImageResource(R.drawable.selector_star);
			linearLayout4.addView(imageView);
			views.add(imageView);
			LinearLayout.LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
			layoutParams.rightMargin = DensityUtil.dp2px(this, 10);
			imageView.setOnClickListener((View v) -> {
				ViewGroup parent = (ViewGroup) v.getParent();
				// Clears every other star, then selects from the first star up to the clicked one.
				// Clicking the third star selects stars 1 to 3.
				for (int j = 0; j < parent.getChildCount(); j++) {
					if (v.getId() != parent.getChildAt(j).getId()) {
						parent.getChildAt(j).setSelected(false);
					}
				}
				// 设置当前选中项之前的View选中
				for (int j = 0; j < parent.getChildCount(); j++) {
					View child = parent.getChildAt(j);
					if (child.getId() == v.getId()) {
						child.setSelected(true);
						break;
					} else {
						child.setSelected(true);
					}
				}
			});
			if (i < defaultScore) {
				imageView.setSelected(true);
			}
		}
		viewList.put(satisfaction.getId(), views);
		parent.addView(layout);
	}

	/** 分数 */
	private void createScoreSatisfcationItem(Satisfaction satisfaction) {
		LinearLayout layout = new LinearLayout(this);
		layout.setTag(satisfaction);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), 0);
		addTitle(layout, satisfaction);
		try {
			JSONObject jsonObject = new JSONObject(satisfaction.getContent());
			// content is a JSON object with defaults 100, 20 and 20, which give (100-20)/20+1 = 5
			// buttons: 20, 40, 60, 80 and 100.
			int max = jsonObject.optInt("max", 100);
			int min = jsonObject.optInt("min", 20);
			int interval = jsonObject.optInt("interval", 20);
			// Integer division drops a partial step. With max 100, min 20 and interval 30, the
			// count is 80/30+1 = 3, so the buttons are 20, 50 and 80.
			int count = (max - min) / interval + 1;
			ArrayList<View> views = new ArrayList<>();
			// A RadioGroup keeps at most one score checked.
			RadioGroup group = new RadioGroup(this);
			group.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < count; i++) {
				int score = i * interval + min;
				RadioButton radioButton = new RadioButton(this);
				RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(DensityUtil.dp2px(this, 16), 0, 0, 0);
				radioButton.setPadding(0, 0, 0, 0);
				// The label shows the same score as the tag. The tag is what gets submitted.
				radioButton.setText(score + "分");
				radioButton.setTag("" + score);
				group.addView(radioButton, layoutParams);
				views.add(radioButton);
				if (("" + score).equals(satisfaction.getDefaultValue())) {
					radioButton.setChecked(true);
				}
			}
			layout.addView(group);
			viewList.put(satisfaction.getId(), views);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parent.addView(layout);
	}

	/** 单项列表 */
	private void createSingleListSatisfcationItem(Satisfaction satisfaction) {
		LinearLayout layout = new LinearLayout(this);
		layout.setTag(satisfaction);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), 0);
		addTitle(layout, satisfaction);
		try {
			// content is a JSON array of {key,value} objects. Putting them into a HashMap keeps
			// the last value for a duplicate key, and the display order follows the map's
			// iteration order, not the array order.
			JSONArray jsonArray = new JSONArray(satisfaction.getContent());
			HashMap<Integer, String> datas = new HashMap<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				datas.put(jsonObject.optInt("key"), jsonObject.optString("value"));
			}
			FlowLayout flowLayout = new FlowLayout(this);
			layout.addView(flowLayout);
			LinearLayout.LayoutParams layoutParams0 = (LayoutParams) flowLayout.getLayoutParams();
			layoutParams0.width = LayoutParams.MATCH_PARENT;
			layoutParams0.height = LayoutParams.WRAP_CONTENT;
			ArrayList<View> views = new ArrayList<>();
			String defaultValue = satisfaction.getDefaultValue();
			for (Integer key : datas.keySet()) {
				TextView textView = new TextView(this);
				textView.setTag("" + key);
				textView.setText(datas.get(key));
				textView.setTextSize(13);
				textView.setBackgroundResource(R.drawable.selector_feedback_item_bg);
				textView.setId(View.generateViewId());
				textView.setOnClickListener((View v) -> {
					// A click toggles the chip, and a newly selected chip clears its siblings. So
					// at most one stays selected, and the user can also clear it.
					v.setSelected(!v.isSelected());
					if (v.isSelected()) {
						ViewGroup parent = (ViewGroup) v.getParent();
						for (int i = 0; i < parent.getChildCount(); i++) {
							if (v.getId() != parent.getChildAt(i).getId()) {
								parent.getChildAt(i).setSelected(false);
							}
						}
					}
				});
				flowLayout.addView(textView);
				views.add(textView);
				// Right and bottom margins of 10dp space the chips as FlowLayout wraps them.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, DensityUtil.dp2px(this, 10), DensityUtil.dp2px(this, 10));
				textView.setLayoutParams(layoutParams);
				// The default value is compared against the key as a string, for example "2".
				if (("" + key).equals(defaultValue)) {
					textView.setSelected(true);
				}
			}
			viewList.put(satisfaction.getId(), views);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parent.addView(layout);
	}

	/** 多项列表 */
	private void createMultiListSatisfcationItem(Satisfaction satisfaction) {
		LinearLayout layout = new LinearLayout(this);
		layout.setTag(satisfaction);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), 0);
		addTitle(layout, satisfaction);
		try {
			JSONArray jsonArray = new JSONArray(satisfaction.getContent());
			HashMap<Integer, String> datas = new HashMap<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				datas.put(jsonObject.optInt("key"), jsonObject.optString("value"));
			}
			FlowLayout flowLayout = new FlowLayout(this);
			layout.addView(flowLayout);
			LinearLayout.LayoutParams layoutParams0 = (LayoutParams) flowLayout.getLayoutParams();
			layoutParams0.width = LayoutParams.MATCH_PARENT;
			layoutParams0.height = LayoutParams.WRAP_CONTENT;
			ArrayList<View> views = new ArrayList<>();
			// A comma-separated default such as "1,3" preselects keys 1 and 3; a null default
			// preselects nothing.
			String[] defaultValues = satisfaction.getDefaultValue() == null ? new String[0] : satisfaction.getDefaultValue().split(",");
			for (Integer key : datas.keySet()) {
				TextView textView = new TextView(this);
				textView.setTag("" + key);
				textView.setText(datas.get(key));
				textView.setTextSize(13);
				textView.setBackgroundResource(R.drawable.selector_feedback_item_bg);
				textView.setId(View.generateViewId());
				// Each chip toggles on its own, so any number of chips can be selected.
				textView.setOnClickListener((View v) -> {
					v.setSelected(!v.isSelected());
				});
				flowLayout.addView(textView);
				views.add(textView);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, DensityUtil.dp2px(this, 10), DensityUtil.dp2px(this, 10));
				textView.setLayoutParams(layoutParams);
				for (String defaultValue : defaultValues) {
					if (defaultValue.equals("" + key)) {
						textView.setSelected(true);
					}
				}
			}
			viewList.put(satisfaction.getId(), views);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parent.addView(layout);
	}

	/** 输入 */
	private void createEdittextSatisfcationItem(Satisfaction satisfaction) {
		LinearLayout layout = new LinearLayout(this);
		layout.setTag(satisfaction);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), DensityUtil.dp2px(this, 16), 0);
		addTitle(layout, satisfaction);
		// 输入
		EditText edittext = new EditText(this);
		// The description serves as a hint, and the default value prefills the five-line text box.
		edittext.setHint(satisfaction.getDescription());
		int padding = DensityUtil.dp2px(this, 10);
		edittext.setPadding(padding, padding, padding, padding);
		edittext.setTextSize(15);
		edittext.setGravity(Gravity.START);
		edittext.setLines(5);
		edittext.setBackgroundResource(R.drawable.shape_editext_feedback);
		layout.addView(edittext);
		LinearLayout.LayoutParams layoutParams1 = (LayoutParams) edittext.getLayoutParams();
		layoutParams1.width = LayoutParams.MATCH_PARENT;
		layoutParams1.height = LayoutParams.WRAP_CONTENT;
		parent.addView(layout);
		edittext.setText(satisfaction.getDefaultValue());
		ArrayList<View> views = new ArrayList<>();
		views.add(edittext);
		viewList.put(satisfaction.getId(), views);
	}

	/**
	 * For each viewList entry, finds the ResultDetail with the same id and writes the answer read
	 * from its views. It stops at the first required question left blank, shows a toast and
	 * returns null. Otherwise it returns the whole Feedback as JSON. Results are written into the
	 * shared model, so they persist between submit attempts. Because the map is a HashMap, the
	 * question reported first need not be the first one on screen.
	 */
	private String collectSatisfcation() {
		for (final String key : viewList.keySet()) {
			ArrayList<View> views = viewList.get(key);
			if (views == null) {
				continue;
			}
			Feedback.ResultDetail resultDetail = null;
			for (Feedback.ResultDetail item : feedback.getResultDetailList()) {
				if (item.getId().equals(key)) {
					resultDetail = item;
				}
			}
			if (resultDetail == null) {
				continue;
			}
			switch (resultDetail.getQesType()) {
			case 5:
				for (View view : views) {
					if (view.isSelected()) {
						// Selected stars are contiguous from the first, so the last selected tag
						// is the highest. With stars 1 to 3 selected, the answer is "3".
						resultDetail.setResult((String) view.getTag());
					}
				}
				if (resultDetail.isRequire()) {
					if (TextUtils.isEmpty(resultDetail.getResult())) {
						ToastUtil.toast(FeedbackActivity.this, resultDetail.getSubject() + "是必填项！");
						return null;
					}
				}
				break;
			case 3:
				for (View view : views) {
					if (view instanceof RadioButton) {
						if (((RadioButton) view).isChecked()) {
							// The tag of the checked button, for example "40", becomes the answer.
							resultDetail.setResult((String) view.getTag());
						}
					}
				}
				if (resultDetail.isRequire()) {
					if (TextUtils.isEmpty(resultDetail.getResult())) {
						ToastUtil.toast(FeedbackActivity.this, resultDetail.getSubject() + "是必填项！");
						return null;
					}
				}
				break;
			case 4:
				for (View view : views) {
					if (view instanceof EditText) {
						// The text is taken as typed, so an empty box gives "", which fails the
						// required check.
						resultDetail.setResult(((EditText) view).getText().toString());
						break;
					}
				}
				if (resultDetail.isRequire()) {
					if (TextUtils.isEmpty(resultDetail.getResult())) {
						ToastUtil.toast(FeedbackActivity.this, resultDetail.getSubject() + "是必填项！");
						return null;
					}
				}
				break;
			case 1:
				// The reset makes a cleared single choice count as unanswered.
				resultDetail.setResult("");
				for (View view : views) {
					if (view.isSelected()) {
						resultDetail.setResult((String) view.getTag());
						break;
					}
				}
				if (resultDetail.isRequire()) {
					if (TextUtils.isEmpty(resultDetail.getResult())) {
						ToastUtil.toast(FeedbackActivity.this, resultDetail.getSubject() + "是必填项！");
						return null;
					}
				}
				break;
			case 2:
				// This case and case 1 clear the previous result before collecting. The other cases
				// keep a result from an earlier submit attempt if nothing is picked now.
				resultDetail.setResult("");
				for (View view : views) {
					if (view.isSelected()) {
						String result = resultDetail.getResult();
						// Joins the selected tags with commas in view order, so chips tagged 2 and
						// 5 give "2,5".
						resultDetail.setResult(TextUtils.isEmpty(result) ? (String) view.getTag() : result + "," + view.getTag());
					}
				}
				if (resultDetail.isRequire()) {
					if (TextUtils.isEmpty(resultDetail.getResult())) {
						ToastUtil.toast(FeedbackActivity.this, resultDetail.getSubject() + "是必填项！");
						return null;
					}
				}
				break;
			default:
				break;
			}
		}
		return JsonUtils.toJson(feedback);
	}

	private void submitSatisfcation() {
		String feedbackResult = collectSatisfcation();
		LogUtil.d("feedbackResult", feedbackResult);
		// A null result from collectSatisfcation counts as empty, so a failed validation stops
		// here without sending anything.
		if (TextUtils.isEmpty(feedbackResult)) {
			return;
		}
		String url = Config.getVmsUrl() + "/admin/api/v2/associated/answerSatisfaction";
		// Surveys post to the conference endpoint; contact feedback uses the general endpoint.
		if (type == 1) {
			url = Config.getVmsUrl() + "/admin/api/v2/associated/answerConfSatisfaction";
		}
		AsyncHttpUtil.postJson().url(url).addHeaderParam("Authorization", Config.getVmsToken()).reqObj(feedbackResult)
				.responseClazz(Result.class).responseInterceptor(new GsonResponseInterceptor<>()).mainThread(true).build()
				.request(new JsonRequestCallable<Result>() {
					@Override
					public void onFailed(int errorCode, String errorMsg) {
						ToastUtil.toast(FeedbackActivity.this, errorMsg);
					}

					@Override
					public void onSuccess(Result responseInfo) {
						// A code of 0 means the answer was accepted. Otherwise the server's
						// message is shown and the screen stays open, so the user can retry.
						if (responseInfo.getCode() == 0) {
							ToastUtil.toast(FeedbackActivity.this, "感谢您的反馈");
							if (type == 1) {
								jump2ConferenceInfoActivity();
							}
							finish();
						} else {
							ToastUtil.toast(FeedbackActivity.this, responseInfo.getMessage());
						}
					}
				});
	}

	private void jump2ConferenceInfoActivity() {
		// Reuses this screen's intent, so its FeedbackType and ID extras go along to
		// ConfInfoActivity.
		startActivity(getIntent().setClass(this, ConfInfoActivity.class));
	}

	private void queryContactUs() {
		JSONObject reqObj = new JSONObject();
		LogUtil.d("test", "LanguageUtil.getAppLocale(this)=" + LanguageUtil.getAppLocale(this));
		LogUtil.d("test", "LanguageUtil.getAppLocale(this)=" + Locale.CHINA);
		// Only an exact match with Locale.CHINA requests the CONTACT_US entry; every other locale
		// gets CONTACT_US_EN.
		boolean isChina = Locale.CHINA.equals(LanguageUtil.getAppLocale(this));
		try {
			if (isChina) {
				reqObj.put("type", "CONTACT_US");
				reqObj.put("dkey", "CONTACT_US");
			} else {
				reqObj.put("type", "CONTACT_US");
				reqObj.put("dkey", "CONTACT_US_EN");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/dict/getDictionary")
				.addHeaderParam("Authorization", Config.getVmsToken()).mainThread(true).reqObj(reqObj).build()
				.request(new StringRequestCallable() {
					@Override
					public void onSuccess(String response) {
						parseContactUs(response);
					}

					// A failure is ignored, and the hotline keeps whatever text the layout gives
					// it.
					@Override
					public void onFailed(int errorCode, String errorMsg) {

					}
				});

	}

	private void parseContactUs(String response) {
		try {
			JSONObject json = new JSONObject(response);
			JSONObject data = json.optJSONObject("data");
			// Accepts data keyed by either the Chinese or the English entry.
			if((data != null) && ("CONTACT_US".equals(data.optString("key")) || "CONTACT_US_EN".equals(data.optString("key")))){
				String value = data.optString("value", "");
				// A value with no colon is shown whole. Otherwise the second part is shown, so
				// "Hotline:12345" shows "12345", and any parts after a second colon are dropped.
				String[] split = value.split(":");
				if (split.length == 1) {
					tvHotline.setText(split[0]);
				} else if (split.length > 1) {
					tvHotline.setText(split[1]);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
