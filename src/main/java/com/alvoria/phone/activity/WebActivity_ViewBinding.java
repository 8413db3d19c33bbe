/*
 * The constructor finds each required view by id, stores six of them in WebActivity fields and
 * attaches debounced click listeners that call close, back, errorReload and errorBack on the
 * activity. The four views with listeners are kept in private fields, because only one of them
 * also has an activity field. unbind clears the activity's fields and then uses those four views
 * to detach the listeners. unbind can run once; a second call throws.
 */
package com.alvoria.phone.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alvoria.phone.R;
import com.alvoria.phone.view.CustomWebView;

/**
 * WebActivity extends BaseActivity, which has no binding of its own, so this binds every view
 * of activity_web directly: the optional header (close, back, title), the progress bar, the web
 * view and the load-error views.
 */
public class WebActivity_ViewBinding implements Unbinder {
    /**
     * Cleared in unbind, which is how a second unbind is detected.
     */
    private WebActivity target;

    private View ivCloseView;

    private View navBackView;

    private View errorReloadView;

    private View errorBackView;

    public WebActivity_ViewBinding(WebActivity target) {
        // The one-argument form binds against the activity's whole window.
        this(target, target.getWindow().getDecorView());
    }

    public WebActivity_ViewBinding(final WebActivity target, View source) {
        this.target = target;

        View view;
        // Group views let the activity show or hide the header views and the error views each as
        // one set.
        target.webviewHeader = Utils.findRequiredViewAsType(source, R.id.webview_header, "field 'webviewHeader'", Group.class);
        target.loadErrorViews = Utils.findRequiredViewAsType(source, R.id.load_error_views, "field 'loadErrorViews'", Group.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.base_toolbar_title, "field 'tvTitle'", TextView.class);
        // findRequiredView throws with this description if the layout lacks the id, so a layout
        // without a close view fails at bind time.
        view = Utils.findRequiredView(source, R.id.base_nav_close, "field 'ivClose' and method 'close'");
        target.ivClose = Utils.castView(view, R.id.base_nav_close, "field 'ivClose'", ImageView.class);
        ivCloseView = view;
        // The debouncing listener drops a click that arrives while the previous one is still being
        // handled, so a quick double tap calls close once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.close();
            }
        });
        target.webView = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webView'", CustomWebView.class);
        target.pbLoadProgress = Utils.findRequiredViewAsType(source, R.id.pb_load_progress, "field 'pbLoadProgress'", ProgressBar.class);
        // The back arrow, reload and error-back views get a handler but no field.
        view = Utils.findRequiredView(source, R.id.base_nav_back, "method 'back'");
        navBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.back();
            }
        });
        view = Utils.findRequiredView(source, R.id.load_error_reload, "method 'errorReload'");
        errorReloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.errorReload();
            }
        });
        view = Utils.findRequiredView(source, R.id.load_error_back, "method 'errorBack'");
        errorBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.errorBack();
            }
        });
    }

    @Override
    public void unbind() {
        WebActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields, so a second call fails at the check above.
        this.target = null;

        // No super.unbind here, since this binding implements Unbinder directly and has no parent
        // binding to release.
        target.webviewHeader = null;
        target.loadErrorViews = null;
        target.tvTitle = null;
        target.ivClose = null;
        target.webView = null;
        target.pbLoadProgress = null;

        // The listeners hold the activity; removing them lets it be collected.
        ivCloseView.setOnClickListener(null);
        // The view reference is dropped too, so this binding holds no views after unbind.
        ivCloseView = null;
        navBackView.setOnClickListener(null);
        navBackView = null;
        errorReloadView.setOnClickListener(null);
        errorReloadView = null;
        errorBackView.setOnClickListener(null);
        errorBackView = null;
    }
}
