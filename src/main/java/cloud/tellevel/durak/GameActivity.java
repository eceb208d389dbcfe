/*
 * Runs one seat's game screen. It reads the stored server URL and seat from Prefs and builds a
 * GameClient, whose ClientListener receives each new GameState; render() then redraws every panel
 * from that snapshot. Taps on cards and buttons go straight to client commands, and their effect
 * shows only when a later state arrives, so the screen never changes the game locally. The
 * narrator is given the speech engine and a sink that announces through the root view, and it
 * speaks turn prompts, server events and tapped rows. The client is started in onStart, paused in
 * onStop and closed in onDestroy, and leaving or a rejected seat clears the stored seat.
 */
package cloud.tellevel.durak;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cloud.tellevel.durak.model.Card;
import cloud.tellevel.durak.model.GameState;
import cloud.tellevel.durak.model.PlayerInfo;
import cloud.tellevel.durak.model.TablePair;
import cloud.tellevel.durak.net.GameClient;
import cloud.tellevel.durak.ui.A11yTableView;
import cloud.tellevel.durak.ui.AccessibleHandView;
import cloud.tellevel.durak.ui.CardView;
import cloud.tellevel.durak.ui.FlowLayout;
import cloud.tellevel.durak.ui.HandView;
import cloud.tellevel.durak.ui.Narrator;
import cloud.tellevel.durak.ui.NarratorText;
import cloud.tellevel.durak.ui.PairView;
import cloud.tellevel.durak.ui.SpeechEngine;
import cloud.tellevel.durak.ui.StatusText;
import cloud.tellevel.durak.ui.TtsSpeechEngine;
import cloud.tellevel.durak.ui.UiState;
import cloud.tellevel.durak.util.DialogA11y;
import cloud.tellevel.durak.util.Prefs;
import cloud.tellevel.durak.util.ServerError;
import cloud.tellevel.durak.util.SettingsDialog;
import cloud.tellevel.durak.util.Ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** The game screen: waiting room, table, hand and the voice helpers for one stored seat. */
public class GameActivity extends AppCompatActivity {
  /**
   * How many of the newest log lines renderLog shows; older lines are cut off by tailLog.
   */
  private static final int LOG_LINES = 30;

  /**
   * Views are looked up once in findViews, and render afterwards only changes their text,
   * visibility and children.
   */
  private View rootGame, connBanner, lobbyPanel, infoPanel, oppPanel, oppDot, handContainer, actionRow;
  private View tableScroll, a11yTableScroll, logScroll;
  private TextView statusMain, statusDetail, lobbyCode, lobbyPlayers, lobbyHint, roomSmall, trumpText;
  private TextView deckText, discardText, oppName, oppCards, oppWins, handTitle, logText;
  private Button copyBtn, startBtn, takeBtn, finishBtn, repeatBtn, speakTableBtn, settingsGameBtn, logToggle;
  private FrameLayout trumpHolder;
  private LinearLayout oppFan;
  private View tablePanel;
  private FlowLayout tableFlow;
  private HandView handView;
  private AccessibleHandView a11yHand;
  private A11yTableView a11yTable;
  private CardView trumpView;

  private GameClient client;
  private SpeechEngine engine;
  private Narrator narrator;
  /**
   * Latest snapshot from the server, null until the first onState; render and renderLog check for
   * null before reading it.
   */
  private GameState state;
  /**
   * linkLost is set by a disconnect so the next successful connect announces the restored link
   * once, and logOpen keeps the log's open state across renders.
   */
  private boolean linkLost, logOpen;
  /**
   * Set while the end-of-game dialog exists, so repeated end states do not stack dialogs; render
   * clears it once a state that is not the end arrives.
   */
  private AlertDialog endDialog;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(R.layout.activity_game);
    rootGame = findViewById(R.id.rootGame);
    Ui.applySystemBarInsets(rootGame);
    findViews();
    tableFlow.setGaps(dimen(R.dimen.pair_gap_h), dimen(R.dimen.pair_gap_v));
    // The trump card view is built in code and sized from dimens, then reused by renderInfo for
    // every state.
    trumpView = new CardView(this);
    trumpHolder.addView(trumpView, new FrameLayout.LayoutParams(dimen(R.dimen.trump_card_width), dimen(R.dimen.trump_card_height)));
    // The listeners read client, narrator and state only when tapped, so installing them before
    // those fields are assigned below works.
    installListeners();

