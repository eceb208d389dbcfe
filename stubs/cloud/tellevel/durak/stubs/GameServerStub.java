// Stand-in for the game's server (it can't be had here): a small two-player Durak server on
// 127.0.0.1 that speaks the client's WebSocket protocol, built on OkHttp's MockWebServer.
package cloud.tellevel.durak.stubs;

import cloud.tellevel.durak.model.Card;
import cloud.tellevel.durak.util.RoomCode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServerStub {
    private static final String[] RANKS = {"6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    private static final String SUITS = "hdsc";
    private static final int HAND = 6;
    private static final int TABLE_LIMIT = 6;

    private final Random random;
    private final Map<String, Room> rooms = new HashMap<>();
    private MockWebServer server;

    public GameServerStub(long seed) {
        random = new Random(seed);
    }

    public void start() throws IOException {
        // An explicit port makes MockWebServer listen with SO_REUSEADDR, so a drop can rebind it.
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        listen(port);
    }

    private void listen(int port) throws IOException {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Connection());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/durak/ws";
    }

    /** Cuts every open socket, as a lost network would, and listens again on the same port; rooms stay. */
    public void dropConnections() throws IOException {
        int port = server.getPort();
        server.shutdown();
        listen(port);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    private static final class Seat {
        final String name;
        final String token;
        final boolean bot;
        /** The seat's open connection, null while it is offline. */
        Connection conn;
        int wins;
        final List<Card> hand = new ArrayList<>();

        Seat(String name, String token, boolean bot) {
            this.name = name;
            this.token = token;
            this.bot = bot;
        }
    }

    private static final class Room {
        final String code;
        final Seat[] seats = new Seat[2];
        String phase = "waiting";
        final List<Card> deck = new ArrayList<>();
        final List<Card[]> table = new ArrayList<>();
        Card trump;
        int attacker;
        int discard;
        Integer winner;
        Integer loser;
        String lastEvent = "";
        final List<String> log = new ArrayList<>();

        Room(String code) {
            this.code = code;
        }

        int defender() {
            return 1 - attacker;
        }

        int unbeaten() {
            int n = 0;
            for (Card[] pair : table) if (pair[1] == null) n++;
            return n;
        }

        /** The seat that has to act now, or -1 outside play. */
        int turn() {
            if (!"playing".equals(phase)) return -1;
            return unbeaten() > 0 ? defender() : attacker;
        }

        void event(String text) {
            lastEvent = text;
            log.add(text);
        }
    }

    /** One client socket: the seat it holds, if any. */
    private final class Connection extends WebSocketListener {
        WebSocket socket;
        Room room;
        int seat = -1;

        @Override public void onOpen(WebSocket socket, Response response) {
            synchronized (GameServerStub.this) {
                this.socket = socket;
            }
        }

        @Override public void onMessage(WebSocket socket, String text) {
            synchronized (GameServerStub.this) {
                try {
                    handle(this, new JSONObject(text));
                } catch (JSONException e) {
                    send(this, "error", "code", "bad_type");
                }
            }
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            gone();
        }

        @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            synchronized (GameServerStub.this) {
                // A closed socket only marks its seat offline; the seat stays for a rejoin.
                if (room != null && room.seats[seat] != null && room.seats[seat].conn == this) {
                    room.seats[seat].conn = null;
                    broadcast(room);
                }
            }
        }
    }

    private void handle(Connection c, JSONObject m) throws JSONException {
        String type = m.optString("t");
        switch (type) {
            case "create": {
                String code;
                do {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < RoomCode.LENGTH; i++) b.append(RoomCode.ALPHABET.charAt(random.nextInt(RoomCode.ALPHABET.length())));
                    code = b.toString();
                } while (rooms.containsKey(code));
                Room room = new Room(code);
                rooms.put(code, room);
                seat(c, room, 0, m.optString("name"));
                if (m.optBoolean("bot")) {
                    room.seats[1] = new Seat("Бот", token(), true);
                    room.event("Бот за столом");
                }
                broadcast(room);
                return;
            }
            case "join": {
                String code = RoomCode.normalize(m.optString("room"));
                Room room = code == null ? null : rooms.get(code);
                if (code == null) send(c, "error", "code", "bad_room");
                else if (room == null) send(c, "error", "code", "no_room");
                else if (!"waiting".equals(room.phase)) send(c, "error", "code", "game_started");
                else if (room.seats[1] != null) send(c, "error", "code", "room_full");
                else {
                    seat(c, room, 1, m.optString("name"));
                    broadcast(room);
                }
                return;
            }
            case "rejoin": {
                Room room = rooms.get(m.optString("room"));
                int seat = -1;
                for (int i = 0; room != null && i < 2; i++) {
                    if (room.seats[i] != null && room.seats[i].token.equals(m.optString("token"))) seat = i;
                }
                if (seat < 0) { send(c, "error", "code", "no_room"); return; }
                c.room = room;
                c.seat = seat;
                room.seats[seat].conn = c;
                broadcast(room);
                return;
            }
            case "pong":
                return;
            default:
                break;
        }
        if (!type.matches("start|play|take|finish|nextGame|leave")) { send(c, "error", "code", "bad_type"); return; }
        Room room = c.room;
        if (room == null) { send(c, "error", "code", "no_room"); return; }
        int me = c.seat;
        Seat seat = room.seats[me];
        switch (type) {
            case "start":
                if (me != 0 || room.seats[1] == null || !"waiting".equals(room.phase)) { send(c, "error", "code", "not_your_turn"); return; }
                deal(room);
                break;
            case "nextGame":
                if (!"gameEnd".equals(room.phase)) { send(c, "error", "code", "not_your_turn"); return; }
                deal(room);
                break;
            case "leave":
                room.seats[me] = null;
                c.room = null;
                room.event(seat.name + " вышел(а) из комнаты");
                if (me == 0 && room.seats[1] != null && !room.seats[1].bot) {
                    // The guest becomes the host; its connection follows the seat.
                    room.seats[0] = room.seats[1];
                    room.seats[1] = null;
                    if (room.seats[0].conn != null) room.seats[0].conn.seat = 0;
                }
                if (room.seats[0] == null || room.seats[0].bot) { rooms.remove(room.code); return; }
                room.phase = "waiting";
                room.table.clear();
                room.seats[0].hand.clear();
                if (room.seats[0].conn != null) send(room.seats[0].conn, "event", "kind", "left", "text", room.lastEvent);
                break;
            default:
                if (!move(room, me, type, m)) return;
                break;
        }
        botMoves(room);
        broadcast(room);
    }

    private void seat(Connection c, Room room, int index, String name) throws JSONException {
        Seat seat = new Seat(name.isEmpty() ? "Игрок" : name, token(), false);
        seat.conn = c;
        room.seats[index] = seat;
        c.room = room;
        c.seat = index;
        room.event(seat.name + " за столом");
        send(c, "room", "room", room.code, "token", seat.token, "you", index);
    }

    /** Sends {"t": type, key: value, ...}; an error goes out with an empty text. */
    private static void send(Connection c, String type, Object... fields) {
        try {
            JSONObject o = new JSONObject().put("t", type);
            for (int i = 0; i < fields.length; i += 2) o.put((String) fields[i], fields[i + 1]);
            if ("error".equals(type)) o.put("text", "");
            c.socket.send(o.toString());
        } catch (JSONException ignored) {
        }
    }

    private String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private void deal(Room room) {
        room.deck.clear();
        for (char s : SUITS.toCharArray()) for (String r : RANKS) room.deck.add(new Card(r, String.valueOf(s)));
        Collections.shuffle(room.deck, random);
        room.trump = room.deck.get(room.deck.size() - 1);
        room.table.clear();
        room.discard = 0;
        room.winner = null;
        room.loser = null;
        room.attacker = 0;
        room.phase = "playing";
        for (Seat s : room.seats) s.hand.clear();
        refill(room);
        room.event("Раздача, козырь " + room.trump.suitGlyph());
    }

    /** Hands are topped up to six from the deck, the attacker first. */
    private void refill(Room room) {
        for (int i : new int[] {room.attacker, room.defender()}) {
            List<Card> hand = room.seats[i].hand;
            while (hand.size() < HAND && !room.deck.isEmpty()) hand.add(room.deck.remove(0));
        }
    }

    /** Hand indexes the seat may play now. */
    private List<Integer> playable(Room room, int seat) {
        List<Integer> out = new ArrayList<>();
        if (room.turn() != seat) return out;
        List<Card> hand = room.seats[seat].hand;
        for (int i = 0; i < hand.size(); i++) {
            Card card = hand.get(i);
            if (seat == room.defender()) {
                if (card.canBeat(oldestUnbeaten(room), room.trump.suit)) out.add(i);
            } else if (room.table.isEmpty()) {
                out.add(i);
            } else if (room.table.size() < TABLE_LIMIT && room.seats[room.defender()].hand.size() > room.unbeaten()) {
                for (Card[] pair : room.table) {
                    if (pair[0].rank.equals(card.rank) || (pair[1] != null && pair[1].rank.equals(card.rank))) { out.add(i); break; }
                }
            }
        }
        return out;
    }

    private static Card oldestUnbeaten(Room room) {
        for (Card[] pair : room.table) if (pair[1] == null) return pair[0];
        return null;
    }

    private boolean canTake(Room room, int seat) {
        return "playing".equals(room.phase) && seat == room.defender() && room.unbeaten() > 0;
    }

    private boolean canFinish(Room room, int seat) {
        return "playing".equals(room.phase) && seat == room.attacker && !room.table.isEmpty() && room.unbeaten() == 0;
    }

    /** Play, take or finish; false (with the error sent) when the move is not allowed. */
    private boolean move(Room room, int seat, String type, JSONObject m) {
        Seat player = room.seats[seat];
        if (room.turn() != seat) { fail(player, "not_your_turn"); return false; }
        if ("play".equals(type)) {
            Card card = Card.fromJson(m.optJSONObject("card"));
            int index = player.hand.indexOf(card);
            if (index < 0 || !playable(room, seat).contains(index)) { fail(player, "illegal_move"); return false; }
            player.hand.remove(index);
            if (seat == room.attacker) {
                room.table.add(new Card[] {card, null});
                room.event(player.name + " ходит " + card.label());
            } else {
                for (Card[] pair : room.table) if (pair[1] == null) { pair[1] = card; break; }
                room.event(player.name + " бьёт " + card.label());
            }
            return true;
        }
        if ("take".equals(type) && canTake(room, seat)) {
            for (Card[] pair : room.table) for (Card c : pair) if (c != null) player.hand.add(c);
            room.table.clear();
            room.event(player.name + " взял(а) карты");
            refill(room);
        } else if ("finish".equals(type) && canFinish(room, seat)) {
            room.discard += room.table.size() * 2;
            room.table.clear();
            room.event("Бито");
            refill(room);
            room.attacker = room.defender();
        } else {
            fail(player, "illegal_move");
            return false;
        }
        if (room.deck.isEmpty() && (room.seats[0].hand.isEmpty() || room.seats[1].hand.isEmpty())) {
            boolean out0 = room.seats[0].hand.isEmpty(), out1 = room.seats[1].hand.isEmpty();
            room.phase = "gameEnd";
            if (out0 != out1) {
                room.winner = out0 ? 0 : 1;
                room.loser = 1 - room.winner;
                room.seats[room.winner].wins++;
                room.event(room.seats[room.loser].name + " остаётся дураком");
            } else {
                room.event("Ничья");
            }
        }
        return true;
    }

    /** The bot plays its lowest playable card, takes when it cannot beat, says бито when it cannot add. */
    private void botMoves(Room room) {
        int bot = room.seats[1] != null && room.seats[1].bot ? 1 : -1;
        while (bot >= 0 && room.turn() == bot) {
            List<Integer> options = playable(room, bot);
            List<Card> hand = room.seats[bot].hand;
            int best = -1;
            for (int i : options) {
                if (best < 0 || weight(room, hand.get(i)) < weight(room, hand.get(best))) best = i;
            }
            JSONObject play = new JSONObject();
            try {
                if (best >= 0) play.put("card", hand.get(best).toJson());
            } catch (JSONException ignored) {
            }
            String type = best >= 0 ? "play" : bot == room.defender() ? "take" : "finish";
            if (!move(room, bot, type, play)) return;
        }
    }

    private static int weight(Room room, Card card) {
        return card.value() + (card.suit.equals(room.trump.suit) ? 100 : 0);
    }

    private static void fail(Seat seat, String code) {
        if (seat.conn != null) send(seat.conn, "error", "code", code);
    }

    private void broadcast(Room room) {
        for (int i = 0; i < 2; i++) {
            Seat seat = room.seats[i];
            if (seat == null || seat.conn == null) continue;
            try {
                seat.conn.socket.send(state(room, i).toString());
            } catch (JSONException ignored) {
            }
        }
    }

    private JSONObject state(Room room, int you) throws JSONException {
        boolean playing = "playing".equals(room.phase);
        JSONArray players = new JSONArray();
        for (Seat s : room.seats) {
            if (s == null) continue;
            players.put(new JSONObject().put("name", s.name).put("connected", s.bot || s.conn != null)
                    .put("handCount", s.hand.size()).put("wins", s.wins));
        }
        JSONArray hand = new JSONArray();
        for (Card c : room.seats[you].hand) hand.put(c.toJson());
        JSONArray table = new JSONArray();
        for (Card[] pair : room.table) {
            table.put(new JSONObject().put("attack", pair[0].toJson()).put("beat", pair[1] == null ? JSONObject.NULL : pair[1].toJson()));
        }
        String need = "none";
        if ("gameEnd".equals(room.phase)) need = "over";
        else if (playing && room.turn() == you) need = you == room.defender() ? "defend" : room.table.isEmpty() ? "attack" : "add";
        JSONObject o = new JSONObject()
                .put("t", "state").put("room", room.code).put("phase", room.phase)
                .put("token", room.seats[you].token).put("you", you)
                .put("players", players).put("hand", hand).put("table", table)
                .put("deckCount", room.deck.size())
                .put("trumpSuit", room.trump == null ? "" : room.trump.suit)
                .put("trumpCard", room.trump == null ? JSONObject.NULL : room.trump.toJson())
                .put("attacker", room.attacker).put("defender", room.defender())
                .put("need", need).put("turn", room.turn())
                .put("canPlay", new JSONArray(playable(room, you)))
                .put("canFinish", canFinish(room, you)).put("canTake", canTake(room, you))
                .put("tableLimit", TABLE_LIMIT).put("discardCount", room.discard)
                .put("winner", room.winner == null ? JSONObject.NULL : room.winner)
                .put("loser", room.loser == null ? JSONObject.NULL : room.loser)
                .put("canStart", you == 0 && "waiting".equals(room.phase) && room.seats[1] != null)
                .put("lastEvent", room.lastEvent)
                .put("log", new JSONArray(room.log));
        return o;
    }
}
