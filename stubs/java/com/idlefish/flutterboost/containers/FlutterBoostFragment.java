// Stand-in for FlutterBoost's fragment container (Flutter is native and not served). No Flutter page
// can be drawn: the fragment shows a plain page naming the route it was opened with, in a TextView
// built in code.
package com.idlefish.flutterboost.containers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FlutterBoostFragment extends Fragment {
    private static final String ARG_URL = "flutterboost.url";
    private static final String ARG_ATTACH_TO_ACTIVITY = "flutterboost.attach_engine_to_activity";

    /**
     * Builds a container fragment for a route.
     */
    public static class CachedEngineFragmentBuilder {
        private boolean shouldAttachEngineToActivity = true;
        private String url;

        public CachedEngineFragmentBuilder shouldAttachEngineToActivity(boolean shouldAttachEngineToActivity) {
            this.shouldAttachEngineToActivity = shouldAttachEngineToActivity;
            return this;
        }

        public CachedEngineFragmentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public FlutterBoostFragment build() {
            FlutterBoostFragment fragment = new FlutterBoostFragment();
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putBoolean(ARG_ATTACH_TO_ACTIVITY, shouldAttachEngineToActivity);
            fragment.setArguments(args);
            return fragment;
        }
    }

    public String getUrl() {
        return getArguments() != null ? getArguments().getString(ARG_URL) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return FlutterBoostActivity.routePage(inflater.getContext(), getUrl(), null);
    }
}
