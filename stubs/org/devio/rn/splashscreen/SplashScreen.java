// Stand-in for react-native-splash-screen's SplashScreen (npm only): show() puts the app's
// launch_screen layout in a full-screen dialog over the activity.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog mSplashDialog;

    public static void show(final Activity activity) {
        if (activity == null) return;
        int layout = activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName());
        // Built and shown on the calling thread, whereas the library's show() posts this work to
        // activity.runOnUiThread.
        mSplashDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mSplashDialog.setContentView(layout);
        mSplashDialog.setCancelable(false);
        if (!activity.isFinishing()) mSplashDialog.show();
    }
}
