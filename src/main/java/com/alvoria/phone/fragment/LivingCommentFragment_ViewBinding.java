/*
 * Binds the comment fragment's layout to it with ButterKnife. The constructor looks up each view
 * by id in source, stores the typed views in the fragment's fields, and attaches listeners that
 * pass touch, editor-action and click events to fragment methods. Each view that carries a
 * listener is also kept in a field here, so unbind can later detach the listeners and clear both
 * sets of references. unbind may run only once per binding.
 */
package com.alvoria.phone.fragment;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.LikeView;
import com.alvoria.phone.view.recyclerview.MRecyclerView;

public class LivingCommentFragment_ViewBinding implements Unbinder {
  private LivingCommentFragment target;

  private View rvMsgListView;

  private View etMessageView;

  private View ivLikeView;

  /**
   * content_view has no fragment field, so this is the only reference unbind can use to detach its
   * click listener.
   */
  private View contentView;

  public LivingCommentFragment_ViewBinding(final LivingCommentFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException when the id is absent from source; the quoted
    // text names the field and method for that message.
    view = Utils.findRequiredView(source, R.id.rv_msg_list, "field 'rvMsgList' and method 'onMessageListTouch'");
    target.rvMsgList = Utils.castView(view, R.id.rv_msg_list, "field 'rvMsgList'", MRecyclerView.class);
    rvMsgListView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // The fragment's result is returned as is: true consumes the touch, so the list's own
        // handling of that event does not run.
        return target.onMessageListTouch(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.et_message, "field 'etMessage' and method 'onMessageEditorAction'");
    target.etMessage = Utils.castView(view, R.id.et_message, "field 'etMessage'", EditText.class);
    etMessageView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // castParam checks that the TextView is an EditText before the call; the KeyEvent is
        // passed through and can be null for IME actions.
        return target.onMessageEditorAction(Utils.castParam(p0, "onEditorAction", 0, "onMessageEditorAction", 0, EditText.class), p1, p2);
      }
    });
    target.tvLikeCount = Utils.findRequiredViewAsType(source, R.id.tv_like_count, "field 'tvLikeCount'", TextView.class);
    target.flLike = Utils.findRequiredViewAsType(source, R.id.fl_like, "field 'flLike'", FrameLayout.class);
    target.tvTopMessage = Utils.findRequiredViewAsType(source, R.id.tv_top_message, "field 'tvTopMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_like, "field 'likeView' and method 'like'");
    target.likeView = Utils.castView(view, R.id.iv_like, "field 'likeView'", LikeView.class);
    ivLikeView = view;
    // The debouncing listener drops a click that arrives before the previous click's reset has
    // run, so a quick double tap calls like once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.like(Utils.castParam(p0, "doClick", 0, "like", 0, LikeView.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.content_view, "method 'onContentViewClick'");
    contentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContentViewClick();
      }
    });
  }

  @Override
  public void unbind() {
    LivingCommentFragment target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvMsgList = null;
    target.etMessage = null;
    target.tvLikeCount = null;
    target.flLike = null;
    target.tvTopMessage = null;
    target.likeView = null;

    // Removing the listeners breaks the reference from each view to the anonymous listeners, which
    // capture target.
    rvMsgListView.setOnTouchListener(null);
    rvMsgListView = null;
    ((TextView) etMessageView).setOnEditorActionListener(null);
    etMessageView = null;
    ivLikeView.setOnClickListener(null);
    ivLikeView = null;
    contentView.setOnClickListener(null);
    contentView = null;
  }
}
