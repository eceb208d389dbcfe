package cloud.tellevel.durak.util;

/**
 * Logic-only helpers for the 4-digit room code.
 *
 * <p>The alphabet is the digits {@code 2..9}, excluding {@code 0} and
 * {@code 1}. This class is pure Java: no Android UI, Context, or
 * framework-only classes live here.
 */
public final class RoomCode {

    /** Code length, in digits. */
    public static final int LENGTH = 4;

    /** Allowed digit alphabet — excludes {@code 0}/{@code 1}. */
    public static final String ALPHABET = "23456789";

    private RoomCode() {
    }

    /**
     * Canonicalises raw input: strips whitespace/formatting and returns the
     * normalized code only when it is a valid code.
     *
     * <p>Normalization removes every whitespace character and every {@code '-'}
     * anywhere in the input, then requires the remainder to contain no other
     * characters and to be exactly {@link #LENGTH} characters long. Because the
     * check is exact-length <em>after</em> stripping whitespace and hyphens, an
     * over-length or under-length code such as {@code "24689"} is rejected rather
     * than silently truncated to {@code "2468"}. Any character outside
     * {@link #ALPHABET} (such as {@code '0'}, {@code '1'}, or a letter) makes the
     * input invalid. Null, empty, or structurally invalid input normalizes to
     * {@code null} — never a partial or substring code.
     *
     * @param code the raw user/server supplied code, may be null
     * @return the cleaned 4-digit code, or null if the input is not a valid code
     */
    public static String normalize(String code) {
        if (code == null) {
            return null;
        }
        StringBuilder cleaned = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // Strip whitespace and '-' anywhere; everything else must be a code
            // digit or the input is invalid.
            if (Character.isWhitespace(c) || c == '-') {
                continue;
            }
            cleaned.append(c);
        }
        // Length is checked on the stripped text. So "2-4 6 8" becomes "2468", while "24689" (5
        // digits) gives null and is never truncated.
        if (cleaned.length() != LENGTH) {
            return null;
        }
        for (int i = 0; i < cleaned.length(); i++) {
            // Anything that is not a code digit makes the whole input invalid. This includes 0, 1,
            // letters and punctuation other than '-'.
            if (ALPHABET.indexOf(cleaned.charAt(i)) < 0) {
                return null;
            }
        }
        return cleaned.toString();
    }

    /**
     * Strips an input so it keeps only valid code digits and is capped at
     * {@link #LENGTH} characters — whitespace, hyphens, letters, and {@code 0}/{@code 1}
     * never appear.
     */
    public static String sanitizeInput(String raw) {
        // Unlike normalize(), this drops bad characters instead of rejecting the input. The result
        // may be shorter than LENGTH and so may still be invalid.
        if (raw == null) {
            return "";
        }
        final StringBuilder out = new StringBuilder(raw.length());
        // Reading stops once LENGTH digits are kept. For example, "2a40 1-689" gives "2468" and
        // the trailing 9 is never read.
        for (int i = 0; i < raw.length() && out.length() < LENGTH; i++) {
            final char c = raw.charAt(i);
            if (ALPHABET.indexOf(c) >= 0) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Reports whether a raw input resolves to a valid 4-digit code under
     * {@link #normalize(String)}; equivalent to {@code normalize(code) != null}.
     *
     * @param code the raw user/server supplied code, may be null
     * @return true only for a non-null code that normalizes to a valid code
     */
    public static boolean isValid(String code) {
        return normalize(code) != null;
    }
}
