/*
 * Static helpers shared by the activities: they handle the about and feedback menu items, choose a
 * view background, lock the screen orientation and render a word list as linked HTML. The about
 * dialog takes a build time from the installed APK's classes.dex entry. It fills that time, the
 * version name and the install referrer into a string resource. showSolution builds one format
 * pattern per call and applies it to every word, and its translate links start with "TR " so that
 * LinkTouchListener can tell them apart from lookup links. The methods keep no state between
 * calls.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lanvivel.sanapeliratkaisija.InstallReferrerReceiver;
import net.lanvivel.sanapeliratkaisija.R;

public class CommonHelper {

  /**
   * Handles the about and send feedback menu items.
   *
   * @return true if the item was handled
   */
  public static boolean handleMenuAction(Context context, int item, String lastResult) {
    if (item == R.id.action_about) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      // Stays "N/A" when the APK cannot be opened or the entry cannot be read, because every
      // exception in the try block is swallowed and the dialog still appears.
      String dateStr = "N/A";
      ZipFile zipFile = null;
      try {
        // Build time is taken from the classes.dex entry of the installed APK.
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        zipFile = new ZipFile(applicationInfo.sourceDir);
        ZipEntry entry = zipFile.getEntry("classes.dex");
        // A missing entry makes this line throw, and the catch below absorbs it; otherwise this is
        // the entry's stored modification time in milliseconds.
        long time = entry.getTime();
        DateFormat dateFormat = SimpleDateFormat.getInstance();
        dateStr = dateFormat.format(new Date(time));
      } catch (Exception e) {
      } finally {
        // Closing in finally releases the file even when reading the entry failed.
        if (zipFile != null) {
          try {
            zipFile.close();
          } catch (IOException e) {
          }
        }
      }
      // Unformatted text is kept as the fallback if the package info lookup throws.
      String aboutStr = context.getText(R.string.textAbout).toString();
      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The resource takes three arguments in order: the version name, the build time string and
        // the referrer.
        aboutStr = context.getString(R.string.textAbout,
            packageInfo.versionName, dateStr, InstallReferrerReceiver.getReferrer(context));
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      SpannableString s = new SpannableString(aboutStr);
      // Linkify only adds URL spans, and taps reach them only after the movement method below is
      // set.
      Linkify.addLinks(s, Linkify.WEB_URLS);
      AlertDialog dialog = builder.setMessage(s).create();
      // The message view can be looked up only once the dialog is shown, so the movement method is
      // set after show().
      dialog.show();
      ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    } else if (item == R.id.action_send_feedback) {
      Intent intent = new Intent(Intent.ACTION_SENDTO,
          Uri.fromParts("mailto", "feedback@mail.example", null));
      intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.textSendFeedback));
      // The last result goes into the body only when it is non-null; otherwise EXTRA_TEXT is left
      // unset.
      if (lastResult != null) {
        intent.putExtra(Intent.EXTRA_TEXT,
            context.getString(R.string.textSendFeedbackContent, lastResult));
      }
      // The chooser lets the user pick which app handles the mailto intent.
      context.startActivity(Intent.createChooser(intent, context.getString(R.string.menuSendFeedback)));
    } else {
      // Other menu ids are left to the caller.
      return false;
    }
    return true;
  }

  /**
   * Sets the background of the view.
   *
   * @return the name of the special theme in use, or null
   */
  public static String setTheme(Context context, View view, String language) {
    Log.i("Common", "setTheme()");
    String theme;
    // The gradient branch needs both the referrer-derived mode and the language "fi"; language
    // must be non-null because equals is called on it.
    if (InstallReferrerReceiver.isTalvivaaraMode(context) && language.equals("fi")) {
      theme = "talvivaara";

      // The gradient ends at the view's current height, so it covers the view only if the view has
      // already been laid out.
      int height = view.getHeight();
      ShapeDrawable rect = new ShapeDrawable(new RectShape());
      // This is a vertical gradient from dark blue at the top to grey at the bottom, repeating
      // beyond that height.
      rect.getPaint().setShader(new LinearGradient(
          0, 0, 0, height,
          0xff000055,
          0xff666666,
          Shader.TileMode.REPEAT));
      view.setBackgroundDrawable(rect);
    } else {
      theme = null;
      view.setBackgroundResource(R.drawable.background);
    }
    return theme;
  }

  /**
   * Locks the orientation to sensor landscape or sensor portrait, depending on the
   * current orientation and the layout.
   *
   * @param activity activity to alter
   */
  public static void lockOrientation(Activity activity) {
    int defaultOrientation = activity.getResources().getConfiguration().orientation;
    int orientation;
    // Landscape is kept only when the device is in landscape and the layout's border weight is
    // above 5. For example, weight 6 in landscape gives sensor landscape, while weight 5, or any
    // portrait state, gives sensor portrait.
    if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE &&
        activity.getResources().getInteger(R.integer.horizontal_border_weight) > 5) {
      orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    } else {
      orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }
    activity.setRequestedOrientation(orientation);
  }

  /**
   * Renders words into the view as HTML lines, each linked to a lookup and optionally to
   * translation, and marks the highlighted word.
   */
  public static void showSolution(Context context, TextView solutionView, String language, List<String> words, List<String> highlightList, String highlight) {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    // The translate link appears only when the list language differs from the device language. Its
    // href is "TR " followed by the word.
    String translateLink = language.equals(Locale.getDefault().getLanguage())
        ? ""
        : "<a href='TR %1$s'>&#x00ab;&#x00ab;&#x00bb;&#x00bb;</a>&nbsp;";
    // Formatting happens in two stages: this format fills in the language and the translate link,
    // and each doubled %% survives as a %1$s, %2$s or %3$s placeholder for the per-word format.
    // The %1$s inside the translate link is passed through untouched, so it also gets the word
    // later.
    String linkPattern = "fi".equals(language)
        ? String.format("%%3$s<a href='https://www.kielitoimistonsanakirja.fi/#/%%1$s'>%%2$s</a>&nbsp;%2$s<br>", language, translateLink)
        : String.format("%%3$s<a href='http://www.google.com/search?lr=lang_%s&q=%%1$s'>%%2$s</a>&nbsp;%2$s<br>", language, translateLink);
    for (String w : words) {
      Log.i("SolutionTextView", "word: " + w);
      // The highlighted word is preceded by three white asterisks.
      String selected = w.equals(highlight) ? "<font color='white'>***</font>" : "";
      // Words not in the highlight list are shown bold italic; with a null list, every word is.
      String linked = highlightList != null && highlightList.contains(w) ? w : "<b><i>" + w + "</i></b>";
      String formatted = String.format(linkPattern, w, linked, selected);
      sb.append(formatted);
      // Don't show too long lists.
      if (++i == 100) {
        sb.append("...");
        break;
      }
    }
    solutionView.setText(Html.fromHtml(sb.toString()));
    // The movement method makes links respond to taps; scrolling to 0,0 resets any position left
    // by a previous list.
    solutionView.setMovementMethod(new LinkMovementMethod());
    solutionView.scrollTo(0, 0);
  }

}
