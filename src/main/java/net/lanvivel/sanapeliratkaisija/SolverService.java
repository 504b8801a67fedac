/*
 * Runs a word-game engine as a bound Android service: the public request methods only enqueue
 * messages, and a single background HandlerThread handles them in send order through
 * processMessage. Solving walks the 4x4 board through the neighbors table with findWords, checking
 * each prefix against the sorted dictionary by binary search and collecting hits in solutions.
 * Board creation picks a target word, lays it along a random path from generatePath, fills the
 * remaining cells with weighted random letters, then queues a solve of the new board. Results go
 * back to whichever attached activity is still alive, through its runOnUiThread. Because the queue
 * is serial, a dictionary load sent first has finished before later solve or create messages run.
 */
package net.lanvivel.sanapeliratkaisija;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import app.ui.CountdownTask;
import app.ui.LetterUpdateTask;
import app.ui.ShowWordsTask;
import app.ui.StatsUpdateTask;
import app.ui.WordLengthComparator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Timer;

public class SolverService extends Service {
    public final IBinder binder = new LocalBinder();
    /**
     * Set in onCreate from the HandlerThread; volatile so that callers of the enqueue methods on
     * other threads see the published values.
     */
    public volatile Looper looper;
    public volatile ServiceHandler handler;
    /**
     * Held weakly so the service does not keep a finished activity from being garbage collected;
     * processMessage re-reads it on each message and skips updates when get() returns null.
     */
    public WeakReference<SolverActivity> solverActivity;
    /**
     * Filled by message 1 with one entry per asset line; findWords assumes String.compareTo order,
     * because both its binary search and its prefix pruning depend on that order.
     */
    public ArrayList<String> words;
    public String language;
    public WeakReference<GameActivity> gameActivity;
    /**
     * Set in case 2 before the findWords calls that read it with charAt, as 16 characters in
     * row-major grid order.
     */
    public static String board;
    /**
     * Replaced with a fresh list at the start of each solve and filled by findWords.
     */
    public ArrayList<String> solutions;
    public Random random;
    /**
     * Set only when the campaign mode picks one of its fixed words; case 2 appends it to the game
     * board's solutions.
     */
    public String targetWord;

    /**
     * Adjacency on a 4x4 grid indexed row*4+col, diagonals included: corners have 3 neighbours,
     * edge cells 5, inner cells 8. For example cell 5 (row 1, column 1) touches 0,1,2,4,6,8,9,10.
     */
    public static final SparseArray<int[]> neighbors = new SparseArray<int[]>();
    static {
        neighbors.put(0, new int[] { 1,4,5 });
        neighbors.put(1, new int[] { 0,2,4,5,6 });
        neighbors.put(2, new int[] { 1,3,5,6,7 });
        neighbors.put(3, new int[] { 2,6,7 });
        neighbors.put(4, new int[] { 0,1,5,8,9 });
        neighbors.put(5, new int[] { 0,1,2,4,6,8,9,10 });
        neighbors.put(6, new int[] { 1,2,3,5,7,9,10,11 });
        neighbors.put(7, new int[] { 2,3,6,10,11 });
        neighbors.put(8, new int[] { 4,5,9,12,13 });
        neighbors.put(9, new int[] { 4,5,6,8,10,12,13,14 });
        neighbors.put(10, new int[] { 5,6,7,9,11,13,14,15 });
        neighbors.put(11, new int[] { 6,7,10,14,15 });
        neighbors.put(12, new int[] { 8,9,13 });
        neighbors.put(13, new int[] { 8,9,10,12,14 });
        neighbors.put(14, new int[] { 9,10,11,13,15 });
        neighbors.put(15, new int[] { 10,11,14 });
    }

    /**
     * Initial capacities for the dictionary list, so it does not have to grow repeatedly while the
     * asset is read.
     */
    private static final int WORDS_FI = 100000;
    private static final int WORDS_EN = 268000;

