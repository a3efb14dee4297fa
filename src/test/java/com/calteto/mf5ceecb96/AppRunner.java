/*
 * Resolves the package's launch intent to its activity class and brings the activity up with
 * setup. It then drains every service start recorded so far, building each service from its
 * intent, so starts made while handling earlier ones are picked up too. Finally it walks the
 * window's view tree and the posted notifications and prints them.
 */
package com.calteto.mf5ceecb96;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, under Robolectric as the host: the launcher activity that the
 * manifest names, then the service that it asks for. Prints what the screen and the notification
 * show. Not a test: `mvn test` leaves it out; the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Each recorded start is taken once; the loop ends when getNextStartedService returns
        // null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Calls create, then startCommand with flags 0 and start id 1, as the host delivers a
            // first start.
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
        }

        System.out.println("Screen:");
        print(activity.getWindow().getDecorView());
        System.out.println("Notification:");
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Each line reads status, title and text separated by bars; a missing extra prints as
            // null.
            System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions) {
                System.out.println("  [" + action.title + "]");
            }
        }
    }

    private static void print(View view) {
        // Buttons are TextViews too, so their labels print; hidden views, and views that are
        // neither text nor groups, print nothing.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
