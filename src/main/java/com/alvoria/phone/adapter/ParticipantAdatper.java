/*
 * Displays a meeting's participants in a RecyclerView and keeps the rows in step with room events.
 * Each update method finds entries by id or by terminal name, changes the shared list in place and
 * sends the matching notify call so the affected rows rebind. Host entries go to index 0 when
 * added, or when updateHost marks them. The amIHost flag, set in updateHost, decides in
 * onBindViewHolder whether the "more" button shows and whether its clicks reach the registered
 * OnItemClickListener with the row's ParticipantInfo. The constructor keeps the given list by
 * reference, so a caller that edits that list directly must notify the adapter itself.
 */
package com.alvoria.phone.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import api.model.ParticipantInfo;

import com.alvoria.phone.R;
import com.alvoria.phone.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import owt.base.MediaConstraints;

public class ParticipantAdatper extends RecyclerView.Adapter<ParticipantAdatper.ParticipantViewHolder> {
    private static final String TAG = "ParticipantAdatper";
    /**
     * Stays false until updateHost runs, so until then no row shows the "more" button and no row
     * forwards clicks.
     */
    private boolean amIHost = false;
    private final List<ParticipantInfo> participantList;
    /**
     * Compared against the host name in updateHost to decide whether the local user is the host.
     */
    private final String myUUID;
    private OnItemClickListener onItemClickListener;

    public ParticipantAdatper(List<ParticipantInfo> participantList, String myUUID) {
        // A null list becomes an empty ArrayList, so every method can loop over participantList
        // without a null check.
        this.participantList = participantList == null ? new ArrayList<>() : participantList;
        this.myUUID = myUUID;
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_participant_item, parent, false);
        return new ParticipantViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
        if (position > participantList.size()) {
            return;
        }
        ParticipantInfo info = participantList.get(position);

        // trim() throws if getUserName returns null, and a name made only of spaces becomes empty,
        // which leaves the avatar text blank.
        String name = info.getUserName().trim();
        if (name.length() > 0) {
            // The avatar shows the first character of the trimmed name, e.g. "  Alice " becomes
            // "Alice" and shows "A".
            holder.ivHeader.setText(name.substring(0, 1));
        } else {
            holder.ivHeader.setText("");
        }

        LogUtil.d(TAG, "onBindViewHolder: " + name + ", host: " + info.getHost());
        holder.tvParticipantName.setText(name);
        holder.tvHost.setVisibility(info.getHost() ? View.VISIBLE : View.GONE);
        // The selected state is the inverse of the flag, so selected means the audio track is off;
        // the video icon on the next line works the same way.
        holder.ivAudioStatus.setSelected(!info.getAudio());
        holder.ivVideoStatus.setSelected(!info.getVideo());
        holder.ivSpeaker.setVisibility(info.getSpeaker() ? View.VISIBLE : View.GONE);
        holder.ivHands.setVisibility(info.getHands() ? View.VISIBLE : View.GONE);
        holder.ivSharing.setVisibility(info.getSharing() ? View.VISIBLE : View.GONE);
        // Also inverted: the disconnect icon is visible only while the participant is offline.
        holder.ivDisconnect.setVisibility(info.getOnline() ? View.GONE : View.VISIBLE);
        holder.ivCallTheRoll.setVisibility(info.isCallTheRoll() ? View.VISIBLE : View.GONE);

