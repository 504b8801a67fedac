/*
 * Main menu screen that saves the game language, minimum word length and timer choices in this
 * activity's private preferences and passes them as extras when it starts GameActivity or
 * SolverActivity. On creation it starts and binds SolverService, which loads the dictionary for
 * the current language and reloads it whenever the language changes. A local broadcast named
 * "broadcast_referrer_received" switches the app to Finnish and rebuilds the theme and menu. The
 * share button picks a link from the stored referrer and sends it to the Facebook app if one is
 * installed, or otherwise opens the Facebook web sharer.
 */
package net.lanvivel.sanapeliratkaisija;

import android.support.v4.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.ui.CommonHelper;

import java.util.List;
import java.util.Locale;

public class LauncherActivity extends Activity {

    /**
     * Null until onServiceConnected runs and reset to null on disconnect, so every use outside the
     * connection callback checks it first.
     */
    public SolverService solverService;
    public boolean serviceBound;
    /**
     * Captured in onCreateOptionsMenu so the referrer receiver can update the flag icon; it is
     * null before the menu exists, which setLanguage allows.
     */
    public MenuItem languageItem;
    public View container;

    /**
     * A stored value always wins; with none stored, a device whose language is "fi" gets "fi" and
     * any other device gets "en", e.g. a German device gets "en".
     */
    public final String getLanguage() {
        return getPreferences(Context.MODE_PRIVATE).getString("key_languge_game",
                Locale.getDefault().getLanguage().equals("fi") ? "fi" : "en");
    }

    /**
     * commit() writes synchronously, so a getLanguage call right after this returns the new value;
     * any value other than "en" gets the Finnish flag and toast.
     */
    public final void setLanguage(String language, MenuItem item) {
        getPreferences(Context.MODE_PRIVATE).edit().putString("key_languge_game", language).commit();
        String toastString;
        if (language.equals("en")) {
            if (item != null)
                item.setIcon(R.drawable.flag_en);
            toastString = getString(R.string.toastLanguageChosen, "en");
        } else {
            if (item != null)
                item.setIcon(R.drawable.flag_fi);
            toastString = getString(R.string.toastLanguageChosen, "fi");
        }
        Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
        // If the service has not connected yet, onServiceConnected later loads the dictionary from
        // the stored preference.
        if (solverService != null)
            solverService.loadDictionary(language);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);

        container = findViewById(R.id.container);

        findViewById(R.id.buttonPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu toggles store only 120 or 0 for the timer and 3 or 4 for the minimum
                // letters; the defaults apply until a toggle is used.
                int time = getPreferences(Context.MODE_PRIVATE).getInt("key_time_120", 120);
                int minLetters = getPreferences(Context.MODE_PRIVATE).getInt("key_min_letters", 3);
                startActivity(new Intent(LauncherActivity.this, GameActivity.class).
                    putExtra("key_languge_game", getLanguage()).
                            putExtra("key_time_120", time).
                            putExtra("key_min_letters", minLetters));
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        findViewById(R.id.buttonSolve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LauncherActivity.this, SolverActivity.class).
                        putExtra("key_languge_game", getLanguage()));
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        findViewById(R.id.buttonFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A referrer containing "talvivaara" selects the store link with referrer
                // parameters; a null or other referrer selects the short link.
                String referrer = InstallReferrerReceiver.getReferrer(LauncherActivity.this);
                String shareUrl;
                if (referrer != null && referrer.contains("talvivaara")) {
                    shareUrl = "https://play.google.com/store/apps/details?id=net.lanvivel.sanapeliratkaisija&referrer=utm_source%3Ddeveloper%26utm_term%3Dtalvivaara";
                } else
                    shareUrl = "http://goo.gl/F86Qnd";
                Log.i("InstallReferrerReceiver", "getShareUrl(), url: " + shareUrl);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareUrl);

