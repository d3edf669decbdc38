/*
 * Robolectric tests that drive the online duel from the play screen's duel button to each of its
 * outcomes, and also check the leaderboard popups. The outcomes covered are offline practice, a
 * Play Games sign-in that falls back to a computer opponent after DELAY_AI, a room duel with a
 * peer that trades name and score messages, and room callbacks that arrive late. The leaderboard
 * popups read from a LeaderboardServer that serves a TSV file written to a temporary folder. The
 * helpers share the main looper's clock, the latest dialog, and the messages logged under the
 * "Games" tag, where sent messages and room actions are read back as plain strings. Timed steps
 * use advance with exact milliseconds, so countdowns and rounds move in measured steps instead of
 * running to their end.
 */
package cyneria.io.lightsaber3d;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.sun.net.httpserver.HttpServer;

import cyneria.io.lightsaber3d.Fragments.duel;
import cyneria.io.lightsaber3d.Others.PopupLeaderboardScore;
import cyneria.io.lightsaber3d.Others.PopupScoreEndlessMove;
import cyneria.io.lightsaber3d.Play.FragPlay;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import servers.LeaderboardServer;

public class OnlineDuelTest extends AppTestBase {
    /**
     * JUnit deletes this folder after each test, so each leaderboard server reads a fresh scores
     * file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // No network: practice Yes, countdown, a 30 s round scored by the magic buttons, result, OK closes the duel.
    @Test
    public void practiceRoundAgainstTheComputerWithoutNetwork() {
        start();
        // A null active network makes the duel see no connection, so it asks about practice mode
        // instead of creating a room.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        duel d = openOnlineDuel();
        assertEquals("You are not connected to the internet, will play in practice mode?", dialogText());
        press("Yes");
        assertEquals("Computer", text(d, R.id.txtoppname));
        assertEquals("GET READY           3!", text(d, R.id.txtoppcount));
        advance(1000);
        assertEquals("GET READY           2!", text(d, R.id.txtoppcount));
        advance(1000);
        assertEquals("GET READY           1!", text(d, R.id.txtoppcount));
        // The countdown moves one step per second; 1000 + 1000 + 2100 = 4100 ms takes "1!" to its
        // end with 100 ms to spare, and the duel view is then hidden for the round.
        advance(2100);
        assertEquals(View.GONE, d.getView().getVisibility());
        playRound();
        // The computer's score is matched as any digits, so only our 120 from playRound is fixed.
        assertTrue(dialogText().matches("You won with a score of 120\\. \n Your opponent had a score of \\d+"));
        press("OK");
        assertFalse(d.isAdded());
        top(FragPlay.class);
        activity.onBackPressed();
        assertTrue("Back after the duel leaves the app", activity.isFinishing());
    }

    // No games client: the log-in prompt signs in; signed in, with no opponent in DELAY_AI the computer comes.
    @Test
    public void logInPromptSignsInAndTheComputerComesWhenNoOpponentJoins() {
        start();
        openOnlineDuel();
        assertEquals("Please log in to Google Play Games", dialogText());
        press("Yes");
        // Answering Yes to the log-in prompt must leave the activity with a games client.
        assertNotNull(activity.mClient);
        click(R.id.btnCancel);
        duel d = openOnlineDuel();
        // The clock stops one second short of DELAY_AI and then steps past it, so the opponent's
        // name must be empty just before the delay and a four-digit "Player" name just after it.
        advance(d.DELAY_AI - 1000);
        assertEquals("", text(d, R.id.txtoppname));
        advance(1000);
        assertTrue(text(d, R.id.txtoppname), text(d, R.id.txtoppname).matches("Player \\d{4}"));
    }

    // Room creation refused (a client that isn't connected): practice, and the fallback starts no second game.
    @Test
    public void aRefusedRoomGivesOnePracticeGame() {
        start();
        // This client is built but never connected, so creating a room is refused and the duel
        // offers practice instead.
        activity.mClient = new GoogleApiClient.Builder(activity).build();
        duel d = openOnlineDuel();
        assertEquals("You are not connected to the internet, will play in practice mode?", dialogText());
        press("Yes");
        // Running past DELAY_AI shows that only the practice game runs, since the name stays
        // "Computer" and no "Player" name replaces it.
        advance(d.DELAY_AI + 1000);
        assertEquals("Computer", text(d, R.id.txtoppname));
    }

    // A room: our name and final score go only to the joined peer; the peer's score settles the duel.
    @Test
    public void roomDuelAgainstAPeer() {
        duel d = roomDuel();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // 4100 ms is the same countdown as in the practice test: 1000 + 1000 + 2100.
        advance(4100);
        // This dialog is kept so assertSame can later prove that no new dialog was shown.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // the peer's hilt and saber (a file name with a dot) change nothing here
        d.onRealTimeMessageReceived(new RealTimeMessage("details.hilt_default.png,s1".getBytes()));
        playRound();
        // Our round is over; a score that is not a number is dropped
        d.onRealTimeMessageReceived(new RealTimeMessage("scor.abc".getBytes()));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        d.onRealTimeMessageReceived(new RealTimeMessage("scor.40".getBytes()));
        // "Rival" comes from the name message that roomDuel delivers, and the 40 comes from the
        // valid score message.
        assertEquals("You won with a score of 120. \n Rival had a score of 40", dialogText());
        List<String> sent = sent();
        // Messages go to p2 only: p1 is our own entry and p3 is given status 3 rather than
        // STATUS_JOINED, so neither of them appears in the sent list.
        assertTrue(sent.toString(), sent.contains("reliable p2 name.Me") && sent.contains("reliable p2 scor.120"));
        assertTrue(sent.toString(), sent.stream().allMatch(m -> m.startsWith("reliable p2 ")));
        press("OK");
        assertFalse(d.isAdded());
        top(FragPlay.class);
        // Closing the result must log "leave room" under the Games tag.
        assertTrue(games().contains("leave room"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // The peer's score that comes during our round waits for our score.
    @Test
    public void aPeerScoreBeforeOurRoundEndsWaitsForIt() {
        duel d = roomDuel();
        advance(4100);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The peer's score arrives while our round is still running; no dialog may appear until
        // playRound ends our round.
        d.onRealTimeMessageReceived(new RealTimeMessage("scor.40".getBytes()));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        playRound();
        assertEquals("You won with a score of 120. \n Rival had a score of 40", dialogText());
    }

    // Rooms that come late: after the duel was left, nothing happens; once the computer game has begun, the room is left.
    @Test
    public void lateRoomsAreLeftOrIgnored() {
        start();
        // Signing in first makes each duel try to create a room, so both duels below have one to
        // receive.
        activity.initPlayGamesLogin();
        duel left = openOnlineDuel();
        click(R.id.btnCancel);
        // These callbacks reach a duel that was already cancelled; the test only requires that
        // they throw nothing and that no messages are sent later.
        left.onConnectedToRoom(room());
        left.onRoomConnected(0, room());

        duel d = openOnlineDuel();
        // DELAY_AI brings the computer and the extra 4100 ms runs its countdown, so the computer
        // game is under way when the room connects.
        advance(d.DELAY_AI + 4100);
        d.onConnectedToRoom(room());
        d.onRoomConnected(0, room());
        playRound();
        assertTrue(dialogText().matches("You won with a score of 120\\. \n Your opponent had a score of \\d+"));
        // Nothing is sent to the late room; it is only left.
        assertEquals(asList(), sent());
        assertTrue(games().contains("leave room"));
    }

    // Unity's end of an endless round: score, world leaderboard, share and close as MainActivity wires them.
    @Test
    public void endlessScorePopupWithLeaderboardShareAndClose() throws Exception {
        start();
        HttpServer server = leaderboardServer();
        try {
            // The popup must show 120 and hide the disconnect button.
            activity.endlessDidFinishWithScore(120);
            idle();
            PopupScoreEndlessMove popup = (PopupScoreEndlessMove) MainActivity.fragmentManager.findFragmentByTag("Popup Endless");
            assertEquals("120", popup.tvScore.getText().toString());
            assertEquals(View.GONE, popup.btn_disconnect.getVisibility());
            popup.btn_leaderboard.performClick();
            idle();
            PopupLeaderboardScore board = (PopupLeaderboardScore) MainActivity.fragmentManager.findFragmentByTag("Leaderboard");
            // The server ranks by the third TSV column (300, 120, 80), so Me is second: our own
            // row "2 Me 120" comes first, then the world list in order.
            assertEquals(asList("Your Score", "2 Me 120", "Top Worldwide Scores", "1 Ana 300", "2 Me 120", "3 Carmen 80"),
                    loadedRows(board));
            board.getView().findViewById(R.id.btn_close_store).performClick();
            idle();
            assertNull(MainActivity.fragmentManager.findFragmentByTag("Leaderboard"));
            popup.btn_share.performClick();
            // Share starts a chooser, and the send intent with the subject is carried in its
            // EXTRA_INTENT.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("My score on Lightsaber is 120", send.getStringExtra(Intent.EXTRA_SUBJECT));
            popup.btn_close.performClick();
            idle();
            assertNull(MainActivity.fragmentManager.findFragmentByTag("Popup Endless"));
        } finally {
            server.stop(0);
        }
    }

    // The duel board lists wins and losses; a server that is down leaves it empty.
    @Test
    public void duelBoardListsWinsAndLossesAndStaysEmptyWhenTheServerIsDown() throws Exception {
        start();
        HttpServer server = leaderboardServer();
        try {
            // On the duel board Me ranks third by wins (9, 7, 3), so the own row at index 1 starts
            // "3 Me ".
            List<String> rows = loadedRows(showDuelBoard());
            assertTrue(rows.get(1), rows.get(1).startsWith("3 Me "));
            // The won and lost numbers are the TSV's fourth and fifth columns, and rows are
            // ordered by wins.
            assertEquals(asList("Top Worldwide Scores", "1 Carmen Won: 9 Lost: 0", "2 Ana Won: 7 Lost: 1", "3 Me Won: 3 Lost: 2"),
                    rows.subList(2, 6));
        } finally {
            server.stop(0);
        }
        // This board is opened after the server has stopped, so loading fails; waiting for an
        // "error" log keeps the check from running before the request has finished.
        PopupLeaderboardScore board = showDuelBoard();
        idleUntil(() -> !ShadowLog.getLogsForTag("error").isEmpty());
        assertEquals(asList(), rows(board));
    }

    /**
     * Clicks the duel button, confirms the v7 mode dialog with its positive button, and lets the
     * looper settle before it takes the duel fragment.
     */
    private duel openOnlineDuel() {
        click(R.id.btnBottom_duel);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return top(duel.class);
    }

