/*
 * Keeps one game WebSocket open to a server URL, turns player actions into small JSON objects
 * keyed by "t", and turns incoming JSON into Listener callbacks, every one of them posted to the
 * main looper through dispatch. start or resume begins connecting and starts a periodic watchdog,
 * pause and close tear both down, and close is final. The socket field marks the one current
 * connection: callbacks from any other socket are ignored, and a closed or failed current socket
 * is cleared and a reconnect is scheduled with growing delays. After each open, a queued
 * create/join request is sent first, or else a rejoin with the stored room/token.
 */
package cloud.tellevel.durak.net;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import cloud.tellevel.durak.model.Card;
import cloud.tellevel.durak.model.GameState;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket-клиент игры.
 *
 * Возможности:
 * - явные статусы Connecting/Connected/Disconnected;
 * - backoff 1-2-4-8-15 сек;
 * - rejoin по seat-паре;
 * - авто-резюм seat после открытия сокета;
 * - keepalive через ping OkHttp;
 * - watchdog протухших messages;
 * - ответ pong на ping сервера.
 */
public final class GameClient extends WebSocketListener {

    /**
     * Every method has an empty default, so an implementation overrides only the callbacks it
     * needs; the client invokes all of them on the main thread.
     */
    public interface Listener {
        default void onConnecting() {}
        default void onConnected() {}
        default void onDisconnected(String reason) {}
        default void onState(GameState state) {}
        /** Seat/комната от сервера. */
        default void onRoom(String room, int seat, String token) {}
        default void onServerEvent(String kind, String text) {}
        default void onServerError(String code, String text) {}
    }

    /**
     * Reconnect delays indexed by attempt: attempt 0 waits 1 s, attempt 1 waits 2 s, and attempt 4
     * and every later one wait 15 s, because scheduleReconnect clamps the index to the last entry.
     */
    private static final long[] BACKOFF_MS = {1_000L, 2_000L, 4_000L, 8_000L, 15_000L};
    private static final long WATCHDOG_INTERVAL_MS = 10_000L;
    /**
     * The watchdog checks every 10 s against a 45 s limit, so a silent connection is dropped
     * somewhere between 45 and 55 s after its last message.
     */
    private static final long STALE_MESSAGE_MS = 45_000L;
    /**
     * After this long, an open connection counts as stable and the backoff resets, even if no
     * message has arrived.
     */
    private static final long STABLE_CONNECTION_MS = 3_000L;

    private final String url;
    private final Listener listener;
    private final boolean autoReconnect;
    private final OkHttpClient http;
    private final WebSocketFactory socketFactory;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set as soon as a connection is requested, before it opens; null means no connection exists
     * or is in progress, which connect, reconnectTask and scheduleReconnect all check.
     */
    private WebSocket socket;
    private boolean running;
    private boolean disposed;
    private boolean connected;
    private boolean openStable;
    /**
     * Grows by one per scheduled reconnect and returns to 0 on start, reconnectNow, the first
     * message after an open, or the 3 s stable timer.
     */
    private int attempt;
    private long lastMessageAt;
    /**
     * Counts opens, so a stable-mark task posted for an earlier connection does nothing on a later
     * one.
     */
    private int openGeneration;
    /**
     * A create or join request waiting for a socket; only the latest one is kept, and onOpen sends
     * it in place of the automatic rejoin.
     */
    private JSONObject pendingMessage;

    private final Runnable reconnectTask = new Runnable() {
        @Override public void run() {
            // Runs only if nothing has connected meanwhile, so a late timer cannot open a second
            // socket.
            if (running && socket == null) connect();
        }
    };

