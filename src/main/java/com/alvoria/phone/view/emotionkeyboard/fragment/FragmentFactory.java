package com.alvoria.phone.view.emotionkeyboard.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Makes the emotion panel's page fragments.
 */
public class FragmentFactory {
    public static final String EMOTION_MAP_TYPE = "EMOTION_MAP_TYPE";
    private static FragmentFactory factory;

    private FragmentFactory() {
    }

    public static synchronized FragmentFactory getSingleFactoryInstance() {
        if (factory == null) {
            factory = new FragmentFactory();
        }
        return factory;
    }

    /**
     * A page showing the emoji set of emotionType (EmotionUtils.EMOTION_CLASSIC_TYPE for the classic set).
     */
    public Fragment getFragment(int emotionType) {
        Bundle args = new Bundle();
        args.putInt(EMOTION_MAP_TYPE, emotionType);
        return BaseFragment.newInstance(EmotiomComplateFragment.class, args);
    }
}