    /**
     * Signs in and opens a duel whose first Games log must be "create room", then delivers both
     * room callbacks and the peer's name message so the opponent name reads "Rival".
     */
    private duel roomDuel() {
        start();
        activity.initPlayGamesLogin();
        duel d = openOnlineDuel();
        assertEquals("create room", ShadowLog.getLogsForTag("Games").get(0).msg);
        Room room = room();
        d.onConnectedToRoom(room);
        d.onRoomConnected(0, room);
        d.onRealTimeMessageReceived(new RealTimeMessage("name.Rival".getBytes()));
        assertEquals("Rival", text(d, R.id.txtoppname));
        return d;
    }

    // Taps the four magic buttons twice, 2 s apart (120 points), until the 30 s round ends. No idle():
    // it would run their 5 s flash to its end at once, moving the clock.
    private void playRound() {
        // The two passes take 2000 ms each and the final step is 26100 ms, 30100 ms in all, so the
        // 30 s round has just ended when this returns.
        for (int i = 0; i < 2; i++) {
            for (int id : new int[]{R.id.btnMagic_m1, R.id.btnMagic_m2, R.id.btnMagic_m3, R.id.btnMagic_m4}) {
                activity.findViewById(id).performClick();
            }
            advance(2000);
        }
        advance(26100);
    }

