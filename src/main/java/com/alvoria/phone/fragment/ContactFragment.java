/*
 * Hosts a stack of contact-list pages in a child container, starting with one list page that
 * initView pushes onto the child back stack. The back arrow and the hardware back key each pop one
 * page, but only while more than one page is stacked, so the first page is never removed. Each
 * back-stack change recomputes the arrow's visibility. When the count has dropped, it also tells
 * the list page now on top to redraw its red dot and star marks. Focusing the search box opens a
 * separate search screen instead of editing in place. The static starUsers list is shared with the
 * list pages, which fill it and read it back.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnFocusChange;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.BaseActivity;
import com.alvoria.phone.activity.SearchContactActivity;
import com.alvoria.phone.im.model.StarUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContactFragment extends BaseFragment implements FragmentManager.OnBackStackChangedListener {
    private static final String TAG = "ContactFragment";
    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.et_search)
    EditText etSearch;

    /**
     * Child back-stack count seen at the previous change, compared with the new count to tell a
     * pop from a push; it starts at 0, so the first push counts as an increase.
     */
    private int oldBackStackEntryCount;

    /**
     * 已星标的联系人信息列表
     */
    public static List<StarUser> starUsers = new CopyOnWriteArrayList<>();

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_contact;
    }

    @Override
    public void initView() {
        // 扩展点击区域 - 返回按钮
        exspanClickArea();
        // 点击back键监听
        addOnKeyDownListener();

        // 默认加载列表
        getChildFragmentManager().addOnBackStackChangedListener(this);
        // The listener is registered before this commit, so the first push also reaches
        // onBackStackChanged, which hides the arrow because the count is 1. The root list is
        // itself a back-stack entry, so the count is one more than the number of drill-down
        // levels.
        getChildFragmentManager().beginTransaction()
                .add(R.id.fl_contacts_contaner, new ContactListFragment())
                .addToBackStack(TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void initData() {

    }

    @OnClick(R.id.iv_back)
    public void goUpperLevel() {
        // A count of 1 means only the root list is showing; popping it would empty the container,
        // so nothing happens.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack();
        }
    }

    @OnFocusChange(R.id.et_search)
    public void searchSelected(EditText etSearch, boolean hasFocus) {
        if (hasFocus) {
            // Focus is dropped at once so that a later tap counts as a new focus change and opens
            // the search screen again.
            etSearch.clearFocus();
            Intent intent = new Intent(this.mActivity, SearchContactActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onBackStackChanged() {
        int backStackEntryCount = getChildFragmentManager().getBackStackEntryCount();
        // For example, going from 3 to 2 after a pop gives true, and going from 1 to 2 after a
        // drill-down gives false.
        boolean backStackEntryCountDecrease = backStackEntryCount < oldBackStackEntryCount;
        oldBackStackEntryCount = backStackEntryCount;
        if (backStackEntryCount > 1) {
            ivBack.setVisibility(View.VISIBLE);
        } else {
            ivBack.setVisibility(View.GONE);
        }
        if (backStackEntryCountDecrease) {
            // 通知栈顶fragment
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            // The last fragment in getFragments() is taken as the page now on top, and it is
            // notified only if it is a list page.
            Fragment fragment = fragments.get(fragments.size() -1);
            if (fragment instanceof ContactListFragment) {
                ((ContactListFragment) fragment).onBackStackTop();
            }
        }
    }

    /**
     * 扩展点击区域 - 返回按钮
     */
    private void exspanClickArea() {
        // Grows the arrow's touch area by 50 on each side through the host activity; a host that
        // is not a BaseActivity gets neither this nor the key listener.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).addDelegateItem(ivBack, 50, 50, 50, 50);
        }
    }

    /**
     * 添加键盘按钮的处理事件
     */
    private void addOnKeyDownListener() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).addOnKeyDownListener((keyCode, event) -> {
                // The listener stays registered with the activity even while this fragment is
                // hidden, so returning false lets the key reach other handlers.
                if (!isVisible()) {
                    return false;
                }

                boolean consumeKey = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The count is read before goUpperLevel runs, so the key is consumed only when
                    // a page is popped; at the root it falls through to the activity's normal back
                    // handling.
                    consumeKey = getChildFragmentManager().getBackStackEntryCount() > 1;
                    goUpperLevel();
                }
                return consumeKey;
            });
        }
    }
}