        if (amIHost) {
            holder.ivMore.setVisibility(View.VISIBLE);
            // The holder reports its adapter position at click time, not the position it was bound
            // at, so a row that moved since binding still resolves to its current entry.
            // NO_POSITION covers a holder that is no longer attached to an adapter position.
            holder.setOnItemClickListener((view, pos) -> {
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    ParticipantInfo info1 = participantList.get(pos);
                    onItemClickListener.OnItemClick(view, info1);
                }
            });
        } else {
            holder.ivMore.setVisibility(View.GONE);
            // With a null bridge the holder still sets a click listener on ivMore, but that
            // listener does nothing.
            holder.setOnItemClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return participantList.size();
    }


    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds a single listener; a second call replaces the first.
     */
    public void addOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Removes only the first entry whose id matches and returns it, or returns null with no
     * notification when no entry matches.
     */
    public ParticipantInfo removeParticipantFromList(String id) {
        for (int i = 0; i < participantList.size(); i++) {
            if (TextUtils.equals(participantList.get(i).getId(), id)) {
                LogUtil.d(TAG, "removeParticipantFromList: 移除第" + i + "个item");
                ParticipantInfo remove = participantList.remove(i);
                notifyItemRemoved(i);
                return remove;
            }
        }
        return null;
    }

    /**
     * Inserts or updates by id. For example, if the id already sits at index 3 and the new info is
     * host, it is removed from 3 and reinserted at 0. A non-host match is replaced in place at 3.
     * A new host goes in at 0, and a new non-host is appended at size - 1.
     */
    public void addParticipantToList(ParticipantInfo participant) {
        boolean isExist = false;
        int position = -1;
        for (int i = 0; i < participantList.size(); i++) {
            if (TextUtils.equals(participantList.get(i).getId(), participant.getId())) {
                isExist = true;
                position = i;
                break;
            }
        }

        if (isExist) {
            if (participant.getHost()) {
                // The removal and the insertion are notified separately so RecyclerView keeps its
                // item positions consistent with the list after each step.
                participantList.remove(position);
                notifyItemRemoved(position);
                participantList.add(0, participant);
                notifyItemInserted(0);
            } else {
                participantList.set(position, participant);
                notifyItemChanged(position);
                LogUtil.d(TAG, "addParticipantToList: 存在仅更新");
            }
        } else {
            if (participant.getHost()) {
                participantList.add(0,participant);
                notifyItemInserted(0);
                // The logged number is the list size after the insertion, not the index the entry
                // went to.
                LogUtil.d(TAG, "addParticipantToList: 插入第" + participantList.size() + "个");
            } else {
                participantList.add(participant);
                notifyItemInserted(participantList.size() - 1);
                LogUtil.d(TAG, "addParticipantToList: 插入第" + participantList.size() + "个");
            }
        }

    }

    /**
     * Copies state onto the existing entry with a matching id instead of replacing it. AUDIO
     * copies only the audio flag and VIDEO only the video flag; any other kind, null included,
     * copies both. index counts the entries iterated, so it equals the matched entry's position.
     */
    public void updateParticipantMediaStatus(ParticipantInfo info, MediaConstraints.TrackKind trackKind) {
        int index = -1;
        for (ParticipantInfo participant : participantList) {
            index++;
            if (TextUtils.equals(participant.getId(), info.getId())) {
                if (trackKind == MediaConstraints.TrackKind.AUDIO) {
                    participant.setAudio(info.getAudio());
                } else if (trackKind == MediaConstraints.TrackKind.VIDEO) {
                    participant.setVideo(info.getVideo());
                } else {
                    participant.setVideo(info.getVideo());
                    participant.setAudio(info.getAudio());
                }
                notifyItemChanged(index);
                break;
            }
        }
    }

    /**
     * Unlike the id-based methods, the host is matched by terminal name. Every entry that doesn't
     * match has its host flag cleared. If no entry matches, all host flags end up false and the
     * order is unchanged.
     */
    public void updateHost(String hostName) {
        LogUtil.d("sisyphus", "updateHost");
        // The local user counts as host when its UUID equals the host name, whether or not any
        // list entry matches.
        amIHost = TextUtils.equals(myUUID, hostName);
        ParticipantInfo infoHost = null;
        for (ParticipantInfo p : participantList) {
            if (TextUtils.equals(hostName, p.getTerminalName())) {
                p.setHost(true);
                infoHost = p;
            } else {
                p.setHost(false);
            }
        }
        if (infoHost != null) {
            // The host entry is moved to the front; positions shift for every row in between, so
            // the whole list is refreshed below.
            participantList.remove(infoHost);
            participantList.add(0, infoHost);
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps at most one speaker set: only entries whose id equals the argument get the flag, and
     * an id that matches nothing clears every speaker flag.
     */
    public void updateSpeaker(String speaker) {
        for (ParticipantInfo participant : participantList) {
            if (TextUtils.equals(speaker, participant.getId())) {
                participant.setSpeaker(true);
            } else {
                participant.setSpeaker(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * All hand flags are cleared first, then set again from the given terminal names; the inner
     * break marks only the first entry with each terminal name.
     */
    public void updateHands(ArrayList<String> newZhangshouParticipantUUIDS) {
        for (ParticipantInfo participant : participantList) {
            participant.setHands(false);
        }
        for (String u : newZhangshouParticipantUUIDS) {
            for (ParticipantInfo participant : participantList) {
                if (TextUtils.equals(u, participant.getTerminalName())) {
                    participant.setHands(true);
                    break;
                }
            }
        }
        // 将举手的参会者往前排
        for (int i = 0; i < participantList.size()-1; i++) {
            // Collections.swap reorders the list in place, and the inner loop runs only while the
            // entry at i is not marked host.
            for (int j = i + 1; j < participantList.size() && !participantList.get(i).getHost(); j++) { //跳过主持人不遍历
                if (!participantList.get(i).getHands()) {
                    Collections.swap(participantList, i, j);
                }
                if (participantList.get(j).getHands()) {
                    Collections.swap(participantList, i, j);
                }
            }
        }
        // Swaps can move many rows at once, so the whole list is rebound rather than notifying
        // single positions.
        notifyDataSetChanged();
    }

    /**
     * Changes only the first entry with a matching id and leaves the others as they are, so
     * several participants can be flagged as sharing at the same time.
     */
    public void updateSharing(String newSharePariticipantUUID, boolean share) {
        for (int i = 0; i < participantList.size(); i++) {
            ParticipantInfo participant = participantList.get(i);
            if (TextUtils.equals(participant.getId(), newSharePariticipantUUID)) {
                participant.setSharing(share);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Roll call is exclusive: the matching entry is set and every other entry is cleared.
     * notifyItemChanged fires only for rows whose flag actually changed.
     */
    public void updateCallTheRoll(String id) {
        for (int i = 0; i < participantList.size(); i++) {
            ParticipantInfo participant = participantList.get(i);
            if (TextUtils.equals(participant.getId(), id)) {
                if (!participant.isCallTheRoll()) {
                    participant.setCallTheRoll(true);
                    notifyItemChanged(i);
                }
            } else {
                if (participant.isCallTheRoll()) {
                    participant.setCallTheRoll(false);
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Renames the first entry with a matching id; the header initial is recomputed from the new
     * name when the row rebinds.
     */
    public void updateName(String id, String name) {

        for (int i = 0; i < participantList.size(); i++) {
            ParticipantInfo participant = participantList.get(i);
            if (TextUtils.equals(id, participant.getId())) {
                participant.setUserName(name);
                LogUtil.d(TAG, "更新名称：" + name+", host: "+participant.getHost());
                notifyItemChanged(i);
                break;
            }
        }
    }


    /**
     * Updates the first matching entry; onBindViewHolder shows the disconnect icon when online is
     * false.
     */
    public void updateConnectionState(String id, boolean online) {
        for (int i = 0; i < participantList.size(); i++) {
            ParticipantInfo participant = participantList.get(i);
            if (TextUtils.equals(id, participant.getId())) {
                participant.setOnline(online);
                notifyItemChanged(i);
                break;
            }

        }
    }

    /**
     * The public callback receives the resolved ParticipantInfo, not a position.
     */
    public interface OnItemClickListener {
        void OnItemClick(View view, ParticipantInfo info);
    }

    /**
     * A private bridge from holder to adapter: the holder passes only a view and a position, and
     * the adapter turns the position into a list entry.
     */
    private interface OnAdapterClickListener {
        void onAdapterClick(View view, int pos);
    }

    static class ParticipantViewHolder extends RecyclerView.ViewHolder {
        private TextView ivHeader;
        private TextView tvParticipantName;
        private TextView tvHost;

        private ImageView ivAudioStatus;
        private ImageView ivVideoStatus;
        private ImageView ivSpeaker;
        private ImageView ivHands;
        private ImageView ivSharing;
        private ImageView ivMore;
        private ImageView ivDisconnect;
        private ImageView ivCallTheRoll;

        private ParticipantViewHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            this.ivHeader = itemView.findViewById(R.id.iv_header);
            this.tvParticipantName = itemView.findViewById(R.id.tv_participant_name);
            this.ivAudioStatus = itemView.findViewById(R.id.iv_audio_status);
            this.ivVideoStatus = itemView.findViewById(R.id.iv_video_status);
            this.ivSpeaker = itemView.findViewById(R.id.iv_speaker);
            this.ivHands = itemView.findViewById(R.id.iv_hands);
            this.tvHost = itemView.findViewById(R.id.tv_host);
            this.ivSharing = itemView.findViewById(R.id.iv_sharing);
            this.ivMore = itemView.findViewById(R.id.iv_more);
            this.ivDisconnect = itemView.findViewById(R.id.iv_connection);
            this.ivCallTheRoll = itemView.findViewById(R.id.iv_call_the_roll);
        }

        /**
         * Called on every bind, so each call replaces ivMore's click listener; the position is
         * read only when the click happens.
         */
        public void setOnItemClickListener(OnAdapterClickListener adapterListener) {
            this.ivMore.setOnClickListener(v -> {
                if (adapterListener != null) {
                    adapterListener.onAdapterClick(v, getAdapterPosition());
                }
            });
        }
    }
}
