/*
 * Runs GameClient directly against a local GameServerStub. Every listener callback is recorded as
 * a short string in events, and each GameState is also kept in states, so tests can check the
 * order of callbacks as well as the data. @After closes the client and then the server, so each
 * test has to assign client.
 */
package cloud.tellevel.durak.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloud.tellevel.durak.model.GameState;
import cloud.tellevel.durak.stubs.GameServerStub;
import cloud.tellevel.durak.util.RoomCode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameClientTest {
    private final GameServerStub server = new GameServerStub(3);
    private final List<String> events = new ArrayList<>();
    private final List<GameState> states = new ArrayList<>();
    private final GameClient.Listener listener = new GameClient.Listener() {
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onDisconnected(String reason) { events.add("disconnected"); }
        @Override public void onRoom(String room, int seat, String token) { events.add("room " + room + " " + seat); }
        @Override public void onState(GameState state) { events.add("state"); states.add(state); }
        @Override public void onServerError(String code, String text) { events.add("error " + code); }
    };
    private GameClient client;

    @Before public void startServer() throws Exception {
        server.start();
    }

    @After public void stop() throws Exception {
        client.close();
        server.stop();
    }

    private static void await(BooleanSupplier condition) {
        cloud.tellevel.durak.Await.until("the client", condition);
    }

    @Test public void createIsAnsweredWithRoomThenState() {
        client = new GameClient(server.url(), listener, false);
        client.start();
        // The padded name is trimmed before it reaches the server, which shows up as "Аня" in the
        // state.
        client.createRoom("  Аня  ");
        await(() -> !states.isEmpty());
        GameState s = states.get(0);
        assertTrue(RoomCode.isValid(s.room));
        // Exactly these three callbacks, in this order, arrive before the first state: the
        // connection, the room with seat 0, then the state.
        assertEquals(List.of("connected", "room " + s.room + " 0", "state"), events);
        assertTrue(s.isWaiting());
        assertEquals("Аня", s.me().name);
    }

    @Test public void theStoredSeatIsRejoinedAfterTheSocketDrops() throws Exception {
        // This constructor, without the third argument, reconnects after a drop; the other tests
        // pass false.
        client = new GameClient(server.url(), listener);
        client.start();
        client.createRoom("Аня");
        await(() -> !states.isEmpty());
        String room = states.get(0).room;

        // The server keeps its rooms across the drop, so a rejoin can find the seat again.
        server.dropConnections();
        await(() -> events.contains("disconnected"));
        // The first retry comes after a second of back-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> states.size() == 2);
        assertEquals(room, states.get(1).room);
        // Same room and still one player, so the client took back its old seat instead of creating
        // a new room.
        assertEquals(1, states.get(1).players.size());
    }

    @Test public void anOpenThatComesBeforeConnectReturnsIsKept() {
        List<String> sent = new ArrayList<>();
        WebSocket fake = new WebSocket() {
            @Override public Request request() { return null; }
            @Override public long queueSize() { return 0; }
            @Override public boolean send(String text) { sent.add(text); return true; }
            @Override public boolean send(ByteString bytes) { return false; }
            @Override public boolean close(int code, String reason) { sent.add("close " + reason); return true; }
            @Override public void cancel() { }
        };
        // The socket opens on another thread while connect() is still storing it.
        client = new GameClient(server.url(), listener, false, (request, socketListener) -> {
            Thread open = new Thread(() -> socketListener.onOpen(fake, null));
            open.start();
            try {
                open.join(300);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            return fake;
        });
        // createRoom runs before start(), so the request must be held until the socket opens.
        client.createRoom("Аня");
        client.start();
        await(() -> events.contains("connected"));
        await(() -> !sent.isEmpty());
        // Only the create message is sent: no close and no duplicate.
        assertEquals(List.of("{\"t\":\"create\",\"name\":\"Аня\"}"), sent);
    }

    @Test public void serverErrorsReachTheListener() {
        client = new GameClient(server.url(), listener, false);
        client.start();
        // No room was created on this server, so the join is answered with the no_room error. Its
        // code must reach onServerError.
        client.joinRoom("9999", "Аня");
        await(() -> events.contains("error no_room"));
    }
}
