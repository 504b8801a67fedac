/*
 * Runs one timed word game on a 4x4 letter board. The player drags across tiles; each touch point
 * is mapped to a tile, checked against the tiles allowed next, and the tile's letter is appended
 * to the word being built. When the finger lifts, the word is checked against validWords, scored
 * by its length and added to foundWords. The action button switches between playing and a results
 * screen, where showResults shrinks the board and shows the solution; pressing the button again
 * asks the bound SolverService for a new board. The board must be measured in onWindowFocusChanged
 * before touches can be mapped, because selectTile reads boardRect.
 */
package net.lanvivel.sanapeliratkaisija;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.CommonHelper;
import app.ui.CountdownTask;
import app.ui.LinkTouchListener;
import app.ui.SoundPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An activity representing a single Lanvivel game, played on the board.
 */
public class GameActivity extends Activity implements View.OnTouchListener {
	
	/**
	 * Index of the most recently added tile, or -1 before the first tile of a word; a repeated
	 * touch on the same tile is ignored.
	 */
	public int lastTileIndex = -1;
	
	/**
	 * Tiles the next touch may add: all true at the start of a drag, then only the unused
	 * neighbours of the last tile.
	 */
	public boolean[] selectableTiles = null;
	
	/**
	 * Tiles already in the current word, so a word cannot pass through the same tile twice.
	 */
	public boolean[] usedTiles = null;
	
	public StringBuffer wordBuilder = null;
	
	/**
	 * Set once a drag leaves the board or jumps to a disallowed tile; later move events and the
	 * lift are then ignored until the next touch down.
	 */
	public boolean wordRejected = false;
	
	/**
	 * False on the results screen, where onTouch ignores all input.
	 */
	public boolean playing = true;

	/**
	 * Square touch area matching the grid, in the grid's own coordinates; null until the window
	 * first gains focus.
	 */
	public Rect boardRect;

	public float tileRatio;

	public float tileTextSize = 22.0f;
	
	/**
	 * Gains 5 for each new word found during play.
	 */
	public int timeLeft;
	
	public MenuItem soundMenuItem;

	/** Board size in pixels showing the 16 letters. */
	public int boardSize;
	
	/** Language of the game. */
	public String language;
	
	/** Stores minimum acceptable number of characters per word. */
	public int minLetters;

	/** Stores time limit for each game. */
	public int timeLimit;

	/** Text passed to the menu action handler. */
	public String shareText;

	/** Sound effects for the game. */
	public SoundPlayer soundPlayer;

	/** True if back was pressed once recently. */
	public boolean exitPending;
	
	/**
	 * Tile views in row-major order, so index r * 4 + c is row r, column c.
	 */
	public final int[] letterIds = new int[] { R.id.letter0, R.id.letter1, R.id.letter2, R.id.letter3, R.id.letter4, R.id.letter5, R.id.letter6,
			R.id.letter7, R.id.letter8, R.id.letter9, R.id.letter10, R.id.letter11, R.id.letter12, R.id.letter13, R.id.letter14, R.id.letter15 };
	
	/**
	 * Words accepted on the current board, compared against the lower-cased dragged word.
	 */
	public List<String> validWords = new ArrayList<String>();
	
	/**
	 * Words found in this game; replaced by an empty list when a new game starts.
	 */
	public List<String> foundWords = new ArrayList<String>();
	
	/**
	 * True while bound to SolverService; set from bindService's result and by the connection
	 * callbacks.
	 */
	public boolean bound;
	
	public String targetWord;
	
	public Button actionButton;
	
	public TextView wordsFoundView;
	
	public TextView pointsView;
	
	/** Points awarded for a word, indexed by its length. */
	public final int[] letterScores = new int[] { 0, 0, 0, 1, 1, 2, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 25 };
	
	/**
	 * Running score, the sum of letterScores over the lengths of the found words.
	 */
	public int points;
	
	/**
	 * Shown beside points as the maximum score.
	 */
	public int maxPoints;

	/** Text views of the game screen. */
	public TextView solutionView, rulesView, timerView, solutionInstructionsView;
	
	/** Timer for the game clock. */
	public Timer gameTimer;
	
	/** Timer for keeping track of the exit from the game. */
	public Timer backTimer;

	/**
	 * Obtained from the local binder on connection; null after a disconnect.
	 */
	public SolverService solverService;
	
	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d("2GameActivity","onServiceConnected()");
            bound = true;
            solverService = ((SolverService.LocalBinder)service).getService();
            Log.d("2GameActivity","handleContentOnBind()");
            
