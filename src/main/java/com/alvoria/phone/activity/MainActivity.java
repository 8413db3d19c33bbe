/*
 * Hosts the app's main screen: a bottom TabLayout bound to a ViewPager2 whose pages are built from
 * a server-provided menu permission list. Startup runs as a chain. initData registers the
 * tab-switch receiver and checks for pending user agreements, and initInternal runs only once none
 * are pending or all have been accepted. initInternal starts MeetingService and fires the menu,
 * watermark, meeting-type, password-length and state-display queries, after a token refresh on a
 * normal boot. The menuViewModels list is shared state: tab positions, pager pages, the broadcast
 * receiver and the FlutterBoost listeners all index into it, so it must stay in the same order as
 * the tabs. Pressing back twice within two seconds relaunches this activity with an exit flag, and
 * onNewIntent then stops the service and finishes.
 */
package com.alvoria.phone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import api.model.Result;
import api.model.UpdateInfo;
import api.model.User;
import api.model.UserLoginRes;

import butterknife.BindView;
import butterknife.OnClick;

import cn.bingoogolapple.transformerstip.TransformersTip;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.MainPagerAdapter;
import com.alvoria.phone.fragment.ContactFragment;
import com.alvoria.phone.fragment.LiveListFragment;
import com.alvoria.phone.fragment.MeFragment;
import com.alvoria.phone.fragment.MeetingFragment;
import com.alvoria.phone.fragment.OAFragment;
import com.alvoria.phone.fragment.RoomFragment;
import com.alvoria.phone.model.Agreement;
import com.alvoria.phone.model.Config;
import com.alvoria.phone.model.EcmConnectionState;
import com.alvoria.phone.model.GroupApplyNotify;
import com.alvoria.phone.model.MenuPermission;
import com.alvoria.phone.model.MenuViewModel;
import com.alvoria.phone.model.UserStatusNotify;
import com.alvoria.phone.model.WaterMarkConfig;
import com.alvoria.phone.service.MeetingService;
import com.alvoria.phone.utils.AppDownloadManager;
import com.alvoria.phone.utils.BindEventBus;
import api.util.DeviceUtil;
import com.alvoria.phone.utils.ImageUtil;
import com.alvoria.phone.utils.LanguageUtil;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.NumberUtil;
import com.alvoria.phone.utils.RelayTaskHandler;
import com.alvoria.phone.utils.SpfUtils;
import com.alvoria.phone.utils.SystemConfigUtil;
import com.alvoria.phone.utils.ToastUtil;
import com.alvoria.phone.utils.UpdateUtil;
import com.alvoria.phone.utils.UserUtil;
import com.alvoria.phone.view.LoadingProgressDialog;
import com.alvoria.phone.view.NormalDialog;
import com.mideto.base.http.AsyncHttpUtil;
import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.idlefish.flutterboost.EventListener;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.ListenerRemover;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;
import com.idlefish.flutterboost.containers.FlutterBoostFragment;

import ecm.EcmClient;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * checkUpdate and onEcmStatus are EventBus subscribers, so they only receive events while this
 * instance is registered with EventBus.
 */
