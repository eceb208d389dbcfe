/*
 * Chooses the text to show for a server error. A non-blank message from the server wins, trimmed;
 * otherwise the error code maps to a localized string, and a null or unrecognized code gives the
 * generic fallback string.
 */
package cloud.tellevel.durak.util;

import android.content.Context;

import cloud.tellevel.durak.R;

/** Shared user-facing copy for server error codes. */
public final class ServerError {
    private ServerError() {
    }

    public static String text(Context context, String code, String message) {
        if (message != null && !message.trim().isEmpty()) {
            return message.trim();
        }
        if (code == null) {
            return context.getString(R.string.server_error_fallback);
        }
        // Codes are matched exactly and case-sensitively, so "Room_Full" falls through to the
        // fallback.
        switch (code) {
            case "room_full": return context.getString(R.string.err_room_full);
            case "game_started": return context.getString(R.string.err_game_started);
            case "bad_room": return context.getString(R.string.err_bad_room);
            case "no_room": return context.getString(R.string.err_no_room);
            case "bad_type": return context.getString(R.string.err_bad_type);
            case "not_your_turn": return context.getString(R.string.err_not_your_turn);
            case "illegal_move": return context.getString(R.string.err_illegal_move);
            default: return context.getString(R.string.server_error_fallback);
        }
    }
}
