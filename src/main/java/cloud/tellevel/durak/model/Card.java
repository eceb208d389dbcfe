/*
 * Represents a playing card as a rank string and a one-letter suit code, read from and written to
 * JSON with the keys "r" and "s". value() ranks a card, and canBeat uses it together with a trump
 * suit code. The glyph and Russian-name helpers turn the same codes into display text. A null rank
 * or suit becomes an empty string, so no method needs a null check.
 */
package cloud.tellevel.durak.model;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class Card {
    public static final String RANKS = "6789JQKA";
    public final String rank;
    public final String suit;

    public Card(String rank, String suit) {
        this.rank = rank == null ? "" : rank;
        this.suit = suit == null ? "" : suit;
    }

    public static Card fromJson(JSONObject json) {
        // Returns null when the object is missing, when either key is absent or JSON null, or when
        // either value is empty, so callers such as GameState skip bad entries instead of holding
        // a blank card. optString turns a number into text, so a numeric r of 10 yields rank "10".
        if (json == null || json.isNull("r") || json.isNull("s")) return null;
        String r = json.optString("r", "");
        String s = json.optString("s", "");
        if (r.isEmpty() || s.isEmpty()) return null;
        return new Card(r, s);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("r", rank);
            json.put("s", suit);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Ranks are upper-cased first, so "j" and "J" both give 11. Any other rank, including the
     * empty string, gives 0, which loses to every listed rank in canBeat.
     */
    public int value() {
        switch (rank.toUpperCase(Locale.ROOT)) {
            case "6": return 6;
            case "7": return 7;
            case "8": return 8;
            case "9": return 9;
            case "10": return 10;
            case "J": return 11;
            case "Q": return 12;
            case "K": return 13;
            case "A": return 14;
            default: return 0;
        }
    }

    public boolean isRed() {
        return "h".equals(suit) || "d".equals(suit);
    }

    public String suitGlyph() {
        switch (suit) {
            case "h": return "♥";
            case "d": return "♦";
            case "s": return "♠";
            case "c": return "♣";
            default: return "?";
        }
    }

    public String suitNameRu() {
        switch (suit) {
            case "h": return "червы";
            case "d": return "бубны";
            case "s": return "пики";
            case "c": return "трефы";
            default: return "неизвестная масть";
        }
    }

    public String rankNameRu() {
        switch (rank.toUpperCase(Locale.ROOT)) {
            case "6": return "шестёрка";
            case "7": return "семёрка";
            case "8": return "восьмёрка";
            case "9": return "девятка";
            case "10": return "десятка";
            case "J": return "валет";
            case "Q": return "дама";
            case "K": return "король";
            case "A": return "туз";
            default: return rank;
        }
    }

    public String suitNameGenitiveRu() {
        switch (suit) {
            case "h": return "червей";
            case "d": return "бубен";
            case "s": return "пик";
            case "c": return "треф";
            default: return suitNameRu();
        }
    }

    /**
     * Joins the two Russian names, so rank "Q" with suit "s" gives "дама пик".
     */
    public String speech() {
        return rankNameRu() + " " + suitNameGenitiveRu();
    }

    public String label() {
        return rank + suitGlyph();
    }

    /**
     * True when this card outranks attack: either the same suit with a higher value(), or this card
     * is trump and attack is not. Two different non-trump suits never win.
     */
    public boolean canBeat(Card attack, String trump) {
        if (attack == null) return false;
        // With trump "h", a 6 of hearts against a king of spades gives trumpBeats true.
        boolean trumpBeats = suit.equals(trump) && !attack.suit.equals(trump);
        boolean sameSuit = suit.equals(attack.suit);
        // A card of the same suit wins only with a strictly higher value(), and this includes
        // trump against trump. A king of trumps beats a queen of trumps, but equal values return
        // false.
        if (sameSuit) return value() > attack.value();
        return trumpBeats;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Card)) return false;
        Card card = (Card) o;
        // Unlike value(), this comparison is case-sensitive, so "j" and "J" are unequal even
        // though they rank the same.
        return rank.equals(card.rank) && suit.equals(card.suit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rank, suit);
    }

    @Override
    public String toString() {
        return label();
    }
}
