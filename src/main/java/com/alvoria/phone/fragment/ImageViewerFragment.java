/*
 * Displays one image full screen in a dialog. Glide loads the address passed under the URL
 * argument into a PhotoView, and the close button dismisses the dialog.
 */
package com.alvoria.phone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alvoria.phone.R;
import com.alvoria.phone.view.photoview.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * 全屏查看一张图片（参数 URL），可双指缩放、拖动，点关闭按钮或返回键关闭。
 */
public class ImageViewerFragment extends DialogFragment {

    @Override
    public int getTheme() {
        return R.style.FullScreenDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
        PhotoView ivImage = view.findViewById(R.id.iv_image);
        // Without arguments url stays null. Glide then fails the request, and the error image set
        // through applyDefaultRequestOptions is what the viewer shows.
        String url = getArguments() != null ? getArguments().getString("URL") : null;
        Glide.with(this)
                .applyDefaultRequestOptions(RequestOptions.errorOf(R.mipmap.default_live_video_bg))
                .load(url)
                .into(ivImage);
        ivImage.enable();
        view.findViewById(R.id.iv_close).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The window is stretched in onStart, once the dialog and its window exist, so the
            // viewer covers the whole screen in both directions.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
