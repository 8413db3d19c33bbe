/*
 * Shows one image full-screen in a dialog with close, save and an optional cancel button. create()
 * builds the dialog through init(), sets which buttons show, opens it and hands mUrl and the
 * PhotoView to the ImageDownloader; reload() reuses the views create() made, so it must come after
 * create(). Save calls the downloader's download(), which works on whatever its last load()
 * produced. Cancel asks for confirmation, sends a "cancel_image" operation for mExtraUrl and
 * confId through EcmClient, and on success hands a one-element list holding mExtraUrl to the
 * OnImageListener.
 */
package com.alvoria.phone.view.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.photoview.PhotoView;

import ecm.EcmClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

public class CompleteImageView {
    /**
     * Used to inflate the layout, build both dialogs, read strings and show toasts, and passed on
     * to every load() call.
     */
    final Context mContext;

    /**
     * Shared between loading and saving: save only succeeds once load() has delivered an image
     * into this downloader.
     */
    private final ImageDownloader mImageDownloader;
    /**
     * Image shown in the viewer; it also decides in handleViewShow() whether save and cancel
     * appear.
     */
    private String mUrl;
    private Dialog mDialog;
    private ImageView imClose;
    private ImageView imDownload;
    private PhotoView scaleImageView;
    private ImageView imCancel;
    private boolean showCancel;
    /**
     * Sent as "live_id" in the cancel request.
     */
    private String confId;
    /**
     * Set apart from mUrl; this is the value the cancel request sends and the listener receives,
     * not the displayed url.
     */
    private String mExtraUrl;
    private OnImageListener onImageListener;
    private static final String TAG = CompleteImageView.class.getSimpleName();

    /**
     * Called only after the cancel request reports success, never on failure.
     */
    public interface OnImageListener{
        void onImageCanceled(List<String> cancelImage);
    }
    public void setOnImageListener(OnImageListener onImageListener) {
        this.onImageListener = onImageListener;
    }
    /**
     * Builds no views here; nothing exists until create() runs init().
     */
    public CompleteImageView(Context context, ImageDownloader downloader) {
        this.mContext = context;
        mImageDownloader = downloader;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
    public void setExtraUrl(String url) {
        mExtraUrl = url;
    }
    public String getUrl() {
        return mUrl;
    }
    public String getExtraUrl() {
        return mExtraUrl;
    }
    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }
    /**
     * showCancel is read here and in handleViewShow(), so set it before create() or reload() to
     * affect the cancel button.
     */
    private void init() {
        // Inflated with no parent because the view becomes the whole content of the dialog built
        // below.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_scale_image, null);
        imClose = (ImageView) view.findViewById(R.id.scale_image_close);
        imDownload = (ImageView) view.findViewById(R.id.scale_image_save);
        scaleImageView = (PhotoView) view.findViewById(R.id.scale_image_view);
        imCancel = view.findViewById(R.id.cancel_image);

        scaleImageView.enable();
        scaleImageView.enableRotate();

        // handleViewShow() sets this visibility again right after init() in create(), using the
        // same showCancel flag.
        imCancel.setVisibility(showCancel? View.VISIBLE: View.GONE);
        mDialog = new Dialog(mContext, R.style.Dialog_Fullscreen);
        mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Any change in system UI visibility, such as the user swiping the bars in, reapplies the
        // immersive sticky flags so the bars hide again.
        mDialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int paramInt) {
                mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
        mDialog.setContentView(view);
        // Close only dismisses; isShowing() then returns false, and a later create() builds a
        // fresh dialog and views.
        imClose.setOnClickListener((v)->{
            mDialog.dismiss();
        });
        imDownload.setOnClickListener((v)->{
            mImageDownloader.download(new ImageDownloadListener() {
                @Override
                public void onDownloadSuccess() {
                    ToastUtil.toast(mContext, "图片保存至相册");
                }

                @Override
                public void onDownloadFailed(String error) {
                    ToastUtil.toast(mContext, "图片保存失败：" + error);
                }
            });
        });
        imCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation prompt is built on the full-screen dialog's context, not
                // mContext.
                new NormalDialog(mDialog.getContext())
                        .setTitle(mContext.getString(R.string.prompt))
                        .setContent(mContext.getString(R.string.confirm_cancel_image))
                        .setYesOnclickListener(mContext.getString(R.string.confirm), new NormalDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick(View inflate, Dialog dialog) {
                                // The prompt closes before the request is sent, so it is gone
                                // whatever the result.
                                dialog.dismiss();
                                cancelImage(new ActionCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        if (onImageListener != null) {
                                            // The list always holds exactly one entry, the current
                                            // mExtraUrl.
                                            onImageListener.onImageCanceled(new ArrayList<String>(){{
                                                add(mExtraUrl);
                                            }});
                                        }
                                    }

                                    @Override
                                    public void onFailure(OwtError owtError) {
                                        // On failure the server's error message is shown and the
                                        // listener is not called.
                                        ToastUtil.toast(mContext, owtError.errorMessage);
                                    }
                                });
                            }
                        }).setNoOnclickListener(mContext.getString(R.string.cancel), new NormalDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick(View inflate, Dialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }
    /**
     * Builds {"live_id": confId, "operate": "cancel_image", "data": {"images": [mExtraUrl]}}. A
     * JSONException is only logged, and the message is still sent with whatever fields were added
     * before it.
     */
    private void cancelImage(ActionCallback<Void> callback){
        JSONObject obj = new JSONObject();
        try {
            obj.put("live_id", confId);
            obj.put("operate", "cancel_image");
            JSONObject data = new JSONObject();
            data.put("images", new JSONArray().put(mExtraUrl));
            obj.put("data", data);
        }catch (JSONException e){
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
        EcmClient.instance().sendMessage("live-operate", obj.toString(), callback);
    }
    /**
     * Save and cancel are hidden when the url is the local cancel-image drawable. For any other
     * url save is shown again and cancel follows showCancel.
     */
    private void handleViewShow() {
        // Compared as strings, so this matches only when mUrl was set to exactly the uri that
        // ImageUtil.imageTranslateUri gives for that drawable.
        if (TextUtils.equals(mUrl, ImageUtil.imageTranslateUri(R.drawable.cancel_image))) {
            imDownload.setVisibility(View.GONE);
            imCancel.setVisibility(View.GONE);
        } else {
            imDownload.setVisibility(View.VISIBLE);
            imCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Each call runs init() again, making a new dialog and views. Views must exist before
     * handleViewShow(), and loading comes last so the image goes into the PhotoView of the dialog
     * just shown.
     */
    public void create() {
        init();
        handleViewShow();
        mDialog.show();
        mImageDownloader.load(mUrl, scaleImageView, mContext);
    }

    /**
     * Updates the open viewer in place for a new mUrl; before create() the button views are still
     * null.
     */
    public void reload() {
        handleViewShow();
        mImageDownloader.load(mUrl, scaleImageView, mContext);
    }

    /**
     * False before create() and after the dialog is dismissed.
     */
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
}
