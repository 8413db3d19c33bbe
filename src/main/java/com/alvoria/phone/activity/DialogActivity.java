/*
 * Shows a dialog as a full Activity, set up from intent extras for the title, button labels, text
 * or layout content, and whether the No button is hidden. Behaviour comes from a static map of
 * DialogListener objects keyed by an event key: the caller registers a listener with addListener
 * under the same key it puts in DIALOG_EVENT_KEY, then starts the activity. Each lifecycle step
 * and button click finds the listener whose key equals this dialog's key and calls the matching
 * callback, and onDestroy removes that entry. Back presses and outside touches are ignored, and
 * close finishes the dialog.
 */
package com.alvoria.phone.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;
import com.gyf.immersionbar.ImmersionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DialogActivity extends Activity implements View.OnClickListener {
    /**
     * Used only as the log tag in addListener.
     */
    private static final String TAG = "DialogAcitivity";
    public static final String DIALOG_EVENT_KEY = "dialog_event_key";
    public static final String DIALOG_TITLE = "dialog_title";
    public static final String DIALOG_YES = "dialog_yes";
    public static final String DIALOG_NO = "dialog_no";
    public static final String DIALOG_CONTENT = "dialog_content";
    public static final String DIALOG_HIDE_NO = "dialog_hide_no_button";


    /**
     * Loaded from DIALOG_EVENT_KEY and used to pick this dialog's listener out of the shared map;
     * it may be null when the extra is absent.
     */
    private String eventKey;
    private String title, yes, no, content;
    private int contentViewId;
    private boolean hideNoButton;
    private TextView tvDialogNo;
    private TextView tvDialogYes;
    private TextView tvDialogTitle;
    private ScrollView flDialogContent;
    private View spliteLine2;
    private View divide;
    /**
     * A static map shared by every instance; an entry stays until onDestroy of a dialog with that
     * key removes it, so a listener that refers to an activity keeps that activity reachable until
     * then.
     */
    public static HashMap<String, DialogListener> listeners = new HashMap<>();

    /**
     * A second call with the same key replaces the earlier listener. For onDialogCreate to fire,
     * the call must come before the dialog's onCreate runs.
     */
    public static void addListener(String key, DialogListener listener) {
        listeners.put(key, listener);
        LogUtil.d(TAG, "addListene: size=" + listeners.size() + ", class=" + listeners.hashCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        // initData must run before initView, because initView reads the title, labels, content and
        // hide flag that initData loads.
        initData();
        initView();
        // TextUtils.equals treats two nulls as equal, so a dialog without an event key still
        // matches a listener added under a null key. Since map keys are unique, at most one
        // listener is called.
        Iterator<String> iterator = listeners.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (TextUtils.equals(next, eventKey)) {
                DialogListener remove = listeners.get(next);
                if (remove != null) {
                    remove.onDialogCreate(this);
                }
            }
        }
    }

    public void initView() {
        // Makes the dialog activity full screen through ImmersionBar before its views are set up.
        ImmersionBar.with(this).fullScreen(true).init();
        // Touches outside the dialog area do not finish the activity.
        setFinishOnTouchOutside(false);
        tvDialogNo = findViewById(R.id.tv_dialog_no);
        tvDialogYes = findViewById(R.id.tv_dialog_yes);
        tvDialogTitle = findViewById(R.id.tv_dialog_title);
        flDialogContent = findViewById(R.id.fl_dialog_content);
        spliteLine2 = findViewById(R.id.split_line2);
        divide = findViewById(R.id.divide);
        // A null or empty title falls back to the prompt string resource; the two button labels
        // below work the same way.
        if (TextUtils.isEmpty(title)) {
            tvDialogTitle.setText(R.string.prompt);
        } else {
            tvDialogTitle.setText(title);
        }
        if (TextUtils.isEmpty(yes)) {
            tvDialogYes.setText(R.string.dialog_confirm);
        } else {
            tvDialogYes.setText(yes);
        }
        if (TextUtils.isEmpty(no)) {
            tvDialogNo.setText(R.string.dialog_cancel);
        } else {
            tvDialogNo.setText(no);
        }

        // Text content takes precedence; a layout is inflated only when the text is null or empty
        // and the id is positive.
        if (!TextUtils.isEmpty(content)) {
            TextView contentView = new TextView(this);
            contentView.setTextColor(Color.BLACK);
            contentView.setText(content);
            flDialogContent.addView(contentView);
        } else if (contentViewId > 0) {
            // Inflating with a null parent means the layout_ attributes on the layout's root are
            // not applied inside the ScrollView.
            View view = LayoutInflater.from(this).inflate(contentViewId, null);
            flDialogContent.addView(view);
        }
        // Applied after the views are found, because hideNoButton changes their visibility and
        // constraints.
        hideNoButton(hideNoButton);

        tvDialogYes.setOnClickListener(this);
        tvDialogNo.setOnClickListener(this);
    }


    public void initData() {
        eventKey = getIntent().getStringExtra(DIALOG_EVENT_KEY);
        title = getIntent().getStringExtra(DIALOG_TITLE);
        yes = getIntent().getStringExtra(DIALOG_YES);
        no = getIntent().getStringExtra(DIALOG_NO);
        content = getIntent().getStringExtra(DIALOG_CONTENT);
        // Absent extras give -1, which fails the positive-id check in initView, so no layout is
        // inflated.
        contentViewId = getIntent().getIntExtra(DIALOG_CONTENT, -1);
        hideNoButton = getIntent().getBooleanExtra(DIALOG_HIDE_NO, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Iterator<String> iterator = listeners.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (TextUtils.equals(next, eventKey)) {
                DialogListener remove = listeners.get(next);
                if (remove != null) {
                    remove.onDialogResume(this);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Iterator<String> iterator = listeners.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (TextUtils.equals(next, eventKey)) {
                DialogListener remove = listeners.get(next);
                if (remove != null) {
                    remove.onDialogPause(this);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Iterator<String> iterator = listeners.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (TextUtils.equals(next, eventKey)) {
                DialogListener remove = listeners.get(next);
                if (remove != null) {
                    remove.onDialogDestroy(this);
                }
            }
        }
        // The entry is removed only after onDialogDestroy has run, so a later dialog using the
        // same key needs a fresh addListener.
        listeners.remove(eventKey);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialog_no:
                // The keys are copied into a list first, so a callback that adds or removes
                // listeners does not break the iteration.
                Iterator<String> iterator = new ArrayList<>(listeners.keySet()).iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (TextUtils.equals(next, eventKey)) {
                        DialogListener remove = listeners.get(next);
                        if (remove != null) {
                            remove.onNoClick(v, this);
                        }
                    }
                }
                break;
            case R.id.tv_dialog_yes:
                // Reuses the iterator variable declared in the No case, since both cases share the
                // switch's scope.
                iterator = new ArrayList<>(listeners.keySet()).iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (TextUtils.equals(next, eventKey)) {
                        DialogListener remove = listeners.get(next);
                        if (remove != null) {
                            remove.onYesClick(v, this);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Hides both buttons and both dividers, leaving only the title and the content visible.
     */
    public void hideBottomButton() {
        spliteLine2.setVisibility(View.GONE);
        divide.setVisibility(View.GONE);
        tvDialogNo.setVisibility(View.GONE);
        tvDialogYes.setVisibility(View.GONE);
    }

    public void hideYesButton(boolean hide) {
        tvDialogYes.setVisibility(hide ? View.GONE : View.VISIBLE);
        divide.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide) {
            // With Yes hidden, the No button's right edge is pinned to the content's right edge so
            // it can span the freed space; showing Yes pins it back to divide.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvDialogNo.getLayoutParams();
            layoutParams.rightToRight = R.id.fl_dialog_content;
            tvDialogNo.setLayoutParams(layoutParams);
        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvDialogNo.getLayoutParams();
            layoutParams.rightToRight = R.id.divide;
            tvDialogNo.setLayoutParams(layoutParams);
        }
    }

    public void hideNoButton(boolean hide) {
        tvDialogNo.setVisibility(hide ? View.GONE : View.VISIBLE);
        divide.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide) {
            // Mirrors hideYesButton: with No hidden, the Yes button's left edge moves from divide
            // to the content's left edge.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvDialogYes.getLayoutParams();
            layoutParams.leftToLeft = R.id.fl_dialog_content;
            tvDialogYes.setLayoutParams(layoutParams);
        } else {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) tvDialogYes.getLayoutParams();
            layoutParams.leftToLeft = R.id.divide;
            tvDialogYes.setLayoutParams(layoutParams);
        }
    }

    public View getContentView() {
        // A ScrollView holds at most one child, so this is the added text view or inflated layout,
        // or null when no content was added.
        return flDialogContent.getChildAt(0);
    }

    public void close() {
        // Calling finish leads to onDestroy, which notifies the listener and removes it from the
        // map.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes Back, so the user cannot dismiss the dialog that way; other
            // keys go to the default handling.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Callbacks for one dialog instance. Each receives the DialogActivity itself, so a listener
     * can change the buttons, read getContentView, or call close.
     */
    public interface DialogListener {

        void onYesClick(View v, DialogActivity dialogActivity);

        void onNoClick(View v, DialogActivity dialogActivity);

        void onDialogCreate(DialogActivity dialogActivity);

        void onDialogResume(DialogActivity dialogActivity);

        void onDialogPause(DialogActivity dialogActivity);

        void onDialogDestroy(DialogActivity dialogActivity);
    }

    /**
     * Implements every callback as a no-op, so a caller can extend it and override only the
     * callbacks it needs.
     */
    public static class DialogListenerImpl implements DialogListener {

        @Override
        public void onYesClick(View v, DialogActivity dialogActivity) {

        }

        @Override
        public void onNoClick(View v, DialogActivity dialogActivity) {

        }

        @Override
        public void onDialogCreate(DialogActivity dialogActivity) {

        }

        @Override
        public void onDialogResume(DialogActivity dialogActivity) {

        }

        @Override
        public void onDialogPause(DialogActivity dialogActivity) {

        }

        @Override
        public void onDialogDestroy(DialogActivity dialogActivity) {

        }
    }
}
