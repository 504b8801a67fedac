/*
 * A touch listener for the solution text that maps a touch point to a character offset, finds a
 * clickable span there and acts on release. Links whose URL starts with "TR" open a translation of
 * the word from the list language into the device language, with a download dialog if the handling
 * app is missing. Other links are followed normally, and the text after the last "=" is shown as
 * the search term. Both down and up on a link are consumed.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import net.lanvivel.sanapeliratkaisija.R;

/**
 * Makes clicking spans work in text views.
 */
public class LinkTouchListener implements View.OnTouchListener {
  public Context context;
  public String language;

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean retVal = false;

    TextView widget = (TextView) v;
    CharSequence text = widget.getText();
    Spannable sBuffer = Spannable.Factory.getInstance().newSpannable(text);
    int action = event.getAction();

    // Only down and up are handled; moves and cancels return false.
    if (action == MotionEvent.ACTION_UP
        || action == MotionEvent.ACTION_DOWN) {
      int x = (int) event.getX();
      int y = (int) event.getY();

      // Converts view coordinates into layout coordinates: padding is subtracted and the scroll
      // offset added, so the right line is found in scrolled text.
      x -= widget.getTotalPaddingLeft();
      y -= widget.getTotalPaddingTop();

      x += widget.getScrollX();
      y += widget.getScrollY();

      Layout layout = widget.getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);

      // A zero-width range query returns the spans covering the touched offset.
      ClickableSpan[] link = sBuffer.getSpans(off, off, ClickableSpan.class);
      if (link.length != 0) {
        if (action == MotionEvent.ACTION_UP) {
          URLSpan cs = (URLSpan) link[0];
          String message;
          if (cs.getURL().startsWith("TR")) {
            // Translate link: the word follows "TR ".
            String word = cs.getURL().substring(3);
            String targetLanguage = Locale.getDefault().getLanguage();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The intent is bound to the translate app's package, so an ActivityNotFoundException
            // means that app is absent and the download dialog is shown instead.
            intent.setPackage("com.google.android.apps.translate");
            intent.setData(new Uri.Builder().scheme("http").authority("translate.google.com")
                .path("/m/translate").appendQueryParameter("q", word).appendQueryParameter("sl", language)
                .appendQueryParameter("tl", targetLanguage).build());
            try {
              context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              AlertDialog.Builder builder = new AlertDialog.Builder(context);
              builder.setTitle(context.getString(R.string.textDownloadTitle));
              builder.setMessage(context.getString(R.string.textDownloadMessage));
              builder.setPositiveButton(context.getString(R.string.buttonYes), new DownloadClickListener(context));
              builder.setNegativeButton(context.getString(R.string.buttonNo), new NoOpClickListener());
              builder.show();
            }
            // The toast is shown whether or not the translate app started.
            message = context.getString(R.string.toastTranslate, word);
          } else {
            cs.onClick(widget);
            String url = cs.getURL();
            // For a URL ending in "q=word", this picks "word"; without any "=", index -1 plus 1
            // gives the whole URL.
            String query = url.substring(url.lastIndexOf("=") + 1);
            message = context.getString(R.string.toastSearch, query);
          }
          Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        // True is also returned for down on a link, so the following up event comes back to this
        // listener.
        retVal = true;
      }
    }

    return retVal;
  }

  public LinkTouchListener(Context context, String language) {
    this.context = context;
    this.language = language;
  }
}
