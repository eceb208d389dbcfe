/*
 * Pairs an attack card with the card that beat it, if any, decoded from JSON.
 */
package cloud.tellevel.durak.model;

import org.json.JSONObject;

public final class TablePair {
    public final Card attack;
    public final Card beat;

    public TablePair(Card attack, Card beat) {
        this.attack = attack;
        this.beat = beat;
    }

    public static TablePair fromJson(JSONObject json) {
        if (json == null) return null;
        Card attack = Card.fromJson(json.optJSONObject("attack"));
        // The attack card is required. A missing or invalid beat card leaves beat null, which
        // isUnbeaten reports.
        if (attack == null) return null;
        return new TablePair(attack, Card.fromJson(json.optJSONObject("beat")));
    }

    public boolean isUnbeaten() {
        return beat == null;
    }
}
