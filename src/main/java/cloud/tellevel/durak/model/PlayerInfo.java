/*
 * Holds one player's name, connection flag, hand size and win count, decoded from a JSON object.
 */
package cloud.tellevel.durak.model;

import org.json.JSONObject;

public final class PlayerInfo {
    public final String name;
    public final boolean connected;
    public final int handCount;
    public final int wins;

    public PlayerInfo(String name, boolean connected, int handCount, int wins) {
        // A null or empty name, including an empty JSON string, becomes "Игрок", so name is never
        // empty.
        this.name = name == null || name.isEmpty() ? "Игрок" : name;
        this.connected = connected;
        this.handCount = handCount;
        this.wins = wins;
    }

    public static PlayerInfo fromJson(JSONObject json) {
        if (json == null) return null;
        return new PlayerInfo(
                json.optString("name", "Игрок"),
                json.optBoolean("connected", false),
                json.optInt("handCount", 0),
                json.optInt("wins", 0));
    }
}
