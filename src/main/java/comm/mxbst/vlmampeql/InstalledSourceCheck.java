/*
 * Sets the static showAds flag from how the app was installed. It caches the answer in the
 * "MyPrefsFilemaxboost" preferences, stored under the key held in PREF_FROMPLAY_STORE.
 * checkFirstRun compares the stored version code with BuildConfig.VERSION_CODE. For the same
 * version it reuses the cached answer. On a first run or an upgrade it calls isStoreVersion to
 * look up the installer again, then stores the current version code.
 */
package comm.mxbst.vlmampeql;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class InstalledSourceCheck {
     final String PREFS_NAME = "MyPrefsFilemaxboost";
    final String PREF_FROMPLAY_STORE = "no";
    String isPlaystoreInstalled;
    /**
     * Static, so it is shared across the process. It stays false until checkFirstRun or
     * isStoreVersion sets it.
     */
    public static boolean showAds;

    public void checkFirstRun(Context context) {

        final int DOESNT_EXIST = -1;
// Get saved version code
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks that no version code has been stored yet.
        int savedVersionCode = prefs.getInt("version_code", DOESNT_EXIST);
        isPlaystoreInstalled = prefs.getString(PREF_FROMPLAY_STORE,"no");
        Log.d("isPlaystoreInstalled",""+isPlaystoreInstalled);
// Check for first run or upgrade
        if (BuildConfig.VERSION_CODE==savedVersionCode  ){
            // Same version, so the stored answer is reused. A missing key (an installer other
            // than the store stores none) reads as "no", as the first run decided.
            isPlaystoreInstalled = prefs.getString(PREF_FROMPLAY_STORE,"no");
            Log.d("isStoreVersioninelse",""+isPlaystoreInstalled);
            if (isPlaystoreInstalled.equalsIgnoreCase("yes")) {
                showAds=true;
            }else {
                showAds=false;
            }        // This is just a normal run

            return;

        } else if (savedVersionCode == DOESNT_EXIST) {
            Log.d("isStoreVersion","isStoreVersion method");
            isStoreVersion(context);


        } else if (BuildConfig.VERSION_CODE > savedVersionCode) {
            // A stored code higher than VERSION_CODE matches no branch. showAds keeps its current
            // value, and only the version code is rewritten.
            isStoreVersion(context);


        }


// Update the shared preferences with the current version code
        prefs.edit().putInt("version_code", BuildConfig.VERSION_CODE).apply();

    }
    public void isStoreVersion(Context context){
        Log.d("isStoreVersion","called");
        try {
            // Returns null when no installer is recorded for the package.
            String installer = context.getPackageManager()
                    .getInstallerPackageName(context.getPackageName());
            final String PREFS_NAME = "MyPrefsFilemaxboost";
            final String PREF_FROMPLAY_STORE = "no";
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (installer == null) {
                isPlaystoreInstalled = "no";
                Log.d("fromno",""+isPlaystoreInstalled);

                prefs.edit().putString(PREF_FROMPLAY_STORE, isPlaystoreInstalled).apply();
                showAds=false;
            } else {
                // Any other non-null installer stores nothing and leaves showAds unchanged.
                if (installer.equalsIgnoreCase("com.android.vending")) {
                    isPlaystoreInstalled ="yes";
                    Log.d("fromyes",""+isPlaystoreInstalled);

                    prefs.edit().putString(PREF_FROMPLAY_STORE, isPlaystoreInstalled).apply();

                    showAds=true;
                }

            }
            Log.d("installedsource",""+installer);
        } catch (Throwable e) {

            // The failure is only logged, and checkFirstRun still stores the version code
            // afterwards, so the lookup is not repeated until the next upgrade.
            Log.d("installedsource",""+e.getMessage());
        }
    }
}
