/*
 * Base fragment whose static factory creates a subclass by reflection and attaches an argument
 * bundle, which onCreate then copies into a field that subclasses read.
 */
package com.alvoria.phone.view.emotionkeyboard.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    protected Bundle args;

    /**
     * Creates the fragment through clazz's no-argument constructor, then attaches args, so clazz
     * must declare an accessible no-argument constructor.
     */
    public static <T extends Fragment> T newInstance(Class clazz, Bundle args) {
        T fragment = null;
        try {
            fragment = (T) clazz.newInstance();
        } catch (Fragment.InstantiationException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        fragment.setArguments(args);
        return fragment;
    }

    public BaseFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until onCreate runs, args is still null.
        args = getArguments();
    }
}
