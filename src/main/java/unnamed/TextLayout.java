package unnamed;

/**
 * Text helpers for laying out fixed-width rows of the cut-site preview.
 */
class TextLayout {
    private TextLayout() {
    }

    /**
     * @return a string of the given number of spaces (empty when the count is zero or less)
     */
    static String blank(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(' ');
        }
        return builder.toString();
    }

    /**
     * @return the number of characters the number takes when printed
     */
    static int numberWidth(int number) {
        return String.valueOf(number).length();
    }
}
