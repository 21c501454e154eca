/*
 * Accumulates the lines of one parenthesised entry. Lines are fed one at a time through
 * consumeLine until it returns true, and then toResult gives the trimmed main and secondary text.
 * Depth counting ignores parentheses between double quotes, and the quote state carries across
 * lines. In block mode, text up to the first top-level group goes to mainText and the rest goes to
 * secondaryText. Otherwise all text goes to secondaryText and mainText stays empty.
 */
package unnamed;

class ParenthesisBlockReader {
    private int depth = 0;
    private int topLevelCount = 0;
    private boolean inQuotes = false;
    private StringBuilder mainText = new StringBuilder();
    private StringBuilder secondaryText = null;
    private final boolean blockMode;

    ParenthesisBlockReader(boolean blockMode) {
        this.blockMode = blockMode;
        if (!blockMode) {
            secondaryText = new StringBuilder();
        }
    }

    /**
     * In block mode secondaryText exists only after the first top-level group closes, so call this
     * only after consumeLine has returned true.
     */
    FeatureParser.Entry toResult() {
        return new FeatureParser.Entry(mainText.toString().trim(), secondaryText.toString().trim());
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    boolean consumeLine(String line) {
        int copyStart = 0;
        StringBuilder currentText = secondaryText != null ? secondaryText : mainText;
        for (int i = 0; i < line.length(); i++) {
            char current = line.charAt(i);
            if (current == '\"') {
                inQuotes = !inQuotes;
            } else if (!inQuotes) {
                if (current == '(') {
                    depth++;
                } else if (current == ')') {
                    depth--;

                    if (depth == 0) {
                        if (!blockMode) {
                            //we've seen a ), append what's left before it
                            if (currentText.length() != 0) {
                                currentText.append(LINE_SEPARATOR);
                            }
                            currentText.append(line.substring(0, i));

                            String text = currentText.toString();
                            //keep only the text after the (CObList) marker
                            String searchFor = "(CObList) ";
                            secondaryText = new StringBuilder(text.substring(text.indexOf(searchFor) + searchFor.length()));
                            return true;
                        } else {
                            topLevelCount++;
                            if (topLevelCount == 1) {
                                currentText.append(line.substring(0, i + 1));
                                secondaryText = new StringBuilder();
                                currentText = secondaryText;
                                // The rest of this line after the closing parenthesis goes to
                                // secondaryText through copyStart, unless a later close on the
                                // same line ends the entry first.
                                copyStart = i + 1;
                                depth++; //reinstate the depth of the opening paren
                            } else {
                                //the next top-level block has closed, return
                                currentText.append(LINE_SEPARATOR).append(line.substring(0, i));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Lines are joined with the platform line separator, with none before the first line of
        // each buffer.
        if (currentText.length() != 0) {
            currentText.append(LINE_SEPARATOR);
        }
        currentText.append(line.substring(copyStart));
        return false;
    }
}