            // Gives the service a reference to this activity once the binding is live.
            solverService.attachGameActivity(GameActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.w("2GameActivity","onServiceDisconnected()");
			// On an unexpected disconnect the binding is released and the activity closes instead
			// of staying on a board with no service.
			unbindService(this);
			bound = false;
			solverService = null;
			Toast.makeText(GameActivity.this, "Service disconnected", Toast.LENGTH_LONG).show();
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonHelper.lockOrientation(this);
		setContentView(R.layout.activity_game);

		// Game settings come from the launching intent; minLetters defaults to 3 and timeLimit to
		// 120 when the extras are missing.
		language = getIntent().getStringExtra("key_languge_game");
		minLetters = getIntent().getIntExtra("key_min_letters", 3);
		timeLimit = getIntent().getIntExtra("key_time_120", 120);
		
		solutionView = (TextView) findViewById(R.id.textSolution);
		solutionView.setOnTouchListener(new LinkTouchListener(this, language));

		rulesView = (TextView) findViewById(R.id.textRules);
		// The rules text combines the minimum word length with a language-specific part: rulesEn
		// for "en", and rulesFi for any other language code.
		rulesView.setText(getString(R.string.rules,
				minLetters, getString(language.equals("en") ? R.string.rulesEn : R.string.rulesFi)));
		rulesView.setMovementMethod(new ScrollingMovementMethod());

		timerView = (TextView) findViewById(R.id.textTimer);
		wordsFoundView = (TextView) findViewById(R.id.textWordsFound);
		pointsView = (TextView) findViewById(R.id.textPoints);
		solutionInstructionsView = (TextView) findViewById(R.id.textSolutionInstructions);

		actionButton = (Button) findViewById(R.id.buttonAction);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				timerView.setTextColor(getResources().getColor(R.color.button_text));
				soundPlayer.playSound(R.raw.button15);
				// The button label doubles as the game state: while it reads the show-results
				// label a game is running, otherwise a click starts a new game.
				if (actionButton.getText().equals(getString(R.string.buttonShowResults))) {
					showResults();
				} else {
					playing = true;
					solutionView.setText("");
					actionButton.setText(getString(R.string.buttonShowResults));
					
					// Requests a new board from the service, then resets the found list and
					// restores full-size tiles and the rules text.
					solverService.createBoard(0);
					foundWords = new ArrayList<String>();
					
					// Weight 0 collapses the solution panel so the board gets the full width
					// again; showResults gives it weight 12.
					solutionView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
					for (int i = 0; i < 16; i++) {
						((TextView) findViewById(letterIds[i])).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 44.0f);
					}
					layoutTiles(boardSize);
					rulesView.setText(getString(R.string.rules,
							minLetters, getString(language.equals("en") ? R.string.rulesEn : R.string.rulesFi)));
					rulesView.setVisibility(View.VISIBLE);
					rulesView.scrollTo(0, 0);
					solutionInstructionsView.setVisibility(View.GONE);
				}
			}
		});
		
		float borderWeights = getResources().getInteger(R.integer.horizontal_border_weight) * 2;
		// Shrink factor for the board on the results screen. For example, a weight of 3 gives
		// borderWeights = 6, a ratio of 18/30 = 0.6 and a text size of 26.4.
		tileRatio = (12.0f + borderWeights) / (borderWeights + 24.0f);
		tileTextSize = tileRatio * 44.0f;
		
		if (!bound) {
			// Starting the service first keeps it running on its own; bindService is called with
			// flags 0, without BIND_AUTO_CREATE, so it only connects to a service that is already
			// running.
			if (startService(new Intent(this, SolverService.class)) == null) {
				Log.e("2GameActivity","bindToService() unable to start service!");
			} else {
				bound = bindService(new Intent(this, SolverService.class), serviceConnection, 0);
				Log.i("2GameActivity","bindToService() bound: " + bound);
			}
		} else {
			Log.i("2GameActivity","bindToService() already bound");
			solverService.attachGameActivity(this);
		}
		
		soundPlayer = new SoundPlayer(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.solver, menu);
		// Kept so the sound toggle can swap its icon later.
		soundMenuItem = menu.findItem(R.id.action_sounds);
		if (!soundPlayer.enabled) {
			soundMenuItem.setIcon(R.drawable.ic_volume_off);
		}
		
		// Hide unnecessary menu items.
        menu.removeItem(R.id.action_3_letter_words);
        menu.removeItem(R.id.action_timer);
        menu.removeItem(R.id.action_language);
        menu.removeItem(R.id.action_toggle_mode);
        
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Shared menu actions are handled first; the sound toggle is only checked when
		// CommonHelper does not handle the item.
		if (CommonHelper.handleMenuAction(this, item.getItemId(), shareText)) {
			return true;
		}
		if (item.getItemId() == R.id.action_sounds) {
			// Toggle the sound setting and persist it
			soundPlayer.enabled = !soundPlayer.enabled;
			// Written synchronously with commit before the icon and toast update.
			soundPlayer.context.getSharedPreferences(SoundPlayer.class.getName(), MODE_PRIVATE).edit()
					.putBoolean("key_sound_enabled", soundPlayer.enabled).commit();
			soundMenuItem.setIcon(soundPlayer.enabled ? R.drawable.ic_volume : R.drawable.ic_volume_off);
			Toast.makeText(this, getString(soundPlayer.enabled ? R.string.toastSoundOn : R.string.toastSoundOff), Toast.LENGTH_SHORT).show();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (gameTimer != null) {
			gameTimer = new Timer();
			gameTimer.schedule(new CountdownTask(this), 0, 1000);
		}
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-registered on every focus change, while the sizing below happens only once.
		findViewById(R.id.grid).setOnTouchListener(this);
		if (hasFocus && boardRect == null)  {
			Log.i("2GameActivity", "onWindowFocusChanged, " + boardRect);
			View grid = findViewById(R.id.grid);
			// The grid's width is used for both sides, so the board is treated as square.
			boardSize = grid.getRight() - grid.getLeft();
			boardRect = new Rect(0, 0, boardSize, boardSize);
			layoutTiles(boardSize);
			
			View container = findViewById(R.id.container);
			CommonHelper.setTheme(this, container, language);
		}
	}
	
	/** Maps a position in percent of the board to a row or column, or -1 between tiles. */
	public final int percentToColumn(final int percents) {
		// Each quarter of the board has a live band in its middle, open at both ends: (5,20) is
		// column 0, (30,45) column 1, (55,70) column 2 and (80,95) column 3. For example, 35 gives
		// 1, while 25 or 50 gives -1, so a drag passing between tiles selects nothing.
		if (percents < 45) {
			if (percents < 20) {
				if (percents > 5) {
					return 0;
				}
			} else {
				if (percents > 30) {
					return 1;
				}
			}
			return -1;
		} else {
			if (percents > 55) {
				if (percents > 80) {
					if (percents < 95) {
						return 3;
					} else {
						return -1;
					}
				} else {
					if (percents < 70) {
						return 2;
					} else {
						return -1;
					}
				}
			} else {
				return -1;
			}
		}
	}

	public void showResults() {
		playing = false;
		// Weight 12 gives the solution panel room beside the board, which is shrunk to boardSize *
		// tileRatio.
		solutionView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 12));
		for (int i = 0; i < 16; i++) {
			TextView textView = ((TextView) findViewById(letterIds[i]));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tileTextSize);
			textView.setBackgroundColor(getResources().getColor(R.color.button));
		}
		layoutTiles((int) (boardSize * tileRatio));
		actionButton.setText(getString(R.string.buttonPlayAgain));
		timerView.setVisibility(View.GONE);
		CommonHelper.showSolution(this, solutionView, language, validWords, foundWords, targetWord);
		// Stopping the countdown here keeps it from running on the results screen.
		if (gameTimer != null) {
			gameTimer.cancel();
			gameTimer = null;
		}
		rulesView.setVisibility(View.GONE);
		solutionInstructionsView.setVisibility(View.VISIBLE);
	}
	
	public final void selectTile(final MotionEvent ev) {
		// Any point outside boardRect ends the word instead of selecting a tile.
		if (ev.getX() < 0 || ev.getY() < 0 || ev.getX() > boardRect.right || ev.getY() > boardRect.bottom) {
			endWord();
		} else {
			// Positions become whole percents of the board; for example, x = 35% and y = 60% give
			// column 1 and row 2, so boardIndex = 2 * 4 + 1 = 9.
			int c = percentToColumn((int) (ev.getX() * 100.0f / boardRect.width()));
			int r = percentToColumn((int) (ev.getY() * 100.0f / boardRect.height()));
			int boardIndex = -1;
			if (c > -1 && r > -1) {
				boardIndex = r * 4 + c;
				if (boardIndex != -1 && boardIndex != lastTileIndex) {
					// The first tile of a word may be any tile; later tiles must be marked
					// selectable, and touching any other tile ends the word.
					if (lastTileIndex == -1 || selectableTiles[boardIndex]) {
						if (boardIndex != lastTileIndex) {
							Log.i("2GameActivity","boardIndex: " + boardIndex);
							lastTileIndex = boardIndex;
							TextView letter = (TextView) findViewById(letterIds[boardIndex]);
							wordBuilder.append(letter.getText());
							letter.setBackgroundColor(0xFF5566FF);
							usedTiles[boardIndex] = true;
							// Only the unused neighbours of the new tile, taken from
							// SolverService.neighbors, remain reachable.
							selectableTiles = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false,
									false, false, false, false };
							int[] ns = SolverService.neighbors.get(boardIndex);
							for (int i = 0; i < ns.length; i++) {
								int n = ns[i];
								if (!usedTiles[n]) {
									selectableTiles[n] = true;
								}
							}
						}
					} else {
						endWord();
					}
				}
			}
		}
	}
	
	/**
	 * Rejects the current word: it clears the highlights, warns the player and sets wordRejected
	 * so the rest of the drag is ignored.
	 */
	public final void endWord() {
		Log.i("2GameActivity", "endWord() word: " + wordBuilder.toString());
		lastTileIndex = -1;
		wordRejected = true;
		
		soundPlayer.playSound(R.raw.button20);
		Toast.makeText(this, getString(R.string.toastWordDisallowed), Toast.LENGTH_SHORT).show();
		for (final int letterId : letterIds) {
			TextView letter = (TextView) findViewById(letterId);
			letter.setBackgroundColor(getResources().getColor(R.color.button));
		}
	}

	public final void layoutTiles(int boardWidth) {
		// For example, a width of 800 gives a margin of 20 and tiles of 160, so each tile plus its
		// two margins fills 200, a quarter of the board.
		int margin = boardWidth / 40;
		int tileSize = (boardWidth/4) - margin * 2;
		for (int i = 0; i < 16; i++) {
			TextView letter = (TextView) findViewById(letterIds[i]);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tileSize, tileSize);
			lp.setMargins(margin, margin, margin, margin);
			letter.setLayoutParams(lp);
		}
		Log.w("2GameActivity", "setBoardRect, " + boardRect + ", tileWidth=" + tileSize);
	}

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms exits; after that, the timer clears exitPending on its own
		// thread.
		if (exitPending) {
			super.onBackPressed();
		} else {
			exitPending = true;
			Toast.makeText(this, getString(R.string.toastPressBackAgainToExit), Toast.LENGTH_SHORT).show();
			backTimer = new Timer();
			backTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					exitPending = false;
				}
			}, 2000);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unbind from the service.
		if (bound) {
			unbindService(serviceConnection);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.i("2GameActivity", "onPause()");
		if (gameTimer != null) {
			gameTimer.cancel();
		}
		if (backTimer != null) {
			backTimer.cancel();
		}
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent event) {
		if (!playing) {
			return true;
		}
		// MOVE continues the selection unless the word was rejected; DOWN resets the word state
		// and then also selects the touched tile; a lift or any other action never selects.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (wordRejected) {
				return true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			selectableTiles = new boolean[] { true, true, true, true, true, true, true, true, true, true, true, true, true, true, true, true };
			usedTiles = new boolean[] { false, false, false, false, false, false, false, false, false, false, false, false, false, false,
					false, false };
			wordBuilder = new StringBuffer();
			lastTileIndex = -1;
			wordRejected = false;
		} else {
			if (event.getAction() == MotionEvent.ACTION_UP && !wordRejected) {
				// Compared in lower case against validWords.
				String word = wordBuilder.toString().toLowerCase();
				String toastMsg;
				if (validWords.contains(word)) {
					if (!foundWords.contains(word)) {
						toastMsg = getString(R.string.toastWordFound, word);
						// Scoring only happens while a game is running, as judged by the button
						// label.
						if (actionButton.getText().equals(getString(R.string.buttonShowResults))) {
							soundPlayer.playSound(R.raw.chime);
							// The rules area becomes the found-word list: the first word replaces
							// the rules text, and later words are added on top.
							rulesView.setText(word + "\n" + (foundWords.size() == 0 ? "" : rulesView.getText()));
							foundWords.add(word);
							// Each new word adds 5 to timeLeft; above 5, the timer colour returns
							// to normal.
							timeLeft += 5;
							if (timeLeft > 5) {
								timerView.setTextColor(getResources().getColor(R.color.button_text));
							}
							wordsFoundView.setText(getString(R.string.statsWordsFound, foundWords.size(), validWords.size()));
							// Points depend on word length; for example, a 5-letter word adds
							// letterScores[5] = 2. The board has 16 tiles, so word lengths stay
							// within the array's indexes 0 to 16.
							points += letterScores[word.length()];
							pointsView.setText(getString(R.string.statsPoints, points, maxPoints));
							
							// Finding every valid word ends the game at once.
							if (foundWords.size() == validWords.size()) {
								showResults();
							}
						}
					} else {
						soundPlayer.playSound(R.raw.button19);
						toastMsg = getString(R.string.toastWordFoundAlready, word);
					}
				} else {
					soundPlayer.playSound(R.raw.button20);
					toastMsg = getString(R.string.toastWordNotAccepted, word);
				}
				Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
				// Highlights are cleared after every lift, whatever the result.
				for (final int letterId : letterIds) {
					TextView letter = (TextView) findViewById(letterId);
					letter.setBackgroundColor(getResources().getColor(R.color.button));
				}
			}
			return true;
		}
		selectTile(event);
		return true;
	}

}
