package com.nortenor.vcmc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Arabic letter shaping for Bedrock clients, which draw neither joined letters nor right-to-left text:
 * each letter becomes its isolated, final, initial or medial presentation form (lam-alef as one ligature),
 * then every line is put in visual order, runs of left-to-right text kept as they read.
 */
final class ArabicShaper {
    /** Letters U+0621..U+064A: presentation form of the isolated letter, and how many forms (1, 2 or 4). */
    private static final int[][] FORMS = new int[0x64B - 0x621][];
    /** A colour code, also in the '&' form that books translate later. */
    private static final String COLOUR_CODE = "(?:\u00a7.|&[0-9a-fk-or])";
    /** A letter or digit of left-to-right script, or a colour code. */
    private static final String STRONG_LTR = "(?:" + COLOUR_CODE + "|[\\p{L}\\p{N}&&[^\u0600-\u06FF\uFB50-\uFEFF]])";
    /** From the first to the last strong left-to-right character, with the neutral ones between. */
    private static final Pattern LTR_RUN = Pattern.compile(STRONG_LTR + "(?:[^\u0600-\u06FF\uFB50-\uFEFF]*" + STRONG_LTR + ")?");
    /** The colour codes that open and close a line, which stay where they are. */
    private static final Pattern EDGE_CODES = Pattern.compile("(" + COLOUR_CODE + "*)(.*?)(" + COLOUR_CODE + "*)", Pattern.DOTALL);

    static {
        // Each row holds the letter, its isolated presentation form and its form count. With 4
        // forms they sit at consecutive code points (isolated, final, initial, medial), and with 2
        // only isolated and final. Letters with no row, U+063B..U+063F, stay null and pass through
        // unshaped.
        int[][] table = {
                {0x621, 0xFE80, 1}, {0x622, 0xFE81, 2}, {0x623, 0xFE83, 2}, {0x624, 0xFE85, 2}, {0x625, 0xFE87, 2},
                {0x626, 0xFE89, 4}, {0x627, 0xFE8D, 2}, {0x628, 0xFE8F, 4}, {0x629, 0xFE93, 2}, {0x62A, 0xFE95, 4},
                {0x62B, 0xFE99, 4}, {0x62C, 0xFE9D, 4}, {0x62D, 0xFEA1, 4}, {0x62E, 0xFEA5, 4}, {0x62F, 0xFEA9, 2},
                {0x630, 0xFEAB, 2}, {0x631, 0xFEAD, 2}, {0x632, 0xFEAF, 2}, {0x633, 0xFEB1, 4}, {0x634, 0xFEB5, 4},
                {0x635, 0xFEB9, 4}, {0x636, 0xFEBD, 4}, {0x637, 0xFEC1, 4}, {0x638, 0xFEC5, 4}, {0x639, 0xFEC9, 4},
                {0x63A, 0xFECD, 4}, {0x640, 0x640, 0}, {0x641, 0xFED1, 4}, {0x642, 0xFED5, 4}, {0x643, 0xFED9, 4},
                {0x644, 0xFEDD, 4}, {0x645, 0xFEE1, 4}, {0x646, 0xFEE5, 4}, {0x647, 0xFEE9, 4}, {0x648, 0xFEED, 2},
                {0x649, 0xFEEF, 2}, {0x64A, 0xFEF1, 4}};
        for (int[] row : table) FORMS[row[0] - 0x621] = new int[]{row[1], row[2]};
    }

    private ArabicShaper() {
    }

    static String reshape(String text) {
        // Text with no Arabic letter, null included, comes back unchanged. (?s) lets the match
        // span newlines.
        if (text == null || !text.matches("(?s).*[\u0621-\u064A].*")) return text;
        // The -1 limit keeps trailing empty lines, so the output has as many newlines as the
        // input.
        String[] lines = shape(text).split("\n", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            out.append(visualOrder(lines[i]));
        }
        return out.toString();
    }

    private static int[] forms(char c) {
        return c >= 0x621 && c < 0x64B ? FORMS[c - 0x621] : null;
    }

    /** Harakat and the superscript alef do not break joining. */
    private static boolean transparent(char c) {
        return c >= 0x64B && c <= 0x652 || c == 0x670;
    }

    /**
     * Steps over harakat in the given direction; -1 when no other character lies that way.
     */
    private static int neighbour(String text, int from, int step) {
        for (int i = from + step; i >= 0 && i < text.length(); i += step) if (!transparent(text.charAt(i))) return i;
        return -1;
    }

    /** Dual-joining letters and the tatweel join the letter after them. */
    private static boolean joinsForward(int index, String text) {
        int[] forms = index < 0 ? null : forms(text.charAt(index));
        return forms != null && (forms[1] == 4 || forms[1] == 0);
    }

    private static boolean joinsBackward(int index, String text) {
        int[] forms = index < 0 ? null : forms(text.charAt(index));
        return forms != null && forms[1] != 1;
    }

    private static String shape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int[] forms = forms(c);
            if (forms == null || forms[1] == 0) {
                out.append(c);
                continue;
            }
            int previous = neighbour(text, i, -1);
            int next = neighbour(text, i, 1);
            // A one-form letter (hamza) never joins the letter before it.
            boolean joinPrevious = forms[1] > 1 && joinsForward(previous, text);
            // Lam before one of these four alefs becomes one ligature, at an index of 0..3 in this
            // string.
            int alef = c == 0x644 && next >= 0 ? "\u0622\u0623\u0625\u0627".indexOf(text.charAt(next)) : -1;
            if (alef >= 0) {
                // Two code points per alef: isolated, then final. Lam and plain alef (index 3)
                // after a joining letter gives 0xFEF5 + 6 + 1 = 0xFEFC.
                out.append((char) (0xFEF5 + alef * 2 + (joinPrevious ? 1 : 0)));
                // Harakat between the lam and the alef are kept, after the ligature.
                out.append(text, i + 1, next);
                i = next;
                continue;
            }
            boolean joinNext = forms[1] == 4 && joinsBackward(next, text);
            // Added to the isolated form: beh (0xFE8F) joined on both sides gives 0xFE92.
            int offset = joinPrevious && joinNext ? 3 : joinNext ? 2 : joinPrevious ? 1 : 0;
            out.append((char) (forms[0] + offset));
        }
        return out.toString();
    }

    /** Reverses the line for right-to-left display, keeping each left-to-right run in reading order and the line's opening and closing colour codes in place. */
    private static String visualOrder(String text) {
        Matcher edges = EDGE_CODES.matcher(text);
        // The pattern matches any string, since every group may be empty; matches() must run
        // before group() can be read.
        edges.matches();
        String line = edges.group(2);
        Matcher ltr = LTR_RUN.matcher(line);
        StringBuilder reversed = new StringBuilder();
        int position = 0;
        // Each run and the text before it are inserted at the front, so the runs' order is
        // reversed while each left-to-right run reads as written.
        while (ltr.find()) {
            reversed.insert(0, rtl(line.substring(position, ltr.start())));
            reversed.insert(0, ltr.group());
            position = ltr.end();
        }
        return edges.group(1) + reversed.insert(0, rtl(line.substring(position))) + edges.group(3);
    }

    private static String rtl(String run) {
        StringBuilder out = new StringBuilder(run).reverse();
        for (int i = 0; i < out.length(); i++) {
            // After reversal each bracket is swapped for its mirror, so an opening bracket still
            // opens on screen.
            int mirror = "()[]{}<>".indexOf(out.charAt(i));
            if (mirror >= 0) out.setCharAt(i, ")(][}{><".charAt(mirror));
        }
        return out.toString();
    }
}
