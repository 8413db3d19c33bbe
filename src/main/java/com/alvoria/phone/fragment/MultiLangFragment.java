/*
 * Lets the user switch the app between the China and US locales, then restarts the app to apply
 * the change. When the view is created, it marks the current app locale. A tap on either language
 * row compares the choice with the language and country saved in preferences, and only a real
 * change goes to LanguageUtil and is followed by a restart prompt. Confirming launches the splash
 * screen, finishes the activities and ends the process. Cancelling re-reads the locale to redraw
 * the marks.
 */
package com.alvoria.phone.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.MainActivity;
import com.alvoria.phone.activity.SplashActivity;
import com.alvoria.phone.utils.LanguageUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.view.NormalDialog;

import java.util.Locale;

public class MultiLangFragment extends BaseFragment {
    @BindView(R.id.iv_cn)
    ImageView ivCn;
    @BindView(R.id.iv_en)
    ImageView ivEn;

    /**
     * Built on the first prompt and reused afterwards. Later prompts only show it again if it is
     * not already visible.
     */
    private NormalDialog restartDialog;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_multi_lang;
    }

    @Override
    public void initView() {
        updateSelectLang();
    }

    @Override
    public void initData() {
    }

    @OnClick({R.id.cl_cn, R.id.cl_en})
    public void selectLang(View v) {
        // Both values default to empty. Before any language is saved, every tap, even on the
        // already marked language, goes on to change it and prompt for a restart.
        String savedLanguage = SpfUtils.getString("sp_language", "");
        String savedCountry = SpfUtils.getString("sp_country", "");
        switch (v.getId()) {
            case R.id.cl_cn: {
                if (Locale.CHINA.getLanguage().equals(savedLanguage)
                        && Locale.CHINA.getCountry().equals(savedCountry)) {
                    Log.d("test", "onCheckedChanged: same");
                    return;
                }

                LanguageUtil.changeLanguage(getContext(), Locale.CHINA.getLanguage(), Locale.CHINA.getCountry());
                showRestartDialog();
            }
            break;

            case R.id.cl_en: {
                if (Locale.US.getLanguage().equals(savedLanguage)
                        && Locale.US.getCountry().equals(savedCountry)) {
                    Log.d("test", "onCheckedChanged: same");
                    return;
                }
                LanguageUtil.changeLanguage(getContext(), Locale.US.getLanguage(), Locale.US.getCountry());
                showRestartDialog();

            }
            break;
        }
    }

    private void updateSelectLang() {
        Locale appLocale = LanguageUtil.getAppLocale(getContext());

        Log.d("test", "locale:" + appLocale);

        // Only an exact match with Locale.US marks English. Any other locale, for example en_GB or
        // a locale with no country, marks Chinese.
        if (Locale.US.equals(appLocale)) {
            ivCn.setVisibility(View.GONE);
            ivEn.setVisibility(View.VISIBLE);
        } else {
            ivCn.setVisibility(View.VISIBLE);
            ivEn.setVisibility(View.GONE);
        }
    }

    public void restartApplication(Context context) {
        // The static main-activity reference is finished here so it does not remain alongside the
        // relaunched splash screen.
        if (MainActivity.mainActivityRef != null) {
            MainActivity.mainActivityRef.finish();
        }
        Intent intent = new Intent(context, SplashActivity.class);
        // 设置Intent标志位，确保创建新的任务栈
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 启动SplashActivity
        startActivity(intent);

        // 结束当前进程
        if (mActivity != null) {
            mActivity.finish();
        }
        // Ends the process once the splash launch has been requested, so the app comes back only
        // through that fresh launch.
        Runtime.getRuntime().exit(0);
    }

    public void showRestartDialog() {
        if (restartDialog == null) {
            restartDialog = new NormalDialog(mActivity);
            restartDialog
                    .setTitle(getString(R.string.prompt))
                    .setContent(getString(R.string.prompt_restart_app))
                    .setYesOnclickListener(getString(R.string.dialog_confirm), (view, dialog) -> {
                        dialog.dismiss();
                        restartApplication(getContext());
                    })
                    .setNoOnclickListener(getString(R.string.dialog_cancel), (view, dialog) -> {

                        // Cancel skips the restart and re-reads the app locale to redraw the
                        // marks.
                        dialog.dismiss();
                        updateSelectLang();
                    })
                    .show();
        } else {
            if (!restartDialog.isShowing()) {
                restartDialog.show();
            }
        }

    }
}
