/*
 * Shows one agreement, passed as the AGREEMENT parcelable extra, as the screen title and as an
 * HTML page in a web view with JavaScript on and zooming off.
 */
package com.alvoria.phone.activity;

import android.webkit.WebSettings;

import butterknife.BindView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.Agreement;
import com.alvoria.phone.view.CustomWebView;

/**
 * 服务条约详情页面
 */
public class AgreementDetailActivity extends BaseHeadActivity {

    private Agreement agreement;
    @BindView(R.id.wv_agreement)
    CustomWebView wvAgreement;

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_agreement_detail;
    }

    @Override
    public void initView() {
        super.initView();
        // If the agreement has not been read from the intent by the time this runs, or the extra
        // is absent, the title and page are left unset.
        if (agreement != null) {
            setTitle(agreement.getAgreementType());

            WebSettings settings = wvAgreement.getSettings();
            settings.setJavaScriptEnabled(true);//打开js支持
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);

            wvAgreement.loadDataWithBaseURL(null, agreement.getInfo(), "text/html", "utf-8", null);
        }
    }

    @Override
    public void initData() {
        agreement =getIntent().getParcelableExtra("AGREEMENT");
    }
}
