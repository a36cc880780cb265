/*
 * Runs the application's startup, registers a TV content provider class under
 * TvContract.AUTHORITY, and prints the application-level results. It then builds MainActivity and
 * prints the React host, its packages, the native modules, the content view and the splash dialog.
 * Finally it delivers a new intent and prints the JavaScript events and host calls. There are no
 * assertions, so it fails only if a step throws.
 */
package com.evrobex.apps;

import android.app.Dialog;
import android.content.Intent;
import android.media.tv.TvContract;
import android.view.View;
import android.view.ViewGroup;
import androidtv.standin.StandInTvProvider;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.internal.ImmutableConfig;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.react.standin.StandInReactContext;
import com.facebook.react.standin.StandInReactHost;
import expo.modules.ApplicationLifecycleDispatcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric, its host: the real MainApplication and MainActivity on the
 * stand-in React Native host, and prints what a person would look at to see that it started.
 * Run by the README's start command (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The provider is registered before the activity is built, so queries under
        // TvContract.AUTHORITY made during activity setup reach this class.
        Robolectric.setupContentProvider(StandInTvProvider.class, TvContract.AUTHORITY); // the system's TV provider
        say("application: " + app.getClass().getName());
        say("  ReactFeatureFlags.enableKeyDownEvents = " + ReactFeatureFlags.enableKeyDownEvents);
        // The Bugsnag configuration is private on the client and is read by reflection, as
        // AppStartTest does.
        ImmutableConfig bugsnag = ReflectionHelpers.getField(Bugsnag.getClient(), "immutableConfig");
        say("  Bugsnag started, release stage " + bugsnag.getReleaseStage() + ", errors sent in "
                + bugsnag.getEnabledReleaseStages() + ", to " + bugsnag.getEndpoints().getNotify());
        say("  Expo lifecycle: " + ApplicationLifecycleDispatcher.calls);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        StandInReactHost host = (StandInReactHost) app.getReactHost();
        // The React context exists only once the host has started, which is why it is read after
        // the activity is set up.
        StandInReactContext context = (StandInReactContext) host.getCurrentReactContext();
        say("react host: " + host.getClass().getSimpleName() + ", lifecycle " + host.getLifecycleState());
        for (ReactPackage p : host.getPackages()) say("  package " + p.getClass().getName());
        for (NativeModule m : context.getNativeModules()) say("  native module \"" + m.getName() + "\" " + m.getClass().getName());
        say("activity: " + activity.getClass().getName() + ", component \"" + activity.getMainComponentName() + "\"");
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        say("  content view: " + content.getClass().getName());
        Dialog splash = ShadowDialog.getLatestDialog();
        // getLatestDialog returns null when no dialog was shown, so the result is checked before
        // isShowing.
        say("  splash screen showing: " + (splash != null && splash.isShowing()));

        // The extra is a JSON string and appears unparsed in the onIntentChange event printed
        // next.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("extra", "{\"id\":42}"));
        say("events sent to JavaScript: " + context.jsCalls);
        say("host calls: " + host.getCalls());
    }

    private static void say(String line) {
        // Output goes to standard output, where Robolectric's test run shows it.
        System.out.println(line);
    }
}
