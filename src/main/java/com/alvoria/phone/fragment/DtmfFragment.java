/*
 * Shows an in-call keypad as a dialog anchored to the bottom of the screen, building twelve square
 * keys at runtime from KEYS. Each tap appends the key to a running string shown at the top and
 * passes that single key to the listener. Closing the dialog, by the close button or otherwise,
 * reports onDismiss to the same listener. The listener may be left null, since both calls to it
 * check for null first.
 */
package com.alvoria.phone.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import api.util.DensityUtil;

import com.alvoria.phone.R;

/**
 * 通话中的拨号盘（DTMF）：每按一个键把该键交给监听者发送，并在顶部显示已按下的键。
 */
public class DtmfFragment extends DialogFragment {
    /**
     * Each character becomes one key, and the keys are added to the grid in this order.
     */
    private static final String KEYS = "123456789*0#";

    private OnDtmfListener onDtmfListener;
    /**
     * This string outlives the view, and onCreateView shows it again, so keys pressed before a
     * view rebuild stay on screen.
     */
    private final StringBuilder pressed = new StringBuilder();
    private TextView tvInput;

    public interface OnDtmfListener {
        void onDigitClickListener(String digit);

        void onDismiss();
    }

    public void setOnDtmfListener(OnDtmfListener listener) {
        this.onDtmfListener = listener;
    }

    @Override
    public int getTheme() {
        return R.style.CustomDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dtmf, container, false);
        tvInput = view.findViewById(R.id.tv_dtmf_input);
        tvInput.setText(pressed);
        view.findViewById(R.id.iv_dtmf_close).setOnClickListener(v -> dismiss());
        GridLayout keys = view.findViewById(R.id.gl_dtmf_keys);
        // 72 dp is converted to pixels for the current density, for example 216 px at a density of
        // 3.0, and used as both the width and the height of each key.
        int size = DensityUtil.dp2px(inflater.getContext(), 72);
        for (int i = 0; i < KEYS.length(); i++) {
            final String digit = String.valueOf(KEYS.charAt(i));
            TextView key = new TextView(inflater.getContext());
            key.setText(digit);
            key.setTextSize(26);
            key.setGravity(Gravity.CENTER);
            key.setOnClickListener(v -> onKey(digit));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            keys.addView(key, params);
        }
        return view;
    }

    private void onKey(String digit) {
        pressed.append(digit);
        tvInput.setText(pressed);
        if (onDtmfListener != null) {
            onDtmfListener.onDigitClickListener(digit);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            // Sets full width, content height and bottom placement in onStart, once the dialog and
            // its window exist.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.BottomDialogAnimation);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDtmfListener != null) {
            onDtmfListener.onDismiss();
        }
    }
}
