package com.appyet;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.manager.Preferences;
import com.appyet.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server, points the app's server setting at it and runs background tasks
 * in line, so a test sees their results once the main looper is idle.
 */
public abstract class AppTestBase {

    protected StandInServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(Preferences.SERVER_URL, server.baseUrl).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }
}
