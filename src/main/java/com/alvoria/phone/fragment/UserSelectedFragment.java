/*
 * Shows the selected users passed in the arguments under "users_selected" and hands the adapter's
 * current list back to the calling activity on confirm. initView builds the adapter from the list
 * that initData loads, so it relies on initData having run first. The adapter also listens to
 * ItemTouchCallback, so drag and swipe gestures act on the same list that confirm returns.
 */
package com.alvoria.phone.fragment;

import android.content.Intent;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alvoria.phone.R;
import com.alvoria.phone.adapter.UserSelectedAdapter;
import com.alvoria.phone.model.UserSelector;
import com.alvoria.phone.utils.LogUtil;
import com.alvoria.phone.view.recyclerview.ItemTouchCallback;

import java.util.ArrayList;

public class UserSelectedFragment extends BaseFragment {
    @BindView(R.id.rv_user_list)
    RecyclerView rvUserList;
    private UserSelectedAdapter userAdapter;
    private ArrayList<UserSelector> usersSelected;

    @Override
    public int getLayoutResourceId() {
        return R.layout.fragment_users_selected;
    }

    @Override
    public void initView() {
        initUserList(usersSelected);
    }

    @Override
    public void initData() {
        if (getArguments() != null) {
            // Bundle returns null when the key is absent, so the adapter can receive null even
            // though arguments exist.
            usersSelected = getArguments().getParcelableArrayList("users_selected");
        } else {
            usersSelected = new ArrayList<>();
        }
    }

    private void initUserList(ArrayList<UserSelector> userList) {
        userAdapter = new UserSelectedAdapter(userList);
        ItemTouchCallback itemTouchCallback = new ItemTouchCallback();
        // Making the adapter the touch listener routes gestures to it, so the list it returns
        // later reflects those changes.
        itemTouchCallback.setOnItemTouchListener(userAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvUserList.setLayoutManager(layoutManager);
        rvUserList.setAdapter(userAdapter);
        itemTouchHelper.attachToRecyclerView(rvUserList);
    }

    private void updateResultData() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            LogUtil.d("test", "updateResultData: " + userAdapter.getUserSelectors().size());
            // The list goes under "result" with result code 0; with no adapter, null is put
            // instead.
            intent.putExtra("result", userAdapter != null ? userAdapter.getUserSelectors() : null);
            getActivity().setResult(0, intent);
        }
    }

    @OnClick(R.id.btn_confirm)
    public void confirm() {
        if (getActivity() != null) {
            // setResult has to come before finish so the activity delivers this result to its
            // caller.
            updateResultData();
            getActivity().finish();
        }
    }
}
