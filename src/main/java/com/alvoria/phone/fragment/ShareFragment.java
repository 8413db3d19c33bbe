/*
 * Shows a bottom dialog that shares a live link as plain text. The URL, TITLE and DESC arguments
 * are read in onCreateView, with empty strings for any that are missing. The buttons send
 * shareText to the SHARE_MEDIA.WEIXIN package or to the system chooser, or copy only the URL to
 * the clipboard. The WEIXIN button is hidden unless UMShareAPI reports that app as installed.
 */
package com.alvoria.phone.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.ToastUtil;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * 直播分享面板：参数 URL / TITLE / DESC。可发给微信好友（装了微信时）、复制链接或交给系统分享。
 */
public class ShareFragment extends DialogFragment {

    private String url;
    private String title;
    private String desc;

    @Override
    public int getTheme() {
        return R.style.CustomDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A missing argument bundle is treated as empty, so url, title and desc are never null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        url = args.getString("URL", "");
        title = args.getString("TITLE", "");
        desc = args.getString("DESC", "");

        View view = inflater.inflate(R.layout.fragment_share, container, false);
        View wechat = view.findViewById(R.id.tv_share_wechat);
        // Without an attached activity the check is false and the button stays hidden.
        boolean hasWeixin = getActivity() != null && UMShareAPI.get(getActivity()).isInstall(getActivity(), SHARE_MEDIA.WEIXIN);
        wechat.setVisibility(hasWeixin ? View.VISIBLE : View.GONE);
        wechat.setOnClickListener(v -> share(SHARE_MEDIA.WEIXIN.getAppPackage()));
        view.findViewById(R.id.tv_share_copy_link).setOnClickListener(v -> copyLink());
        view.findViewById(R.id.tv_share_more).setOnClickListener(v -> share(null));
        view.findViewById(R.id.tv_share_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    /**
     * Joins the title, an optional description and the url with line breaks: title T, empty desc
     * and url U give "T\nU", and with desc D the result is "T\nD\nU".
     */
    private String shareText() {
        StringBuilder text = new StringBuilder(title);
        if (!TextUtils.isEmpty(desc)) {
            text.append('\n').append(desc);
        }
        return text.append('\n').append(url).toString();
    }

    /**
     * A non-null appPackage sends the intent straight to that app, and null opens the system
     * chooser. The dialog closes only when an activity starts; ActivityNotFoundException shows a
     * toast and keeps the dialog open.
     */
    private void share(String appPackage) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, shareText());
        try {
            if (appPackage != null) {
                intent.setPackage(appPackage);
                startActivity(intent);
            } else {
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            }
            dismiss();
        } catch (ActivityNotFoundException e) {
            ToastUtil.toast(getContext(), getString(R.string.share_failed));
        }
    }

    private void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Only the URL is copied, with the title as the clip label; the dialog closes even
            // when no clipboard service is returned.
            clipboard.setPrimaryClip(ClipData.newPlainText(title, url));
            ToastUtil.toast(getContext(), getString(R.string.link_copied));
        }
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            // Full width, height wrapped to the content, anchored at the bottom.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.BottomDialogAnimation);
        }
    }
}
