/*
 * Runs the agent through a full start and prints what it does instead of asserting anything. It
 * points the GSLBInfo URL preference at the local servers, installs a prerequisite and an app, and
 * fires PACKAGE_ADDED. It then prints the services started, the licence requests, the stored row
 * and the AUTH_STATUS broadcasts. Next it launches the app through LauncherActivity; if that opens
 * ConfirmPopup, the dialog's texts are printed and its window is drawn to a PNG. Last,
 * BBCDebugService.dump prints the agent's state.
 */
package com.samsung.android.bbc.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.samsung.android.bbc.bbcagent.Host;
import com.samsung.android.bbc.bbcagent.bbccontroller.activity.ConfirmPopup;
import com.samsung.android.bbc.bbcagent.bbccontroller.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.StandInServers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.TreeSet;

/**
 * The start: the agent as a device runs it, hosted by Robolectric from its manifest, with the
 * servers' stand-ins on 127.0.0.1. A BBC-enabled sample app is installed (PACKAGE_ADDED) and the
 * licence request is refused; a person taps the app and the agent shows what it decides; then
 * dumpsys of its debug service. Run: mvn -q test -Dtest=AgentStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentStart {

    @Test
    public void start() throws Exception {
        Host.setUp();
        // try-with-resources closes the servers before the launch part, so nothing after this
        // block can reach them.
        try (StandInServers servers = StandInServers.start()) {
            // commit writes synchronously, so the address is stored before the install event
            // below.
            Host.app().getSharedPreferences("GSLBInfo", 0).edit().putString("S_BBC_URL", servers.lookupAddress()).commit();
            Host.install(Host.PREREQ, "publisher-a", null);
            Host.install(Host.APP, "publisher-a", "bbc");
            System.out.println("== PACKAGE_ADDED " + Host.APP);
            Host.packageAdded(Host.APP, false);
            for (Intent service : Host.startedServices) {
                System.out.println("Service run: " + describe(service));
            }
            System.out.println("Licence server asked: " + servers.licenceRequests);
            System.out.println("bbc_apps: " + Host.row("bbc_apps", "packageName='" + Host.APP + "'"));
            System.out.println("AUTH_STATUS broadcasts: " + Host.authStatuses());
        }
        // Clearing the recorded services limits the second printout to the services started from
        // here on.
        Host.startedServices.clear();

        System.out.println("== Launch " + Host.APP);

        Intent tap = new Intent(Host.app(), LauncherActivity.class).putExtra("com.samsung.bbc.PACKAGE", Host.APP);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("LauncherActivity started: " + describe(next));
        // A null intent or any other component skips the dialog part, since only the confirm popup
        // has a dialog to print.
        if (next != null && ConfirmPopup.class.getName().equals(next.getComponent().getClassName())) {
            Robolectric.buildActivity(ConfirmPopup.class, next).setup();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Dialog title:   " + shadowOf(dialog).getTitle());
            System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
            System.out.println("Buttons:        " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                    + " / " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            // The bitmap takes the decor view's current size; a zero width or height would make
            // createBitmap throw.
            View screen = dialog.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws.
            try (FileOutputStream png = new FileOutputStream("target/start-dialog.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Screen:         target/start-dialog.png");
        }
        Host.drain();
        for (Intent service : Host.startedServices) {
            System.out.println("Service run: " + describe(service));
        }

        System.out.println("== dumpsys " + BBCDebugService.class.getName());
        PrintWriter out = new PrintWriter(System.out, true);
        // The dump goes to a PrintWriter with autoflush over System.out, so it appears in the test
        // output.
        Robolectric.buildService(BBCDebugService.class).create().get().dump(new FileDescriptor(), out, new String[0]);
        out.flush();
    }

    /**
     * Builds one line per intent: the short class name, then the action, then the extras in sorted
     * key order. The TreeSet keeps the output stable from run to run. Nested intents print as a
     * placeholder and newlines become spaces. A null intent prints as "nothing", and an intent
     * without a component starts with an empty name.
     */
    private static String describe(Intent intent) {
        if (intent == null) {
            return "nothing";
        }
        String s = intent.getComponent() != null ? intent.getComponent().getShortClassName() : "";
        StringBuilder sb = new StringBuilder(s);
        if (intent.getAction() != null) {
            sb.append(' ').append(intent.getAction());
        }
        if (intent.getExtras() != null) {
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                Object value = intent.getExtras().get(key);
                sb.append(' ').append(key).append('=')
                        .append(value instanceof Intent ? "<intent>" : String.valueOf(value).replace('\n', ' '));
            }
        }
        return sb.toString();
    }
}
