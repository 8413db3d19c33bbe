/*
 * Renders contact rows for User entries, each with a name, a department, a generated avatar, a
 * presence dot worked out from the user's terminals and, when IM is enabled, a star toggle.
 * Binding reads the dataList held by MAdapter. updateUserStatus and both updateUserStar methods
 * change those same User objects and then ask RecyclerView to rebind. Tapping a star flips the
 * model flag first, and then addStar or cancelStar posts to the VMS server. The button's selected
 * state and the static ContactFragment.starUsers set change only when the reply carries code 0,
 * and a failed request calls updateUserStar to restore the flag.
 */
package com.alvoria.phone.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import api.model.Result;
import api.model.Terminal;
import api.model.User;

import com.alvoria.phone.R;
import com.alvoria.phone.fragment.ContactFragment;
import com.alvoria.phone.im.model.StarUser;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.TerminalStatus;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.SystemConfigUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.recyclerview.MAdapter;
import com.alvoria.phone.view.recyclerview.MViewHolder;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.builder.PostBuilder;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends MAdapter<User, UserAdapter.UserViewHolder> {
    private static final String TAG = UserAdapter.class.getSimpleName();

    /**
     * Read once in the constructor, so a change to the IM setting is only seen by a newly created
     * adapter.
     */
    private final boolean isIMEnable;

    public UserAdapter(List<User> dataList) {
        super(dataList);
        this.isIMEnable = SystemConfigUtil.isIMEnable();
    }

    /**
     * Full bind of one row. The guard skips filling fields when dataList is null or empty; that
     * case is left to the MAdapter bind called first.
     */
    @Override
    public void onBindViewHolder(UserViewHolder holder, int finalPosition) {
        super.onBindViewHolder(holder, finalPosition);
        if (dataList != null && dataList.size() > 0) {
            User user = dataList.get(finalPosition);
            //设置员工姓名
            holder.tvUserName.setText(user.getName());
            // Sets the presence dot from the terminals held on this User, which updateUserStatus
            // keeps current.
            updateUserEcmStatus(user, holder.ivEcmStatus);
            //设置员工部门信息
            if (user.getOrganization() != null) {
                holder.tvUserDepart.setText(user.getOrganization().getName());
            } else {
                holder.tvUserDepart.setText("");
            }

            // The listener captures both user and finalPosition from this bind. A tap therefore
            // acts on the User at the position the row had when it was bound.
            if (isIMEnable) {
                holder.ivStar.setVisibility(View.VISIBLE);
                holder.ivStar.setSelected(user.isStar());
                holder.ivStar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view's selected state is the source of truth for the toggle
                        // direction, not user.isStar(), because the view is only switched after
                        // the server accepts the change.
                        boolean selected = v.isSelected();
                        // The same StarUser, built from the login name, serves as the request
                        // parameter and as the element added to or removed from
                        // ContactFragment.starUsers.
                        StarUser cancelStarUser = new StarUser(user.getLoginName());
                        // The model flag is flipped before the request, so a rebind during the
                        // call already shows the new state; the request callbacks restore it on
                        // failure.
                        if (selected) {
                            //设置为取消收藏
                            user.setStar(false);
                            dataList.set(finalPosition, user);
                            cancelStar(v, cancelStarUser);
                        } else {
                            //设置收藏
                            user.setStar(true);
                            dataList.set(finalPosition, user);
                            addStar(v, cancelStarUser);
                        }
                    }
                });
            } else {
                //IM功能关闭，隐藏收藏按钮
                holder.ivStar.setVisibility(View.GONE);
            }

            // 在RecyclerView布局开始加载后更新尺寸后才能获取到控件宽高
            holder.ivCover.post(new Runnable() {
                @Override
                public void run() {
                    ImageUtil.loadHead(holder.ivCover, null, user.getName(), 12);
                }
            });

        }
    }

    /**
     * Payload string passed to notifyItemChanged by updateUserStar(List) and matched in the
     * payload bind. Both sides must use this constant.
     */
    private static final String PAYLOAD_STAR = "star";

    /**
     * Partial bind. Beyond the MAdapter handling, it only refreshes the star icon when the "star"
     * payload is present, and leaves the name, the avatar and the presence dot as they are.
     */
    @Override
    public void onBindViewHolder(UserViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);

        LogUtil.d(TAG, "更新payloads: " + payloads);
        for (Object payload : payloads) {
            if (PAYLOAD_STAR.equals(payload)) {
                //更新收藏，星星状态
                LogUtil.d(TAG, "更新star: " + dataList.get(position).isStar());
                holder.ivStar.setSelected(dataList.get(position).isStar());
            }
        }
    }

    /**
     * Picks a dot code from the terminal list. With no terminals the dot is hidden (-1). Otherwise
     * it starts as unknown (0) and is raised to online (1) when any terminal reports "1". For
     * example, terminals with statuses "0" and "1" end online, and all "0" stays unknown.
     */
    private void updateUserEcmStatus(User user, ImageView ivStatus) {
        if (user.getTerminals() == null || user.getTerminals().isEmpty()) {
            //用户无终端创建，无终端：状态为未在线，隐藏状态图标
            updateUserEcmStatusWithCode(-1, ivStatus);
            return;
        }
        //有注册的终端，先初始化状态为未知
        updateUserEcmStatusWithCode(0, ivStatus);
        //有终端，遍历终端，只要有一个在线，该用户就在线
        for (Terminal terminal : user.getTerminals()) {
            // There is no break, so later matches just set the online icon again; the result
            // depends only on whether any terminal is "1".
            if ("1".equals(terminal.getStatus())) {
                updateUserEcmStatusWithCode(1, ivStatus);//用户状态更新为在线
            }
        }
    }

    /**
     * Maps the dot code to a view state. Codes other than 1, 0 and -1 leave the view unchanged.
     */
    private void updateUserEcmStatusWithCode(int code, ImageView ivStatus) {
        switch (code) {
            case 1:
                ivStatus.setVisibility(View.VISIBLE);
                ivStatus.setImageResource(R.drawable.ic_ecm_online_dot);
                break;
            case 0:
                //有终端，状态未知
                ivStatus.setVisibility(View.VISIBLE);
                ivStatus.setImageResource(R.drawable.ic_unknow_status_dot);
                break;
            case -1:
                ivStatus.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 更新用户电信码信息
     *
     * @param terminalStatus 电信码信息
     */
    public void updateUserStatus(TerminalStatus terminalStatus) {
        // Only the user id is checked here; terminalStatus itself must not be null.
        if (dataList == null || TextUtils.isEmpty(terminalStatus.getUserId())) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            User user = dataList.get(i);
            // The status event's userId is compared with the user's login name, not the user id.
            // Only the first matching user is updated, because of the return below.
            if (terminalStatus.getUserId().equals(user.getLoginName())) {
                //找到参数中电信码所属的用户
                if (user.getTerminals() != null && !user.getTerminals().isEmpty()) {
                    //有电信码，遍历用户电信码更新状态
                    for (Terminal terminal : user.getTerminals()) {
                        // A terminal whose name matches the event takes its status as text. After
                        // the loop, the first terminal in the list is also overwritten with the
                        // same status, whether or not its name matched.
                        if (isSameTerminal(terminal, terminalStatus)) {
                            //仅终端名称相同，才更新状态
                            terminal.setStatus(terminalStatus.getStatus() + "");
                        }
                    }
                    //同时更新第一个电信码的状态
                    user.getTerminals().get(0).setStatus(terminalStatus.getStatus() + "");
                } else {
                    // A user with no terminals gets a single-terminal list built from the event,
                    // so the next bind shows a dot instead of hiding it.
                    List<Terminal> terminals = new ArrayList<>();
                    terminals.add(new Terminal(terminalStatus.getTerminalName(), terminalStatus.getStatus() + ""));
                    user.setTerminals(terminals);
                }
                // Requests a full rebind of the row at i + 1, one past the list index, and then
                // stops scanning.
                notifyItemChanged(i + 1);
                return;
            }
        }
    }

    /**
     * An empty or null terminal name never matches, even when the event's terminal name is also
     * empty.
     */
    private boolean isSameTerminal(Terminal terminal, TerminalStatus terminalStatus) {
        return !TextUtils.isEmpty(terminal.getName()) && terminal.getName().equals(terminalStatus.getTerminalName());
    }

    /**
     * MAdapter supplies VIEW_TYPE_EMPTY for its placeholder row; every other type gets the contact
     * layout.
     */
    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = null;
        if (viewType == VIEW_TYPE_EMPTY) {
            //空视图
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty_item, parent, false);
        } else {
            //有数据视图
            inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_user_item, parent, false);
        }
        return new UserViewHolder(inflate);
    }

    /**
     * Holds the row views looked up once per inflated layout. ivEcmStatus and ivStar must exist in
     * layout_user_item; the empty layout shares this holder.
     */
    public static class UserViewHolder extends MViewHolder {

        private final TextView tvUserName;
        private final TextView tvUserDepart;
        private final ImageView ivCover;
        private final ImageView ivEcmStatus;
        private final ImageView ivStar;

        public UserViewHolder(View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tv_user_name);
            tvUserDepart = itemView.findViewById(R.id.tv_user_department);
            ivCover = itemView.findViewById(R.id.iv_cover);
            ivEcmStatus = itemView.findViewById(R.id.iv_ecm_status_dot);
            ivStar = itemView.findViewById(R.id.iv_star);
        }
    }

    /**
     * 更新user收藏状态
     *
     * @param loginName 登录账号
     * @param isStar    true：收藏，false：取消收藏
     */
    public void updateUserStar(String loginName, boolean isStar) {
        // Walks every entry, so several rows with the same login name are all updated. Rows
        // already in the requested state are skipped, and each changed User is passed to
        // updateOne.
        for (User user : dataList) {
            if (TextUtils.equals(loginName, user.getLoginName()) && isStar != user.isStar()) {
                user.setStar(isStar);
                updateOne(user);
            }
        }
    }

    /**
     * 根据参数集合更新列表数据
     *
     * @param starUsers 已收藏的用户集合
     */
    public void updateUserStar(List<StarUser> starUsers) {
        // Resyncs every row against the full set of starred users, for example after the server
        // list is reloaded.
        for (int i = 0; i < dataList.size(); i++) {
            User user = dataList.get(i);
            // Membership uses StarUser equality on a StarUser freshly built from this row's login
            // name.
            boolean starFlag = starUsers.contains(new StarUser(user.getLoginName()));
            if (user.isStar() != starFlag) {
                //仅状态发生改变时才更新
                user.setStar(starFlag);
                // Only rows whose flag actually changed are notified, and with PAYLOAD_STAR, so
                // the payload bind redraws just the star.
                dataList.set(i, user);
                LogUtil.d(TAG, "更新user：" + user.getLoginName() + ", star: " + starFlag);
                //局部更新
                notifyItemChanged(i + 1, PAYLOAD_STAR);
            }
        }
    }

    /**
     * 添加收藏到服务器
     *
     * @param ivStar 收藏按钮
     */
    private void addStar(View ivStar, StarUser addStarUser) {
        // Posts the star request with the stored VMS token as a header and both login names as URL
        // parameters. mainThread(true) is set so the callbacks below can touch views.
        PostBuilder postBuilder = AsyncHttpUtil.post()
                .url(Config.getVmsUrl() + "/admin/im/api/userRelation/addStar")
                .tag("addStar")
                .mainThread(true)
                .addHeaderParam("vmstoken", SpfUtils.getString("vms_token", ""))
                .addUrlParam("srcLoginName", UserUtil.getUserLoginName())
                .addUrlParam("dstLoginName", addStarUser.getLoginName());

        // The body is parsed by Gson into a Result with no payload; only its code is read.
        postBuilder.responseType(new TypeToken<Result<Void>>() {
        }.getType())
                .responseInterceptor(new GsonResponseInterceptor())
                .build()
                .request(new JsonRequestCallable<Result<Void>>() {

                    @Override
                    public void onSuccess(Result<Void> responseInfo) {
                        // A code of 0 confirms the star: the icon is selected and the user joins
                        // the static set that ContactFragment keeps. Any other code rolls the
                        // model flag back to unstarred.
                        if (responseInfo.getCode() == 0) {
                            ivStar.setSelected(true);
                            ContactFragment.starUsers.add(addStarUser);
                        } else {
                            updateUserStar(addStarUser.getLoginName(), false);
                        }
                    }

                    @Override
                    public void onFailed(int code, String errorMsg) {
                        // A transport or HTTP failure also restores the unstarred flag, through
                        // updateUserStar, which reaches the row via updateOne.
                        updateUserStar(addStarUser.getLoginName(), false);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        // The button stays unclickable from the start of the request until
                        // onFinish, which prevents overlapping add and cancel calls for the same
                        // row.
                        ivStar.setClickable(false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        ivStar.setClickable(true);
                    }
                });
    }

    /**
     * 取消收藏
     *
     * @param ivStar 收藏按钮
     */
    private void cancelStar(View ivStar, StarUser cancelStarUser) {
        // Mirror of addStar against the cancelStar endpoint, using the same headers, parameters
        // and click lock.
        PostBuilder postBuilder = AsyncHttpUtil.post()
                .url(Config.getVmsUrl() + "/admin/im/api/userRelation/cancelStar")
                .tag("cancelStar")
                .mainThread(true)
                .addHeaderParam("vmstoken", SpfUtils.getString("vms_token", ""))
                .addUrlParam("srcLoginName", UserUtil.getUserLoginName())
                .addUrlParam("dstLoginName", cancelStarUser.getLoginName());

        postBuilder.responseType(new TypeToken<Result<Void>>() {
        }.getType())
                .responseInterceptor(new GsonResponseInterceptor())
                .build()
                .request(new JsonRequestCallable<Result<Void>>() {

                    @Override
                    public void onSuccess(Result<Void> responseInfo) {
                        // On code 0 the icon is cleared and the user leaves the static set. A
                        // non-zero code changes nothing here, so the model flag stays unstarred
                        // while the icon stays selected.
                        if (responseInfo.getCode() == 0) {
                            ivStar.setSelected(false);
                            ContactFragment.starUsers.remove(cancelStarUser);
                        }
                    }

                    @Override
                    public void onFailed(int code, String errorMsg) {
                        // A failed request restores the starred flag on every row with this login
                        // name.
                        updateUserStar(cancelStarUser.getLoginName(), true);
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        ivStar.setClickable(false);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        ivStar.setClickable(true);
                    }
                });
    }
}
