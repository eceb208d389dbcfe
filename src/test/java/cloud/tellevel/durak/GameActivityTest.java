/*
 * Drives the real GameActivity end to end: each test starts a GameServerStub, stores its URL in
 * Prefs and opens the game through MainActivity's bot button, so a genuine seat is created.
 * Because replies come on other threads, every step waits with Await.until for a visible effect,
 * such as a panel appearing or the log growing. Speech is checked through the shadowed
 * TextToSpeech, whose init listener the helper fires by hand.
 */
package cloud.tellevel.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cloud.tellevel.durak.model.Card;
import cloud.tellevel.durak.stubs.GameServerStub;
import cloud.tellevel.durak.ui.A11yTableView;
import cloud.tellevel.durak.ui.AccessibleHandView;
import cloud.tellevel.durak.ui.CardView;
import cloud.tellevel.durak.ui.HandView;
import cloud.tellevel.durak.util.Prefs;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The game screen against the server's stand-in, opened from the lobby's bot game. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final GameServerStub server = new GameServerStub(2);
    private GameActivity game;
    private TextToSpeech tts;

    /**
     * The URL must be stored before any activity is built, since GameActivity reads it in
     * onCreate.
     */
    @Before public void startServer() throws Exception {
        server.start();
        Prefs.setServerUrl(ctx, server.url());
    }

    @After public void stopServer() throws Exception {
        server.stop();
    }

    private <T extends View> T view(int id) {
        return game.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private String logText() {
        return text(R.id.logText);
    }

    /** Lobby → bot game → the game screen's waiting room, with the speech engine ready. */
    private void openBotGame() {
        MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        lobby.findViewById(R.id.botBtn).performClick();
        // Waits until the lobby has started an activity, then opens GameActivity with that intent.
        Await.until("the seat", () -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // onInit is fired by hand with SUCCESS so speech can go through the shadowed engine.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Await.until("the waiting room", () -> shown(R.id.lobbyPanel));
    }

    private void startGame() {
        openBotGame();
        view(R.id.startBtn).performClick();
        Await.until("the deal", () -> shown(R.id.infoPanel));
    }

    /** Runs a tap and waits for the state it causes (every move adds a log line). */
    private void move(View target) {
        // A tap that produces no new state would leave the log unchanged and time out after ten
        // seconds.
        String before = logText();
        target.performClick();
        Await.until("the next state", () -> !logText().equals(before));
    }

    private int firstLegalCard() {
        HandView hand = view(R.id.handView);
        // Dimmed cards are the illegal ones, and -1 means no card can be played.
        for (int i = 0; i < hand.cardCount(); i++) if (!((CardView) hand.cardAt(i)).isDimmed()) return i;
        return -1;
    }

    private String lastSpoken() {
        return shadowOf(tts).getLastSpokenText();
    }

    @Test public void waitingRoomShowsCodeCopyPlayersHintAndStart() {
        openBotGame();
        assertEquals(Prefs.room(ctx), text(R.id.lobbyCode));
        view(R.id.copyBtn).performClick();
        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Prefs.room(ctx), cb.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(ctx.getString(R.string.toast_code_copied), ShadowToast.getTextOfLatestToast());
        assertTrue(text(R.id.lobbyPlayers).contains(ctx.getString(R.string.lobby_you)));
        assertTrue(text(R.id.lobbyPlayers).contains("Бот"));
        // With the bot seated and this player hosting, the ready hint and an enabled start button
        // are expected.
        assertEquals(ctx.getString(R.string.lobby_hint_ready), text(R.id.lobbyHint));
        assertTrue(shown(R.id.startBtn) && view(R.id.startBtn).isEnabled());
        view(R.id.startBtn).performClick();
        Await.until("the deal", () -> shown(R.id.infoPanel));
        assertFalse(shown(R.id.lobbyPanel));
    }

    @Test public void theTableIsDrawnFromTheState() {
        startGame();
        // The expected deal leaves 24 cards in the deck and six in each hand.
        assertEquals(ctx.getString(R.string.deck_count, 24), text(R.id.deckText));
        assertEquals(ctx.getString(R.string.discard_count, 0), text(R.id.discardText));
        assertTrue(text(R.id.trumpText).startsWith(ctx.getString(R.string.trump_label, "")));
        assertEquals("Бот", text(R.id.oppName));
        assertEquals(ctx.getString(R.string.cards_count, 6), text(R.id.oppCards));
        assertEquals(6, ((ViewGroup) view(R.id.oppFan)).getChildCount());
        assertEquals(ctx.getString(R.string.cd_dot_online), view(R.id.oppDot).getContentDescription());
        assertEquals(ctx.getString(R.string.status_attack), text(R.id.statusMain));
        HandView hand = view(R.id.handView);
        assertEquals(6, hand.cardCount());
        // Legal cards are drawn raised, that is with negative translationY, and every card is
        // legal when leading.
        for (int i = 0; i < 6; i++) assertTrue("an attacker may lead any card", hand.cardAt(i).getTranslationY() < 0);
    }

    @Test public void aLegalCardIsPlayedAndShownAsAPairWhileIllegalCardsStayInert() throws Exception {
        startGame();
        HandView hand = view(R.id.handView);
        move(hand.cardAt(firstLegalCard()));
        ViewGroup table = view(R.id.tableFlow);
        // The bot's reply comes in the same state, so one pair is already on the table and the log
        // shows it beating.
        assertEquals(1, table.getChildCount());
        assertEquals(5, hand.cardCount());
        assertTrue(logText().contains("Бот бьёт"));
        int illegal = 0;
        while (!((CardView) hand.cardAt(illegal)).isDimmed()) illegal++;
        String before = logText();
        hand.cardAt(illegal).performClick();
        // An illegal tap sends nothing, so there is no change to wait for. The sleep gives any
        // stray reply time to arrive, and the always-true wait idles the looper once before
        // checking that the log and hand are unchanged.
        Thread.sleep(200);
        Await.until("any reply", () -> true);
        assertEquals(before, logText());
        assertEquals(5, hand.cardCount());
        // A dimmed court card is tinted whole, not only behind its divider mark.
        CardView king = new CardView(game);
        king.setCard(new Card("K", "s"));
        king.setLegal(false, 0f);
        // Laid out at 128×184, the tint's rounded rect must reach within 3 px of every edge.
        king.layout(0, 0, 128, 184);
        Canvas canvas = new Canvas(Bitmap.createBitmap(128, 184, Bitmap.Config.ARGB_8888));
        king.draw(canvas);
        RectF tint = shadowOf(canvas).getLastDrawnRoundRect().rect;
        assertTrue(tint.toShortString(), tint.left < 3 && tint.top < 3 && tint.right > 125 && tint.bottom > 181);
    }

    @Test public void finishThenTake() {
        startGame();
        move(((HandView) view(R.id.handView)).cardAt(firstLegalCard()));
        // After the bot beats the card, this player may finish the bout but not take.
        assertTrue(shown(R.id.finishBtn));
        assertFalse(shown(R.id.takeBtn));
        move(view(R.id.finishBtn));
        // Finishing discards both cards of the one pair.
        assertEquals(ctx.getString(R.string.discard_count, 2), text(R.id.discardText));
        // The bot now attacks; taking its card ends the bout.
        assertTrue(shown(R.id.takeBtn));
        move(view(R.id.takeBtn));
        // Taking the bot's card brings the hand to seven.
        assertEquals(7, ((HandView) view(R.id.handView)).cardCount());
        assertTrue(logText().contains("взял(а) карты"));
    }

    @Test public void aGameIsPlayedToItsEndAndAgain() {
        startGame();
        // Plays up to 400 moves, stopping as soon as a dialog is showing; each move prefers
        // finish, then the first legal card, then take.
        for (int i = 0; i < 400 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); i++) {
            int legal = firstLegalCard();
            if (shown(R.id.finishBtn)) move(view(R.id.finishBtn));
            else if (legal >= 0) move(((HandView) view(R.id.handView)).cardAt(legal));
            else move(view(R.id.takeBtn));
        }
        AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
        String shown = MainActivityTest.texts(end.getWindow().getDecorView());
        assertTrue(shown.contains(ctx.getString(R.string.end_win)) || shown.contains(ctx.getString(R.string.end_lose))
                || shown.contains(ctx.getString(R.string.end_neutral)));
        // The end state's detail shows the score line; only its first five characters are
        // compared, since the final score is not known in advance.
        assertTrue(text(R.id.statusDetail).startsWith(ctx.getString(R.string.score_line, 0, 0).substring(0, 5)));
        end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs one queued main-thread task before reading the detail text, which the button set to
        // the waiting message.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals(ctx.getString(R.string.waiting_next_game), text(R.id.statusDetail));
        // A fresh deal restores the deck to 24, and by then the end dialog is closed.
        Await.until("the new deal", () -> text(R.id.deckText).equals(ctx.getString(R.string.deck_count, 24)));
        assertFalse(end.isShowing());
    }

    @Test public void leavingAsksThenClearsTheSeatAndCloses() {
        openBotGame();
        // Back goes through the dispatcher callback, which asks before leaving.
        game.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(MainActivityTest.texts(ask.getWindow().getDecorView()).contains(ctx.getString(R.string.exit_title)));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(Prefs.hasSeat(ctx));
        assertTrue(game.isFinishing());
    }

    @Test public void aDroppedLinkShowsTheBannerAndATapRejoins() throws Exception {
        openBotGame();
        // Dropping the server's connections triggers the disconnect path, which shows the banner.
        server.dropConnections();
        Await.until("the banner", () -> shown(R.id.connBanner));
        // Tapping the banner reconnects; the restored link must be spoken and the same room code
        // still shown.
        view(R.id.connBanner).performClick();
        Await.until("the rejoin", () -> !shown(R.id.connBanner));
        Await.until("the restored link spoken", () -> shadowOf(tts).getSpokenTextList().contains(ctx.getString(R.string.conn_restored)));
        assertEquals(Prefs.room(ctx), text(R.id.lobbyCode));
    }

    @Test public void aSeatTheServerNoLongerKnowsGoesBackToTheLobby() {
        // A seat with a room and token the server does not know, and the activity is built without
        // the lobby's intent.
        Prefs.setSeat(ctx, "2345", "gone");
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The error arrives before any state, so the screen clears the seat, shows the toast and
        // finishes.
        Await.until("the lobby", () -> game.isFinishing());
        assertFalse(Prefs.hasSeat(ctx));
        assertEquals(ctx.getString(R.string.seat_expired), ShadowToast.getTextOfLatestToast());
    }

    @Test public void accessibleModeShowsListsAndSpeaksTaps() {
        // The mode pref is set before the activity exists so the first render uses the list forms.
        Prefs.setA11yMode(ctx, true);
        startGame();
        assertTrue(shown(R.id.a11yTableScroll) && shown(R.id.a11yHand));
        assertFalse(shown(R.id.tableScroll) || shown(R.id.handView));
        AccessibleHandView hand = view(R.id.a11yHand);
        assertEquals(6, hand.rowCount());
        move(hand.rowAt(0));
        A11yTableView table = view(R.id.a11yTable);
        assertEquals(1, table.rowCount());
        // Tapping a table row speaks that pair's text, which must contain the expected word.
        table.rowAt(0).performClick();
        assertTrue(lastSpoken().contains("бита"));
        int illegal = 0;
        while (hand.rowAt(illegal).isEnabled()) illegal++;
        hand.rowAt(illegal).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Formatting the message with an empty card name and trimming leaves its fixed tail, which
        // the spoken text must end with.
        assertTrue(lastSpoken().endsWith(ctx.getString(R.string.a11y_illegal_tap, "").trim()));
    }

    @Test public void turnPromptsAreSpokenWithRepeatAndSpeakTable() {
        startGame();
        // The leading prompt is awaited first so that repeat and speak-table act after it.
        Await.until("the prompt", () -> "Ваш ход. Атакуйте.".equals(lastSpoken()));
        view(R.id.repeatBtn).performClick();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // Repeat speaks the last text again, so the two newest entries match.
        assertEquals(spoken.get(spoken.size() - 2), spoken.get(spoken.size() - 1));
        view(R.id.speakTableBtn).performClick();
        assertTrue(lastSpoken().startsWith("Соперник Бот: карт 6"));
    }

    @Test public void theLogOpensAndCloses() {
        startGame();
        assertFalse(shown(R.id.logScroll));
        view(R.id.logToggle).performClick();
        assertTrue(shown(R.id.logScroll));
        assertEquals(ctx.getString(R.string.log_title_open), text(R.id.logToggle));
        assertEquals(ctx.getString(R.string.cd_log_expanded), view(R.id.logToggle).getContentDescription());
        // The log already holds the deal's entry.
        assertTrue(logText().contains("Раздача"));
        view(R.id.logToggle).performClick();
        assertFalse(shown(R.id.logScroll));
    }

    @Test public void settingsFromTheGameApplyAtOnce() {
        startGame();
        float before = ((TextView) view(R.id.statusMain)).getTextSize();
        AlertDialog d = MainActivityTest.openSettings(game);
        // The switch takes effect without closing the dialog: the list forms show and the status
        // text resizes.
        d.findViewById(R.id.settingsA11ySwitch).performClick();
        assertTrue(shown(R.id.a11yHand));
        assertFalse(shown(R.id.handView));
        assertNotEquals(before, ((TextView) view(R.id.statusMain)).getTextSize(), 0.01f);
        d.findViewById(R.id.settingsVoiceSwitch).performClick();
        assertFalse(Prefs.voiceHints(ctx));
        // With voice hints off, speak-table adds nothing to the spoken list.
        int spoken = shadowOf(tts).getSpokenTextList().size();
        view(R.id.speakTableBtn).performClick();
        assertEquals("voice off: nothing more is spoken", spoken, shadowOf(tts).getSpokenTextList().size());
    }
}
