package com.alvoria.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alvoria.phone.activity.LoginActivity;
import com.alvoria.phone.model.Config;
import com.mideto.base.ContextManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application as the manifest starts it: UlinkApplication, before any screen. */
@RunWith(RobolectricTestRunner.class)
public class UlinkApplicationTest {

    @Test
    public void applicationBootsFromTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof UlinkApplication);
        // the context was there before onCreate, so Config could read its resources
        assertSame(app, ContextManager.getContext());
        assertEquals("http://127.0.0.1", Config.ecmHost);
        assertEquals(18080, Config.ecmPort);
        assertEquals("http://127.0.0.1:18080", Config.getEcmUrl());

        // TokenInterceptor's broadcast (action = package name) reaches the receiver registered in onCreate
        app.sendBroadcast(new Intent(app.getPackageName()).putExtra("Reason", 1002));
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("登录过期", login.getStringExtra("Reason"));
    }
}
