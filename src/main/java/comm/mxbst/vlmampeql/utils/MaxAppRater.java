package comm.mxbst.vlmampeql.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;

/**
 * The rate dialog and the "app_rater" preferences that MaxMainActivity.exitApp() reads to decide
 * when the dialog comes back on exit: first_launch_date_time (the first exit prompt or never),
 * launch_date_time (the latest one), total_launch_count (exit prompts shown), never_count and
 * rate_count (presses of never and rate now). The counts start from exitApp()'s default of 1.
 * exitApp() asks again 24 hours after the latest prompt while those counts are at most 5, 2 and 2.
 */
public class MaxAppRater {

    private static final String PREFS = "app_rater";
    // exitApp() stops asking once never_count is above this.
    private static final int NEVER_LIMIT = 2;

    /**
     * The exit prompt: counts it, stamps its time (and the first one's), and shows the dialog.
     */
    public static void app_launched(Context context, int layoutId, int neverId, int remindMeId, int rateNowId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        long now = System.currentTimeMillis();
        if (prefs.getLong("first_launch_date_time", 0) == 0) {
            editor.putLong("first_launch_date_time", now);
        }
        editor.putLong("launch_date_time", now);
        editor.putInt("total_launch_count", prefs.getInt("total_launch_count", 1) + 1);
        editor.apply();

        showRateDialog(context, layoutId, neverId, remindMeId, rateNowId, false);
    }

    /**
     * Shows layoutId as a dialog. Rate now opens the app's store page and closes; remind me later
     * only closes; never stops the exit prompts. cancelable tells whether back or a touch outside
     * may close it without a button (true when the user opened it from the drawer).
     */
    public static void showRateDialog(final Context context, int layoutId, int neverId, int remindMeId, int rateNowId,
                                      boolean cancelable) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        dialog.setCancelable(cancelable);

        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        dialog.findViewById(rateNowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putInt("rate_count", prefs.getInt("rate_count", 1) + 1).apply();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(remindMeId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(neverId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit().putInt("never_count", NEVER_LIMIT + 1);
                // exitApp() asks whenever no first-launch time is stored, so never stores one too.
                if (prefs.getLong("first_launch_date_time", 0) == 0) {
                    editor.putLong("first_launch_date_time", System.currentTimeMillis());
                }
                editor.apply();
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
