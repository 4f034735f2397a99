/*
 * Starts MainActivity with a VIEW intent for a link. Its onCreate initialises the SDK and asks for
 * the wake-up, the install and a registration, and each answer is counted and printed. The test
 * then alternates real sleeps with main looper time until three answers are counted or 100 rounds
 * pass, then prints the stored install id.
 */
package com.project.xsigninstallsdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.project.xsigninstallsdk.model.Transfer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app's Activity that uses the SDK, run under Robolectric as its host (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Static because show is static; counts answers from any of the three calls.
     */
    static int results;

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DorteVex.init(this);
            DorteVex.getWakeUp(getIntent(), transfer -> show("getWakeUp", transfer));
            DorteVex.getInstall(transfer -> show("getInstall", transfer));
            DorteVex.register(transfer -> show("register", transfer));
        }

        private static void show(String job, Transfer transfer) {
            results++;
            System.out.println(job + ": " + transfer);
        }
    }

    @Test
    public void run() throws Exception {
        // What the app's manifest says; Robolectric under Maven reads no manifest.
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("DORTEVEX_APPKEY", "demo-key");
        metaData.putString("DORTEVEX_CHANNEL", "store");
        app.getApplicationInfo().metaData = metaData;
        // The link can be changed through the "link" system property.
        String link = System.getProperty("link", "demo://open?channel=spring&code=77");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // Ends after three answers or about 5 s of sleeps; a missing answer does not fail the
        // test.
        for (int i = 0; i < 100 && results < 3; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Prints null if no install id was stored.
        System.out.println("install id: " + app.getSharedPreferences("config", 0).getString("config", null));
    }
}
