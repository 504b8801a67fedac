/*
 * Dialog button handler that opens the app store's listing of the translate app, using an
 * ACTION_VIEW intent on a market URI started from the context given at construction.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store page of the translate app.
 */
public final class DownloadClickListener implements DialogInterface.OnClickListener {
  public final Context context;

  public DownloadClickListener(Context context) {
    this.context = context;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    context.startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.google.android.apps.translate")));
  }
}
