/*
 * Chooses the status line for the current state, in priority order: connecting when there is no
 * state, the end result, waiting, then the need field. With no need it looks at the last event for
 * a take, otherwise reports the opponent's turn. All text comes from string resources through the
 * given Context.
 */
package cloud.tellevel.durak.ui;

import android.content.Context;

import cloud.tellevel.durak.R;
import cloud.tellevel.durak.model.GameState;
import cloud.tellevel.durak.model.PlayerInfo;

import java.util.Locale;

/** Builds short status phrases from the game state. */
public final class StatusText {
    private StatusText() {}

    public static String main(Context ctx, GameState state) {
        if (state == null) {
            return ctx.getString(R.string.status_connecting);
        }
        if (state.isGameEnd()) {
            return endText(ctx, state);
        }
        if (state.isWaiting()) {
            return ctx.getString(R.string.status_waiting);
        }

        String need = state.need;
        // Comparing from the literal lets a null need fall through without an exception.
        if ("attack".equals(need)) return ctx.getString(R.string.status_attack);
        if ("defend".equals(need)) return ctx.getString(R.string.status_defend);
        if ("add".equals(need)) return ctx.getString(R.string.status_add);

        if (state.lastEvent != null) {
            String ev = state.lastEvent;
            PlayerInfo me = state.me();
            // The event counts as a take when it contains "взял" in any case and starts with my
            // name, or when my player info is missing.
            if (ev.toLowerCase(Locale.ROOT).contains("взял")
                    && (me == null || ev.startsWith(me.name))) {
                return ctx.getString(R.string.status_took);
            }
        }
        return ctx.getString(R.string.status_opponent_turn);
    }

    public static String endText(Context ctx, GameState state) {
        if (state != null && state.isWinner()) {
            return ctx.getString(R.string.status_win);
        }
        if (state != null && state.isLoser()) {
            return ctx.getString(R.string.status_lose);
        }
        return ctx.getString(R.string.status_game_over);
    }

    public static String scoreLine(Context ctx, GameState state) {
        // Counts stay 0 when the state or either player is missing.
        int me = 0;
        int opp = 0;
        if (state != null) {
            me = state.me() != null ? state.me().wins : 0;
            opp = state.opponent() != null ? state.opponent().wins : 0;
        }
        return ctx.getString(R.string.score_line, me, opp);
    }
}
