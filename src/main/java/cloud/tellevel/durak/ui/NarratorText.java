/*
 * Builds the Russian phrases the narrator speaks and that views use as accessibility descriptions,
 * all as static functions of a GameState. turnPrompt picks one phrase by game phase and the need
 * field. tableSummary joins opponent, trump, deck, numbered table pairs and hand into one
 * paragraph, while handSummary and countsSummary give shorter pieces of it. Each public method
 * returns an empty string for a null argument. Private helpers count unbeaten pairs, name the
 * trump and put a rank in the instrumental case.
 */
package cloud.tellevel.durak.ui;

import cloud.tellevel.durak.model.Card;
import cloud.tellevel.durak.model.GameState;
import cloud.tellevel.durak.model.PlayerInfo;
import cloud.tellevel.durak.model.TablePair;
import cloud.tellevel.durak.util.RuPlural;

import java.util.Locale;

public final class NarratorText {

    private NarratorText() {}

    public static String turnPrompt(GameState state) {
        if (state == null) return "";
        // Game end is checked first, so the result is spoken even if waiting or turn flags are
        // also set.
        if (state.isGameEnd()) return gameResult(state);
        if (state.isWaiting()) return "Ожидаем соперника.";
        if (!state.isMyTurn()) return "Ход соперника.";
        // A null need is mapped to an empty string because switching on a null String throws
        // NullPointerException; the empty string falls to the default prompt.
        String need = state.need == null ? "" : state.need;
        switch (need) {
            case "attack":
                return "Ваш ход. Атакуйте.";
            case "defend": {
                // With 0 unbeaten pairs the count is left out; with 2 the prompt becomes "Ваш ход.
                // Отбивайтесь, " followed by RuPlural.unbeaten(2) and a full stop.
                int unbeaten = unbeatenCount(state);
                return unbeaten == 0 ? "Ваш ход. Отбивайтесь."
                    : "Ваш ход. Отбивайтесь, " + RuPlural.unbeaten(unbeaten) + ".";
            }
            case "add":
                return "Ваш ход. Можно подкинуть карту или сказать бито.";
            default:
                return "Ваш ход.";
        }
    }

    public static String tableSummary(GameState state) {
        if (state == null) return "";
        StringBuilder out = new StringBuilder();

        PlayerInfo opponent = state.opponent();
        if (opponent != null) {
            out.append("Соперник ").append(opponent.name)
                .append(": карт ").append(opponent.handCount)
                .append(", побед ").append(opponent.wins).append(", ")
                .append(opponent.connected ? "в сети." : "не в сети.");
        } else {
            out.append("Соперник: ожидаем подключения.");
        }

        out.append(" Козырь: ").append(trumpName(state))
            .append(". В колоде ");
        out.append(state.deckCount).append(' ').append(RuPlural.cards(state.deckCount))
            .append(", в сбросе ").append(state.discardCount).append(". ");
        // The header gets both the number of pairs and how many are still unbeaten, so it can say,
        // for example, three pairs with one open.
        out.append(RuPlural.tableHeader(state.table.size(), unbeatenCount(state)))
            .append('.');
        for (int i = 0; i < state.table.size(); i++) {
            TablePair pair = state.table.get(i);
            // Pairs are numbered from 1 for listeners, so table index 0 is read as "1.".
            out.append(' ').append(i + 1).append(". ")
                .append(pairLine(pair)).append('.');
        }
        appendHand(out, state);
        out.append(" Осталось в колоде ").append(state.deckCount).append('.');
        // Runs of whitespace, including any inside names or card phrases, collapse to single
        // spaces, and the leading space is trimmed so the paragraph reads as one line.
        return out.toString().replaceAll("\\s+", " ").trim();
    }

    public static String handSummary(GameState state) {
        if (state == null) return "";
        StringBuilder out = new StringBuilder();
        appendHand(out, state);
        // Trimming drops the leading space that appendHand always writes.
        return out.toString().trim();
    }

    public static String eventSummary(GameState state) {
        if (state == null || state.lastEvent == null) return "";
        return state.lastEvent.trim();
    }

    public static String gameResult(GameState state) {
        if (state == null) return "";
        // Winner is tested before loser; if neither flag is set a neutral game-over phrase is
        // used.
        String result = state.isWinner() ? "Победа! Вы вышли."
            : state.isLoser() ? "Вы проиграли."
            : "Игра окончена.";
        PlayerInfo me = state.me();
        PlayerInfo opp = state.opponent();
        // A missing player counts as 0 wins, so with me at 3 wins and no opponent the text ends
        // "вы — 3, соперник — 0.".
        return result + " Счёт: вы — " + (me != null ? me.wins : 0)
            + ", соперник — " + (opp != null ? opp.wins : 0) + ".";
    }

    public static String pairLine(TablePair pair) {
        if (pair == null || pair.attack == null) return "";
        // An unbeaten pair names only the attack card; otherwise the beating card is read as its
        // rank in the instrumental case followed by its suit in the genitive.
        if (pair.isUnbeaten()) {
            return pair.attack.speech() + " — не отбита";
        }
        return pair.attack.speech() + " — бита "
            + instrumental(pair.beat) + " " + pair.beat.suitNameGenitiveRu();
    }

    public static String cardSpeech(Card card) {
        return card == null ? "" : card.speech();
    }

    /**
     * Starts with a space so it can follow another sentence; card i is tagged playable or not by
     * state.isLegal(i), so hand order and legality indexes must match.
     */
    private static void appendHand(StringBuilder out, GameState state) {
        out.append(" В руке ").append(state.hand.size()).append(' ')
            .append(RuPlural.cards(state.hand.size()));
        // An empty hand ends the sentence after the count, with no colon or list.
        if (state.hand.isEmpty()) {
            out.append('.');
            return;
        }
        out.append(": ");
        for (int i = 0; i < state.hand.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(state.hand.get(i).speech()).append(state.isLegal(i)
                ? " — можно сыграть"
                : " — нельзя сыграть");
        }
        out.append('.');
    }

    private static int unbeatenCount(GameState state) {
        int n = 0;
        for (TablePair pair : state.table) {
            if (pair.isUnbeaten()) n++;
        }
        return n;
    }

    /**
     * Prefers the full trump card; if only the suit is known, a Card with rank "6" is built just
     * to reach its suit name; with neither, "нет" is returned.
     */
    private static String trumpName(GameState state) {
        if (state.trumpCard != null) return state.trumpCard.speech();
        if (state.trumpSuit != null && !state.trumpSuit.isEmpty()) {
            return new Card("6", state.trumpSuit).suitNameGenitiveRu();
        }
        return "нет";
    }

    private static String instrumental(Card card) {
        if (card == null) return "";
        // Uppercasing with Locale.ROOT makes "j" and "J" match; any other rank falls back to
        // rankNameRu.
        switch (card.rank.toUpperCase(Locale.ROOT)) {
            case "6": return "шестёркой";
            case "7": return "семёркой";
            case "8": return "восьмёркой";
            case "9": return "девяткой";
            case "10": return "десяткой";
            case "J": return "валетом";
            case "Q": return "дамой";
            case "K": return "королём";
            case "A": return "тузом";
            default: return card.rankNameRu();
        }
    }

    public static String countsSummary(GameState state) {
        if (state == null) return "";
        PlayerInfo opponent = state.opponent();
        // A missing opponent is counted as 0 cards.
        int opp = opponent != null ? opponent.handCount : 0;
        return "У соперника " + opp + " " + RuPlural.cards(opp)
            + ", в колоде " + state.deckCount + ".";
    }
}
