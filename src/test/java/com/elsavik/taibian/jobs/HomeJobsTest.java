package com.elsavik.taibian.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.elsavik.taibian.AppTestSupport;
import com.elsavik.taibian.MainActivity;
import com.elsavik.taibian.R;
import com.elsavik.taibian.SplashActivity;
import com.elsavik.taibian.managers.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import standin.tool.ToolStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeJobsTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetApp();
        server = StandInServer.start().useForApp();
        server.resetData();
    }

    private Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void explore() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AppTestSupport.idle(1100);
        MainActivity main = (MainActivity) startNext(splash);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        d.findViewById(R.id.btn_agreed).performClick();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != d, 5000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        System.out.println("SHEET " + sheet);
        System.out.println("REQ " + server.requests());
    }
}
