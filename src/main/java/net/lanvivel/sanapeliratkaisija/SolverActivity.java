/*
 * Lets the user type up to 16 letters, shows them as a 4x4 grid and asks SolverService to solve
 * that board. It starts and binds the service like LauncherActivity does, and once connected it
 * attaches itself to the service with attachSolverActivity. The last solved board is saved in
 * preferences and restored into the input on the next creation. The language comes from the
 * launching intent and is passed to the touch listener on the solution text.
 */
package net.lanvivel.sanapeliratkaisija;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.CommonHelper;
import app.ui.LinkTouchListener;

public class SolverActivity extends Activity {
	public SolverService solverService;
	public boolean serviceBound;
	public TextView solutionView, boardView;
	public EditText inputField;
	/**
	 * Taken from the intent extra set by LauncherActivity; it is null if the activity is started
	 * without that extra.
	 */
	public String language;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.lockOrientation(this);
		setContentView(R.layout.activity_solver);

		language = getIntent().getStringExtra("key_languge_game");
		boardView = (TextView) findViewById(R.id.textBoard);
		solutionView = (TextView) findViewById(R.id.textSolution);
		solutionView.setOnTouchListener(new LinkTouchListener(this, language));
		inputField = (EditText) findViewById(R.id.editInput);
	    // Upper-case letters and at most 16 characters, matching the four rows of four cells that
	    // showBoard draws.
	    inputField.setFilters(new InputFilter[]{ new InputFilter.AllCaps(), new InputFilter.LengthFilter(16)});
		String savedBoard = getPreferences(Context.MODE_PRIVATE).getString("prefs_board", null);
		if (savedBoard != null)
			inputField.setText(savedBoard);
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Both the Done action and a hardware Enter key solve; the result of solveInput
				// decides whether the event is consumed.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					return solveInput(textView);
				}
				return false;
			}
		});
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Redraws the grid on every edit, so it always mirrors the input field.
				showBoard(inputField.getText().toString());
			}
		});
		// Puts the cursor after any restored board so typing continues at its end.
		inputField.setSelection(inputField.getText().length());

		findViewById(R.id.buttonSolve).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solveInput(inputField);
			}
		});
		showBoard(inputField.getText().toString());

		// Service binding
		if (!serviceBound) {
			// startService keeps the service alive independently of the binding; flags 0 on
			// bindService mean the bind alone would not create it.
			if (startService(new Intent(this, SolverService.class)) == null)
				Log.e("2SolverActivity", "bindToService() unable to start service!");
			else {
				serviceBound = bindService(new Intent(this, SolverService.class), serviceConnection, 0);
				Log.i("2SolverActivity", "bindToService() bound: " + serviceBound);
			}
		} else {
			Log.i("2SolverActivity", "bindToService() already bound");
			solverService.attachSolverActivity(this);
		}
	}

	/**
	 * Empty input, or a tap before the service has connected, returns false, so the editor action
	 * is not consumed. The board is saved before solving and sent lowercase, padded with spaces to
	 * 16 characters, e.g. "ABCDE" becomes "abcde" plus 11 spaces.
	 */
	public final boolean solveInput(TextView v) {
		if (v.getText().length() > 0 && solverService != null) {
			solutionView.setText(getString(R.string.textProgress));
			// Clearing focus and hiding the keyboard leaves the progress text and later the
			// results in view.
			inputField.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
			getPreferences(Context.MODE_PRIVATE).edit().putString("prefs_board", inputField.getText().toString())
					.commit();
			solverService.solveBoard(String.format("%1$-16s", inputField.getText().toString().toLowerCase()), 1, 3);
			return true;
		} else
			return false;
	}

	public final void showBoard(String board) {
		// Pads to 16 and cuts four rows of four joined by <br>, e.g. "ABCDEF" gives "ABCD", "EF  "
		// and two rows of spaces.
		board = String.format("%1$-16s", board);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 4; i++)
			text.append(board.subSequence(4 * i, 4 * i + 4) + "<br>");
		boardView.setText(Html.fromHtml(text.toString()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.solver, menu);
		// The shared menu loses every game-related item, leaving only entries for CommonHelper to
		// handle.
		menu.removeItem(R.id.action_3_letter_words);
		menu.removeItem(R.id.action_timer);
		menu.removeItem(R.id.action_sounds);
		menu.removeItem(R.id.action_language);
		menu.removeItem(R.id.action_toggle_mode);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (serviceBound)
			unbindService(serviceConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (CommonHelper.handleMenuAction(this, item.getItemId(), null))
			return true;
		return super.onOptionsItemSelected(item);
	}

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("2SolverActivity", "onServiceConnected()");

			serviceBound = true;
			SolverService.LocalBinder binder = (SolverService.LocalBinder) service;
			solverService = binder.getService();

			Log.d("2SolverActivity", "handleContentOnBind()");
			// The service now has a reference to this activity; the connection stays bound until
			// onDestroy unbinds it.
			solverService.attachSolverActivity(SolverActivity.this);
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.w("2SolverActivity", "onServiceDisconnected()");
			// Clears all service state and closes the screen, so solveInput can never reach a
			// stale service.
			unbindService(this);
			serviceBound = false;
			solverService = null;
			Toast.makeText(SolverActivity.this, "Service disconnected", Toast.LENGTH_LONG).show();
			finish();
		}
	};
}
