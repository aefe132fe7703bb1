/*
 * Base for Robolectric tests that launch activities. setUp gives each test its own news server and
 * resets the static language and network state. launch builds activities and records them, and
 * tearDown closes every recorded activity before stopping the server.
 */
package com.garmeria.irib;

import android.app.Activity;
import android.content.Intent;

import com.garmeria.irib.API.ApiConfig;
import com.garmeria.irib.config.Language;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.newsserver.NewsServer;

/**
 * A news server stand-in for each test, and the activities a test launched closed after it (a MainActivity left
 * alive stays registered on EventBus).
 */
public abstract class LaunchingTest {

    protected NewsServer server;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
        // Statics survive from test to test in one process, so they are reset before each test.
        Language.code = "fa";
        ApiConfig.networkState = 1;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : launched) {
            // Closing takes each activity through the rest of its lifecycle to destroy.
            controller.close();
        }
        server.stop();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The controller is recorded before setup, so it is closed in tearDown even when setup
        // throws.
        launched.add(controller);
        return controller.setup().get();
    }
}