    engine = new TtsSpeechEngine(this);
    engine.setRate(Prefs.speechRate(this));
    // A null AccessibilityManager counts as touch exploration being off.
    AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
    narrator = new Narrator(engine, Prefs.voiceHints(this), am != null && am.isTouchExplorationEnabled());
    // Gives the narrator a sink that announces text through the root view.
    narrator.setTalkBackSink(text -> rootGame.announceForAccessibility(text));

    // The client gets the stored server URL, and all of its callbacks arrive in ClientListener
    // below.
    client = new GameClient(Prefs.serverUrl(this), new ClientListener());
    // Every open of the socket rejoins the stored seat.
    client.setSeat(Prefs.room(this), Prefs.token(this));
    // Shown until the first state replaces it; ClientListener updates this text only while state
    // is still null.
    statusMain.setText(R.string.status_connecting);
    // Sizes are applied before the first render so the initial layout already matches the mode.
    applyMode();
    render();
  }

  private void findViews() {
    connBanner = findViewById(R.id.connBanner); statusMain = findViewById(R.id.statusMain); statusDetail = findViewById(R.id.statusDetail);
    lobbyPanel = findViewById(R.id.lobbyPanel); lobbyCode = findViewById(R.id.lobbyCode); copyBtn = findViewById(R.id.copyBtn);
    lobbyPlayers = findViewById(R.id.lobbyPlayers); lobbyHint = findViewById(R.id.lobbyHint); startBtn = findViewById(R.id.startBtn);
    infoPanel = findViewById(R.id.infoPanel); roomSmall = findViewById(R.id.roomSmall); trumpText = findViewById(R.id.trumpText);
    deckText = findViewById(R.id.deckText); discardText = findViewById(R.id.discardText); trumpHolder = findViewById(R.id.trumpHolder);
    oppPanel = findViewById(R.id.oppPanel); oppName = findViewById(R.id.oppName); oppDot = findViewById(R.id.oppDot);
    oppCards = findViewById(R.id.oppCards); oppWins = findViewById(R.id.oppWins); oppFan = findViewById(R.id.oppFan);
    tableScroll = findViewById(R.id.tableScroll); tablePanel = findViewById(R.id.tablePanel); tableFlow = findViewById(R.id.tableFlow);
    a11yTableScroll = findViewById(R.id.a11yTableScroll); a11yTable = findViewById(R.id.a11yTable);
    handContainer = findViewById(R.id.handContainer); handTitle = findViewById(R.id.handTitle);
    handView = findViewById(R.id.handView); a11yHand = findViewById(R.id.a11yHand);
    actionRow = findViewById(R.id.actionRow); takeBtn = findViewById(R.id.takeBtn); finishBtn = findViewById(R.id.finishBtn);
    repeatBtn = findViewById(R.id.repeatBtn); speakTableBtn = findViewById(R.id.speakTableBtn); settingsGameBtn = findViewById(R.id.settingsGameBtn);
    logToggle = findViewById(R.id.logToggle); logScroll = findViewById(R.id.logScroll); logText = findViewById(R.id.logText);
  }

  private void installListeners() {
    connBanner.setOnClickListener(v -> client.reconnectNow());
    copyBtn.setOnClickListener(v -> copyRoomCode());
    startBtn.setOnClickListener(v -> client.startGame());
    takeBtn.setOnClickListener(v -> client.take());
    finishBtn.setOnClickListener(v -> client.finish());
    // Both hand forms send the tapped card to the server, and the hand changes only when the
    // resulting state arrives.
    handView.setOnCardTapListener((index, card) -> client.play(card));
    a11yHand.setOnCardTapListener((index, card) -> client.play(card));
    // Only the accessible hand reports taps on cards that can't be played, and those taps are
    // spoken, never sent.
    a11yHand.setOnIllegalTapListener((index, card) -> narrator.announceNow(getString(R.string.a11y_illegal_tap, card.speech())));
    a11yTable.setOnPairTapListener((index, text) -> narrator.announceNow(text));
    repeatBtn.setOnClickListener(v -> narrator.repeatLast());
    // Reads the state field at tap time, so the summary matches the latest render.
    speakTableBtn.setOnClickListener(v -> narrator.announceNow(NarratorText.tableSummary(state)));
    settingsGameBtn.setOnClickListener(v -> SettingsDialog.show(this, this::applySettings));
    // Only the log is redrawn, as nothing else depends on logOpen.
    logToggle.setOnClickListener(v -> { logOpen = !logOpen; renderLog(); });
    // An always-enabled callback routes every back press through confirmExit instead of closing
    // the screen.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { confirmExit(); }
    });
  }

  /** Settings changed in the dialog take effect at once. */
  private void applySettings() {
    // Voice and rate go to the narrator and engine at once; applyMode and render then swap views
    // and sizes without waiting for a new state.
    narrator.setVoiceEnabled(Prefs.voiceHints(this));
    engine.setRate(Prefs.speechRate(this));
    applyMode();
    render();
  }

  /** Accessible mode swaps the table and hand for their list forms and enlarges the controls. */
  private void applyMode() {
    boolean a = Prefs.a11yMode(this);
    // statusMain takes the raw pixel dimension, while the other setTextSize(float) calls take sp,
    // so dimens are converted by sp() and the plain-mode sizes are sp literals.
    statusMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(a ? R.dimen.a11y_status_text_size : R.dimen.status_main_text_size));
    statusDetail.setTextSize(a ? sp(R.dimen.a11y_status_detail_text_size) : 13f);
    statusDetail.setMinHeight(dimen(a ? R.dimen.a11y_status_detail_height : R.dimen.status_detail_height));
    actionRow.setMinimumHeight(dimen(a ? R.dimen.a11y_action_row_height : R.dimen.action_row_height));
    // The take and finish buttons get their own larger sizes; the remaining buttons share one size
    // below.
    for (Button b : new Button[] {takeBtn, finishBtn}) {
      b.setTextSize(a ? sp(R.dimen.a11y_action_text_size) : 16f);
      b.setMinHeight(dimen(a ? R.dimen.a11y_action_button_height : R.dimen.action_button_min_height));
    }
    for (Button b : new Button[] {copyBtn, startBtn, repeatBtn, speakTableBtn, logToggle}) {
      b.setTextSize(a ? sp(R.dimen.a11y_button_text_size) : 14f);
    }
    settingsGameBtn.setTextSize(a ? sp(R.dimen.a11y_gear_text_size) : 20f);
  }

  private void render() {
    GameState s = state;
    // With no state yet, waiting and playing are both false, so the lobby and every game panel
    // stay hidden and only the status and log show.
    boolean waiting = s != null && s.isWaiting();
    boolean playing = s != null && !waiting;
    boolean a = Prefs.a11yMode(this);
    lobbyPanel.setVisibility(waiting ? View.VISIBLE : View.GONE);
    for (View v : new View[] {infoPanel, oppPanel, handContainer, actionRow}) v.setVisibility(playing ? View.VISIBLE : View.GONE);
    // One table form and one hand form is visible at a time, picked by the accessible-mode pref;
    // the hand forms sit inside handContainer, which playing already shows or hides.
    tableScroll.setVisibility(playing && !a ? View.VISIBLE : View.GONE);
    a11yTableScroll.setVisibility(playing && a ? View.VISIBLE : View.GONE);
    handView.setVisibility(a ? View.GONE : View.VISIBLE);
    a11yHand.setVisibility(a ? View.VISIBLE : View.GONE);
    // The log is drawn before the null check so the toggle works even before the first state.
    renderLog();
    if (s == null) return;
    statusMain.setText(StatusText.main(this, s));
    // At game end the detail line shows the score instead of the last event.
    statusDetail.setText(s.isGameEnd() ? StatusText.scoreLine(this, s) : s.lastEvent);
    if (waiting) renderLobby(s);
    if (playing) { renderInfo(s); renderOpponent(s); renderTable(s, a); renderHand(s, a); }
    // Every end state calls showGameEnd, which opens the dialog only once, and the first later
    // state that isn't an end closes it.
    if (s.isGameEnd()) showGameEnd(s);
    else if (endDialog != null) { endDialog.dismiss(); endDialog = null; }
  }

  private void renderLobby(GameState s) {
    lobbyCode.setText(s.room);
    // Spaced characters make a screen reader read the code one character at a time.
    lobbyCode.setContentDescription(getString(R.string.cd_room_code, TextUtils.join(", ", s.room.split(""))));
    StringBuilder players = new StringBuilder(getString(R.string.lobby_players_title));
    for (int i = 0; i < s.players.size(); i++) {
      PlayerInfo p = s.players.get(i);
      players.append('\n').append(p.name);
      // s.you is the index of this device's player, so only that entry gets the marker.
      if (i == s.you) players.append(' ').append(getString(R.string.lobby_you));
      players.append(" · ").append(getString(R.string.lobby_player_wins, p.wins));
    }
    lobbyPlayers.setText(players);
    // Fewer than two players always shows the waiting hint; with two or more, the host sees the
    // ready hint and others the not-ready one.
    lobbyHint.setText(s.players.size() < 2 ? R.string.lobby_hint_waiting
        : s.isHost() ? R.string.lobby_hint_ready : R.string.lobby_hint_not_ready);
    startBtn.setVisibility(UiState.startVisible(s) ? View.VISIBLE : View.GONE);
    startBtn.setEnabled(UiState.startEnabled(s));
  }

  private void renderInfo(GameState s) {
    roomSmall.setText(getString(R.string.room_label, s.room));
    // The visible trump card's suit takes precedence, and trumpSuit covers states with no trump
    // card shown.
    String suit = s.trumpCard != null ? s.trumpCard.suit : s.trumpSuit;
    // A Card with an empty rank is built only to get the suit's glyph; an empty suit means no
    // trump.
    trumpText.setText(suit.isEmpty() ? getString(R.string.trump_none) : getString(R.string.trump_label, new Card("", suit).suitGlyph()));
    deckText.setText(getString(R.string.deck_count, s.deckCount));
    discardText.setText(getString(R.string.discard_count, s.discardCount));
    trumpHolder.setVisibility(s.trumpCard != null ? View.VISIBLE : View.GONE);
    if (s.trumpCard != null) {
      trumpView.setCard(s.trumpCard);
      trumpView.setContentDescription(getString(R.string.trump_card_desc, s.trumpCard.speech()));
    }
  }

  private void renderOpponent(GameState s) {
    PlayerInfo opp = s.opponent();
    // The fan is rebuilt from scratch on each render, with one face-down CardView per card in the
    // opponent's hand.
    oppFan.removeAllViews();
    // With no opponent yet, the counts are cleared and the offline dot and waiting text are shown.
    if (opp == null) {
      oppName.setText(R.string.opponent_waiting);
      oppCards.setText(""); oppWins.setText("");
      oppDot.setBackgroundResource(R.drawable.bg_dot_off);
      oppPanel.setContentDescription(getString(R.string.opponent_waiting));
      return;
    }
    String online = getString(opp.connected ? R.string.cd_dot_online : R.string.cd_dot_offline);
    oppName.setText(opp.name);
    oppDot.setBackgroundResource(opp.connected ? R.drawable.bg_dot_on : R.drawable.bg_dot_off);
    oppDot.setContentDescription(online);
    oppCards.setText(getString(R.string.cards_count, opp.handCount));
    oppWins.setText(getString(R.string.wins_count, opp.wins));
    for (int i = 0; i < opp.handCount; i++) {
      CardView back = new CardView(this);
      back.setFaceDown(true);
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dimen(R.dimen.fan_card_width), dimen(R.dimen.fan_card_height));
      // Each card overlaps the one before it, so consecutive cards start fan_step apart.
      if (i > 0) lp.leftMargin = dimen(R.dimen.fan_step) - dimen(R.dimen.fan_card_width);
      lp.topMargin = dimen(R.dimen.fan_top_margin);
      oppFan.addView(back, lp);
    }
    oppFan.setContentDescription(getString(R.string.cd_opponent_hand, opp.handCount));
    // The panel's description repeats name, online status, card count and wins so a screen reader
    // gets them in one stop.
    oppPanel.setContentDescription(getString(R.string.cd_opponent_full, opp.name, online, opp.handCount, opp.wins));
  }

  private void renderTable(GameState s, boolean a) {
    tableFlow.removeAllViews();
    // Unbeaten pairs are counted in both modes because the panel description needs them; only the
    // plain mode builds PairViews.
    int unbeaten = 0;
    for (TablePair pair : s.table) {
      if (pair.isUnbeaten()) unbeaten++;
      if (a) continue;
      PairView view = new PairView(this);
      view.bind(pair);
      tableFlow.addView(view);
    }
    // For example, three pairs with one unbeaten give cd_table_summary(3, 1), while an empty table
    // uses the plain label.
    tablePanel.setContentDescription(s.table.isEmpty() ? getString(R.string.cd_table)
        : getString(R.string.cd_table_summary, s.table.size(), unbeaten));
    if (a) a11yTable.bind(s);
  }

  private void renderHand(GameState s, boolean a) {
    PlayerInfo me = s.me();
    // The win count joins the title only once this player has at least one win.
    handTitle.setText(me != null && me.wins > 0 ? getString(R.string.hand_title_wins, me.wins) : getString(R.string.hand_title));
    // The accessible hand also gets whether it is this player's turn; the plain hand reads
    // everything from the state.
    if (a) a11yHand.bind(s, s.isMyTurn()); else handView.bind(s);
    // Whether take and finish show is decided by UiState from the state alone.
    takeBtn.setVisibility(UiState.takeVisible(s) ? View.VISIBLE : View.GONE);
    finishBtn.setVisibility(UiState.finishVisible(s) ? View.VISIBLE : View.GONE);
  }

  private void renderLog() {
    logScroll.setVisibility(logOpen ? View.VISIBLE : View.GONE);
    logToggle.setText(logOpen ? R.string.log_title_open : R.string.log_title);
    logToggle.setContentDescription(getString(logOpen ? R.string.cd_log_expanded : R.string.cd_log_collapsed));
    // tailLog(LOG_LINES) keeps the newest lines; before any state the log is empty.
    logText.setText(state == null ? "" : TextUtils.join("\n", state.tailLog(LOG_LINES)));
  }

  private void showGameEnd(GameState s) {
    // render calls this for every end state, so without the guard each update would open another
    // dialog.
    if (endDialog != null) return;
    // A state that is neither a win nor a loss gets the neutral title.
    int title = s.isWinner() ? R.string.end_win : s.isLoser() ? R.string.end_lose : R.string.end_neutral;
    PlayerInfo me = s.me(), opp = s.opponent();
    endDialog = new MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setMessage(getString(R.string.end_message, me != null ? me.wins : 0, opp != null ? opp.wins : 0))
        .setPositiveButton(R.string.btn_play_again, (d, w) -> { client.nextGame(); statusDetail.setText(R.string.waiting_next_game); })
        .setNegativeButton(R.string.btn_exit, (d, w) -> confirmExit())
        .show();
    DialogA11y.apply(this, endDialog);
  }

  private void copyRoomCode() {
    // There is no code to copy before the first state.
    if (state == null) return;
    ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    cb.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), state.room));
    Toast.makeText(this, R.string.toast_code_copied, Toast.LENGTH_SHORT).show();
  }

  private void confirmExit() {
    DialogA11y.apply(this, new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.exit_title)
        .setMessage(R.string.exit_message)
        .setPositiveButton(R.string.btn_yes_exit, (d, w) -> leaveGame())
        .setNegativeButton(R.string.btn_stay, null)
        .show());
  }

  private void leaveGame() {
    // The server is told first; clearing the seat leaves a later GameActivity no stored room and
    // token to rejoin with.
    client.leave();
    Prefs.clearSeat(this);
    finish();
  }

  /**
   * Converts a dimension in pixels to sp; for example, 36 px at a scaled density of 2 becomes 18
   * sp.
   */
  private float sp(int id) { return getResources().getDimension(id) / getResources().getDisplayMetrics().scaledDensity; }
  /**
   * Pixel size rounded to a whole pixel, as layout params need.
   */
  private int dimen(int id) { return getResources().getDimensionPixelSize(id); }

  /**
   * Started on every return to the screen, pairing with pause in onStop.
   */
  @Override protected void onStart() { super.onStart(); client.start(); }

  /** The link is held only while the screen is visible; the seat brings it back on return. */
  @Override protected void onStop() { client.pause(); super.onStop(); }

  @Override protected void onDestroy() {
    // The client is closed and the narrator stopped before the engine it speaks through is shut
    // down, and the dialog is dismissed so it does not outlive the activity window.
    client.close();
    narrator.stop();
    engine.shutdown();
    if (endDialog != null) endDialog.dismiss();
    super.onDestroy();
  }

  /**
   * Callbacks update views and the state field directly, so they are expected on the main thread.
   */
  private final class ClientListener implements GameClient.Listener {
    /**
     * Connection messages fill the status line only while no state exists; after that the line
     * belongs to the game status.
     */
    @Override public void onConnecting() { if (state == null) statusMain.setText(R.string.status_connecting); }
    @Override public void onConnected() {
      if (state == null) statusMain.setText(R.string.status_connected);
      connBanner.setVisibility(View.GONE);
      // linkLost makes the restored-link announcement happen once after each drop, not on the
      // first connect.
      if (linkLost) { linkLost = false; narrator.announceNow(getString(R.string.conn_restored)); }
    }
    @Override public void onDisconnected(String reason) {
      if (state == null) statusMain.setText(R.string.status_no_server);
      linkLost = true;
      connBanner.setVisibility(View.VISIBLE);
    }
    @Override public void onState(GameState st) {
      // The seat is saved whenever the state carries a room and token, so the next open of the
      // socket rejoins with the newest pair.
      if (!st.room.isEmpty() && !st.token.isEmpty()) Prefs.setSeat(GameActivity.this, st.room, st.token);
      // Worked out before state is replaced: true on the first state if it is your turn, or when
      // the previous state was not your turn. So a change from false to true buzzes, but true to
      // true does not.
      boolean turnBegins = st.isMyTurn() && (state == null || !state.isMyTurn());
      state = st;
      render();
      // The turn prompt is handed to the narrator on every state.
      narrator.announce(NarratorText.turnPrompt(st));
      if (turnBegins && Prefs.hapticsEnabled(GameActivity.this)) rootGame.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }
    @Override public void onServerEvent(String kind, String text) { narrator.announce(text); }
    @Override public void onServerError(String code, String text) {
      // Before any state, no_room or bad_room means the stored seat is gone: back to the lobby.
      if (state == null && ("no_room".equals(code) || "bad_room".equals(code))) {
        Prefs.clearSeat(GameActivity.this);
        Toast.makeText(GameActivity.this, R.string.seat_expired, Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      // Any other error, or these codes once a game state exists, is shown as a toast and the
      // screen stays open.
      Toast.makeText(GameActivity.this, ServerError.text(GameActivity.this, code, text), Toast.LENGTH_LONG).show();
    }
  }
}
