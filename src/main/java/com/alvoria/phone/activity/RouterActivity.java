package com.alvoria.phone.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;

/**
 * Forwards an incoming deep link. SSO authorize or cancel callbacks go to LoginActivity and any
 * other URI goes to ManualJoinActivity. The activity finishes either way.
 */
public class RouterActivity extends AppCompatActivity {

    private static final String TAG = RouterActivity.class.getSimpleName();

    @Override
    protected void onStart() {
        super.onStart();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The stored intent is replaced because jump2Login and jump2Join read getIntent(), so they
        // forward this new link.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        // With no data URI there is nothing to route, so the activity only closes.
        if (uri == null) {
            LogUtil.w(TAG, "uri为空");
            finish();
            return;
        }

        LogUtil.d(TAG, uri.toString());

        if (TextUtils.equals(getString(R.string.mideto_sso_schema), uri.getScheme())
                && ("authorize".equals(uri.getHost()) || "cancel".equals(uri.getHost()))) {  // 只处理正常的登陆，权限验证和用户取消授权回调
            jump2Login();
        } else {
            jump2Join();
        }

        finish();
    }

    private void jump2Login() {
        // The received intent is reused, keeping its URI and extras. The target class changes, and
        // the action is the VIEW its filter takes, so another app cannot pass on LoginActivity's
        // in-app weixin_login.
        Intent i = getIntent();
        i.setClass(RouterActivity.this, LoginActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        startActivity(i);
    }

    private void jump2Join(){
        Intent i = getIntent();
        i.setClass(RouterActivity.this, ManualJoinActivity.class);
        startActivity(i);
    }
}
