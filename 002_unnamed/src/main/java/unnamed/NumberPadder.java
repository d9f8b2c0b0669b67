/*
 * Renders an int in decimal and, if it is shorter than the padding string, prefixes that string's
 * tail to match its length.
 */
package unnamed;

/**
 * 数値を桁数に合わせて 0 で埋めます。
 */
public final class NumberPadder {
    private NumberPadder() {
    }

    /**
     * 例: pad(7, "000") は "007"。桁数を超える数はそのまま。
     */
    public static String pad(int value, String zeros) {
        String s = Integer.toString(value);
        return s.length() >= zeros.length() ? s : zeros.substring(s.length()) + s;
    }
}