    public SolverService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("3SolverService", "4onBind()");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("3SolverService", "4onRebind()");
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
    }
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("3SolverService", "4onUnbind()");
        // All clients have unbound with unbindService()
        return true;  // ensures onRebind() is called
    }

    /**
     * Returned from onBind so a client in the same process can call the service instance directly.
     */
    public class LocalBinder extends Binder {
        public SolverService getService() {
            return SolverService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All message handling runs on this one thread, so dictionary loading, solving and board
        // creation never overlap.
        HandlerThread thread = new HandlerThread("Service[DriveService]");
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        random = new Random();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; it lives through its
        // bindings.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("3SolverService", "onDestroy()");
        // Ends the handler thread's loop; messages still queued are removed and never run.
        looper.quit();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The asset is read later on the handler thread, so this returns before the dictionary is
     * ready.
     */
    public synchronized void loadDictionary(String language) {
        Log.d("3SolverService", "init()");
        Message msg = handler.obtainMessage(1, 0, 0, language);
        handler.sendMessage(msg);
    }

    /**
     * A null obj sends message 1 past the loading branch to the attach notification for arg1 1.
     */
    public synchronized void attachSolverActivity(SolverActivity solverActivity) {
        Log.d("3SolverService", "init(SolverActivity)");
        this.solverActivity = new WeakReference<SolverActivity>(solverActivity);
        Message msg = handler.obtainMessage(1, 1, 0, null);
        handler.sendMessage(msg);
    }

    /**
     * arg1 2 makes processMessage answer by queueing createBoard(0) for this game, which in turn
     * queues a solve.
     */
    public synchronized void attachGameActivity(GameActivity gameActivity) {
        Log.d("3SolverService", "init(GameActivity)");
        this.gameActivity = new WeakReference<GameActivity>(gameActivity);
        Message msg = handler.obtainMessage(1, 2, 0, null);
        handler.sendMessage(msg);
    }

    /**
     * source becomes arg1 and picks the receiver: 1 shows words and a toast on the solver screen,
     * 2 updates the game and starts its timer.
     */
    public synchronized void solveBoard(String board, int source, int minWordLength) {
        Log.d("3SolverService", "solve()");
        Message msg = handler.obtainMessage(2, source, minWordLength, board);
        handler.sendMessage(msg);
    }

    public synchronized void createBoard(int minWordLength) {
        Log.d("3SolverService", "createBoard()");
        Message msg = handler.obtainMessage(3, minWordLength, 0, null);
        handler.sendMessage(msg);
    }

    /**
     * Depth-first search from cell index, with word holding the letters so far and prevNodes the
     * cells before index. The dictionary is consulted only once prevNodes has two or more cells,
     * so only words of three or more letters are collected.
     */
    public final void findWords(String word, int[] prevNodes, int index) {
        if (prevNodes.length > 1) {
            ArrayList<String> list = words;

            int compareResult;
            int lo = 0;
            int m = 0;
            int listSize = list.size();
            int hi = listSize;
            // On exit without a match, lo is the insertion point and m is either lo or lo-1.
            while (lo < hi) {
                m = (lo + hi) / 2;
                compareResult = list.get(m).compareTo(word);
                if (compareResult < 0) {
                    lo = m + 1;
                } else if (compareResult > 0) {
                    hi = m;
                } else {
                    Log.d("3SolverService", "binarySearch match: " + list.get(m));
                    // A word reached along different paths is added once per path; case 2 removes
                    // the duplicates afterwards.
                    solutions.add(list.get(m));
                    break;
                }
            }
            // Stop when no dictionary word starts with the current prefix
            if (!list.get(m).startsWith(word) && (listSize <= (m + 1) || !list.get(m+1).startsWith(word))) {
                // The first entry not smaller than word sits at m or m+1, and only it can start
                // with word. For example, with word "ka" and entries "jo","kala", if m ends on
                // "jo" then "kala" at m+1 keeps the search going.
                return;
            }
        }
        // neighbors never lists a cell as its own neighbour, so comparing against prevNodes alone
        // keeps each cell used at most once per word.
        for (int newIndex : neighbors.get(index)) {
            boolean notAlreadyVisited = true;
            for (int prevIndex : prevNodes) {
                if (prevIndex == newIndex) {
                    notAlreadyVisited = false;
                    break;
                }
            }
            if (notAlreadyVisited) {
                // A new array per branch, so sibling branches never see each other's cells.
                int[] newNodes = new int[prevNodes.length + 1];
                System.arraycopy(prevNodes, 0, newNodes, 0, prevNodes.length);
                newNodes[prevNodes.length] = index;
                findWords(word + board.charAt(newIndex), newNodes, newIndex);
            }
        }
    }

    /**
     * Builds a random walk of targetLength distinct adjacent cells; callers pass null to start,
     * and the recursive calls pass the growing path.
     */
    public final ArrayList<Integer> generatePath(ArrayList<Integer> path, int targetLength) {
        if (path == null) { // First call
            // Select random starting point
            path = new ArrayList<>(targetLength);
            // A zero target length, as when no target word was found, yields an empty path.
            if (targetLength <= 0) {
                return path;
            }
            int i = random.nextInt(16);
            path.add(i);
        }
        int pathLen = path.size();
        int currentIndex = path.get(path.size()-1);
        int[] neighbours = neighbors.get(currentIndex);

        ArrayList<Integer> list = new ArrayList<>();
        for (int index = 0; index < neighbours.length; ++index) {
            list.add(neighbours[index]);
        }
        if (pathLen > 1) {
            // Clear all indices from list whose letters we have already used
            list.remove(path.get(path.size()-1));
            for (int index = 0; index < pathLen-1; ++index) {
                int cleared = path.get(index);
                if (list.contains(cleared)) {
                    // The Integer cast selects remove(Object); an int argument would remove by
                    // position instead.
                    list.remove((Integer)cleared);
                }
            }
        }
        // Restarts from a fresh random cell rather than backtracking, discarding the partly built
        // path.
        if (list.size() == 0) { // Dead end
            Log.d("3SolverService", "dead end - start over");
            return generatePath(null, targetLength);
        }
        int index = random.nextInt(list.size());
        path.add(list.get(index));
        // path now holds pathLen+1 cells, and recursion continues until that equals targetLength,
        // e.g. 11 cells for an 11-letter word.
        if (pathLen + 1 < targetLength) {
            return generatePath(path, targetLength);
        }
        return path;
    }

    @SuppressLint("HandlerLeak")
    public final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            processMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    }

    /**
     * Handles the message and updates activity if there is one.
     */
    private void processMessage(final int what, int arg1, int arg2, Object obj) {
        Log.d("3SolverService", "onHandleMessage, what: " + what);
        // Either activity may be null here if it was never attached or has already been collected.
        final SolverActivity solverActivity = this.solverActivity == null ? null : this.solverActivity.get();
        final GameActivity gameActivity = this.gameActivity == null ? null : this.gameActivity.get();

        // Message codes: 1 loads the dictionary or announces an attach, 2 solves a board, 3
        // creates a board.
        switch (what) {
            case 1: {
                final String language = (String) obj;
                // A non-empty language marks a load request; its break skips the attach
                // notifications, which are queued with a null obj.
                if (language!= null && !language.isEmpty()) {
                    this.language = language;
                    int initialWordCount = language.equals("fi") ? WORDS_FI : WORDS_EN;
                    Log.i("3SolverService", "loadDictionary " + language);
                    // Default asset; a connected debugger overrides it whatever the language, and
                    // otherwise English uses its own list.
                    String filename = "sanalista_96456.txt";
                    if (Debug.isDebuggerConnected()) {
                        filename = "sanalista_rip.txt";
                    } else if (language.equals("en")) {
                        filename = "sowpods_min3.txt";
                    }

                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    Calendar cal = Calendar.getInstance();
                    Log.i("3SolverService", dateFormat.format(cal.getTime()));

                    ArrayList<String> words = new ArrayList<String>(initialWordCount);

                    String line;
                    try {
                        // A read failure is only printed, and words, holding whatever lines were
                        // read, possibly none, still replaces the dictionary.
                        InputStream is = getAssets().open(filename);
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        while ((line = br.readLine()) != null) {
                            words.add(line);
                        }
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    this.words = words;

                    break;
                }
                if (solverActivity != null && arg1 == 1) {
                    Log.d("2SolverActivity", "onInited()");
                }
                if (gameActivity != null && arg1 == 2) {
                    Log.d("2GameActivity", "onInited()");
                    // The board is created through the queue, so it runs only after this message
                    // has finished.
                    gameActivity.solverService.createBoard(0);
                }
                break;
            }
            case 2: {
                final String board = (String) obj;
                final int action = arg1;
                final int minWordLength = arg2;

                Log.d("3SolverService", "onHandleMessage, solve: " + board);
                // Only solves requested from the solver screen show a toast.
                final boolean doToast = arg1 == 1;

                Log.i("3SolverService", "solveBoard " + board);
                // Must happen before findWords, which reads this static field.
                SolverService.board = board;
                this.solutions = new ArrayList<String>();
                // A search starts from each cell with an empty prior path.
                for (int i=0; i < board.length(); ++i) {
                    findWords("" + board.charAt(i), new int[0], i);
                }
                // On the game's board the target word counts as a solution even if the search did
                // not find it.
                if (action == 2 && InstallReferrerReceiver.isTalvivaaraMode(this) && language.equals("fi")) {
                    this.solutions.add(targetWord);
                }
                // findWords yields only words of three or more letters, so a minimum of 3 needs no
                // filtering; with minWordLength 5, a found 4-letter word is dropped.
                if (minWordLength != 3) {
                    ArrayList<String> newSolutions = new ArrayList<>(solutions.size());
                    for (String word: solutions) {
                        if (word.length() >= minWordLength) {
                            newSolutions.add(word);
                        }
                        solutions = newSolutions;
                    }
                }
                // LinkedHashSet drops repeated words while keeping first-found order, before the
                // sort.
                this.solutions = new ArrayList<>(new LinkedHashSet<>(this.solutions));
                Collections.sort(this.solutions, new WordLengthComparator(this));
                if (doToast) {
                    Toast t = Toast.makeText(this, getString(R.string.toastSolved, this.solutions.size()), Toast.LENGTH_LONG);
                    t.show();
                }

                // An array snapshot for the UI tasks, apart from the field that a later solve
                // replaces.
                final String[] solutions = this.solutions.toArray(new String[this.solutions.size()]);
                if (solverActivity != null && action == 1) {
                    Log.d("2SolverActivity", "onSolved()");
                    solverActivity.runOnUiThread(new ShowWordsTask(solverActivity, solutions));

                }

                if (gameActivity != null && action == 2) {
                    Log.d("2GameActivity", "onSolved()");
                    gameActivity.validWords = Arrays.asList(solutions);
                    gameActivity.runOnUiThread(new StatsUpdateTask(gameActivity));

                    if (gameActivity.timeLimit > 0) {
                        // With a debugger attached the countdown starts at a quarter of the time
                        // limit.
                        gameActivity.timeLeft = Debug.isDebuggerConnected() ? gameActivity.timeLimit / 4 : gameActivity.timeLimit;
                        // The countdown task runs at once and then every 1000 ms on the Timer's
                        // own thread.
                        gameActivity.gameTimer = new Timer();
                        gameActivity.gameTimer.schedule(new CountdownTask(gameActivity), 0, 1000);
                    }
                }
                break;
            }
            case 3: {
                Log.i("3SolverService", "WHAT_CREATE_BOARD");
                String board;
                String letters;

                // Free cells are filled by drawing from this string, so a letter repeated more
                // often in it turns up more often on the board.
                if (this.language.equals("fi")) {
                    // Finnish letter distribution
                    letters = "aaaaaaaaaaaaaaaaaaaaaaaaiiiiiiiiiiiiiiiiiiiitttttttttttttttttttnnnnnnnnnnnnnnnnnneeeeeeeeeeeeeeeesssssssssssssssslllllllllllkkkkkkkkkkkoooooooooouuuuuuuuuu\u00e4\u00e4\u00e4\u00e4\u00e4\u00e4\u00e4\u00e4\u00e4mmmmmmmvvvvvrrrrrjjjjhhhhyyyyppppdd\u00f6gbfcw";
                } else {
                    letters = "aaaaaaaaaaaaaaaaaaaaaabbbbbbbbbcccccccdddddeeeefffffffgggghhhhhhhhhhhhhhhiiiiiiiiiiiiijklllllmmmmmmmmmnnnnnoooooooooooopppppqrrrssssssssssssssstttttttttttttttttttttttttttttttttuuuvwwwwwwwwwwwwxyyyz";
                }


                String targetString = "";
                boolean isCampaign = InstallReferrerReceiver.isTalvivaaraMode(this) && this.language.equals("fi");
                // Up to 100 random dictionary draws for a word of 11 to 14 characters; if none
                // fits, targetString stays empty and every cell is filled at random.
                if (!isCampaign) {for (int safetyValve = 0; safetyValve < 100; ++safetyValve) {
                    String candidate = words.get(this.random.nextInt(words.size()));
                    if (candidate.length() < 15 && candidate.length() > 10) {
                        targetString = candidate;
                        Log.d("3SolverService", String.format("targetString: %s, iteration: %d", targetString, safetyValve));
                        break;
                    }
                }} else {
                    String[] specials = new String[] {
                        "bioliuotuskasa",
                        "konkurssiuhka",
                        "kaivosyhtiö",
                        "malminetsintä",
                        "metallikaivos",
                        "nikkelimalmi",
                        "osakeanti",
                        "rahoitusongelma",
                        "rankkasade",
                        "rikkivetyvuoto",
                        "sinkkitoimitus",
                        "sulfaattipäästö",
                        "talousvaikeus",
                        "toimitusjohtaja",
                        "uraanimalmi",
                        "valuma-alue",
                        "vuotokohta",
                        "ympäristölupa",
                        "yrityssaneeraus"
                    };
                    // Campaign boards use a fixed word, also kept in targetWord so that the game's
                    // solve counts it as valid.
                    targetString = specials[random.nextInt(specials.length)];
                    targetWord = targetString;
                }
                ArrayList<Integer> path = generatePath(null, targetString.length());

                // Sixteen spaces mark free cells; the i-th target letter goes to the i-th path
                // cell, so the word can be traced along adjacent cells.
                StringBuffer sb = new StringBuffer("                ");
                for (int i=0; i<path.size(); ++i) {
                    sb.setCharAt(path.get(i), targetString.charAt(i));
                }
                for (int i=0; i<16; ++i) {
                    if (sb.charAt(i) == ' ') {
                        // The remainder lies between -(length-1) and length-1, so its absolute
                        // value is always a valid index.
                        int rnd = Math.abs(this.random.nextInt() % letters.length());
                        sb.setCharAt(i, letters.charAt(rnd));
                    }
                }
                board = sb.toString();
                if (gameActivity != null) {
                    Log.d("2GameActivity", "onBoardCreated() " + board);

                    gameActivity.targetWord = targetString;
                    // The solve is queued behind this message, while LetterUpdateTask is posted to
                    // the UI thread now, so the letters reach the UI queue before the solve
                    // results.
                    gameActivity.solverService.solveBoard(board, 2, gameActivity.minLetters);
                    gameActivity.runOnUiThread(new LetterUpdateTask(gameActivity, board));
                }
                break;
            }
        }
    }
}
