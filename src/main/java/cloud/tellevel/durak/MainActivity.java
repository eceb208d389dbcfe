/*
 * Lobby screen that collects a player name and room code, then opens a fresh GameClient connection
 * to create a room, create a bot game or join an existing room. Server callbacks arrive in
 * ClientListener; once a seat is assigned (onRoom), the room and token are saved through Prefs and
 * GameActivity is started. Prefs is the shared state across launches: the name, the saved seat,
 * voice hints, speech rate and accessibility mode. Text sizes and button heights are reapplied
 * from Prefs at startup and after the settings dialog closes.
 */
package cloud.tellevel.durak;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cloud.tellevel.durak.model.GameState;
import cloud.tellevel.durak.net.GameClient;
import cloud.tellevel.durak.ui.SpeechEngine;
import cloud.tellevel.durak.ui.TtsSpeechEngine;
import cloud.tellevel.durak.util.DialogA11y;
import cloud.tellevel.durak.util.Prefs;
import cloud.tellevel.durak.util.RoomCode;
import cloud.tellevel.durak.util.ServerError;
import cloud.tellevel.durak.util.SettingsDialog;
import cloud.tellevel.durak.util.Ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MainActivity extends AppCompatActivity {
  private EditText nameInput, roomInput;
  private TextView statusMain;
  private TextView labelName, labelRoom;
  private Button createBtn, botBtn, joinBtn, pasteBtn, rulesBtn, settingsBtn, voiceToggleBtn;
  /**
   * Created only when a voice confirmation is spoken, and released by a delayed shutdown on
   * voiceHandler or in onDestroy.
   */
  private SpeechEngine voiceSpeechEngine;
  private final Handler voiceHandler = new Handler(Looper.getMainLooper());

  /**
   * At most one lobby connection: ensureClient closes the previous one, and openGame and onStop
   * close and null it.
   */
  private GameClient client;
  /**
   * Only chooses which status text the listener shows; it is set by createBotGame and cleared on
   * disconnect, room assignment or server error.
   */
  private boolean botGame;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(R.layout.activity_main);
    Ui.applySystemBarInsets(findViewById(R.id.rootMain));
    nameInput = findViewById(R.id.nameInput);
    roomInput = findViewById(R.id.roomInput);
    statusMain = findViewById(R.id.statusMain);
    labelName = findViewById(R.id.labelName); labelRoom = findViewById(R.id.labelRoom);
    createBtn = findViewById(R.id.createBtn); botBtn = findViewById(R.id.botBtn); joinBtn = findViewById(R.id.joinBtn);
    pasteBtn = findViewById(R.id.pasteBtn); rulesBtn = findViewById(R.id.rulesBtn);
    settingsBtn = findViewById(R.id.settingsBtn); voiceToggleBtn = findViewById(R.id.voiceToggleBtn);
    nameInput.setText(Prefs.name(this));
    nameInput.setContentDescription(getString(R.string.cd_name_field));
    roomInput.setContentDescription(getString(R.string.cd_room_field));
    installRoomCodeInput();
    botBtn.setContentDescription(getString(R.string.cd_bot));

    installListeners(pasteBtn, rulesBtn, settingsBtn);
    updateVoiceToggle();
    applyScreenSizes();
    // The saved == null check makes a stored seat open the game only on a fresh launch, not each
    // time the activity is recreated from saved state.
    if (saved == null && Prefs.hasSeat(this)) openGame();
  }

  private void installListeners(Button paste, Button rules, Button settings) {
    createBtn.setOnClickListener(v -> createRoom());
    botBtn.setOnClickListener(v -> createBotGame());
    joinBtn.setOnClickListener(v -> joinRoom());
    paste.setOnClickListener(v -> pasteRoomCode());
    rules.setOnClickListener(v -> showRules());
    settings.setOnClickListener(v -> showSettings());
    voiceToggleBtn.setOnClickListener(v -> toggleVoiceHints());
  }

  /**
   * enabled is the old value, so !enabled is the new state; the confirmation is spoken only when
   * hints are being switched on.
   */
  private void toggleVoiceHints() {
    boolean enabled = Prefs.voiceHints(this);
    Prefs.setVoiceHints(this, !enabled);
    updateVoiceToggle();
    String state = getString(!enabled ? R.string.voice_on : R.string.voice_off);
    voiceToggleBtn.announceForAccessibility(state);
    if (!enabled) speakVoiceConfirmation(state);
  }

  private void updateVoiceToggle() {
    if (voiceToggleBtn == null) return;
    boolean enabled = Prefs.voiceHints(this);
    String label = getString(enabled ? R.string.voice_toggle_on : R.string.voice_toggle_off);
    voiceToggleBtn.setText(label);
    voiceToggleBtn.setContentDescription(label);
    voiceToggleBtn.setSelected(enabled);
  }

  private void speakVoiceConfirmation(String text) {
    try {
      if (voiceSpeechEngine == null) voiceSpeechEngine = new TtsSpeechEngine(this);
      voiceSpeechEngine.setRate(Prefs.speechRate(this));
      voiceSpeechEngine.speak(text, true);
      // Cancelling the pending shutdown first means repeated toggles restart the 6 s window
      // instead of stopping the engine mid-sentence.
      voiceHandler.removeCallbacksAndMessages(null);
      voiceHandler.postDelayed(this::shutdownVoiceEngine, 6000);
    } catch (Throwable ignored) { shutdownVoiceEngine(); }
  }

  private void shutdownVoiceEngine() {
    if (voiceSpeechEngine != null) { voiceSpeechEngine.shutdown(); voiceSpeechEngine = null; }
  }

  private void installRoomCodeInput() {
    roomInput.addTextChangedListener(new TextWatcher() {
      // setText below fires this watcher again; the flag stops that nested call from sanitizing a
      // second time and recursing.
      private boolean editing;
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s) {
        if (editing) return;
        String clean = RoomCode.sanitizeInput(s.toString());
        // Text is rewritten only when sanitizing changed it, so ordinary typing keeps its caret;
        // after a rewrite the caret moves to the end.
        if (!clean.contentEquals(s)) {
          editing = true;
          roomInput.setText(clean);
          roomInput.setSelection(clean.length());
          editing = false;
        }
        // The description is refreshed on every edit so a screen reader always reads the current
        // code.
        roomInput.setContentDescription(describeRoomInput(clean));
      }
    });
  }

  /**
   * Separating characters with commas makes a screen reader spell them one at a time; for example
   * "abc" becomes "a, b, c".
   */
  private String describeRoomInput(String code) {
    if (code == null || code.isEmpty()) return getString(R.string.cd_room_field);
    StringBuilder spaced = new StringBuilder();
    for (int i = 0; i < code.length(); i++) { if (i > 0) spaced.append(", "); spaced.append(code.charAt(i)); }
    return getString(R.string.cd_room_code, spaced.toString());
  }

  /**
   * A blank name falls back to the default string; a 20-character name is cut to its first 16
   * characters. The result is saved to Prefs as a side effect.
   */
  private String effectiveName() {
    String n = nameInput.getText().toString().trim();
    if (n.isEmpty()) n = getString(R.string.player_default);
    if (n.length() > 16) n = n.substring(0, 16);
    Prefs.setName(this, n);
    return n;
  }

  private void createRoom() { setStatus(getString(R.string.status_connecting)); ensureClient().createRoom(effectiveName()); }
  /**
   * botGame is set before the connection starts so that the first listener callbacks already show
   * the bot status text.
   */
  private void createBotGame() { botGame = true; setStatus(getString(R.string.status_bot_connecting)); ensureClient().createBotRoom(effectiveName()); }

  private void joinRoom() {
    String code = RoomCode.normalize(roomInput.getText().toString());
    // normalize returns null for invalid input; the field then shows an error, takes focus, and no
    // connection is opened.
    if (code == null) { roomInput.setError(getString(R.string.error_room_code)); roomInput.requestFocus(); return; }
    roomInput.setText(code);
    setStatus(getString(R.string.status_connecting));
    ensureClient().joinRoom(code, effectiveName());
  }

  /** Fresh connection for a new room or join, without auto-rejoin. */
  private GameClient ensureClient() {
    if (client != null) client.close();
    // Auto-rejoin is turned off because each lobby action asks the server for a new room or join.
    client = new GameClient(Prefs.serverUrl(this), new ClientListener(), false);
    client.setAutoRejoin(false);
    client.start();
    return client;
  }

  private void pasteRoomCode() {
    ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    if (cb == null || !cb.hasPrimaryClip()) { Toast.makeText(this, R.string.toast_clipboard_empty, Toast.LENGTH_SHORT).show(); return; }
    ClipData clip = cb.getPrimaryClip();
    if (clip == null || clip.getItemCount() == 0) { Toast.makeText(this, R.string.toast_clipboard_empty, Toast.LENGTH_SHORT).show(); return; }
    // coerceToText turns a non-text clip item into text; a null result is passed to normalize as
    // an empty string.
    CharSequence text = clip.getItemAt(0).coerceToText(this);
    String code = RoomCode.normalize(text == null ? "" : text.toString());
    if (code == null) { Toast.makeText(this, R.string.error_room_code, Toast.LENGTH_SHORT).show(); return; }
    roomInput.setText(code);
    roomInput.setSelection(code.length());
  }

  private void openGame() {
    // The lobby connection is released before switching screens so this activity keeps no socket
    // open behind the game.
    if (client != null) { client.close(); client = null; }
    startActivity(new Intent(this, GameActivity.class));
  }

  private void showRules() {
    TextView t = new TextView(this);
    // Converts 20 dp to pixels for the dialog padding.
    int pad = Math.round(20 * getResources().getDisplayMetrics().density);
    t.setPadding(pad, pad, pad, pad);
    t.setTextSize(Prefs.a11yMode(this) ? 18f : 15f);
    t.setLineSpacing(0f, 1.15f);
    t.setText(readRules());
    ScrollView scroll = new ScrollView(this); scroll.addView(t);
    DialogA11y.apply(this, new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.rules_title)
        .setView(scroll)
        .setPositiveButton(R.string.dialog_ok, null)
        .show());
  }

  private String readRules() {
    return getString(R.string.rules_text);
  }

  private void showSettings() {
    // After the dialog closes, sizes and the voice label are reapplied, since either preference
    // may have changed.
    SettingsDialog.show(this, () -> { applyScreenSizes(); updateVoiceToggle(); });
  }

  /**
   * Each widget gets a larger size in accessibility mode; for example botBtn uses 20 sp text with
   * a 64 dp minimum height, instead of 18 sp and 56 dp.
   */
  private void applyScreenSizes() {
    boolean a = Prefs.a11yMode(this);
    nameInput.setTextSize(a ? 20f : 17f); roomInput.setTextSize(a ? 28f : 24f);
    nameInput.setMinimumHeight(dp(a ? 56 : 52)); roomInput.setMinimumHeight(dp(56));
    statusMain.setTextSize(a ? sp(R.dimen.a11y_main_status_text_size) : 15f);
    labelName.setTextSize(a ? 16f : 13f); labelRoom.setTextSize(a ? 16f : 13f);
    applyButton(createBtn, a, 18, 16, 56); applyButton(botBtn, a, 20, 18, a ? 64 : 56); applyButton(joinBtn, a, 18, 16, 56);
    applyButton(pasteBtn, a, 18, 14, a ? 56 : 52);
    applyButton(rulesBtn, a, 18, 14, a ? 56 : 48); applyButton(settingsBtn, a, 18, 14, a ? 56 : 48);
    applyButton(voiceToggleBtn, a, 22, 18, a ? 64 : 56);
  }
  private void applyButton(Button b, boolean a11y, float a11ySize, float normalSize, int minHeightDp) {
    if (b == null) return; b.setTextSize(a11y ? a11ySize : normalSize); b.setMinimumHeight(dp(minHeightDp));
  }
  /**
   * setTextSize(float) reads its value as sp, so the dimension in pixels is divided by
   * scaledDensity to convert it back.
   */
  private float sp(int id) { return getResources().getDimension(id) / getResources().getDisplayMetrics().scaledDensity; }
  /**
   * For example, 56 dp at density 2.0 gives 112 px.
   */
  private int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }

  private void setStatus(String s) { statusMain.setText(s); }

  @Override protected void onResume() {
    super.onResume();
    // Prefs may have changed while another screen was in front, so the label is refreshed on each
    // return.
    updateVoiceToggle();
    if (!Prefs.hasSeat(this)) setStatus(getString(R.string.status_ready));
  }

  /**
   * The connection is dropped whenever the lobby leaves the foreground; the next button press
   * creates a new one through ensureClient.
   */
  @Override protected void onStop() { super.onStop(); if (client != null) { client.close(); client = null; } }

  @Override protected void onDestroy() {
    // The pending delayed shutdown is removed first so it cannot run after the engine has already
    // been released here.
    voiceHandler.removeCallbacksAndMessages(null);
    shutdownVoiceEngine();
    super.onDestroy();
  }

  private final class ClientListener implements GameClient.Listener {
    @Override public void onConnecting() { setStatus(getString(botGame ? R.string.status_bot_connecting : R.string.status_connecting)); }
    /**
     * For bot games the connecting text stays after the socket opens, because no room has been
     * assigned yet.
     */
    @Override public void onConnected() { setStatus(getString(botGame ? R.string.status_bot_connecting : R.string.status_connected)); }
    @Override public void onDisconnected(String reason) { botGame = false; setStatus(getString(R.string.status_no_server)); }
    @Override public void onRoom(String roomId, int yourSeat, String token) {
      botGame = false;
      Prefs.setSeat(MainActivity.this, roomId, token);
      // The seat is stored before openGame, so it is already in Prefs when GameActivity starts.
      openGame();
    }
    @Override public void onState(GameState st) {
      // Remember the seat when the snapshot carries a room and token.
      if (st != null && !st.room.isEmpty() && !st.token.isEmpty()) {
        Prefs.setSeat(MainActivity.this, st.room, st.token);
      }
    }
    /**
     * The server error is shown both in the status line and as a long toast.
     */
    @Override public void onServerError(String code, String message) {
      botGame = false;
      String text = ServerError.text(MainActivity.this, code, message);
      setStatus(text);
      Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
    }
  }
}
