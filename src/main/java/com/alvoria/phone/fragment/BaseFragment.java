/*
 * Gives fragments a base that inflates the layout a subclass names, binds its views with
 * ButterKnife, then calls initData and initView in that order. It registers with the default
 * EventBus when the class carries BindEventBus. View bindings are released in onDestroyView, but
 * EventBus unregistration waits until onDestroy, so the subscription outlives view recreation.
 * Helpers toggle another fragment's add, show or hide state, post work to the main thread, and
 * read strings only while attached.
 */
package com.alvoria.phone.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alvoria.phone.utils.BindEventBus;
import com.alvoria.phone.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";
    protected Unbinder unbinder;
    private Handler uiHandler;
    protected View view;
    protected Activity mActivity;

    public abstract int getLayoutResourceId();

    public abstract void initData();

    public abstract void initView();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity is not cleared in onDetach, so runOnUiThread also checks isAdded before using
        // it.
        mActivity = activity;
        LogUtil.d(TAG, "onAttach：" + this.getClass().getSimpleName());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate：" + this.getClass().getSimpleName());
    }

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView：" + this.getClass().getSimpleName());
        // This main-looper handler is the last fallback in runOnUiThread, and it exists only once
        // a view has been requested.
        uiHandler = new Handler(Looper.getMainLooper());
        view = inflater.inflate(getLayoutResourceId(), container, false);
        // Binding runs before initData and initView so subclasses can use bound fields there.
        unbinder = ButterKnife.bind(this, view);
        initData();
        initView();
        // Registration checks isRegistered first, so a second onCreateView after a back-stack
        // return does not register twice.
        registerEventbus();
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume: " + getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause：" + this.getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop：" + this.getClass().getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart：" + this.getClass().getSimpleName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtil.d(TAG, "onDetach：" + this.getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling the unbinder after use keeps a repeated call from unbinding twice.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        LogUtil.d(TAG, "onDestroyView：" + this.getClass().getSimpleName());
    }

    /**
     * 取消EventBus事件绑定
     */
    protected void unregisterEventbus() {
        if (this.getClass().isAnnotationPresent(BindEventBus.class)
                && EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 绑定EventBus事件
     */
    protected void registerEventbus() {
        if (this.getClass().isAnnotationPresent(BindEventBus.class)
                && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here rather than in onDestroyView keeps the subscription while the view is
        // gone, for example on the back stack.
        unregisterEventbus();
        LogUtil.d(TAG, "onDestroy：" + this.getClass().getSimpleName());
    }

    /**
     * Fragment切换
     *
     * @param fragment
     * @param fragmentId 跳转到的fragment所在的layout id
     * @return 是否被添加或显示
     */
    public boolean switchFragment(Fragment fragment, int fragmentId) {
        // Trace for one fragment: the first call adds it and returns true; a second call finds it
        // visible, hides it and returns false; a third shows it and returns true.
        boolean isAdded = false;
        if (getFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            if (!fragment.isAdded()) {
                fragmentTransaction.add(fragmentId, fragment);
                // Only the add goes on the back stack, so Back undoes the add but not later show
                // or hide commits; commitAllowingStateLoss avoids an exception after state is
                // saved.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();
                isAdded = true;
            } else {
                if (fragment.isHidden()) {
                    fragmentTransaction.show(fragment).commitAllowingStateLoss();
                    isAdded = true;
                } else {
                    fragmentTransaction.hide(fragment).commitAllowingStateLoss();
                }
            }
        } else {
            LogUtil.e(TAG, "getFragmentManager is NULL");
        }
        return isAdded;
    }

    protected void runOnUiThread(Runnable runnable) {
        //优先使用 View.post
        if (view != null) {
            view.post(runnable);
        } else if (mActivity != null && isAdded()) {
            mActivity.runOnUiThread(runnable);
        } else {
            if (uiHandler != null)
                uiHandler.post(runnable);
        }
    }

    protected String getStringSafe(int resId) {
        // getString needs an attached context, so an empty string is returned while detached.
        if (isAdded()) {
            return getString(resId);
        }

        return "";
    }

}
