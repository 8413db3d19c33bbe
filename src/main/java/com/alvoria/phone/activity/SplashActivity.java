/*
 * Shows the launch screen and decides where the app goes next. On first launch it reads the
 * privacy agreement text from assets and shows it in a DialogActivity. Once the user agrees, the
 * choice is saved in preferences and the third-party SDKs are initialized, guarded by
 * MeetingService.init. If the user already agreed, that init runs immediately and MeetingService
 * is started with check_update. Each resume starts a two-second timer, cancelled on pause or
 * destroy, that opens LoginActivity or MainActivity based on the stored token and expiry and then
 * finishes.
 */
package com.alvoria.phone.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.phone.R;
import com.alvoria.phone.flutter.FlutterEngineUtil;
import com.alvoria.phone.im.RCUtil;
import com.alvoria.phone.model.Agreement;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.ToastUtil;
import com.gyf.immersionbar.ImmersionBar;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.NetworkMonitor;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";

    /**
     * Pending navigation timer. It is replaced on each resume and cancelled on pause and destroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initView();
        this.initData();
    }

    public void initView() {
        this.setContentView(R.layout.activity_splash);
        ImmersionBar.with(this).statusBarDarkFont(false).init();
    }

    public void initData() {
        // When the splash is not the root of its task, it closes at once instead of running the
        // startup flow again.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // Agreement state persists in preferences; the default of false means a fresh install sees
        // the dialog.
        if (SpfUtils.getBoolean("agree_agreement", false)) {
            initSomeConcealCode();
            Intent intent = new Intent(this, MeetingService.class);
            intent.putExtra("check_update", true);
            startServiceSafely(intent);
        } else {
            // The asset file is named after the agreement type plus .html. The loaded text becomes
            // the only entry passed to the dialog, marked active so that it is listed.
            String content = getAssetsString(String.format("%s.html", "隐私协议"));
            LogUtil.d(TAG, "隐私协议内容\n" + content);
            Agreement tmpAgreement = new Agreement();
            tmpAgreement.setAgreementType("隐私协议");
            tmpAgreement.setInfo(content);
            tmpAgreement.setIsActive(1);
            List<Agreement> agreements = new ArrayList<>();
            agreements.add(tmpAgreement);
            showAgreementDialog(agreements);
        }
    }

    private void startServiceSafely(Intent intent) {
        // From Android O on, this path uses startForegroundService, and the started service must
        // then call startForeground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCountdownTimer();
    }

    private void startCountdownTimer() {
        // Cancelling first stops an earlier timer from also navigating when onResume runs again.
        cancelCountdownTimer();
        timer = new Timer();
        // The task runs on the Timer's own thread after 2000 ms. If the activity pauses first,
        // onPause cancels it, and the full countdown restarts on the next resume.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isLoginExpired()) {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    intent.putExtra("NormalBoot", true);
                    startActivity(intent);
                }
                finish();
            }
        }, 2000L);
    }

    private void cancelCountdownTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private boolean isLoginExpired() {
        String token = SpfUtils.getString("sp_token", "");
        long expireTime = SpfUtils.getLong("sp_expire_time", 0L);
        // Counts as expired when no token is stored or the stored millisecond expiry is not in the
        // future. A missing expiry defaults to 0 and so always counts as expired.
        return token.isEmpty() || expireTime <= System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelCountdownTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key press, so Back and other keys do nothing while the splash is shown.
        return true;
    }

    private String getAssetsString(String type) {
        StringBuilder builder = new StringBuilder();
        String line;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(type), StandardCharsets.UTF_8))) {
            // readLine drops line terminators, so lines are joined with no separator. On an
            // IOException, whatever was read so far, possibly nothing, is returned.
            while ((line = reader.readLine()) != null) {
                builder.append(line);// 逐行读取
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    private void showAgreementDialog(List<Agreement> agreements) {
        LogUtil.d(TAG, "showAgreementDialog");
        String AgreementDialog = "AgreementDialog";
        // The listener is registered under the same key that is later sent as dialog_event_key,
        // and it is registered before the dialog is started.
        DialogActivity.addListener(AgreementDialog, new DialogActivity.DialogListenerImpl() {
            @Override
            public void onDialogCreate(DialogActivity acitivity) {
                super.onDialogCreate(acitivity);
                View contentView = acitivity.getContentView();
                String agreementTemplate = getString(R.string.agreementTemplate);
                TextView contentView1 = contentView.findViewById(R.id.tv_content);
                StringBuilder book = new StringBuilder();
                // Builds the titles as 《type》 entries joined by |, skipping inactive agreements,
                // and inserts them at the template's %s.
                for (Agreement agreement : agreements) {
                    if (agreement.getIsActive() == 0) {
                        continue;
                    }
                    if (book.length() > 0) {
                        book.append("|");
                    }
                    book.append("《");
                    book.append(agreement.getAgreementType());
                    book.append("》");
                }
                String content = String.format(agreementTemplate, book.toString());
                SpannableStringBuilder ss = new SpannableStringBuilder(content);
                // Spans start one character past the first space of the template, so the %s must
                // follow that space directly. Example: if the first space is at position 5 and one
                // type has 4 characters, the span covers 6 to 12 (the type plus both brackets),
                // and index then moves on by 7 to pass the | separator.
                int index = agreementTemplate.indexOf(" ");
                index += 1;

                for (Agreement agreement : agreements) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Each span opens AgreementDetailActivity with its own Agreement as
                            // the extra.
                            Intent intent = new Intent(acitivity, AgreementDetailActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("AGREEMENT", agreement);
                            startActivity(intent);
                        }
                    };

                    int end = index + agreement.getAgreementType().length() + 2;
                    ss.setSpan(clickableSpan, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#3E90F1")), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    index += 1 + agreement.getAgreementType().length() + 2;
                }

                if (contentView1 != null) {
                    contentView1.setMovementMethod(LinkMovementMethod.getInstance());// 点击生效
                    contentView1.setText(ss);
                }
            }

            @Override
            public void onYesClick(View view, DialogActivity acitivity) {
                super.onYesClick(view, acitivity);
                acitivity.finish();
                // Saving consent here means the next launch takes the agreed branch of initData
                // directly.
                SpfUtils.putBoolean("agree_agreement", true);
                initSomeConcealCode();
            }

            @Override
            public void onNoClick(View view, DialogActivity acitivity) {
                super.onNoClick(view, acitivity);
                ToastUtil.toast(acitivity, "需要获得您的同意才能继续使用", Gravity.CENTER, Toast.LENGTH_LONG);
                // The dialog is not finished here, and agree_agreement keeps its false value.
                SpfUtils.putBoolean("do_device_agreement", false);
            }
        });
        // The title, button labels, content layout id and event key travel as extras for
        // DialogActivity to build its view.
        Intent intent = new Intent(this, DialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("dialog_title", "协议与政策");
        intent.putExtra("dialog_yes", "同意");
        intent.putExtra("dialog_no", "拒绝");
        intent.putExtra("dialog_content", R.layout.layout_agreement_content);
        intent.putExtra("dialog_event_key", AgreementDialog);
        startActivity(intent);
    }

    private void initSomeConcealCode() {
        // The static flag limits this SDK setup to once per process, even if the splash is created
        // again or agreement is confirmed later.
        if(!MeetingService.init){
            MeetingService.init = true;
            //im
            RCUtil.init();
            //flutter
            FlutterEngineUtil.init(getApplication());
            NetworkMonitor.getInstance().startMonitoring(this);
            CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true);
            /*
             * 设置友盟分享
             * */
            UMConfigure.setLogEnabled(true);
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "ulink", UMConfigure.DEVICE_TYPE_PHONE, "");
            PlatformConfig.setWXFileProvider(getPackageName() + ".fileprovider");
            PlatformConfig.setWXWorkFileProvider(getPackageName() + ".fileprovider");
        }
    }
}