    private final Runnable watchdogTask = new Runnable() {
        @Override public void run() {
            if (disposed || !running) return;
            // closeSocket clears the socket before closing it, so the later onClosed for that
            // socket is ignored and this task has to schedule the reconnect itself.
            if (connected && SystemClock.elapsedRealtime() - lastMessageAt > STALE_MESSAGE_MS) {
                closeSocket(1_000, "stale");
                scheduleReconnect();
            }
            // Removing first keeps a single pending copy while the task reposts itself every 10 s.
            mainHandler.removeCallbacks(this);
            mainHandler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    private Runnable stableTask;
    private boolean autoRejoin = true;
    private String seatRoom = "";
    private String seatToken = "";

    public GameClient(String url, Listener listener) {
        this(url, listener, true);
    }

    public GameClient(String url, Listener listener, boolean autoReconnect) {
        this(url, listener, autoReconnect, null);
    }

    GameClient(String url, Listener listener, boolean autoReconnect, WebSocketFactory overrideFactory) {
        this.url = url;
        this.listener = listener;
        this.autoReconnect = autoReconnect;
        // A read timeout of 0 turns off OkHttp's read timeout, so a quiet socket stays open;
        // liveness comes from the 20 s pings and the watchdog.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                // Ping на уровне OkHttp.
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
        // Without an injected factory, sockets come from this OkHttpClient; the package-private
        // constructor lets a caller supply another factory.
        this.socketFactory = overrideFactory != null
                ? overrideFactory
                : (request, socketListener) -> http.newWebSocket(request, socketListener);
    }

    /** Сервер уже выдал пару room/token — сохраняем для авто-rejoin. */
    public synchronized void setSeat(String room, String token) {
        // Null becomes an empty string, which onOpen treats as having no seat, skipping the
        // automatic rejoin.
        this.seatRoom = room == null ? "" : room;
        this.seatToken = token == null ? "" : token;
    }

    public void setAutoRejoin(boolean enabled) { this.autoRejoin = enabled; }

    public boolean isConnected() { return connected; }

    public String getUrl() { return url; }

    /** Старт watchdog и первого подключения. */
    public void start() {
        // Once close has run, the client cannot be started again.
        if (disposed) return;
        running = true;
        attempt = 0;
        startWatchdog();
        // An existing socket is kept, so calling start twice opens only one connection.
        if (socket == null) connect();
    }

    public void resume() { start(); }

    public void pause() {
        running = false;
        mainHandler.removeCallbacks(reconnectTask);
        stopWatchdog();
        // The socket is cleared before closing, so no onDisconnected is reported and no reconnect
        // is scheduled for it.
        closeSocket(1_000, "pause");
    }

    public void reconnectNow() {
        if (disposed) return;
        running = true;
        mainHandler.removeCallbacks(reconnectTask);
        attempt = 0;
        // An open or still-connecting socket is kept as is; only an idle client connects here.
        if (connected || socket != null) return;
        connect();
        startWatchdog();
    }

    public void close() {
        // disposed stays true, so every later start, connect and socket callback returns early.
        disposed = true;
        running = false;
        pendingMessage = null;
        mainHandler.removeCallbacks(reconnectTask);
        stopWatchdog();
        closeSocket(1_000, "bye");
    }

    public void createRoom(String name) {
        JSONObject o = base("create");
        put(o, "name", normalizeName(name));
        // Goes through queueFirst so the request survives a socket that is not made yet or fails
        // to accept it.
        queueFirst(o);
    }

    public void createBotRoom(String name) {
        JSONObject o = base("create");
        put(o, "name", normalizeName(name));
        try { o.put("bot", true); } catch (JSONException ignore) {}
        queueFirst(o);
    }

    public void joinRoom(String code, String name) {
        JSONObject o = base("join");
        put(o, "room", code == null ? "" : code);
        put(o, "name", normalizeName(name));
        queueFirst(o);
    }

    public void rejoin(String code, String token) {
        // Without both a room and a token nothing is stored or sent.
        if (code == null || code.isEmpty() || token == null || token.isEmpty()) return;
        setSeat(code, token);
        JSONObject o = base("rejoin");
        put(o, "room", code);
        put(o, "token", token);
        // With no current socket nothing is sent, but the seat is stored, so onOpen can send the
        // rejoin when auto-rejoin is on.
        send(o);
    }

    public void startGame() { send(base("start")); }

    public void play(Card card) {
        if (card == null) return;
        JSONObject o = base("play");
        try {
            o.put("card", card.toJson());
        } catch (JSONException ignore) {
            // If the card cannot be written, no play message is sent at all.
            return;
        }
        send(o);
    }

    public void take()     { send(base("take")); }
    public void finish()   { send(base("finish")); }
    public void nextGame() { send(base("nextGame")); }
    public void leave()    { send(base("leave")); }
    public void pong()     { send(base("pong")); }

    /**
     * Trims and cuts to 16 UTF-16 chars; e.g. "  Alexander the Great " becomes "Alexander the Gr",
     * and null becomes "".
     */
    private static String normalizeName(String name) {
        String value = name == null ? "" : name.trim();
        if (value.length() > 16) value = value.substring(0, 16);
        return value;
    }

    /**
     * Every outgoing message carries its type under "t", the same key onMessage reads from
     * incoming messages.
     */
    private static JSONObject base(String type) {
        JSONObject o = new JSONObject();
        try { o.put("t", type); } catch (JSONException ignore) {}
        return o;
    }

    private static void put(JSONObject o, String key, String value) {
        try { o.put(key, value); } catch (JSONException ignore) {}
    }

    /**
     * Stores the message first, then clears it only if the current socket accepted it; otherwise
     * onOpen sends it on the next open.
     */
    private synchronized void queueFirst(JSONObject message) {
        pendingMessage = message;
        if (socket != null && send(message)) pendingMessage = null;
    }

    private boolean send(JSONObject message) {
        // Reads the field once so the check and the send use the same socket; false means not
        // sent, including when send throws a runtime exception.
        WebSocket current = socket;
        if (current == null) return false;
        try {
            return current.send(message.toString());
        } catch (RuntimeException ignore) {
            return false;
        }
    }

    private void connect() {
        // The socket check stops a second connection while one is open or in progress.
        if (disposed || !running || socket != null) return;
        dispatch(listener::onConnecting);
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            // A malformed URL is reported as a disconnect and no reconnect is scheduled, so the
            // client stays idle until start or reconnectNow.
            dispatch(() -> listener.onDisconnected("Неверный адрес сервера"));
            return;
        }
        // Callbacks from any WebSocket other than this field are treated as stale. The callbacks
        // hold the same lock, so one that comes at once waits until the field is set.
        synchronized (this) {
            socket = socketFactory.open(request, this);
        }
    }

    private void startWatchdog() {
        mainHandler.removeCallbacks(watchdogTask);
        mainHandler.postDelayed(watchdogTask, WATCHDOG_INTERVAL_MS);
    }

    private void stopWatchdog() {
        mainHandler.removeCallbacks(watchdogTask);
    }

    private void markStable() {
        // Called from onMessage on the first message after an open, so it both resets the backoff
        // and drops the pending 3 s timer.
        openStable = true;
        attempt = 0;
        cancelStableTask();
    }

    private void scheduleStableMark(int generation) {
        cancelStableTask();
        stableTask = new Runnable() {
            @Override public void run() {
                stableTask = null;
                // If another open has happened since, this task belongs to an older connection and
                // must not reset the backoff.
                if (disposed || !running || !connected || generation != openGeneration) return;
                openStable = true;
                attempt = 0;
            }
        };
        mainHandler.postDelayed(stableTask, STABLE_CONNECTION_MS);
    }

    private void cancelStableTask() {
        if (stableTask != null) {
            mainHandler.removeCallbacks(stableTask);
            stableTask = null;
        }
    }

    private void scheduleReconnect() {
        if (disposed || !running || !autoReconnect || socket != null) return;
        // Delay comes from the current attempt before it grows: attempts 0, 1, 2, 3, 4, 5 wait 1,
        // 2, 4, 8, 15, 15 s.
        long delay = BACKOFF_MS[Math.min(attempt, BACKOFF_MS.length - 1)];
        attempt++;
        mainHandler.removeCallbacks(reconnectTask);
        mainHandler.postDelayed(reconnectTask, delay);
    }

    /**
     * Clears all connection state before closing, so callbacks for the old socket fail the
     * identity check and report nothing.
     */
    private synchronized void closeSocket(int code, String reason) {
        WebSocket current = socket;
        socket = null;
        connected = false;
        openStable = false;
        cancelStableTask();
        if (current != null) {
            try { current.close(code, reason); } catch (RuntimeException ignore) {}
        }
    }

    private void dispatch(Runnable action) {
        mainHandler.post(action);
    }

    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {
        if (disposed) {
            webSocket.close(1_000, "bye");
            return;
        }
        if (webSocket != socket) {
            webSocket.close(1_000, "stale");
            return;
        }
        connected = true;
        openStable = false;
        openGeneration += 1;
        lastMessageAt = SystemClock.elapsedRealtime();
        // Backoff resets only after 3 s open or a first message, so a server that accepts and
        // drops at once keeps the delays growing.
        scheduleStableMark(openGeneration);
        dispatch(listener::onConnected);
        JSONObject pending = pendingMessage;
        pendingMessage = null;
        // Each open sends at most one of these: the pending request, or the stored-seat rejoin.
        if (pending != null) {
            webSocket.send(pending.toString());
        } else if (autoRejoin && !seatRoom.isEmpty() && !seatToken.isEmpty()) {
            JSONObject o = base("rejoin");
            put(o, "room", seatRoom);
            put(o, "token", seatToken);
            webSocket.send(o.toString());
        }
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        if (disposed || webSocket != socket) return;
        lastMessageAt = SystemClock.elapsedRealtime();
        // The first message proves the link works, so the backoff resets at once rather than after
        // 3 s.
        if (!openStable) markStable();
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }

        switch (message.optString("t", "")) {
            case "state":
                GameState st = GameState.fromJson(message);
                if (st == null) return;
                // A state or room message carrying both room and token updates the stored seat, so
                // later reconnects rejoin that seat.
                if (!st.room.isEmpty() && !st.token.isEmpty()) setSeat(st.room, st.token);
                dispatch(() -> listener.onState(st));
                break;
            case "room":
                String room = message.optString("room", "");
                String token = message.optString("token", "");
                int seat = message.optInt("you", 0);
                if (!room.isEmpty() && !token.isEmpty()) setSeat(room, token);
                dispatch(() -> listener.onRoom(room, seat, token));
                break;
            case "error":
                dispatch(() -> listener.onServerError(
                        message.optString("code", ""),
                        message.optString("text", "")));
                break;
            case "event":
                dispatch(() -> listener.onServerEvent(
                        message.optString("kind", ""),
                        message.optString("text", "")));
                break;
            case "ping":
                // Server pings are answered at once on the same socket, not through the main
                // thread.
                webSocket.send(base("pong").toString());
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        // Only the current socket's close is reported and triggers a reconnect.
        if (disposed || webSocket != socket) return;
        socket = null;
        connected = false;
        openStable = false;
        cancelStableTask();
        dispatch(() -> listener.onDisconnected(reason));
        scheduleReconnect();
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable error, Response response) {
        if (disposed || webSocket != socket) return;
        socket = null;
        connected = false;
        openStable = false;
        cancelStableTask();
        // getMessage may return null, and that value is passed to the listener unchanged.
        String reason = error.getMessage();
        dispatch(() -> listener.onDisconnected(reason));
        scheduleReconnect();
    }

    interface WebSocketFactory {
        WebSocket open(Request request, WebSocketListener listener);
    }
}
