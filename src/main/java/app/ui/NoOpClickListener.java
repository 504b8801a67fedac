/*
 * A dialog button listener that does nothing, so the button only dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * No-op DialogInterface.OnClickListener.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {}
}