    /**
     * p1 uses the current player's id from mClient so the duel can recognise its own entry; p2 is
     * the joined rival; p3 carries status 3.
     */
    private Room room() {
        return new Room("room", new ArrayList<>(asList(
                new Participant("p1", "Me", new Player(Games.Players.getCurrentPlayerId(activity.mClient)), Participant.STATUS_JOINED),
                new Participant("p2", "Rival", new Player("rival"), Participant.STATUS_JOINED),
                new Participant("p3", "Gone", new Player("gone"), 3))));
    }

    /**
     * Returns every message logged under the Games tag, in logging order.
     */
    private static List<String> games() {
        return ShadowLog.getLogsForTag("Games").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Each row holds a name, an id, a score, wins and losses; Me uses MainActivity.id(activity) so
     * the server can match the app's own row. The server starts with port 0, and the real port is
     * read from its address.
     */
    private HttpServer leaderboardServer() throws Exception {
        File scores = tmp.newFile("scores.tsv");
        Files.write(scores.toPath(), asList("Me\t" + MainActivity.id(activity) + "\t120\t3\t2", "Ana\tid-ana\t300\t7\t1",
                "Carmen\tid-carmen\t80\t9\t0"));
        HttpServer server = LeaderboardServer.start(scores, 0);
        MainActivity.sp.setLeaderboardServer("http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /**
     * isEndlessMode false selects the duel board, whose rows show wins and losses instead of
     * scores.
     */
    private PopupLeaderboardScore showDuelBoard() {
        PopupLeaderboardScore board = new PopupLeaderboardScore();
        board.isEndlessMode = false;
        board.show(MainActivity.fragmentManager, "Duel board");
        idle();
        return board;
    }

    /**
     * The board loads its rows asynchronously, so this waits until at least one row is there.
     */
    private static List<String> loadedRows(PopupLeaderboardScore board) throws Exception {
        idleUntil(() -> !rows(board).isEmpty());
        return rows(board);
    }

    /**
     * Each row is rendered as a fresh adapter view and flattened to text; a board with no adapter
     * yet gives an empty list.
     */
    private static List<String> rows(PopupLeaderboardScore board) {
        ListView list = (ListView) board.getView().findViewById(R.id.list_ranking);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(text(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /**
     * A TextView gives its text, and any other view is read as a ViewGroup whose children are
     * joined with spaces, recursively; a row of three TextViews gives, for example, "2 Me 120".
     */
    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        ViewGroup g = (ViewGroup) v;
        return IntStream.range(0, g.getChildCount()).mapToObj(i -> text(g.getChildAt(i))).collect(Collectors.joining(" "));
    }

    private static String text(duel d, int id) {
        return text(d.getView().findViewById(id));
    }

    /**
     * Only reliable and unreliable sends count as sent messages; room actions such as "leave room"
     * are left out.
     */
    private static List<String> sent() {
        return games().stream().filter(m -> m.startsWith("reliable") || m.startsWith("unreliable")).collect(Collectors.toList());
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Checks the positive button's label before clicking it, so the wrong dialog fails the test at
     * once.
     */
    private static void press(String label) {
        Button b = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(label, b.getText().toString());
        b.performClick();
        idle();
    }

    /**
     * Moves the main looper's clock by ms and runs only the tasks due within it.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
