/*
 * One process-wide instance holds the EditText that grid taps write into, so taps do nothing until
 * attachToEditText supplies one. The attach-state listener it registers drops the target when that
 * EditText leaves the window and adopts a view carrying the listener when it is attached while
 * none is held. Each grid gets its own listener bound to its emotion type; that listener rebuilds
 * the whole text with the name inserted, converts it through SpanStringUtils and then restores the
 * cursor.
 */
package com.alvoria.phone.view.emotionkeyboard.utils;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/**
 * Connects the emotion grids to the message box: a tap on an emoji inserts its name at the cursor
 * (shown as the emoji image), a tap on the delete key deletes as the keyboard's backspace would.
 */
public class GlobalOnItemClickManagerUtils {
    /** Grid item that stands for the delete key. */
    public static final String DELETE_KEY = "[delete]";
    private static GlobalOnItemClickManagerUtils instance;
    private final Context context;
    private EditText editText;
    private final View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // A newly attached view is adopted only when no target is held.
            if (editText == null) {
                editText = (EditText) v;
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Cleared only when the detached view is the current target.
            if (editText == v) {
                editText = null;
            }
        }
    };

    private GlobalOnItemClickManagerUtils(Context context) {
        // The application context is kept so the static instance does not hold an activity; the
        // given context is used if there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GlobalOnItemClickManagerUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalOnItemClickManagerUtils(context);
        }
        return instance;
    }

    public void attachToEditText(EditText editText) {
        this.editText = editText;
        if (editText != null) {
            // Removing first keeps repeated calls with the same EditText from registering the
            // listener twice.
            editText.removeOnAttachStateChangeListener(attachStateListener);
            editText.addOnAttachStateChangeListener(attachStateListener);
        }
    }

    public AdapterView.OnItemClickListener getOnItemClickListener(final int emotionType) {
        return (parent, view, position, id) -> {
            if (editText == null) {
                return;
            }
            // The grid adapters return key strings from getItem, so this yields the emoji name or
            // the delete marker.
            String name = String.valueOf(parent.getAdapter().getItem(position));
            if (DELETE_KEY.equals(name)) {
                // Both a down and an up event are sent, like a full key press, so the EditText
                // deletes as its own key handling would.
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                return;
            }
            // getSelectionStart is -1 when there is no selection; that case inserts at the start.
            int cursor = Math.max(0, editText.getSelectionStart());
            StringBuilder text = new StringBuilder(editText.getText().toString()).insert(cursor, name);
            editText.setText(SpanStringUtils.getEmotionContent(emotionType, context, editText, text.toString()));
            // The cursor moves past the inserted name, e.g. cursor 2 and a 6-character name give
            // 8, capped at the converted text's length.
            editText.setSelection(Math.min(cursor + name.length(), editText.getText().length()));
        };
    }
}
