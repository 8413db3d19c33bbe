/*
 * Shows the participants who are in the waiting room and lets the host admit or remove them, one
 * at a time or all at once, each after a confirmation dialog. initData keeps only the entries from
 * the "participants" argument whose isWaiting() is true, and initView hands that list to the
 * adapter. From then on the adapter's dataList is the list that the bulk actions and the count
 * read. To admit someone, the fragment sends a "changeWaiting" message with waiting false to that
 * participant. To remove someone, it calls the host activity. Both paths branch on whether the
 * host is a ConferenceActivity or an SFUMeetingActivity, and any other host gets no action.
 */
package com.alvoria.phone.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import api.model.ParticipantInfo;

import butterknife.BindView;
import butterknife.OnClick;

import cm.listener.FunCallback;
import cm.model.UlinkError;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.ConferenceActivity;
import com.alvoria.phone.activity.SFUMeetingActivity;
import com.alvoria.phone.adapter.WaitingParticipantAdapter;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.alvoria.phone.view.recyclerview.MRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import owt.base.ActionCallback;
import owt.base.OwtError;

public class WaitingRoomFragment extends BaseFragment implements WaitingParticipantAdapter.OnItemButtonClickListener{

    @BindView(R.id.rv_participant_list)
    MRecyclerView rvParticipantList;

