/*
 * Full-width bottom dialog that shows a help text with a confirm button that dismisses it. All
 * setup happens in the constructor, including bottom gravity, the shared bottom animation and a
 * secure window when SystemConfigUtil disallows screenshots.
 */
package com.alvoria.phone.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.SystemConfigUtil;

public class HelpBottomDialog extends Dialog{
    public HelpBottomDialog(@NonNull Context context, String content) {
        super(context, R.style.CustomDialog);
        initView(content);
    }

    private void initView(String content){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_help, null);
        TextView tvHelp =  view.findViewById(R.id.tv_help_content);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        tvHelp.setText(content);
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        // The cast relies on setContentView having given the view layout params; unlike
        // BottomDialog no side margin is subtracted.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        //宽度与屏幕宽度一致
        lp.width = getContext().getResources().getDisplayMetrics().widthPixels;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);
        if(getWindow()!=null){
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
            // FLAG_SECURE keeps the help window out of screenshots while they are disabled.
            if(!SystemConfigUtil.isScreenShotEnable(getContext())){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }
}
