/*
 * Picks the Russian noun form for a count of pairs or cards from its last one and two digits, and
 * builds the table phrases from it.
 */
package cloud.tellevel.durak.util;

/** Russian pair/card plural helpers. */
public final class RuPlural {
    private RuPlural() {
    }

    public static String pairs(int count) {
        int mod10 = Math.abs(count) % 10;
        int mod100 = Math.abs(count) % 100;
        // Last digit 1 but not 11 gives the singular: 21 → пара, 11 → пар. Last digit 2–4 outside
        // 12–14 gives the paucal: 22 → пары, 12 → пар.
        if (mod10 == 1 && mod100 != 11) return "пара";
        if (mod10 >= 2 && mod10 <= 4 && !(mod100 >= 12 && mod100 <= 14)) return "пары";
        return "пар";
    }

    public static String cards(int count) {
        int mod10 = Math.abs(count) % 10;
        int mod100 = Math.abs(count) % 100;
        if (mod10 == 1 && mod100 != 11) return "карта";
        if (mod10 >= 2 && mod10 <= 4 && !(mod100 >= 12 && mod100 <= 14)) return "карты";
        return "карт";
    }

    public static String unbeaten(int count) {
        boolean feminine = "пара".equals(pairs(count));
        String participle = feminine ? "не отбита" : "не отбито";
        return participle + " " + count + " " + pairs(count);
    }

    public static String tableHeader(int pairCount, int unbeatenCount) {
        return "На столе пар: " + pairCount
                + ", не отбито: " + unbeatenCount;
    }
}
