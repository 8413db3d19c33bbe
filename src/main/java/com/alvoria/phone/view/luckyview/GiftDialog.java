/*
 * Shows the outcome of one lottery draw, which it reads from the LotteryManager passed in, and
 * sends the user to the next step. A losing result offers another draw while the server reports
 * draws left. In that case a one-second Timer counts down on the button and reopens the wheel
 * through manager.show() when it runs out. A win loads the award image and name, then either just
 * closes or hands over to the manager's shipping form when the result carries a log id. The timer
 * is cancelled on each path that leaves the dialog, including onStop, so an old countdown does not
 * reopen the wheel.
 */
package com.alvoria.phone.view.luckyview;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.phone.R;
import com.alvoria.phone.model.LotteryResult;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.bumptech.glide.Glide;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Description：奖品Dialog
 */

public class GiftDialog extends BaseDialog {

    /**
     * Seconds left before the automatic return. Each posted tick decrements it on the UI thread,
     * while the timer thread reads it. Starting at 15, the button shows 15 down to 1 before the
     * dialog closes.
     */
    private int countTimeSeconds = 15;
    /**
     * Created only in the lose-with-draws-left branch and null otherwise, which stopCountDownTimer
     * allows for.
     */
    private Timer autoBackTimer;
    private LotteryManager manager;

    public GiftDialog(Context context, LotteryManager manager) {
        super(context);
        this.manager = manager;
    }

    @Override
    public int getContentViewId() {
        return R.layout.dialog_gift;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager keeps the result of its latest draw; without one the dialog stays open with
        // none of its views filled in.
        LotteryResult lotteryResult = manager.getLotteryResult();
        if (lotteryResult == null) {
            ToastUtil.toast(getContext(), "中奖结果为空");
            return;
        }

        ImageView ivGift = (ImageView) findViewById(R.id.iv_gift);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvAwardDescription = (TextView) findViewById(R.id.tv_award_description);
        final Button btnConfirm = (Button) findViewById(R.id.btn_confirm);

        // 0 没有中奖 1 中奖了
        if ("0".equals(lotteryResult.getCode())) {
            ivGift.setVisibility(View.INVISIBLE);
            tvTitle.setText("太遗憾了");
            tvAwardDescription.setText("感谢您本次参与，下次再接再厉！");
            // leftTime arrives as a string and is parsed with a fallback of 0; only a count above
            // 0 offers another draw.
            if (NumberUtil.parseInt(lotteryResult.getLeftTime(), 0) > 0) {
                // 还可再抽奖
                btnConfirm.setText("继续抽奖");
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel the countdown first so it does not also dismiss the dialog and
                        // call manager.show() a second time later.
                        stopCountDownTimer();
                        dismiss();
                        manager.show();
                    }
                });
                // Cancels any earlier timer before the reference is replaced, so only one
                // countdown is kept.
                stopCountDownTimer();
                autoBackTimer = new Timer();
                // Fires at once and then every 1000 ms on the Timer's own thread, so view changes
                // are posted to the button. Trace: the first tick shows 15 and leaves 14, and the
                // fifteenth shows 1 and leaves 0. The next tick sees 0, cancels the timer and
                // posts the dismiss that reopens the wheel, about 15 seconds after opening.
                autoBackTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (countTimeSeconds <= 0) {
                            stopCountDownTimer();
                            btnConfirm.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                    manager.show();
                                }
                            });
                        } else {
                            btnConfirm.post(new Runnable() {
                                @Override
                                public void run() {
                                    btnConfirm.setText(String.format("继续抽奖(%ds后返回)", countTimeSeconds));
                                    countTimeSeconds--;
                                }
                            });
                        }
                    }
                }, 0, 1000);
            } else {
                // 达到抽奖上限
                btnConfirm.setText("关闭");
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
        } else if ("1".equals(lotteryResult.getCode())) {
            // Glide loads the award image asynchronously into ivGift after the texts are set.
            Glide.with(getContext()).load(lotteryResult.getAwardUrl()).into(ivGift);
            ivGift.setVisibility(View.VISIBLE);
            tvTitle.setText("中奖啦");
            tvAwardDescription.setText("恭喜您获得 " + lotteryResult.getAwardName());
            // The log id names the award record that the shipping form updates, so without one the
            // win can only be closed.
            if (TextUtils.isEmpty(lotteryResult.getLogId())) {
                btnConfirm.setText("关闭");
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            } else {
                btnConfirm.setText("点击领取");
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The form reads the same lotteryResult back from the manager to find the
                        // record to update.
                        dismiss();
                        manager.showUserInfoInput();
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends the countdown, so it cannot dismiss the dialog or reopen the
        // wheel afterwards.
        stopCountDownTimer();
    }

    /**
     * Timer.cancel may be called more than once; the field keeps pointing at the cancelled Timer.
     */
    private void stopCountDownTimer() {
        if (autoBackTimer != null) {
            autoBackTimer.cancel();
        }
    }
}
