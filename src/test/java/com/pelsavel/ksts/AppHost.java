/*
 * Drives a full app launch inside Robolectric and reports what appears on screen rather than
 * asserting. The launcher activity comes from the package manager's launch intent. Any permission
 * it requests is granted both in the shadow application and through onRequestPermissionsResult.
 * The first service it starts is then built and started by hand, because Robolectric only records
 * startService calls. After the looper idles, print walks the action bar, the content view, the
 * latest toast and any open dialog, and the decor view is drawn into a bitmap.
 */
package com.pelsavel.ksts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The host's part of starting the app (README: the start command): opens the launcher activity,
 * lets the user allow what it asks for, starts the service it asked for, prints the screen and
 * saves a picture of it as target/ksts-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Going through the launch intent, rather than naming a class, keeps the run on whichever
        // activity the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so any permission request made
        // in those callbacks is already recorded.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("permissions asked (allowed): " + Arrays.toString(asked.requestedPermissions));
            // A grant in the shadow alone does not inform the activity. It is also called back
            // with every result set to PERMISSION_GRANTED, as if the user allowed everything.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        // Only the next recorded service start is used. startCommand(0, 1) passes flags 0 and
        // start id 1.
        Intent serviceIntent = shadowOf(activity).getNextStartedService();
        if (serviceIntent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(serviceIntent.getComponent().getClassName());
            Robolectric.buildService(service, serviceIntent).create().startCommand(0, 1);
            System.out.println("service started: " + service.getSimpleName());
        }
        // Gives posted messages and background work 1.5 s to settle before the screen is read.
        AppTestBase.idle(1500);

        View bar = activity.findViewById(R.id.action_bar);
        System.out.println("== action bar");
        print(bar);
        // The action bar view is cast to the support Toolbar to list its menu, so an AppCompat
        // toolbar under R.id.action_bar is required.
        Menu menu = ((android.support.v7.widget.Toolbar) bar).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        System.out.println("== screen");
        print(activity.findViewById(android.R.id.content));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // A dialog is printed only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The path is relative to the working directory, so a target folder must already exist
        // there or the stream fails to open.
        File file = new File("target/ksts-main.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    /** Prints the texts of the shown views, a row of texts on one line. */
    static void print(View view) {
        // Views that are invisible or gone are skipped, together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            StringBuilder row = new StringBuilder();
            // A group with two or more children that are all TextViews prints as a single row. A
            // single child, or any child that is not a TextView, sends the walk into each child
            // instead.
            boolean allTexts = group.getChildCount() > 1;
            for (int i = 0; i < group.getChildCount(); i++) {
                allTexts &= group.getChildAt(i) instanceof TextView;
            }
            if (allTexts) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    String text = ((TextView) group.getChildAt(i)).getText().toString().replace('\n', ' ');
                    // Each text is left-aligned in a column six characters wide, and an empty text
                    // becomes a dot. For example, the texts "1", "" and "3" print as "1     .
                    // 3" after trimming. Longer texts push the rest of the row to the right.
                    row.append(String.format("%-6s", text.isEmpty() ? "." : text));
                }
                System.out.println(row.toString().trim());
            } else {
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            }
        }
    }
}
