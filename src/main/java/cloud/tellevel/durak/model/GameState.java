/*
 * Holds one immutable snapshot of a card game decoded from a JSON object, seen from seat you.
 * fromJson fills a private Builder whose initialisers supply the defaults for missing keys. The
 * constructor then wraps the Builder's lists as unmodifiable views. Seat fields such as you, turn,
 * winner and loser are player indices, which the query methods compare with you or use to index
 * players. Malformed array entries are dropped rather than failing the whole parse.
 */
package cloud.tellevel.durak.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameState {
    public static final String PHASE_WAITING = "waiting";
    public static final String PHASE_PLAYING = "playing";
    public static final String PHASE_GAME_END = "gameEnd";
    public static final String NEED_ATTACK = "attack";
    public static final String NEED_DEFEND = "defend";
    public static final String NEED_ADD = "add";
    public static final String NEED_OVER = "over";
    public static final String NEED_NONE = "none";

    public final String room;
    public final String phase;
    public final String token;
    public final int you;
    public final List<PlayerInfo> players;
    public final List<Card> hand;
    public final List<TablePair> table;
    public final int deckCount;
    public final String trumpSuit;
    public final Card trumpCard;
    public final int attacker;
    public final int defender;
    public final String need;
    public final int turn;
    public final List<Integer> canPlay;
    public final boolean canFinish;
    public final boolean canTake;
    public final int tableLimit;
    public final int discardCount;
    public final Integer winner;
    public final Integer loser;
    public final boolean canStart;
    public final String lastEvent;
    public final List<String> log;

    /**
     * The lists are wrapped, not copied. They stay fixed because the Builder is private and local
     * to fromJson.
     */
    private GameState(Builder builder) {
        room = builder.room;
        phase = builder.phase;
        token = builder.token;
        you = builder.you;
        players = Collections.unmodifiableList(builder.players);
        hand = Collections.unmodifiableList(builder.hand);
        table = Collections.unmodifiableList(builder.table);
        deckCount = builder.deckCount;
        trumpSuit = builder.trumpSuit;
        trumpCard = builder.trumpCard;
        attacker = builder.attacker;
        defender = builder.defender;
        need = builder.need;
        turn = builder.turn;
        canPlay = Collections.unmodifiableList(builder.canPlay);
        canFinish = builder.canFinish;
        canTake = builder.canTake;
        tableLimit = builder.tableLimit;
        discardCount = builder.discardCount;
        winner = builder.winner;
        loser = builder.loser;
        canStart = builder.canStart;
        lastEvent = builder.lastEvent;
        log = Collections.unmodifiableList(builder.log);
    }

    /**
     * Any parse failure, including text that is not a JSON object, returns null, the same as null
     * or empty input.
     */
    public static GameState fromJson(String json) {
        if (json == null || json.isEmpty()) return null;
        try {
            return fromJson(new JSONObject(json));
        } catch (Exception ignored) {
            return null;
        }
    }

    public static GameState fromJson(JSONObject o) {
        if (o == null) return null;
        Builder b = new Builder();
        b.room = o.optString("room", "");
        b.phase = o.optString("phase", "");
        b.token = o.optString("token", "");
        b.you = o.optInt("you", 0);

        // Entries that PlayerInfo.fromJson rejects are skipped, so list positions can shift
        // relative to the JSON array and no longer match seat numbers.
        JSONArray players = o.optJSONArray("players");
        if (players != null) {
            for (int i = 0; i < players.length(); i++) {
                PlayerInfo player = PlayerInfo.fromJson(players.optJSONObject(i));
                if (player != null) b.players.add(player);
            }
        }

        JSONArray hand = o.optJSONArray("hand");
        if (hand != null) {
            for (int i = 0; i < hand.length(); i++) {
                Card card = Card.fromJson(hand.optJSONObject(i));
                if (card != null) b.hand.add(card);
            }
        }

        // TablePair.fromJson rejects pairs without a valid attack card, and those are skipped.
        JSONArray table = o.optJSONArray("table");
        if (table != null) {
            for (int i = 0; i < table.length(); i++) {
                TablePair pair = TablePair.fromJson(table.optJSONObject(i));
                if (pair != null) b.table.add(pair);
            }
        }

        b.deckCount = o.optInt("deckCount", 0);
        b.trumpSuit = o.optString("trumpSuit", "");
        b.trumpCard = Card.fromJson(o.optJSONObject("trumpCard"));
        b.attacker = o.optInt("attacker", 0);
        b.defender = o.optInt("defender", 0);
        // These defaults match the Builder: need is "none" and turn is -1, so a missing turn never
        // equals a valid seat in isMyTurn.
        b.need = o.optString("need", "none");
        b.turn = o.optInt("turn", -1);

        // hand must be parsed before this loop, because an index is kept only if it falls inside
        // hand. With three cards, [0, 2, 5, -1] becomes [0, 2].
        JSONArray canPlay = o.optJSONArray("canPlay");
        if (canPlay != null) {
            for (int i = 0; i < canPlay.length(); i++) {
                int index = canPlay.optInt(i, -1);
                if (index >= 0 && index < b.hand.size()) b.canPlay.add(index);
            }
        }

        b.canFinish = o.optBoolean("canFinish", false);
        b.canTake = o.optBoolean("canTake", false);
        b.tableLimit = o.optInt("tableLimit", 6);
        b.discardCount = o.optInt("discardCount", 0);
        // winner and loser stay null when absent or JSON null, so isWinner and isLoser can tell
        // "no result" apart from seat 0.
        b.winner = optNullableInt(o, "winner");
        b.loser = optNullableInt(o, "loser");
        b.canStart = o.optBoolean("canStart", false);
        b.lastEvent = o.optString("lastEvent", "");

        JSONArray log = o.optJSONArray("log");
        if (log != null) {
            for (int i = 0; i < log.length(); i++) {
                String line = log.optString(i, "");
                // Empty entries are dropped, so log positions may not match the JSON array.
                if (!line.isEmpty()) b.log.add(line);
            }
        }

        return new GameState(b);
    }

    /**
     * Returns null for a missing or JSON-null key. Otherwise it uses optInt, which yields 0 when
     * the value is not numeric.
     */
    private static Integer optNullableInt(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) return null;
        return o.optInt(key, 0);
    }

    /**
     * Legality comes only from the parsed canPlay list; nothing here checks game rules.
     */
    public boolean isLegal(int handIndex) {
        return canPlay.contains(handIndex);
    }

    public boolean isMyTurn() {
        return turn == you;
    }

    public PlayerInfo me() {
        return you >= 0 && you < players.size() ? players.get(you) : null;
    }

    public PlayerInfo opponent() {
        int seat = opponentSeat();
        return seat >= 0 && seat < players.size() ? players.get(seat) : null;
    }

    /**
     * Assumes two seats: seat 0 maps to 1, and every other seat, including 1, maps to 0.
     */
    public int opponentSeat() {
        return you == 0 ? 1 : 0;
    }

    public boolean isWinner() {
        return winner != null && winner == you;
    }

    public boolean isLoser() {
        return loser != null && loser == you;
    }

    public boolean isHost() {
        return you == 0;
    }

    public boolean isWaiting() {
        return PHASE_WAITING.equals(phase);
    }

    public boolean isPlaying() {
        return PHASE_PLAYING.equals(phase);
    }

    public boolean isGameEnd() {
        // Either field alone ends the game: phase "gameEnd" or need "over".
        return PHASE_GAME_END.equals(phase) || NEED_OVER.equals(need);
    }

    public List<String> tailLog(int count) {
        if (count <= 0 || log.isEmpty()) return Collections.emptyList();
        int from = Math.max(0, log.size() - count);
        return new ArrayList<>(log.subList(from, log.size()));
    }

    /**
     * A mutable holder used only inside fromJson; its initialisers define the defaults for fields
     * the JSON leaves out.
     */
    private static final class Builder {
        String room = "";
        String phase = "";
        String token = "";
        int you = 0;
        final List<PlayerInfo> players = new ArrayList<>();
        final List<Card> hand = new ArrayList<>();
        final List<TablePair> table = new ArrayList<>();
        int deckCount;
        String trumpSuit = "";
        Card trumpCard;
        int attacker;
        int defender;
        String need = "none";
        int turn = -1;
        final List<Integer> canPlay = new ArrayList<>();
        boolean canFinish;
        boolean canTake;
        int tableLimit = 6;
        int discardCount;
        Integer winner;
        Integer loser;
        boolean canStart;
        String lastEvent = "";
        final List<String> log = new ArrayList<>();
    }
}
