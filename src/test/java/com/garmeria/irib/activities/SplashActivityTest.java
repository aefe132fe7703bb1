package com.garmeria.irib.activities;

import android.content.Intent;
import android.os.Looper;

import com.garmeria.irib.Stands;
import com.garmeria.irib.model.CategoryModel;
import com.garmeria.irib.model.SectionModel;
import com.garmeria.irib.model.ServiceModel;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.newsserver.NewsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private NewsServer server;

    @Before
    public void setUp() throws Exception {
        server = Stands.newsServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void withSeededDataSplashOpensMain() {
        Gson gson = new Gson();
        gson.fromJson("{\"record_id\":1,\"title\":\"اخبار\"}", ServiceModel.class).save();
        gson.fromJson("{\"record_id\":11,\"service_id\":1,\"title\":\"سیاسی\"}", CategoryModel.class).save();
        gson.fromJson("{\"record_id\":1,\"sec_name\":\"ویژه\",\"service_id\":\"1\"}", SectionModel.class).save();

        Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