    /**
     * Filled by initData and passed to the adapter in initView; later changes go through the
     * adapter methods.
     */
    private ArrayList<ParticipantInfo> participantList;
    /**
     * Null until initView runs, which is why each public update method below returns early (with
     * null or 0 where a value is expected) when it is missing.
     */
    private WaitingParticipantAdapter participantAdapter;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_waiting_room;
    }

    @Override
    public void initView() {
        rvParticipantList.setRefresh(false);
        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rvParticipantList.setLayoutManager(manager);
        // The adapter is built on participantList, so initData must already have run; otherwise
        // the adapter is given null.
        participantAdapter = new WaitingParticipantAdapter(participantList);
        // Sends the row-level move-in and move-out button clicks to onButtonClick.
        participantAdapter.setOnItemButtonClickListener(this);
        rvParticipantList.setAdapter(participantAdapter);
    }

    @Override
    public void initData() {
        // Starts empty on each call, so a missing bundle or a missing "participants" key leaves an
        // empty list.
        participantList = new ArrayList<>();
        Bundle bundle = getArguments();
        if(bundle != null){
            List<ParticipantInfo> list = bundle.getParcelableArrayList("participants");
            if(list != null){
                for(ParticipantInfo info : list){
                    // Entries that are not waiting are dropped; for example, an argument list of
                    // three with one waiting entry gives a list of one.
                    if(info.isWaiting()){
                        participantList.add(info);
                    }
                }
            }
        }
    }

    /**
     * 添加参会方
     */
    public void addParticipant(ParticipantInfo participant){
        // Updates that arrive before the view is built are ignored, not queued.
        if(participantAdapter == null){
            return;
        }
        participantAdapter.addOne(participant);
    }

    /**
     * 移除参会方
     */
    public ParticipantInfo removeParticipant(ParticipantInfo participant){
        if(participantAdapter == null){
            return null;
        }
        // Returns what the adapter's removeOne reports, or null when the adapter is not set up
        // yet.
        return participantAdapter.removeOne(participant);
    }

    /**
     * 更新参会方名字
     */
    public void updateParticipantName(String participantId, String participantName){
        if(participantAdapter == null){
            return;
        }
        participantAdapter.updateName(participantId, participantName);
    }

    /**
     * 更新参会方入会网络状况
     */
    public void updateParticipantConnectionState(String participantId, boolean connectionState){
        if(participantAdapter == null){
            return;
        }
        participantAdapter.updateConnectionState(participantId, connectionState);
    }

    @Override
    public void onButtonClick(View view, ParticipantInfo participant) {
        // Only the two row buttons are handled; any other view id does nothing.
        switch (view.getId()){
            case R.id.tv_move_in:
                new NormalDialog(mActivity).setTitle("确认将与会者移入会议？")
                        .setContent("等候室中的与会者接入会议后，会开启音视频通话功能。")
                        .setYesOnclickListener("确认", new NormalDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick(View contentView, Dialog dialog) {
                                // Admission is only a message to the participant; the row is not
                                // removed from the list here.
                                changeParticipantWaiting(participant.getId(), false);
                                dialog.dismiss();
                            }
                        }).setNoOnclickListener("取消", new NormalDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick(View contentView, Dialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            case R.id.tv_move_out:
                new NormalDialog(mActivity).setTitle("确认将与会者移出等候室？")
                        .setContent("等候室中的与会者将被移除会议，无法接入会议。")
                        .setYesOnclickListener("确认", new NormalDialog.onYesOnclickListener() {
                            @Override
                            public void onYesClick(View contentView, Dialog dialog) {
                                // The dialog closes before the removal call. On an
                                // SFUMeetingActivity a loading dialog is shown, and either
                                // callback stops it; a failure also shows its error message as a
                                // toast.
                                dialog.dismiss();
                                if(mActivity instanceof ConferenceActivity){
                                    ((ConferenceActivity)mActivity).removeParticipantInRoom(participant.getId(), participant.getTerminalName());
                                }else if(mActivity instanceof SFUMeetingActivity){
                                    String pid = participant.getId();
                                    LoadingProgressDialog.showLoading(mActivity, getStringSafe(R.string.loading));
                                    ((SFUMeetingActivity) mActivity).removeParticipant(pid, new FunCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void unused) {
                                            // The dialog is stopped through runOnUiThread so it
                                            // runs on the main thread, whatever thread calls the
                                            // callback.
                                            runOnUiThread(LoadingProgressDialog::stopLoading);
                                        }

                                        @Override
                                        public void onFailure(UlinkError ulinkError) {
                                            runOnUiThread(()->{
                                                LoadingProgressDialog.stopLoading();
                                                ToastUtil.toast(mActivity, ulinkError.errorMessage);
                                            });
                                        }
                                    });
                                }
                            }
                        }).setNoOnclickListener("取消", new NormalDialog.onNoOnclickListener() {
                    @Override
                    public void onNoClick(View contentView, Dialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
                break;
            default:
                break;
        }
    }

    /**
     * Builds {"event":"changeWaiting","data":{"waiting":isWaiting}} and sends it as a string to
     * one participant through the host activity. For example, the call with "p1" and false sends
     * {"event":"changeWaiting","data":{"waiting":false}} to "p1".
     */
    private void changeParticipantWaiting(String participantId, boolean isWaiting){
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            message.put("event", "changeWaiting");
            data.put("waiting", isWaiting);
            message.put("data", data);
        } catch (JSONException e) {
            // A JSON error is only logged, and the message is still sent with whatever fields were
            // set.
            e.printStackTrace();
        }
        if(mActivity instanceof ConferenceActivity){
            ((ConferenceActivity)mActivity).sendMessage(participantId, message.toString(), new ActionCallback<Void>() {
                // Success needs no action; only a failure is shown, as a toast of its error
                // message.
                @Override
                public void onSuccess(Void unused) {
                }

                @Override
                public void onFailure(OwtError owtError) {
                    ToastUtil.toast(mActivity, owtError.errorMessage);
                }
            });
        }else if(mActivity instanceof SFUMeetingActivity){
            ((SFUMeetingActivity)mActivity).sendMessage(participantId, message.toString(), new FunCallback<Void>() {
                // Same handling as the ConferenceActivity branch, but with the SFU callback and
                // error types.
                @Override
                public void onSuccess(Void unused) {
                }

                @Override
                public void onFailure(UlinkError ulinkError) {
                    ToastUtil.toast(mActivity, ulinkError.errorMessage);
                }
            });
        }
    }

    /**
     * After confirmation, sends the admit message to every participant in the adapter's current
     * list; the list itself is not changed here.
     */
    @OnClick(R.id.tv_all_move_in)
    public void allMoveIn(){
        new NormalDialog(mActivity).setTitle("确认将与会者移入会议？")
                .setContent("等候室中的与会者接入会议后，会开启音视频通话功能。")
                .setYesOnclickListener("确认", new NormalDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick(View contentView, Dialog dialog) {
                        dialog.dismiss();
                        // Sends one separate message per participant, so each failure shows its
                        // own toast.
                        for(ParticipantInfo participant : participantAdapter.dataList){
                            changeParticipantWaiting(participant.getId(), false);
                        }
                    }
                }).setNoOnclickListener("取消", new NormalDialog.onNoOnclickListener() {
            @Override
            public void onNoClick(View contentView, Dialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * After confirmation, removes every listed participant. On a ConferenceActivity it passes each
     * id and terminal name to removeParticipantInRoom; on an SFUMeetingActivity it calls
     * removeParticipant with a separate callback for each id.
     */
    @OnClick(R.id.tv_all_move_out)
    public void allMoveOut(){
        new NormalDialog(mActivity).setTitle("确认将所有与会者移出等候室？")
                .setContent("等候室中的所有与会者将被移除会议，无法接入会议。")
                .setYesOnclickListener("确认", new NormalDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick(View contentView, Dialog dialog) {
                        dialog.dismiss();
                        if(mActivity instanceof ConferenceActivity){
                            for(ParticipantInfo participant : participantAdapter.dataList){
                                ((ConferenceActivity)mActivity).removeParticipantInRoom(participant.getId(), participant.getTerminalName());
                            }
                        }else if(mActivity instanceof SFUMeetingActivity){
                            for(ParticipantInfo participant : participantAdapter.dataList){
                                ((SFUMeetingActivity) mActivity).removeParticipant(participant.getId(), new FunCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void unused) {
                                        // Each callback stops the shared loading dialog on the
                                        // main thread; a failure also shows its error as a toast.
                                        runOnUiThread(LoadingProgressDialog::stopLoading);
                                    }

                                    @Override
                                    public void onFailure(UlinkError ulinkError) {
                                        runOnUiThread(()->{
                                            LoadingProgressDialog.stopLoading();
                                            ToastUtil.toast(mActivity, ulinkError.errorMessage);
                                        });
                                    }
                                });
                            }
                        }
                    }
                }).setNoOnclickListener("取消", new NormalDialog.onNoOnclickListener() {
            @Override
            public void onNoClick(View contentView, Dialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Counts the adapter's current rows, or returns 0 before initView has created the adapter.
     */
    public int getParticipantCount() {
        if(participantAdapter != null){
            return participantAdapter.dataList.size();
        }
        return 0;
    }

}
