/*
 * Drives the lobby screen, MainActivity, under Robolectric against a local GameServerStub. The
 * server is started before each test and shut down after it, and the saved server URL points at
 * it, so the activity's network calls reach it. Each test builds a fresh activity through lobby(),
 * clicks its views and then checks on-screen text, toasts, dialogs, saved Prefs and the next
 * started activity. Outcomes that depend on the server are polled with Await.until rather than
 * asserted at once. texts() and openSettings() are static helpers that any test in the package can
 * call.
 */
package cloud.tellevel.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cloud.tellevel.durak.model.GameState;
import cloud.tellevel.durak.net.GameClient;
import cloud.tellevel.durak.stubs.GameServerStub;
import cloud.tellevel.durak.util.Prefs;

import java.util.concurrent.atomic.AtomicReference;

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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The fixed seed makes the server's random room codes, tokens and deals the same on every run.
     */
    private final GameServerStub server = new GameServerStub(7);

    @Before public void startServer() throws Exception {
        server.start();
        // url() reads the port the server is listening on, so start() has to run before the URL is
        // saved.
        Prefs.setServerUrl(ctx, server.url());
    }

    @After public void stopServer() throws Exception {
        server.stop();
    }

    private MainActivity lobby() {
        // setup() takes the activity through create, start and resume, so anything the lobby does
        // on opening has already happened when the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(View v) {
        // Throws ClassCastException if the view is not a TextView; Button and EditText both
        // qualify.
        return ((TextView) v).getText().toString();
    }

    /** Every text a view tree shows, one after another. */
    static String texts(View v) {
        // Walks the tree depth first: a view's own text comes before its children's, and each text
        // is followed by a newline. For example, a layout holding a title TextView and a Button
        // labelled OK gives "title\nOK\n".
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    @Test public void startShowsSavedNameAndReadyStatusAndReopensAStoredSeat() {
        Prefs.setName(ctx, "Аня");
        MainActivity a = lobby();
        assertEquals("Аня", text(a.findViewById(R.id.nameInput)));
        assertEquals(ctx.getString(R.string.status_ready), text(a.findViewById(R.id.statusMain)));
        // No seat is saved yet, so the first lobby stays where it is.
        assertNull(shadowOf(a).getNextStartedActivity());

        Prefs.setSeat(ctx, "2468", "token");
        // A second lobby, built after a seat is saved, starts GameActivity straight from setup.
        Intent next = shadowOf(lobby()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void roomCodeFieldKeepsCodeCharactersAndSpellsThem() {
        EditText room = lobby().findViewById(R.id.roomInput);
        // The field drops the letter, the dash, the spaces and the 0 and 1, keeping 2468. The
        // content description spells the digits one by one, separated by comma and space.
        room.setText("2a4-01 6 8");
        assertEquals("2468", room.getText().toString());
        assertEquals(ctx.getString(R.string.cd_room_code, "2, 4, 6, 8"), room.getContentDescription());
    }

    @Test public void pasteTakesOnlyAValidCode() {
        MainActivity a = lobby();
        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard has not been touched yet, so this first paste finds nothing.
        a.findViewById(R.id.pasteBtn).performClick();
        assertEquals(ctx.getString(R.string.toast_clipboard_empty), ShadowToast.getTextOfLatestToast());
        cb.setPrimaryClip(ClipData.newPlainText("code", "12"));
        a.findViewById(R.id.pasteBtn).performClick();
        // "12" is too short to be a code, so it is refused with a toast and not placed in the
        // field.
        assertEquals(ctx.getString(R.string.error_room_code), ShadowToast.getTextOfLatestToast());
        cb.setPrimaryClip(ClipData.newPlainText("code", "24 68"));
        a.findViewById(R.id.pasteBtn).performClick();
        // "24 68" is cleaned to 2468 before it goes into the field.
        assertEquals("2468", text(a.findViewById(R.id.roomInput)));
    }

    @Test public void rulesDialogShowsTheRules() {
        lobby().findViewById(R.id.rulesBtn).performClick();
        // Collects every text in the dialog window, so the check passes whichever views hold the
        // title and the body.
        String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.contains(ctx.getString(R.string.rules_title)));
        assertTrue(shown.contains(ctx.getString(R.string.rules_text)));
    }

    @Test public void settingsValidateSaveResetAndApplyAccessibleModeAtOnce() {
        // Voice hints start off here, so the later check shows that the accessibility switch turns
        // them on.
        Prefs.setVoiceHints(ctx, false);
        MainActivity a = lobby();
        EditText name = a.findViewById(R.id.nameInput);
        float before = name.getTextSize();
        AlertDialog d = openSettings(a);
        EditText url = d.findViewById(R.id.settingsUrl);

        url.setText("http://127.0.0.1:1/ws");
        // A plain http URL is refused: the dialog stays open and the error is set on the URL
        // field.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(d.isShowing());
        assertEquals(ctx.getString(R.string.settings_invalid), url.getError().toString());
        // The surrounding spaces are trimmed before the URL is validated and saved.
        url.setText(" wss://127.0.0.1:1/ws ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals("wss://127.0.0.1:1/ws", Prefs.serverUrl(ctx));

        d = openSettings(a);
        // The neutral button resets both the field and the saved URL to the build's default; the
        // test then uses the same dialog's switch.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(BuildConfig.DEFAULT_WS_URL, text(d.findViewById(R.id.settingsUrl)));
        assertEquals(BuildConfig.DEFAULT_WS_URL, Prefs.serverUrl(ctx));

        d.findViewById(R.id.settingsA11ySwitch).performClick();
        assertTrue(Prefs.a11yMode(ctx));
        assertTrue("voice hints come on with accessible mode", Prefs.voiceHints(ctx));
        // The name field's text size changes in the activity that is already open, without
        // rebuilding it.
        assertNotEquals(before, name.getTextSize(), 0.01f);
    }

    static AlertDialog openSettings(android.app.Activity a) {
        a.findViewById(a instanceof MainActivity ? R.id.settingsBtn : R.id.settingsGameBtn).performClick();
        // Runs the main looper's pending tasks so the dialog is created and shown before it is
        // looked up. The cast fails if the latest dialog is not an androidx AlertDialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void voiceToggleFlipsItsLabelAndSpeaksWhenSwitchedOn() {
        MainActivity a = lobby();
        Button toggle = a.findViewById(R.id.voiceToggleBtn);
        assertEquals(ctx.getString(R.string.voice_toggle_on), text(toggle));
        toggle.performClick();
        assertEquals(ctx.getString(R.string.voice_toggle_off), text(toggle));
        assertFalse(Prefs.voiceHints(ctx));
        toggle.performClick();
        assertEquals(ctx.getString(R.string.voice_toggle_on), text(toggle));
        // The system's speech service reports itself ready; the waiting confirmation is then spoken.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test calls the init listener itself with SUCCESS; the spoken confirmation is checked
        // only after that.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(ctx.getString(R.string.voice_on), shadowOf(tts).getLastSpokenText());
    }

    @Test public void joinSeatsTheSecondPlayerAndRejectsBadOrUnknownCodes() {
        // AtomicReference gives the listener lambda a mutable holder for the latest host state
        // that the test can read.
        AtomicReference<GameState> host = new AtomicReference<>();
        GameClient creator = new GameClient(server.url(), new GameClient.Listener() {
            @Override public void onState(GameState s) { host.set(s); }
        }, false);
        creator.start();
        // A separate client creates the room that the lobby will later join, so the room exists on
        // the same server.
        creator.createRoom("Аня");
        Await.until("the room", () -> host.get() != null);

        MainActivity a = lobby();
        EditText room = a.findViewById(R.id.roomInput);
        room.setText("24");
        a.findViewById(R.id.joinBtn).performClick();
        // A two-digit code is refused on the field itself, and the status line stays at ready.
        assertEquals(ctx.getString(R.string.error_room_code), room.getError().toString());
        assertEquals(ctx.getString(R.string.status_ready), text(a.findViewById(R.id.statusMain)));

        // Picks a code that differs from the host's room, so the join hits a room that does not
        // exist. The resulting error must appear both in the status line and as a toast.
        String unknown = host.get().room.equals("2222") ? "3333" : "2222";
        room.setText(unknown);
        a.findViewById(R.id.joinBtn).performClick();
        String noRoom = ctx.getString(R.string.err_no_room);
        Await.until("no_room", () -> noRoom.equals(text(a.findViewById(R.id.statusMain))));
        assertEquals(noRoom, ShadowToast.getTextOfLatestToast());

        room.setText(host.get().room);
        a.findViewById(R.id.joinBtn).performClick();
        // The host sees the guest in its next state. The lobby then saves the room and opens
        // GameActivity.
        Await.until("the guest seated", () -> host.get().players.size() == 2);
        assertEquals(host.get().room, Prefs.room(ctx));
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Closes the host's client before @After shuts the server down.
        creator.close();
    }

    @Test public void aMissingServerShowsNoServer() throws Exception {
        // The server is stopped before the lobby is built, so creating a room cannot connect and
        // the status line must change to the no-server text.
        server.stop();
        MainActivity a = lobby();
        a.findViewById(R.id.createBtn).performClick();
        String none = ctx.getString(R.string.status_no_server);
        Await.until("no server", () -> none.equals(text(a.findViewById(R.id.statusMain))));
    }
}
