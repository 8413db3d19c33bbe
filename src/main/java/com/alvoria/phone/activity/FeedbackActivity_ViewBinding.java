/*
 * Binds the feedback screen's views and click handlers onto a FeedbackActivity and releases them
 * again. The two-argument constructor runs the base header binding first. It then looks up each
 * required view in the source tree and stores it on the activity. The two clickable views are also
 * kept in private fields so that unbind can detach their listeners. unbind is valid once, after
 * construction; a second call throws.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;

public class FeedbackActivity_ViewBinding extends BaseHeadActivity_ViewBinding {
    private FeedbackActivity target;

    /**
     * Held only so unbind can remove the listener; the activity's own field for this view is
     * cleared separately.
     */
    private View view7f0900b6;
    private View view7f090430;

    /**
     * The window's decor view is the root searched for every id, so the content view must already
     * be set.
     */
    public FeedbackActivity_ViewBinding(FeedbackActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
        super(target, source);

        this.target = target;

        target.parent = Utils.findRequiredViewAsType(source, R.id.satisfaction, "field 'parent'", LinearLayout.class);
        View view;
        // findRequiredView throws with this description if the id is absent from the layout, so a
        // layout that drops the view fails at bind time rather than on the first click.
        view = Utils.findRequiredView(source, R.id.btn_submit_satisfaction, "field 'btnSubmitSatisfaction' and method 'submitSatisfactionClick'");
        target.btnSubmitSatisfaction = Utils.castView(view, R.id.btn_submit_satisfaction, "field 'btnSubmitSatisfaction'", Button.class);
        view7f0900b6 = view;
        // DebouncingOnClickListener ignores clicks that follow the previous one too quickly, so a
        // double tap submits once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.submitSatisfactionClick();
            }
        });
        target.groupConsumerHotline = Utils.findRequiredViewAsType(source, R.id.group_consumer_hotline, "field 'groupConsumerHotline'", Group.class);
        view = Utils.findRequiredView(source, R.id.tv_consumer_hotline, "field 'tvHotline' and method 'callConsumerHotline'");
        target.tvHotline = Utils.castView(view, R.id.tv_consumer_hotline, "field 'tvHotline'", TextView.class);
        view7f090430 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // The clicked view reaches the handler cast to TextView by castParam, which throws
                // if it is some other type.
                target.callConsumerHotline(Utils.castParam(p0, "doClick", 0,
                        "callConsumerHotline", 0, TextView.class));
            }
        });
    }

    @Override
    public void unbind() {
        FeedbackActivity target = this.target;
        // A second unbind is rejected because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.parent = null;
        target.btnSubmitSatisfaction = null;
        target.groupConsumerHotline = null;
        target.tvHotline = null;

        // Clearing the listeners drops the anonymous classes, which hold the activity through the
        // captured target.
        view7f0900b6.setOnClickListener(null);
        view7f0900b6 = null;
        view7f090430.setOnClickListener(null);
        view7f090430 = null;

        // Base bindings are released last, the reverse of the constructor, which made them first.
        super.unbind();
    }
}