@BindEventBus
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Request code passed to startActivityForResult for the overlay permission screen and matched
     * again in onActivityResult.
     */
    private static final int OVERLAY_REQ_CODE = 1;

    /**
     * Boolean extra key set by exitApp; when onNewIntent sees it set to true, the activity stops
     * MeetingService and finishes.
     */
    private static final String TAG_EXIT = "exit";

    /**
     * Static handle assigned to the current instance in initData.
     */
    public static MainActivity mainActivityRef;

    /**
     * Bottom navigation; each tab carries a custom view inflated by getTabView, and tab i always
     * corresponds to menuViewModels index i.
     */
    @BindView(R.id.tl_navigation)
    TabLayout tlNavigation;

    /**
     * Pager whose page i matches tab i; updateViewPager2Sensitivity widens the touch slop of its
     * inner RecyclerView.
     */
    @BindView(R.id.vp_container)
    ViewPager2 vpContainer;

    /**
     * Header avatar; its tag carries the current User from queryMyInfo, which openUserSettings and
     * the IM status listener both read.
     */
    @BindView(R.id.iv_header)
    ImageView ivHeader;

    @BindView(R.id.base_tool_bar)
    View toolbar;

    @BindView(R.id.base_toolbar_options)
    View toolbarOptions;

    /**
     * Toolbar title, set to the selected tab's label by changeTabSelect and hidden on the chat
     * page.
     */
    @BindView(R.id.base_toolbar_title)
    TextView tvTitle;


    /**
     * Dot next to the header. Its color reflects the IM online status from queryMyInfo and the
     * serviceUserStatusChange event, or, when IM is disabled, the connection state from
     * onEcmStatus.
     */
    @BindView(R.id.iv_im_status_dot)
    ImageView ivImStatusDot;

    /**
     * Canonical menu keys, parallel by index with iconArray, iconSelectedArray, labelArray and
     * labelArrayEn. findAndSortMenu uses the index to pick resources, so all five arrays must keep
     * the same length and order; for example key "me" at index 5 maps to ic_user, ic_user_selected
     * and R.string.mine.
     */
    private final String[] menuNameArray = new String[]{"conf", "contact", "workspace", "room", "liveroom", "me", "chat"};
    private final int iconArray[] = new int[]{R.drawable.ic_meeting, R.drawable.ic_contacts, R.drawable.ic_developing,
            R.drawable.ic_developing, R.drawable.ic_live_room, R.drawable.ic_user, R.drawable.ic_message};
    private final int iconSelectedArray[] = new int[]{R.drawable.ic_meeting_selected, R.drawable.ic_contacts_selected, R.drawable.ic_developing_selected,
            R.drawable.ic_developing_selected, R.drawable.ic_live_room_selected, R.drawable.ic_user_selected, R.drawable.ic_message_selected};

    private final int labelArray[] = new int[]{R.string.meeting, R.string.contacts, R.string.work,
            R.string.work, R.string.live_room, R.string.mine, R.string.message};

    /**
     * Labels used instead of the server-provided names when isEnglish reports the app locale as
     * Locale.US.
     */
    private final int labelArrayEn[] = new int[]{R.string.meeting, R.string.contacts, R.string.work,
            R.string.work, R.string.live_room, R.string.mine, R.string.message};

    /**
     * Time of the last back press that showed the exit prompt; it starts at 0, so the first press
     * always prompts.
     */
    private long mExitTime;

    /**
     * Menus currently shown, in tab order. It stays null until the menu query returns or
     * initDefaultNavigation builds the fallback, and it is replaced wholesale rather than edited
     * after tabs exist.
     */
    private ArrayList<MenuViewModel> menuViewModels;

    /**
     * Permission keys that act as feature switches rather than tabs; recordMenuSwitch stores each
     * one's checked flag in SpfUtils under the key itself. "chat" is in both arrays, so it becomes
     * a tab and is also stored as a flag.
     */
    private final String[] otherMenuNameArray = new String[]{"update_password", "update_user", "me:delete", "contact:ShowMobile",
            "contact:ShowIPPhone", "contact:ShowMail", "contact:ShowOrgScope", "conf:liveButton", "conf:CallTheRoll", "chat"};

    /**
     * Created in initData and given the activity's onResume and onPause calls.
     */
    private AppDownloadManager mDownloadManager;
    private SwitchTabReceiver switchTabReceiver;

    /**
     * Handles for the FlutterBoost event subscriptions added when a chat tab is built; onDestroy
     * calls remove() on each one that was set, so no callback reaches views after destruction.
     */
    private ListenerRemover totalUnreadCountListener;

    private ListenerRemover userStatusListener;

    private ListenerRemover groupApplyListener;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only an intent carrying TAG_EXIT as true shuts down the service and screen; any other
        // new intent is passed to super and otherwise ignored.
        if (intent != null && intent.getBooleanExtra(TAG_EXIT, false)) {
            stopService(new Intent(this, MeetingService.class));
            finish();
        }
    }

    /**
     * Tabs are not created here; initNavigation adds them later, once the menu list is known.
     */
    @Override
    public void initView() {
        // 沉浸式状态栏
        ImmersionBar.with(this)
                .titleBar(R.id.base_tool_bar)
                .statusBarDarkFont(true)
                .init();

        // Raises the drag distance needed before a horizontal swipe counts as a page change, so
        // vertical scrolling inside pages is less likely to flip tabs.
        updateViewPager2Sensitivity();

        doDelegate(true);

        // The first child of android.R.id.content is the root view of this activity's inflated
        // layout.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup viewGroup = (ViewGroup) contentView.getChildAt(0);
        IVOSTouchDelegate ivosTouchDelegate = new IVOSTouchDelegate(viewGroup);

    }

    /**
     * 修改 ViewPager2 灵敏度
     */
    private void updateViewPager2Sensitivity() {
        // ViewPager2 offers no API for touch slop, so reflection reads its private mRecyclerView
        // and multiplies that RecyclerView's private mTouchSlop by 5. For example, a slop of 8 px
        // becomes 40 px. If either field is missing or inaccessible, the exception is printed and
        // the default slop stays.
        try {
            Field fieldMRecyclerView = ViewPager2.class.getDeclaredField("mRecyclerView");
            fieldMRecyclerView.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) fieldMRecyclerView.get(vpContainer);
            Field fieldTouchSlop = RecyclerView.class.getDeclaredField("mTouchSlop");
            fieldTouchSlop.setAccessible(true);
            // 5倍
            int oldValue = (int) fieldTouchSlop.get(recyclerView);
            fieldTouchSlop.set(recyclerView, oldValue * 5);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化为底部导航
     */
    private void initNavigation(ArrayList<MenuViewModel> menuViewModels) {
        // 动态添加 TAB
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());
        // Builds one pager page and one tab per model, in list order, so tab i, page i and
        // menuViewModels index i line up. The names come from menuNameArray, and each of its seven
        // keys has a case below.
        for (MenuViewModel model : menuViewModels) {
            switch (model.getName()) {
                case "conf":
                    adapter.addFragment(new MeetingFragment());
                    break;
                case "contact":
                    adapter.addFragment(new ContactFragment());
                    break;
                case "workspace":
                    adapter.addFragment(new OAFragment());
                    break;
                case "room":
                    adapter.addFragment(new RoomFragment());
                    break;
                case "liveroom":
                    adapter.addFragment(new LiveListFragment());
                    break;
                case "me":
                    adapter.addFragment(new MeFragment());
                    break;
                case "chat":
                    // The chat case wires three FlutterBoost events from the Flutter side. This
                    // one carries the total unread count as a String under "count", with 0 as the
                    // fallback passed to NumberUtil.parseInt. The chat tab is located by name on
                    // each event, and its badge is hidden for 0 or less, shows the number for 1 to
                    // 99, and shows "99+" for 100 or more, e.g. 150.
                    totalUnreadCountListener = FlutterBoost.instance().addEventListener("getTotalUnreadCount", new EventListener() {
                        @Override
                        public void onEvent(String key, Map<String, Object> args) {
                            LogUtil.d(TAG, "key: " + key + ", args: " + JsonUtils.toJson(args));
                            Object value = args.get("count");
                            if (value instanceof String) {
                                int totalNum = NumberUtil.parseInt((String) value, 0);
                                for (int i = 0; i < menuViewModels.size(); i++) {
                                    if ("chat".equals(menuViewModels.get(i).getName())) {
                                        // getTabAt(i) returns the chat tab only because tabs were
                                        // added in the same order as the list being searched.
                                        View customView = tlNavigation.getTabAt(i).getCustomView();
                                        TextView tvSubscript = customView.findViewById(R.id.tv_subscript);
                                        if (totalNum > 0) {
                                            if (totalNum > 99) {
                                                tvSubscript.setText("99+");
                                            } else {
                                                tvSubscript.setText(String.valueOf(totalNum));
                                            }
                                            tvSubscript.setVisibility(View.VISIBLE);
                                        } else {
                                            tvSubscript.setVisibility(View.GONE);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    });
                    // Receives IM status changes as an Integer "status". It recolors the header
                    // dot and updates the online status on the User cached in ivHeader's tag, so
                    // openUserSettings shows the new state. It then reposts the status as a sticky
                    // UserStatusNotify, so subscribers registered later still get the latest
                    // value; non-Integer values are ignored.
                    userStatusListener = FlutterBoost.instance().addEventListener("serviceUserStatusChange", new EventListener() {
                        @Override
                        public void onEvent(String key, Map<String, Object> args) {
                            Object status = args.get("status");
                            if (status instanceof Integer) {
                                LogUtil.d(TAG, "serviceUserStatusChange：" + status);
                                ivImStatusDot.setColorFilter(getUserStatusColor(String.valueOf(status)));
                                Object tag = ivHeader.getTag();
                                if (tag instanceof User) {
                                    User u = (User) tag;
                                    u.setOnlineStatus(String.valueOf(status));
                                    ivHeader.setTag(u);
                                }

                                EventBus.getDefault().postSticky(new UserStatusNotify((Integer) status));
                            }
                        }
                    });

                    // Group application count for the contact tab: any count above 0 shows the red
                    // dot, and 0 or below hides it. The sticky GroupApplyNotify is posted inside
                    // the match, so nothing is posted when no contact tab exists.
                    groupApplyListener = FlutterBoost.instance().addEventListener("groupApplyNotify", new EventListener() {
                        @Override
                        public void onEvent(String key, Map<String, Object> args) {
                            Object value = args.get("count");
                            if (value instanceof Integer) {
                                for (int i = 0; i < menuViewModels.size(); i++) {
                                    if ("contact".equals(menuViewModels.get(i).getName())) {
                                        View customView = tlNavigation.getTabAt(i).getCustomView();
                                        ImageView ivRedDot = customView.findViewById(R.id.iv_red_dot);
                                        if ((int) value <= 0) {
                                            ivRedDot.setVisibility(View.GONE);
                                        } else {
                                            ivRedDot.setVisibility(View.VISIBLE);
                                        }

                                        EventBus.getDefault().postSticky(new GroupApplyNotify((Integer) value));
                                        break;
                                    }
                                }
                            }
                        }
                    });

                    // The chat page is the Flutter route "home" rendered on FlutterBoost's cached
                    // engine, built with shouldAttachEngineToActivity(false).
                    adapter.addFragment(new FlutterBoostFragment.CachedEngineFragmentBuilder()
                            .shouldAttachEngineToActivity(false)
                            .url("home")
                            .build());
                    break;
            }
            // Every model gets a tab showing its unselected icon; changeTabSelect swaps in the
            // selected icon later.
            TabLayout.Tab tab = tlNavigation.newTab().setCustomView(getTabView(model));
            tlNavigation.addTab(tab);
        }

        // An empty menu falls back to the single "me" tab. initDefaultNavigation calls back into
        // this method with a one-item list, so the fallback cannot loop.
        if (tlNavigation.getTabCount() == 0) {
            ToastUtil.toast(this, "获取菜单为空");
            initDefaultNavigation();
            return;
        }

        // Keeps up to five pages on each side of the current one created, so most tab switches
        // reuse an existing fragment instead of recreating it.
        vpContainer.setAdapter(adapter);
        vpContainer.setOffscreenPageLimit(5);

        // Tab clicks drive the pager, and the pager callback below selects the matching tab.
        // Selecting a tab that is already selected fires onTabReselected rather than
        // onTabSelected, so the two listeners do not call each other endlessly.
        tlNavigation.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                LogUtil.d(TAG, "onTabSelected:" + tab.getPosition());
                changeTabSelect(tab);
                // Passing false jumps straight to the page instead of animating through the pages
                // in between.
                vpContainer.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LogUtil.d(TAG, "onTabUnselected:" + tab.getPosition());
                changeTabNormal(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                LogUtil.d(TAG, "onTabReselected:" + tab.getPosition());
            }
        });

        vpContainer.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Returns early when the page index has no matching model or tab, so getTabAt and
                // menuViewModels.get below stay in range.
                if (position >= menuViewModels.size() || position >= tlNavigation.getTabCount()) {
                    return;
                }
                TabLayout.Tab tab = tlNavigation.getTabAt(position);
                tab.select();

                // Later checks override earlier ones. The end result: workspace hides the toolbar
                // and blocks swiping; chat keeps the toolbar, hides the title and blocks swiping;
                // me hides the toolbar but allows swiping; every other page shows the toolbar and
                // title and allows swiping.
                String name = menuViewModels.get(position).getName();
                if ("workspace".equals(name)) {
                    toolbar.setVisibility(View.GONE);
                    vpContainer.setUserInputEnabled(false);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                    vpContainer.setUserInputEnabled(true);
                }
                if ("chat".equals(name) || "workspace".equals(name)) {
                    vpContainer.setUserInputEnabled(false);
                } else {
                    vpContainer.setUserInputEnabled(true);
                }
                if ("me".equals(name) || "workspace".equals(name)) {
                    toolbar.setVisibility(View.GONE);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }

                if ("chat".equals(name)) {
                    tvTitle.setVisibility(View.GONE);
                } else {
                    tvTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        });
        // TabLayout selects the first tab automatically when it is added, before the listener
        // above exists, so onTabSelected never fires for it. Its selected icon and toolbar title
        // are therefore applied here by hand.
        TabLayout.Tab tab = tlNavigation.getTabAt(0);
        changeTabSelect(tab);
    }

    /**
     * 初始化默认导航，目前仅“我”
     */
    private void initDefaultNavigation() {
        // Builds a one-item menu from index 5 of the parallel arrays ("me", its label and icons)
        // with sort value 1, replaces any earlier list, and renders it.
        menuViewModels = new ArrayList<>();
        menuViewModels.add(new MenuViewModel(
                menuNameArray[5],
                getString(labelArray[5]),
                iconSelectedArray[5],
                iconArray[5],
                1
        ));
        initNavigation(menuViewModels);
    }

    /**
     * 查询权限菜单
     */
    private void queryMenuPermission() {
        // The saved user id is appended to the URL path; an empty id still sends the request, with
        // the path ending in a slash.
        String userId = SpfUtils.getString("sp_userid", "");
        // The response is parsed by GsonResponseInterceptor into a Result of MenuPermission items
        // using the TypeToken. A loading dialog covers the request from onStart to onFinish.
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/associated/getPortalMenuTreeList/" + userId)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .tag("getPortalMenuTreeList")
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor())
                .responseType(new TypeToken<Result<ArrayList<MenuPermission>>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<ArrayList<MenuPermission>>>() {

                    @Override
                    public void onFailed(int code, String message) {
                        // Any failure still leaves a usable screen by building the default "me"
                        // tab.
                        ToastUtil.toast(MainActivity.this, "加载菜单失败");
                        initDefaultNavigation();
                    }

                    @Override
                    public void onSuccess(Result<ArrayList<MenuPermission>> responseInfo) {
                        // Order matters here. Feature switches are recorded first, then the tab
                        // list is built and sorted and the user-info request is sent. Chat is
                        // removed when IM is disabled, and only then are the tabs rendered.
                        if (responseInfo.getData() != null) {
                            recordMenuSwitch(responseInfo.getData());
                            menuViewModels = findAndSortMenu(responseInfo.getData());
                            queryMyInfo();
                            if (!SystemConfigUtil.isIMEnable()) {
                                // 移除聊天
                                for (MenuViewModel model : menuViewModels) {
                                    if ("chat".equals(model.getName())) {
                                        menuViewModels.remove(model);
                                        break;
                                    }
                                }
                            }
                            initNavigation(menuViewModels);
                        } else {
                            ToastUtil.toast(MainActivity.this, "获取菜单为空");
                            initDefaultNavigation();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(MainActivity.this, "初始化");
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });

    }

    /**
     * 查找权限导航菜单并排序
     */
    private ArrayList<MenuViewModel> findAndSortMenu(ArrayList<MenuPermission> menuPermissionList) {
        // Walks menuNameArray in order and, for each key, scans every permission. A permission
        // becomes a model only if its permission string equals the key and it is checked, so
        // unknown and unchecked entries are dropped. A key that appears checked twice yields two
        // models.
        ArrayList<MenuViewModel> menuModels = new ArrayList<>();
        // A null list yields an empty result, which initNavigation turns into the default menu.
        if (menuPermissionList == null) {
            return menuModels;
        }
        for (int i = 0; i < menuNameArray.length; i++) {
            String menuName = menuNameArray[i];
            for (int j = 0; j < menuPermissionList.size(); j++) {
                MenuPermission permission = menuPermissionList.get(j);
                if (menuName.equals(permission.getPermission()) && permission.isChecked()) {
                    MenuViewModel model = new MenuViewModel();
                    model.setName(menuName);
                    // The label is the server-provided name unless the locale is Locale.US; the
                    // icons always come from the same index i as the key.
                    model.setLabel(isEnglish() ? getString(labelArrayEn[i]) : permission.getName());
                    model.setNormalIcon(iconArray[i]);
                    model.setSelectedIcon(iconSelectedArray[i]);
                    // The server sends sort as a string; NumberUtil.parseInt turns it into the
                    // value that MenuViewModel's ordering uses.
                    model.setSort(NumberUtil.parseInt(permission.getSort()));
                    LogUtil.d(TAG, "tab index=" + i);
                    menuModels.add(model);
                }
            }
        }
        // 升序排列
        Collections.sort(menuModels);
        // Collections.sort is stable, so models with equal order keep their menuNameArray order.
        LogUtil.d(TAG, "sort menu: " + JsonUtils.toJson(menuModels));
        return menuModels;
    }

    /**
     * 记录菜单开关状态
     */
    private void recordMenuSwitch(List<MenuPermission> menuPermissionList) {
        // Only keys listed in otherMenuNameArray are stored. A switch absent from the response
        // keeps whatever value SpfUtils held before.
        for (MenuPermission menuPermission : menuPermissionList) {
            for (String menuName : otherMenuNameArray) {
                if (menuName.equals(menuPermission.getPermission())) {
                    SpfUtils.putBoolean(menuName, menuPermission.isChecked());
                }
            }
        }
    }

    private boolean isEnglish() {
        Locale currentLocale = LanguageUtil.getAppLocale(this);
        // Exact match with Locale.US, so other English locales such as en_GB get the
        // server-provided labels.
        return Locale.US.equals(currentLocale);
    }

    /**
     * tab 选中后
     */
    private void changeTabSelect(TabLayout.Tab tab) {
        // Returns quietly for a null tab, since getTabAt can return null. The position indexes
        // menuViewModels directly, so the tab list and menuViewModels must have the same length
        // and order. Unlike changeTabNormal, this method also copies the label into the toolbar
        // title.
        if (tab == null) {
            return;
        }

        View customView = tab.getCustomView();
        int position = tab.getPosition();
        if (customView != null) {
            ImageView ivIcon = customView.findViewById(R.id.icon);
            TextView tvText1 = customView.findViewById(R.id.text1);
            // The selected icon is decoded to a bitmap through ImageUtil, while getTabView sets
            // the initial unselected icon as a resource.
            ivIcon.setImageBitmap(ImageUtil.getBitmap(this, menuViewModels.get(position).getSelectedIcon()));
            tvText1.setText(menuViewModels.get(position).getLabel());
        }
        tvTitle.setText(menuViewModels.get(position).getLabel());
    }

    /**
     * tab 未选中
     */
    private void changeTabNormal(TabLayout.Tab tab) {
        // Mirror of changeTabSelect without the title update: it restores the unselected icon and
        // label.
        if (tab == null) {
            return;
        }
        View customView = tab.getCustomView();
        int position = tab.getPosition();
        if (customView != null) {
            ImageView ivIcon = customView.findViewById(R.id.icon);
            TextView tvText1 = customView.findViewById(R.id.text1);
            ivIcon.setImageBitmap(ImageUtil.getBitmap(this, menuViewModels.get(position).getNormalIcon()));
            tvText1.setText(menuViewModels.get(position).getLabel());
        }
    }

    private View getTabView(MenuViewModel model) {
        // Inflated with no parent, since TabLayout attaches the custom view itself. The layout
        // also holds tv_subscript and iv_red_dot, which the chat and contact listeners toggle.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_navigation_item, null);
        TextView tvText1 = view.findViewById(R.id.text1);
        ImageView ivIcon = view.findViewById(R.id.icon);
        tvText1.setText(model.getLabel());
        ivIcon.setImageResource(model.getNormalIcon());
        return view;
    }


    @Override
    public void initData() {
        mainActivityRef = this;

        mDownloadManager = new AppDownloadManager(this);

        // 注册动态广播接收器
        registerSwitchTabReceiver();

        // Starts the startup chain. initInternal runs only after the agreement check finds nothing
        // pending or the pending agreements are accepted, so the service, token refresh and menu
        // wait on it.
        autoDoUserAgreement(UserUtil.getUserLoginName());
    }

    private void initInternal() {
        // Launch extras choose the mode. JumpFromLogin starts MeetingService with the stored
        // terminal name and credentials and fires the config queries at once. NormalBoot first
        // requires a stored server address and falls back to LoginActivity without one; it then
        // refreshes the token, whose success fires the same queries, while the service is started
        // immediately. With neither extra, no service starts and no tabs are built.
        if (getIntent().getBooleanExtra("JumpFromLogin", false)) {
            Intent startIntent = new Intent(this, MeetingService.class);

            String termName = SpfUtils.getString("sp_ecm_terminal_name", "");
            String authUser = SpfUtils.getString("sp_auth_user", "");
            String authPwd = SpfUtils.getString("sp_auth_pwd", "");
            startIntent.putExtra("TerminalName", termName);
            startIntent.putExtra("AuthUser", authUser);
            startIntent.putExtra("AuthPwd", authPwd);
            startServiceSafely(startIntent);

            queryWatermarkConfig();
            queryMenuPermission();
            queryMeetingType();
            queryPasswordLen();
            queryAppStateShowConfig();
        } else if (getIntent().getBooleanExtra("NormalBoot", false)) {
            if (TextUtils.isEmpty(Config.getVmsUrl())) {
                ToastUtil.toast(this, "获取服务器地址为空");
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }

            refreshToken();

            Intent startIntent = new Intent(this, MeetingService.class);

            String termName = SpfUtils.getString("sp_ecm_terminal_name", "");
            String authUser = SpfUtils.getString("sp_auth_user", "");
            String authPwd = SpfUtils.getString("sp_auth_pwd", "");
            startIntent.putExtra("TerminalName", termName);
            startIntent.putExtra("AuthUser", authUser);
            startIntent.putExtra("AuthPwd", authPwd);
            startServiceSafely(startIntent);
        }
        // Runs in both modes and when neither extra is set; it is skipped only when the NormalBoot
        // branch returns early.
        RelayTaskHandler.process(this);

    }


    private void startServiceSafely(Intent intent) {
        // From API 26 (Android 8.0) background service starts are restricted, so
        // startForegroundService is used; that API requires the service to call startForeground
        // shortly after it starts.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The null check covers the time before initData creates the download manager.
        if (mDownloadManager != null) {
            mDownloadManager.onResume();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mDownloadManager != null) {
            mDownloadManager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the user-info request is cancelled by tag. The listener removals and the receiver
        // unregistration pair with the registrations made in initNavigation and initData.
        AsyncHttpUtil.cancelTag("getUserInfoByLoginName");

        if (totalUnreadCountListener != null) {
            totalUnreadCountListener.remove();
        }
        if (userStatusListener != null) {
            userStatusListener.remove();
        }

        if (groupApplyListener != null) {
            groupApplyListener.remove();
        }
        if (switchTabReceiver != null) {
            unregisterReceiver(switchTabReceiver);
        }
    }

    private void queryPasswordLen() {
        // Requests the CONFCONFIG dictionary entry passwordLength and stores its integer value as
        // pwd_length. A response whose data is missing or carries another key leaves the stored
        // value unchanged. An absent value parses as "0", and a JSONException or
        // NumberFormatException stores 0.
        JSONObject object = new JSONObject();
        try {
            object.put("type", "CONFCONFIG");
            object.put("dkey", "passwordLength");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/dict/getDictionary")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(object)
                .build().request(new StringRequestCallable() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null && "passwordLength".equals(data.optString("key"))) {
                                SpfUtils.putInt("pwd_length", NumberUtil.parseInt(data.optString("value", "0")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SpfUtils.putInt("pwd_length", 0);
                        } catch (NumberFormatException e) {
                            SpfUtils.putInt("pwd_length", 0);
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        LogUtil.e("MainActivity", "查询密码长度失败：" + msg);
                    }
                });
    }


    private void queryMeetingType() {
        // Requests every CONFTYPE dictionary entry (empty dkey). The data array's key/value pairs
        // are written straight into SpfUtils as strings, so each returned key overwrites the
        // preference of the same name.
        JSONObject object = new JSONObject();
        try {
            object.put("type", "CONFTYPE");
            object.put("dkey", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/dict/getDictionary")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(object)
                .build().request(new StringRequestCallable() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray data = jsonObject.optJSONArray("data");
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject item = (JSONObject) data.get(i);
                                    SpfUtils.putString(item.optString("key"), item.optString("value"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        LogUtil.e("MainActivity", "查询会议类型失败：" + msg);
                    }
                });
    }

    private void queryAppStateShowConfig() {
        // Stores app_state_show_config as true only when data.value is exactly the string "true".
        // Missing data or a missing value makes getJSONObject or getString throw, which stores
        // false. A failed request leaves the stored flag unchanged.
        JSONObject object = new JSONObject();
        try {
            object.put("type", "APP_STATE_SHOW_CONFIG");
            object.put("dkey", "state_show_config");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/dict/getDictionary")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(object)
                .build().request(new StringRequestCallable() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject item = jsonObject.getJSONObject("data");
                            SpfUtils.putBoolean("app_state_show_config", "true".equals(item.getString("value")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SpfUtils.putBoolean("app_state_show_config", false);
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        LogUtil.e("MainActivity", "查询会议类型失败：" + msg);
                    }
                });
    }

    private void refreshToken() {
        // Sends the raw stored sp_token as the Authorization header, while the other VMS requests
        // use Config.getVmsToken(). Any request failure shows the message, opens LoginActivity and
        // finishes this screen.
        AsyncHttpUtil.get()
                .url(Config.getVmsUrl() + "/admin/api/v2/auth/refreshToken")
                .mainThread(true)
                .addHeaderParam("Authorization", SpfUtils.getString("sp_token", ""))
                .responseType(new TypeToken<Result<UserLoginRes>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor())
                .build()
                .request(new JsonRequestCallable<Result<UserLoginRes>>() {
                    @Override
                    public void onFailed(int code, String message) {
                        ToastUtil.toast(MainActivity.this, message);
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    }

                    @Override
                    public void onSuccess(Result<UserLoginRes> responseInfo) {
                        // A response with a non-zero code stores nothing and triggers no queries.
                        if (responseInfo.getCode() == 0) {
                            // Expiry is stored as an absolute epoch time; expiredIn is multiplied
                            // by 1000 to get milliseconds, so 7200 becomes now plus 7,200,000 ms.
                            SpfUtils.putLong("sp_expire_time", System.currentTimeMillis() + responseInfo.getData().getExpiredIn() * 1000L);
                            SpfUtils.putString("sp_token", responseInfo.getData().getAcessToken());

                            // The config queries are fired only after the new token has been
                            // stored.
                            queryWatermarkConfig();
                            queryMenuPermission();
                            queryMeetingType();
                            queryPasswordLen();
                            queryAppStateShowConfig();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(MainActivity.this, getString(R.string.loading));
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingProgressDialog.stopLoading();
                    }
                });
    }

    /**
     * Because the subscriber is sticky, an UpdateInfo posted before this activity registered is
     * still delivered once it registers. It runs on the main thread because it shows a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void checkUpdate(UpdateInfo updateInfo) {
        LogManager.d(TAG, "收到更新");
        UpdateUtil.showUpdateDialog(this, updateInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result from onChildHandleKeyDownEvent consumes the press. Otherwise, a press more
        // than 2000 ms after the last prompt shows the prompt and restarts the window, and a press
        // within the window exits. For example, presses at 0 s and 1.5 s exit, while presses at 0
        // s and 2.5 s just prompt again. Back is always consumed, so the default finish never
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (onChildHandleKeyDownEvent(keyCode, event)) {
                return true;
            }

            if (System.currentTimeMillis() - mExitTime > 2000) {
                ToastUtil.toast(this, "再按一次退出程序");
                mExitTime = System.currentTimeMillis();
            } else {
                exitApp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitApp() {
        // Logs out of EcmClient first, then starts this activity with TAG_EXIT; the shutdown
        // itself happens in onNewIntent.
        EcmClient.instance().logout(); // ECM 注销
        Intent exitIntent = new Intent(this, MainActivity.class);
        exitIntent.putExtra(TAG_EXIT, true);
        startActivity(exitIntent);
    }

    /**
     * 检查通知栏权限
     */
    private void checkNotifyPermission() {
        // Prompts only when notifications are disabled for the app. The positive button opens the
        // settings screen, and the negative one just closes the dialog.
        Boolean areNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (areNotificationsEnabled == false) {
            new NormalDialog(this)
                    .setTitle(getString(R.string.prompt))
                    .setContent("为了能及时接收到会议开始提醒，请打开通知开关。")
                    .setYesOnclickListener("进入设置", (view, dialog) -> {
                        dialog.dismiss();
                        openNotifySetting();
                    }).setNoOnclickListener("拒绝", (view, dialog) -> {
                dialog.dismiss();
            }).show();
        }
    }

    /**
     * 打开通知栏权限设置
     */
    private void openNotifySetting() {
        // Builds one APP_NOTIFICATION_SETTINGS intent carrying the package under
        // Settings.EXTRA_APP_PACKAGE, read from Android 8.0 on, and under app_package and app_uid,
        // read by older releases. If starting it throws, the catch opens the app's details
        // settings page through a package: URI.
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                intent.putExtra("android.intent.extra.CHANNEL_ID", "" + getApplicationInfo().uid);

            }
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", "" + getApplicationInfo().uid);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    private void checkOverlayPermission() {
        // Overlay permission is a runtime grant only from API 23 (M); on older versions nothing is
        // asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                showOverlayRequestDialog();
            }
        }
    }

    /**
     * 悬浮窗权限
     */
    private void showOverlayRequestDialog() {
        // The settings screen is opened for result with OVERLAY_REQ_CODE so onActivityResult can
        // check the grant again. A failure to open it is only printed.
        new NormalDialog(this).setTitle(getString(R.string.prompt))
                .setContent("为了在会议中退到后台，程序仍然能够运行，请打开悬浮窗权限").setYesOnclickListener("进入设置", (view, dialog) -> {
                    dialog.dismiss();
                    try {
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), OVERLAY_REQ_CODE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                })
                .setNoOnclickListener("拒绝", (view, dialog) -> dialog.dismiss())
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code from the settings screen is ignored; Settings.canDrawOverlays is queried
        // directly to learn whether the user granted the permission.
        if (requestCode == OVERLAY_REQ_CODE) {
            //检查是否已经授予权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    ToastUtil.toast(this, "权限授予失败，无法在会议中开启悬浮窗");
                }
            }
        }
    }


    private void autoDoUserAgreement(String loginName) {
        // Asks the getEcmUrl server for agreements not yet accepted, keyed by a generated device
        // id and the login name. A non-empty list goes to promiseAgreement, while a null or empty
        // list means nothing is pending and startup continues in initInternal. A failure shows the
        // retry dialog instead of continuing.
        JSONObject object = new JSONObject();
        try {
            object.put("deviceString", DeviceUtil.generateUniqueDeviceIdCustom(this));
            object.put("userId", loginName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getEcmUrl() + "/ecm/agreement/getUnDoAgreement")
                .reqObj(object.toString())
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseType(new TypeToken<Result<List<Agreement>>>() {
                }.getType())
                .build()
                .request(new JsonRequestCallable<Result<List<Agreement>>>() {

                    @Override
                    public void onFailed(int code, String msg) {
                        // There is no onFinish override, so each path stops the loading dialog
                        // itself. The non-empty path leaves the dialog running until
                        // promiseAgreement's callbacks stop it.
                        LoadingProgressDialog.stopLoading();
                        showHandleAgreementError();
                    }

                    @Override
                    public void onSuccess(Result<List<Agreement>> responseInfo) {
                        if (responseInfo.getData() != null && responseInfo.getData().size() > 0) {
                            promiseAgreement(responseInfo.getData(), loginName);
                        } else {
                            // 同意结束
                            LoadingProgressDialog.stopLoading();
                            initInternal();
                        }
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingProgressDialog.showLoading(MainActivity.this, "加载中");
                    }
                });
    }

    private void promiseAgreement(List<Agreement> agreements, String loginName) {
        // Collects only the ids of agreements whose isActive is 1. When none are active, the
        // request is still sent with an empty promiseIds array.
        JSONArray promiseIds = new JSONArray();
        for (Agreement a : agreements) {
            if (a.getIsActive() == 1) {
                promiseIds.put(a.getId());
            }
        }

        JSONObject object = new JSONObject();
        try {
            object.put("promiseIds", promiseIds);
            object.put("operateSystem", "ANDROID");
            object.put("deviceString", DeviceUtil.generateUniqueDeviceIdCustom(this));
            object.put("userId", loginName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getEcmUrl() + "/ecm/agreement/promiseAgreement")
                .tag("promiseAgreement")
                .reqObj(object.toString())
                .mainThread(true)
                .responseInterceptor(new GsonResponseInterceptor<>())
                .responseClazz(Result.class)
                .build()
                .request(new JsonRequestCallable<Result>() {

                    @Override
                    public void onFailed(int code, String msg) {
                        // do_user_agreement records the last outcome: false here, and true on
                        // success, which then continues startup through initInternal.
                        SpfUtils.putBoolean("do_user_agreement", false);
                        LoadingProgressDialog.stopLoading();
                        showHandleAgreementError();
                    }

                    @Override
                    public void onSuccess(Result responseInfo) {
                        // 同意结束
                        SpfUtils.putBoolean("do_user_agreement", true);
                        LoadingProgressDialog.stopLoading();
                        initInternal();
                    }
                });
    }

    private void showHandleAgreementError() {
        // The dialog cannot be cancelled, so the user must either retry, which reruns the whole
        // agreement check, or open SettingsActivity with register_user set. The settings button
        // does not dismiss the dialog.
        new NormalDialog(this)
                .setTitle(getString(R.string.prompt))
                .setContent("数据处理异常，请点击重试，或修改服务器设置")
                .setDialogCancelable(false)
                .setYesOnclickListener("重试", (view, dialog) -> {
                    dialog.dismiss();
                    autoDoUserAgreement(UserUtil.getUserLoginName());
                })
                .setNoOnclickListener("去设置", (view, dialog) -> {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra("register_user", true);
                    startActivity(intent);
                })
                .show();
    }

    /**
     * 动态注册接收器(用于切换 Tab 广播)
     */
    private void registerSwitchTabReceiver() {
        // Registered from initData and unregistered in onDestroy. It listens for the "switchTab"
        // action, whose TabName extra holds a menu key such as "contact".
        switchTabReceiver = new SwitchTabReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("switchTab");
        registerReceiver(switchTabReceiver, intentFilter);
    }

    /**
     * Switches to the tab whose menu key equals the TabName extra, so the right tab is found
     * whatever order the server sort produced. It updates the icon and title through
     * changeTabSelect and jumps the pager without animation. The page callback then selects the
     * tab, which restores the previous tab's icon through onTabUnselected. A name with no matching
     * tab does nothing.
     */
    class SwitchTabReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tabName = intent.getStringExtra("TabName");
            LogUtil.d(TAG, "切换TAB：" + tabName);
            for (int i = 0; i < menuViewModels.size(); i++) {
                if (menuViewModels.get(i).getName().equals(tabName)
                        && tlNavigation != null && i < tlNavigation.getTabCount()) {
                    TabLayout.Tab tab = tlNavigation.getTabAt(i);
                    changeTabSelect(tab);
                    vpContainer.setCurrentItem(tab.getPosition(), false);
                }
            }
        }
    }

    @OnClick(R.id.iv_header)
    public void openUserSettings() {
        // The tag holds the User set by queryMyInfo; until that request succeeds, a tap does
        // nothing.
        User myInfo = (User) ivHeader.getTag();
        if (myInfo == null) {
            return;
        }

        // Shows a popup anchored to the header with the user's photo, name and organization. The
        // status row appears only when IM is enabled, and tapping any part of it opens
        // ContainerActivity with content_type 6 and the current online status.
        new TransformersTip(ivHeader, R.layout.layout_user_settings) {
            @Override
            protected void initView(View contentView) {
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTip();
                        Intent intent = new Intent(MainActivity.this, ContainerActivity.class);
                        intent.putExtra("content_type", 6);
                        intent.putExtra("user_status", myInfo.getOnlineStatus());
                        startActivity(intent);
                    }
                };
                // This local ivHeader shadows the activity field and refers to the image inside
                // the popup.
                ImageView ivHeader = contentView.findViewById(R.id.iv_header);
                TextView tvName = contentView.findViewById(R.id.tv_user_name);
                TextView tvOrgName = contentView.findViewById(R.id.tv_org_name);
                TextView tvUserStatus = contentView.findViewById(R.id.tv_user_status);
                ImageView ivUserStatus = contentView.findViewById(R.id.iv_user_status);
                ImageView ivUserStatusMore = contentView.findViewById(R.id.iv_user_status_more);
                if (SystemConfigUtil.isIMEnable()) {
                    tvUserStatus.setText(getUserStatusDesc(myInfo.getOnlineStatus()));
                    ivUserStatus.setColorFilter(getUserStatusColor(myInfo.getOnlineStatus()));
                    ivUserStatusMore.setVisibility(View.VISIBLE);
                } else {
                    ivUserStatus.setVisibility(View.GONE);
                    tvUserStatus.setVisibility(View.GONE);
                    ivUserStatusMore.setVisibility(View.GONE);
                }
                ivUserStatus.setOnClickListener(onClickListener);
                tvUserStatus.setOnClickListener(onClickListener);
                ivUserStatusMore.setOnClickListener(onClickListener);
                ImageUtil.loadHead(ivHeader, myInfo.getPhotoPath(), myInfo.getName());
                tvName.setText(myInfo.getName());
                // A null organization leaves the line empty.
                tvOrgName.setText(myInfo.getOrganization() != null ? myInfo.getOrganization().getName() : "");
            }

        }.setArrowGravity(65)
                .setBgColor(Color.WHITE)
                .setShadowColor(Color.parseColor("#33000000"))
                .setArrowHeightDp(6)
                .setRadiusDp(4)
                .setArrowOffsetXDp(10)
                .setArrowOffsetYDp(0)
                .setShadowSizeDp(10)
                .setTipGravity(80)
                .setTipOffsetXDp(-10)
                .setTipOffsetYDp(0)
                .setBackgroundDimEnabled(false)
                .setDismissOnTouchOutside(true)
                .show();
    }

    @OnClick(R.id.base_toolbar_options)
    public void openOptions() {
        // Popup under the toolbar options button. Scan opens ManualJoinActivity with the scanner
        // flag, and the group entry, shown only when IM is enabled, opens the Flutter page
        // page_userSelect with pageFor set to createGroup.
        new TransformersTip(toolbarOptions, R.layout.layout_header_options) {
            @Override
            protected void initView(View contentView) {
                if (SystemConfigUtil.isIMEnable()) {
                    contentView.findViewById(R.id.ll_group).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.ll_group).setVisibility(View.GONE);
                }
                contentView.findViewById(R.id.ll_scan).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTip();
                        Intent intent = new Intent(MainActivity.this, ManualJoinActivity.class);
                        intent.putExtra("register_user", true);
                        intent.putExtra("open_scanner", true);
                        startActivity(intent);
                    }
                });
                contentView.findViewById(R.id.ll_group).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTip();
                        Map<String, Object> params = new HashMap<>();
                        params.put("pageFor", "createGroup");
                        // Opened on the cached engine with an opaque background, and
                        // destroyEngineWithActivity(false) keeps the engine after that activity
                        // closes. FlutterBoost's current activity both builds and starts the
                        // intent.
                        FlutterBoostActivity.CachedEngineIntentBuilder intent = new FlutterBoostActivity.CachedEngineIntentBuilder(MyFlutterBoostActivity.class)
                                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.opaque)
                                .destroyEngineWithActivity(false)
                                .url("page_userSelect")
                                .urlParams(params);

                        FlutterBoost.instance().currentActivity().startActivity(intent.build(FlutterBoost.instance().currentActivity()));
                    }
                });
            }
        }.setArrowGravity(257)
                .setBgColor(Color.WHITE)
                .setShadowColor(Color.parseColor("#33000000"))
                .setArrowHeightDp(6)
                .setRadiusDp(4)
                .setArrowOffsetXDp(-12)
                .setArrowOffsetYDp(-10)
                .setShadowSizeDp(10)
                .setTipGravity(80)
                .setTipOffsetXDp(10)
                .setTipOffsetYDp(-10)
                .setBackgroundDimEnabled(false)
                .setDismissOnTouchOutside(true)
                .show();
    }

    private void queryMyInfo() {
        // Requests the logged-in user's record, photo included, by login name. On code 0 the first
        // user becomes ivHeader's tag, feeding openUserSettings and the status listener, and the
        // photo is loaded. The dot is colored only when IM is enabled but made visible either way.
        // An empty list or a non-zero code leaves the header untouched.
        JSONObject object = new JSONObject();
        try {
            JSONArray userIds = new JSONArray();
            userIds.put(UserUtil.getUserLoginName());
            object.put("userIds", userIds);
            object.put("needPhoto", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson()
                .url(Config.getVmsUrl() + "/admin/api/v2/im/getUserInfoByLoginName")
                .tag("getUserInfoByLoginName")
                .reqObj(object)
                .addHeaderParam("Authorization", Config.getVmsToken())
                .mainThread(true)
                .responseType(new TypeToken<Result<List<User>>>() {
                }.getType())
                .responseInterceptor(new GsonResponseInterceptor())
                .build().request(new JsonRequestCallable<Result<List<User>>>() {

                    @Override
                    public void onFailed(int code, String message) {
                        // On failure, a placeholder head is drawn from the stored user name.
                        ImageUtil.loadHead(ivHeader, null, UserUtil.getUserName());
                    }

                    @Override
                    public void onSuccess(Result<List<User>> responseInfo) {
                        if (responseInfo.getCode() == 0) {
                            List<User> users = responseInfo.getData();
                            if (!users.isEmpty()) {
                                User myInfo = users.get(0);
                                ivHeader.setTag(myInfo);
                                ImageUtil.loadHead(ivHeader, myInfo.getPhotoPath(), myInfo.getName());
                                if (SystemConfigUtil.isIMEnable()) {
                                    ivImStatusDot.setColorFilter(getUserStatusColor(myInfo.getOnlineStatus()));
                                }
                                ivImStatusDot.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                });
    }

    private String getUserStatusDesc(String userStatus) {
        // Maps status strings to the popup labels: "0" online, "1" away, "2" do not disturb, "3"
        // invisible. Null, empty and any other value give an empty label.
        if (TextUtils.isEmpty(userStatus)) {
            return "";
        }
        switch (userStatus) {
            case "0":
                return "在线";
            case "1":
                return "离开";
            case "2":
                return "请勿打扰";
            case "3":
                return "隐身";
            default:
                return "";
        }
    }

    private int getUserStatusColor(String userStatus) {
        // Colors for the same status codes. "4", empty and unknown values all share one grey
        // fallback, which onEcmStatus requests by passing "4".
        if (TextUtils.isEmpty(userStatus)) {
            return Color.parseColor("#CDCDCD");
        }
        switch (userStatus) {
            case "0":
                return Color.parseColor("#1EE55A");
            case "1":
                return Color.parseColor("#EEA43C");
            case "2":
                return Color.parseColor("#F35449");
            case "3":
                return Color.parseColor("#807F7F");
            case "4":
                return Color.parseColor("#CDCDCD");
            default:
                return Color.parseColor("#CDCDCD");
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEcmStatus(EcmConnectionState ecmConnectionState) {
        // Drives the dot only when IM is disabled, since with IM enabled the IM status listener
        // owns it. Visibility follows the stored ecm_binding flag. The color is the status-"0"
        // color for code 200 and the grey fallback for any other code. Because the subscriber is
        // sticky, the last state is applied as soon as this activity subscribes.
        if (SystemConfigUtil.isIMEnable()) {
            return;
        }
        if (!SpfUtils.getBoolean("ecm_binding", false)) {
            ivImStatusDot.setVisibility(View.GONE);
        } else {
            ivImStatusDot.setVisibility(View.VISIBLE);
        }
        if (ecmConnectionState.getCode() == 200) {
            ivImStatusDot.setColorFilter(getUserStatusColor("0"));
        } else {
            ivImStatusDot.setColorFilter(getUserStatusColor("4"));
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    private void queryWatermarkConfig() {
        // Fetches the watermark dictionary entry, whose value is itself a JSON string parsed into
        // WaterMarkConfig. The config is saved under watermark_config and posted on EventBus
        // without sticky, so only subscribers registered at that moment receive it and others must
        // read SpfUtils. Failures are ignored, keeping any config saved earlier.
        JSONObject object = new JSONObject();
        try {
            object.put("type", "APPFUNCTIONS");
            object.put("dkey", "watermark");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AsyncHttpUtil.postJson().url(Config.getVmsUrl() + "/admin/api/v2/dict/getDictionary")
                .addHeaderParam("Authorization", Config.getVmsToken())
                .reqObj(object)
                .build().request(new StringRequestCallable() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null && "watermark".equals(data.optString("key"))) {
                                WaterMarkConfig config = JsonUtils.fromJson(data.getString("value"), WaterMarkConfig.class);
                                SpfUtils.putObj("watermark_config", config);
                                EventBus.getDefault().post(config);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int code, String msg) {

                    }
                });
    }
}
