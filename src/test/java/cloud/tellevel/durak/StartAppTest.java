/*
 * Finds the launcher activity through the package manager rather than naming it, and builds it
 * under Robolectric against a local GameServerStub seeded with 11. The test then follows a room
 * creation into the game screen. The Intent the lobby starts is handed to the built GameActivity,
 * and the seat is read back from Prefs.
 */
package cloud.tellevel.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cloud.tellevel.durak.stubs.GameServerStub;
import cloud.tellevel.durak.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: the manifest's launcher activity, pointed at the game server's
 * stand-in, creates a room and the game screen opens on its waiting room.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final GameServerStub server = new GameServerStub(11);

    @Before public void startServer() throws Exception {
        server.start();
        Prefs.setServerUrl(ctx, server.url());
    }

    @After public void stopServer() throws Exception {
        server.stop();
    }

    @Test public void launcherCreatesARoomAndOpensItsWaitingRoom() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // Resolves the launcher from the app's manifest; get(0) throws if no activity is declared
        // as the launcher.
        ResolveInfo launcher = ctx.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> start = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity lobby = Robolectric.buildActivity(start).setup().get();

        ((EditText) lobby.findViewById(R.id.nameInput)).setText("Аня");
        lobby.findViewById(R.id.createBtn).performClick();
        // peek only looks at the started Intent; the get on the next line takes it.
        Await.until("the seat", () -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent next = shadowOf(lobby).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Prefs.hasSeat(ctx));

        GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
        // The lobby panel appears once the game screen has its first state. The code it shows must
        // match the room saved by the lobby.
        Await.until("the waiting room", () -> game.findViewById(R.id.lobbyPanel).getVisibility() == View.VISIBLE);
        assertEquals(Prefs.room(ctx), ((TextView) game.findViewById(R.id.lobbyCode)).getText().toString());
        assertEquals(ctx.getString(R.string.lobby_hint_waiting), ((TextView) game.findViewById(R.id.lobbyHint)).getText().toString());
    }
}
