/*
 * Runs a lucky-wheel lottery dialog. Tapping the wheel asks the LotteryManager for a draw result,
 * and the returned code decides whether the wheel spins or the server message is shown. When the
 * spin ends, the dialog closes and the manager shows the gift. The wheel stays unclickable from
 * the tap until the result is handled or the spin ends. The remaining-chance text is built from
 * the manager's award data, with the count enlarged.
 */
package com.alvoria.phone.view.luckyview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import api.model.Result;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.model.LotteryAward;
import com.alvoria.phone.model.LotteryResult;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.luckyview.listener.RotateListener;
import com.alvoria.phone.view.luckyview.view.LuckyWheelView;

public class LuckyWheelDialog extends BaseDialog {
    private static final String TAG = LuckyWheelDialog.class.getSimpleName();
    private LuckyWheelView luckyWheelView;
    private TextView tvRemainingTimes;
    /**
     * Set once in the constructor. It supplies the activity id, the draw request and the award
     * data, and it handles the follow-up actions after a draw.
     */
    private LotteryManager manager;

    public LuckyWheelDialog(Context context, LotteryManager manager) {
        super(context);
        this.manager = manager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        luckyWheelView = findViewById(R.id.lucky_wheel_view);
        tvRemainingTimes = findViewById(R.id.tv_remaining_times);
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // rotateBefore sends the draw request when the wheel is tapped, and rotateEnd runs once
        // the spin animation finishes; rotating is left empty.
        luckyWheelView.setRotateListener(new RotateListener() {
            @Override
            public void rotating(ValueAnimator valueAnimator) {

            }

            @Override
            public void rotateEnd(int position, String des) {
                // The dialog closes before the manager shows the gift. Taps are then re-enabled,
                // undoing the block set in rotateBefore.
                dismiss();
                manager.showGift();
                luckyWheelView.setClickable(true);
            }

            @Override
            public void rotateBefore(ImageView goImg) {
                luckyWheelView.setClickable(false);//点击过一次就不能再点击 需要结束动画后才能再点击
                LogUtil.d(TAG, "点击开始抽奖");
                manager.getAward(manager.getActivityId(), new FunCallback<Result<LotteryResult>>() {
                    @Override
                    public void onSuccess(Result<LotteryResult> result) {
                        LotteryResult lotteryResult = result.getData();
                        // Code "0" always spins the wheel. It only reports the lottery as finished
                        // first when this draw used up the last chance.
                        if ("0".equals(lotteryResult.getCode())) {
                            // A left time of zero or below means no chances remain after this
                            // draw.
                            if (NumberUtil.parseInt(lotteryResult.getLeftTime(), 0) <= 0) {
                                manager.notifyLotteryFinished(manager.getActivityId());
                            }
                            luckyWheelView.startRotate(2);
                        } else if ("1".equals(lotteryResult.getCode())) {
                            manager.notifyLotteryFinished(manager.getActivityId());
                            luckyWheelView.startRotate(1);
                        } else if ("-5".equals(lotteryResult.getCode())) {
                            luckyWheelView.setClickable(true);
                            manager.notifyLotteryFinished(manager.getActivityId());
                            ToastUtil.toast(getContext(), result.getMessage());
                        } else {
                            luckyWheelView.setClickable(true);
                            ToastUtil.toast(getContext(), result.getMessage());//提示信息
                        }
                    }

                    @Override
                    public void onFailure(UlinkError ulinkError) {
                        // Network or request failure: the wheel is unlocked so the user can tap
                        // again.
                        ToastUtil.toast(getContext(), ulinkError.errorMessage);
                        luckyWheelView.setClickable(true);
                    }
                });
            }
        });
        // Without award data, the text view keeps whatever the layout gives it.
        LotteryAward lotteryAward = manager.getLotteryAward();
        if (lotteryAward != null) {
            String msg = String.format("您还有%s次抽奖机会", lotteryAward.getLeftTime());
            SpannableString spannableString = new SpannableString(msg);//您还有3次抽奖机会
            // The span runs from just after "有" up to "次", so only the count is enlarged 1.8x. For
            // example, with left time "3", "有" is at index 2 and "次" at index 4, giving span 3 to
            // 4, which covers "3". A two-digit count such as "12" gives span 3 to 5, which covers
            // both digits.
            spannableString.setSpan(new RelativeSizeSpan(1.8f), msg.indexOf("有") + 1, msg.indexOf("次"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvRemainingTimes.setText(spannableString);
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.dialog_lucky_wheel;
    }

}
