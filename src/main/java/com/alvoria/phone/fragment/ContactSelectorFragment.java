/*
 * Hosts a drill-down contact picker in which each organization level is a
 * ContactListSelectorFragment pushed onto the child back stack, and selectedUsers holds the picks
 * from every level. Clicking an organization pushes a new level; the back icon or the back key
 * pops one until only the first is left. User clicks, select-all and the search activity's result
 * all update the set and the count label. Confirming passes the set to the activity result and to
 * the listener, then closes the activity.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import api.model.Organization;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnFocusChange;
import butterknife.OnTouch;

import com.alvoria.phone.R;
import com.alvoria.phone.activity.BaseActivity;
import com.alvoria.phone.activity.SearchContactSelectorActivity;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.utils.SpfUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactSelectorFragment extends BaseFragment implements
        ContactListSelectorFragment.OnItemClickListener, FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "ContactFragment";

    @BindView(R.id.iv_back)
    ImageView ivBack;
    @BindView(R.id.rb_select_all)
    RadioButton rbSelectAll;
    @BindView(R.id.tv_count)
    TextView tvCount;

    /**
     * Selection shared across all levels; each level receives it again whenever the back stack
     * changes.
     */
    private HashSet<UserSelector> selectedUsers;
    private OnSelectedUsersListener listener;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_contact_selector;
    }

    @Override
    public void initView() {
        addOnKeyDownListener();
        // Registered before the first level is added, so that push also triggers
        // onBackStackChanged, which hides the back icon and gives the level the selection.
        getChildFragmentManager().addOnBackStackChangedListener(this);
        // The first level resolves the root organization itself, so no parent ID is needed here.
        loadContactListFragment("");
        updateCount();
    }

    @Override
    public void initData() {
        if (getArguments() == null) {
            selectedUsers = new HashSet<>();
        } else {
            ArrayList<UserSelector> result = getArguments().getParcelableArrayList("users_selected");
            if (result != null) {
                selectedUsers = new HashSet<>(result);
            } else {
                selectedUsers = new HashSet<>();
            }
        }
    }

    @OnClick(R.id.iv_back)
    public void goUpperLevel() {
        // The first level is never popped, so the container is never left empty.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack();
        }
    }

    @OnTouch(R.id.rb_select_all)
    public boolean touchSelectAllRadioButton(MotionEvent event) {
        // One tap is one toggle, on release. The touch is consumed, so the button does not check
        // itself as well; selectAll sets its state.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selectAll();
        }
        return true;
    }

    @OnClick(2131297524)
    public void selectAll() {

        // A checked button means everything is currently selected, so checked leads to deselecting
        // and unchecked leads to selecting.
        boolean select = rbSelectAll.isChecked();
        List<UserSelector> all;

        ContactListSelectorFragment fragment = (ContactListSelectorFragment) getCurrentFragment();
        if (select) {
            rbSelectAll.setChecked(false);

            // keep only the logged-in user and locked users when deselecting all
            HashSet<UserSelector> temp = new HashSet<>();
            // Login name read from SpfUtils; that user and any user who cannot be unselected stay
            // in the set.
            String selfName = SpfUtils.getString("sp_auth_user", "");
            for (UserSelector item : selectedUsers) {
                if (selfName.equals(item.getLoginName()) || !item.isCanUnSelect()) {
                    temp.add(item);
                }
            }
            selectedUsers = temp;
            if (fragment != null) {
                fragment.selectAll(false);
            }
        } else {
            rbSelectAll.setChecked(true);

            if (fragment != null) {
                // Users returned by the current level are added; users on other levels are left as
                // they were.
                all = fragment.selectAll(true);
            } else {
                all = new ArrayList<>();
            }
            LogUtil.d(TAG, "allUser size=" + all.size());
            selectedUsers.addAll(all);
        }

        updateCount();
    }

    private Fragment getCurrentFragment() {
        LogUtil.d(TAG, "find fragment by tag: " +
                "ContactFragment" + (getChildFragmentManager().getBackStackEntryCount() - 1));
        // Each level is tagged with the back-stack count at the time it was added, so the top one
        // carries the count minus one, e.g. with two levels on the stack the top is
        // ContactFragment1.
        return getChildFragmentManager()
                .findFragmentByTag("ContactFragment" + (getChildFragmentManager().getBackStackEntryCount() - 1));
    }

    @OnClick(R.id.btn_ok)
    public void confirmSelect() {
        // The result is set before finishing so the caller receives it.
        updateResultData();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    private void updateResultData() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            // The set is copied into an ArrayList for the intent extra named result.
            intent.putExtra("result", new ArrayList<>(selectedUsers));
            getActivity().setResult(0, intent);
        }
        if (listener != null) {
            listener.onSelectedUsers(selectedUsers);
        }
    }

    @OnFocusChange(R.id.et_search)
    public void searchSelected(EditText v, boolean hasFocus) {
        if (hasFocus) {
            // Dropping focus at once means the field never keeps it, so every later tap fires this
            // again and opens the search screen.
            v.clearFocus();
            Intent intent = new Intent(mActivity, SearchContactSelectorActivity.class);
            intent.putExtra("users_selected", new ArrayList<>(selectedUsers));
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 0 && data != null) {
            // The returned list replaces the whole set, then the visible level and the count are
            // refreshed from it.
            selectedUsers = new HashSet<>(data.getParcelableArrayListExtra("result"));
            ContactListSelectorFragment fragment = (ContactListSelectorFragment) getCurrentFragment();
            fragment.syncSelectStatus(selectedUsers);
            updateCount();
        }
    }

    @Override
    public void onOrgItemClick(View view, Organization value, int postion) {
        loadContactListFragment(value.getId());
    }

    @Override
    public void onUserItemClick(View view, UserSelector value, int postion) {
        RadioButton rbSelect = view.findViewById(R.id.rb_select);
        if (rbSelect == null) {
            return;
        }
        boolean selectState = rbSelect.isChecked();
        // An unchecked box becomes checked; a checked box unchecks only if the user can be
        // unselected, otherwise it stays checked.
        rbSelect.setChecked(!selectState || !value.isCanUnSelect());

        if (!selectState) {
            LogUtil.d(TAG, "添加：" + value.getName());
            selectedUsers.add(value);
        } else if (value.isCanUnSelect()) {
            LogUtil.d(TAG, "移除：" + value.getName());
            // Removal matches by ID, so an entry for the same user held as a different object is
            // removed too.
            Iterator<UserSelector> itr = selectedUsers.iterator();
            while (itr.hasNext()) {
                if (itr.next().getId().equals(value.getId())) {
                    itr.remove();
                }
            }
        }
        value.setSelected(rbSelect.isChecked());
        updateCount();
    }

    @Override
    public void onBackStackChanged() {
        LogUtil.d(TAG, "onBackStackChanged: " + getChildFragmentManager().getFragments().size());

        // The back icon shows only above the first level.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            ivBack.setVisibility(View.VISIBLE);
        } else {
            ivBack.setVisibility(View.GONE);
        }

        ContactListSelectorFragment fragment = (ContactListSelectorFragment) getCurrentFragment();
        // After each push or pop the visible level is given the current set, so a level revealed
        // by popping reflects choices made deeper down.
        fragment.syncSelectStatus(selectedUsers);
    }

    private void loadContactListFragment(String parentId) {
        ContactListSelectorFragment fragment = new ContactListSelectorFragment();

        Bundle data = new Bundle();
        data.putString("PARENT_ID", parentId);
        if (getArguments() != null) {
            // A new level starts from the selection in this fragment's arguments; the current set
            // reaches it through onBackStackChanged after the push.
            data.putParcelableArrayList("users_selected", getArguments().getParcelableArrayList("users_selected"));
        }

        fragment.setArguments(data);
        fragment.setOnItemClickListener(this);
        LogUtil.d(TAG, "add fragment with tag: " +
                "ContactFragment" + getChildFragmentManager().getBackStackEntryCount());
        // The tag uses the count before this entry is added, which matches getCurrentFragment's
        // count minus one; commitAllowingStateLoss commits even after state has been saved.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.fl_contacts_selector_container, fragment, "ContactFragment" + getChildFragmentManager().getBackStackEntryCount())
                .addToBackStack("ContactFragment")
                .commitAllowingStateLoss();
    }

    private void updateCount() {
        // Before initData sets the set it is null, and 0 is shown instead.
        if (selectedUsers != null) {
            tvCount.setText(String.format(getString(R.string.selected_count), selectedUsers.size()));
        } else {
            tvCount.setText(String.format(getString(R.string.selected_count), 0));
        }
    }

    private void addOnKeyDownListener() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).addOnKeyDownListener((keyCode, event) -> {
                boolean isIntercept = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is consumed only when a level can be popped; on the first level it
                    // passes on to the activity.
                    isIntercept = getChildFragmentManager().getBackStackEntryCount() > 1;
                    goUpperLevel();
                }
                return isIntercept;
            });
        }
    }

    public void setOnSelectedUsersListener(OnSelectedUsersListener listener) {
        this.listener = listener;
    }

    public interface OnSelectedUsersListener {
        void onSelectedUsers(HashSet<UserSelector> users);
    }
}