                PackageManager pm = getPackageManager();
                // The first activity whose package starts with the Facebook app's name pins the
                // intent to that package, so the chooser is skipped.
                List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
                boolean found = false;
                for (ResolveInfo info : matches) {
                    if (info.activityInfo.packageName.startsWith("com.facebook.katana")) {
                        intent.setPackage(info.activityInfo.packageName);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Fallback when no such app is installed: the share URL is percent-encoded
                    // into the sharer's u parameter and opened with ACTION_VIEW.
                    String url = "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(shareUrl);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                startActivity(intent);

            }
        });

        findViewById(R.id.buttonGoogle).setVisibility(View.GONE);

        if (!serviceBound) {
            // startService must come first because bindService with flags 0 does not create the
            // service; if it returns null, no bind is attempted and solverService stays null.
            if (startService(new Intent(this, SolverService.class)) == null)
                Log.e("2LauncherActivity", "bindToService() unable to start service!");
            else {
                serviceBound = bindService(new Intent(this, SolverService.class), serviceConnection, 0);
                Log.i("2LauncherActivity", "bindToService() bound: " + serviceBound);
            }
        } else {
            Log.i("2LauncherActivity", "bindToService() already bound");
            solverService.loadDictionary(getLanguage());
        }

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(referrerReceiver,
                new IntentFilter("broadcast_referrer_received"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.solver, menu);
        // The menu resource is shared with SolverActivity; each screen removes what it does not
        // use.
        menu.removeItem(R.id.action_sounds);
        languageItem = menu.findItem(R.id.action_language);
        if ("en".equals(getLanguage()))
            menu.findItem(R.id.action_language).setIcon(R.drawable.flag_en);
        // Items are only unchecked here, when a preference differs from its default of 3 letters
        // or 120 seconds.
        if (getPreferences(Context.MODE_PRIVATE).getInt("key_min_letters", 3) != 3)
            menu.findItem(R.id.action_3_letter_words).setChecked(false);
        if (getPreferences(Context.MODE_PRIVATE).getInt("key_time_120", 120) == 0)
            menu.findItem(R.id.action_timer).setChecked(false);
        // The mode toggle exists once a mode has been stored, and its check mirrors
        // isTalvivaaraMode.
        if (InstallReferrerReceiver.getMode(this) != null) {
            menu.findItem(R.id.action_toggle_mode).setTitle(getString(R.string.menuMode, "talvivaara"));
            if (!InstallReferrerReceiver.isTalvivaaraMode(this))
                menu.findItem(R.id.action_toggle_mode).setChecked(false);
        } else
            menu.removeItem(R.id.action_toggle_mode);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbind only when bindService reported success, since unbinding a connection that was
        // never bound fails.
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(referrerReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // CommonHelper gets the first chance at every item; when it handles one, the local toggles
        // below are skipped.
        if (CommonHelper.handleMenuAction(this, item.getItemId(), null))
            return true;
        if (item.getItemId() == R.id.action_3_letter_words) {
            item.setChecked(!item.isChecked());
            // The item is flipped first and its new state is stored: checked gives 3, unchecked
            // gives 4, and the next Play press reads it.
            getPreferences(Context.MODE_PRIVATE).edit().putInt("key_min_letters", item.isChecked() ? 3 : 4).commit();
        } else if (item.getItemId() == R.id.action_timer) {
            item.setChecked(!item.isChecked());
            // Checked stores 120 and unchecked stores 0; the value goes to GameActivity as an
            // extra.
            getPreferences(Context.MODE_PRIVATE).edit().putInt("key_time_120", item.isChecked() ? 120 : 0).commit();
        } else if (item.getItemId() == R.id.action_language) {
            String prevLang = getLanguage();
            // Flips between the two languages: "fi" becomes "en" and anything else becomes "fi";
            // setLanguage then updates the icon, toast and dictionary before the theme is
            // reapplied.
            String language = prevLang.equals("fi") ? "en" : "fi";
            setLanguage(language, item);
            CommonHelper.setTheme(LauncherActivity.this, container, language);
        } else if (item.getItemId() == R.id.action_toggle_mode) {
            boolean checked = !item.isChecked();
            item.setChecked(checked);
            // Unchecking stores an empty mode, so the toggle stays in the menu.
            InstallReferrerReceiver.setMode(this, checked ? "talvivaara" : "");
            CommonHelper.setTheme(LauncherActivity.this, container, getLanguage());
            // The language itself is not changed here; the user only gets a warning when it is not
            // Finnish.
            if (!getLanguage().equals("fi"))
                Toast.makeText(this, "Talvivaara-tila vaatii kieleksi suomen!", Toast.LENGTH_LONG).show();
        }
        // Reached even after a local toggle has handled the item, so the superclass still sees
        // every selection.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Skips UI work when the activity is finishing; otherwise it switches to Finnish if needed,
     * applies the Finnish theme and calls invalidateOptionsMenu so that onCreateOptionsMenu runs
     * again with the new stored state.
     */
    public final BroadcastReceiver referrerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_referrer_received")) {
                if (!isFinishing()) {
                    if (!getLanguage().equals("fi"))
                        setLanguage("fi", languageItem);
                    CommonHelper.setTheme(LauncherActivity.this, container, "fi");
                    invalidateOptionsMenu();
                }
            }
        }
    };

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("2LauncherActivity", "onServiceConnected()");

            serviceBound = true;
            // The cast assumes the service runs in this process and returns its LocalBinder.
            SolverService.LocalBinder binder = (SolverService.LocalBinder) service;
            solverService = binder.getService();

            Log.d("2LauncherActivity", "handleContentOnBind()");
            // The first dictionary load happens here, using whatever language is stored at
            // connection time.
            solverService.loadDictionary(getLanguage());
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.w("2LauncherActivity", "onServiceDisconnected()");
            // Clears all service state and closes this screen, so no later code sees a stale
            // solverService.
            unbindService(this);
            serviceBound = false;
            solverService = null;
            Toast.makeText(LauncherActivity.this, "Service disconnected", Toast.LENGTH_LONG).show();
            finish();
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Layout is measured by the time the window gains focus; if the Solve button's bottom
            // reaches past the Facebook button's top, the whole bottom row is hidden. The theme is
            // reapplied on every focus gain, e.g. when returning from the game.
            if (findViewById(R.id.buttonSolve).getBottom() > findViewById(R.id.buttonFacebook).getTop())
                findViewById(R.id.bottomRow).setVisibility(View.GONE);
            CommonHelper.setTheme(LauncherActivity.this, container, getLanguage());
        }
    }
}
