/*
 * Calls each helper directly with literal inputs and compares the exact outputs. Robolectric is
 * needed only so string resources and the SharedPreferences behind Prefs work. The state() helper
 * lets game-state JSON be written with single quotes.
 */
package cloud.tellevel.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cloud.tellevel.durak.model.Card;
import cloud.tellevel.durak.model.GameState;
import cloud.tellevel.durak.model.TablePair;
import cloud.tellevel.durak.ui.NarratorText;
import cloud.tellevel.durak.util.Prefs;
import cloud.tellevel.durak.util.RoomCode;
import cloud.tellevel.durak.util.RuPlural;
import cloud.tellevel.durak.util.ServerError;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: codes, plurals, cards, parsing, errors, settings and spoken text. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static GameState state(String json) {
        // Every single quote becomes a double quote, so "{'you':1}" parses as {"you":1}. An
        // apostrophe inside a value cannot be written this way.
        return GameState.fromJson(json.replace('\'', '"'));
    }

    @Test public void roomCodesAreNormalizedOrRejectedAndInputIsSanitized() {
        // Spaces, dashes and tabs are stripped. A five-character input and a code containing 1 are
        // rejected, and null gives null.
        assertEquals("2468", RoomCode.normalize(" 2-4 6\t8 "));
        assertNull(RoomCode.normalize("24689"));
        assertNull(RoomCode.normalize("2461"));
        assertNull(RoomCode.normalize(null));
        // Letters, 0, 1, the space and the dash are dropped and the trailing 9s do not appear,
        // which leaves 2468; null gives an empty string rather than null.
        assertEquals("2468", RoomCode.sanitizeInput("2a40 1-6899"));
        assertEquals("", RoomCode.sanitizeInput(null));
    }

    @Test public void russianPluralsFollowTheLastDigits() {
        // The form follows the last digits. 21 ends in 1 but not 11, so it takes the singular. 3
        // takes the form used after 2 to 4. 12 and 5, and 11 in unbeaten(), take the genitive
        // plural.
        assertEquals("карта", RuPlural.cards(21));
        assertEquals("карты", RuPlural.cards(3));
        assertEquals("карт", RuPlural.cards(12));
        assertEquals("карт", RuPlural.cards(5));
        // unbeaten() also agrees the verb with the count: отбита for 1, отбито otherwise.
        assertEquals("не отбита 1 пара", RuPlural.unbeaten(1));
        assertEquals("не отбито 3 пары", RuPlural.unbeaten(3));
        assertEquals("не отбито 11 пар", RuPlural.unbeaten(11));
    }

    @Test public void cardsRankAndBeatByTheRules() {
        // Number ranks count as their number. The lowercase "j" still gives 11, so the rank is
        // read without regard to case, and an unknown rank gives 0.
        assertEquals(10, new Card("10", "h").value());
        assertEquals(11, new Card("j", "h").value());
        assertEquals(0, new Card("X", "h").value());
        Card sixHearts = new Card("6", "h");
        assertTrue(new Card("7", "h").canBeat(sixHearts, "s"));
        assertFalse(sixHearts.canBeat(new Card("7", "h"), "s"));
        // The trump suit is the second argument. A trump beats any plain card; a plain card beats
        // only a lower card of its own suit and never a trump.
        assertTrue("a trump beats another suit", new Card("6", "s").canBeat(new Card("A", "h"), "s"));
        assertFalse("a plain card never beats a trump", new Card("A", "h").canBeat(new Card("6", "s"), "s"));
        assertFalse("two other suits", new Card("A", "d").canBeat(sixHearts, "s"));
        // Beating nothing, a null card, is always refused.
        assertFalse(sixHearts.canBeat(null, "s"));
    }

    @Test public void statesParseWithDefaultsAndKeepOnlyHandIndexes() {
        GameState empty = state("{}");
        // An empty object still gives usable defaults: need "none", turn -1, a table limit of 6,
        // and winner null.
        assertEquals("none", empty.need);
        assertEquals(-1, empty.turn);
        assertEquals(6, empty.tableLimit);
        assertFalse(empty.isMyTurn());
        assertNull(empty.winner);
        // Text that is not JSON yields null rather than an exception.
        assertNull(GameState.fromJson("not json"));

        GameState s = state("{'you':1,'hand':[{'r':'6','s':'h'},{'r':'7','s':'h'},{'s':'h'},{'r':'8','s':'h'}],"
                + "'canPlay':[0,2,5,-1],'winner':0,'loser':null}");
        // The third card has no rank and is dropped, leaving three cards.
        assertEquals(3, s.hand.size());
        // canPlay keeps only indexes within the three-card hand: 5 is past the end and -1 is
        // negative.
        assertEquals(Arrays.asList(0, 2), s.canPlay);
        assertEquals(Integer.valueOf(0), s.winner);
        // With you=1 and winner 0 this player did not win, and the opponent is seat 0.
        assertFalse(s.isWinner());
        assertNull(s.loser);
        assertEquals(0, s.opponentSeat());
    }

    @Test public void serverErrorTextPrefersTheMessageThenTheCode() {
        // The server's message is trimmed and preferred over the code. A blank message falls back
        // to the code's string, and an unknown or null code falls back to the general text.
        assertEquals("Занято", ServerError.text(ctx, "room_full", "  Занято "));
        assertEquals(ctx.getString(R.string.err_room_full), ServerError.text(ctx, "room_full", " "));
        assertEquals(ctx.getString(R.string.server_error_fallback), ServerError.text(ctx, "teapot", null));
        assertEquals(ctx.getString(R.string.server_error_fallback), ServerError.text(ctx, null, ""));
    }

    @Test public void serverUrlDefaultsTrimsAndMigratesTheOldHost() {
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.serverUrl(ctx));
        Prefs.setServerUrl(ctx, "  ws://127.0.0.1:9/ws ");
        assertEquals("ws://127.0.0.1:9/ws", Prefs.serverUrl(ctx));
        // Writes straight to the underlying SharedPreferences under the key "server_url",
        // bypassing setServerUrl.
        Prefs.raw(ctx).edit().putString("server_url", "wss://legacy-server.example/durak/ws").commit();
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.serverUrl(ctx));
        // Reading the old host's URL both returns the default and rewrites the stored value.
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.raw(ctx).getString("server_url", ""));
    }

    @Test public void turnPromptsFollowThePhaseAndTheNeed() {
        String players = "'players':[{'name':'Аня','wins':1},{'name':'Бот','connected':true,'handCount':4}]";
        // With "you" absent the player is seat 0. So winner 0 reads as a win, turn 1 as the
        // opponent's move, and the score takes wins from players[0] (1) and players[1] (missing,
        // so 0).
        assertEquals("Победа! Вы вышли. Счёт: вы — 1, соперник — 0.",
                NarratorText.turnPrompt(state("{'phase':'gameEnd','winner':0," + players + "}")));
        assertEquals("Ожидаем соперника.", NarratorText.turnPrompt(state("{'phase':'waiting'}")));
        assertEquals("Ход соперника.", NarratorText.turnPrompt(state("{'phase':'playing','turn':1}")));
        assertEquals("Ваш ход. Атакуйте.", NarratorText.turnPrompt(state("{'phase':'playing','turn':0,'need':'attack'}")));
        // The defend prompt counts pairs with no beating card; here one attack card stands alone.
        assertEquals("Ваш ход. Отбивайтесь, не отбита 1 пара.", NarratorText.turnPrompt(
                state("{'phase':'playing','turn':0,'need':'defend','table':[{'attack':{'r':'9','s':'c'}}]}")));
        assertEquals("Ваш ход. Можно подкинуть карту или сказать бито.",
                NarratorText.turnPrompt(state("{'phase':'playing','turn':0,'need':'add'}")));
    }

    @Test public void pairsAndTheTableAreSpokenInFull() {
        // The attacking card is named in the nominative and the beating card in the instrumental,
        // as in "бита дамой червей".
        assertEquals("туз пик — не отбита", NarratorText.pairLine(new TablePair(new Card("A", "s"), null)));
        assertEquals("шестёрка червей — бита дамой червей",
                NarratorText.pairLine(new TablePair(new Card("6", "h"), new Card("Q", "h"))));
        GameState s = state("{'phase':'playing','players':[{'name':'Аня'},{'name':'Бот','connected':true,'handCount':4,'wins':2}],"
                + "'trumpCard':{'r':'7','s':'d'},'deckCount':3,'discardCount':4,'table':[{'attack':{'r':'A','s':'s'}}],"
                + "'hand':[{'r':'K','s':'s'},{'r':'6','s':'c'}],'canPlay':[0]}");
        // The summary runs in a fixed order: opponent, trump, deck and discard, the numbered table
        // pairs, then the hand. Each hand card is marked playable or not from canPlay: index 0 can
        // be played, index 1 cannot.
        assertEquals("Соперник Бот: карт 4, побед 2, в сети. Козырь: семёрка бубен. В колоде 3 карты, в сбросе 4. "
                + "На столе пар: 1, не отбито: 1. 1. туз пик — не отбита. В руке 2 карты: король пик — можно сыграть, "
                + "шестёрка треф — нельзя сыграть. Осталось в колоде 3.", NarratorText.tableSummary(s));
    }
}
