/*
 * Resolves and runs the launcher activity in Robolectric, optionally feeds it one scan result, and
 * prints what its main screen shows. It reuses MainActivityTest's helpers for the scan, the clock
 * and reading the rows.
 */
package com.dalvetix.emtoken;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetix.emtoken.stubs.AndroidKeyStoreStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, as the launcher does, and prints its main screen.
 * With -Dscan=URI the camera's part is played: the scanner's result comes back to the app.
 * Run: mvn -q test -Dtest=Start -Dmaven.test.redirectTestOutputToFile=false [-Dscan=otpauth://...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final TestRule keyStore = AndroidKeyStoreStub.rule();

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers the launcher intent in this package, so a manifest
        // with none makes get(0) throw.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        String scan = System.getProperty("scan");
        if (scan != null) {
            // fabScan1 is the prompt's button, which is shown only while nothing is stored.
            MainActivityTest.scan(activity, R.id.fabScan1, scan);
        }
        // Lets the ticker run once, so the rows carry codes before they are printed.
        MainActivityTest.later(1000);
        System.out.println(((TextView) activity.findViewById(R.id.toolbar_text)).getText());
        // The prompt's text is printed only while the empty-store prompt is visible.
        if (activity.findViewById(R.id.llScanQR).getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) activity.findViewById(R.id.tvAddAccount)).getText());
        }
        ListView list = activity.findViewById(R.id.listView);
        // Prints nothing while the list is hidden, and otherwise prints only the rows laid out on
        // screen.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(MainActivityTest.text(row, R.id.tvIssuer) + " | "
                    + MainActivityTest.text(row, R.id.textViewLabel) + " | "
                    + MainActivityTest.text(row, R.id.textViewOTP));
        }
    }
}
