/*
 * Shows a tenant's name, code, and service start and end dates, taken from the TenantInfo
 * Parcelable extra. initView only fills the text views when tenant is already non-null. It
 * therefore relies on initData, which reads the extra, having run first; otherwise the fields stay
 * empty.
 */
package com.alvoria.phone.activity;

import android.widget.TextView;

import api.model.Tenant;

import butterknife.BindView;

import com.alvoria.phone.R;

public class TenantInfoActivity extends BaseHeadActivity {
    @BindView(R.id.tv_depart_name)
    TextView departName;
    @BindView(R.id.tv_depart_code)
    TextView departCode;
    @BindView(R.id.tv_depart_start_time)
    TextView departCreateTime;
    @BindView(R.id.tv_depart_end_time)
    TextView departEndTime;
    /**
     * Null when the extra is absent, in which case no text is set.
     */
    private Tenant tenant;

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.corporate_Information));
        if(tenant!=null){
            departName.setText(tenant.getName() );
            departCode.setText(tenant.getOrid());
            departCreateTime.setText(tenant.getServicestart());
            departEndTime.setText(tenant.getServiceend());
        }

    }

    @Override
    public void initData() {
        this.tenant= getIntent().getParcelableExtra("TenantInfo");
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_depart_info;
    }
}
