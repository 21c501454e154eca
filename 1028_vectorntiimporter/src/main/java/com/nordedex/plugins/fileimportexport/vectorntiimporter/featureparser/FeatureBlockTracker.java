/*
 * Builds the text of one parenthesised feature block from lines fed in one at a time. It counts
 * parentheses outside double quotes and signals through feedLine's return value when the block
 * closes. In normal mode all text goes into the body, and at the close everything up to and
 * including "(CObList) " is cut off. In raw mode the first top-level group, up to its closing
 * parenthesis, becomes the name text and the next group becomes the body. toFeatureText trims both
 * parts.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.featureparser;

/**
 * Tracks a feature from a given start point until it ends. A feature ends when the number of open parenthesis
 * matches the number of close parenthesis (adjusting for parenthesis inside quotes).
 */
class FeatureBlockTracker {
    /**
     * Depth carries over between lines, so a block may open on one line and close several lines
     * later.
     */
    private int parenDepth = 0;
    private int blockCount = 0;
    /**
     * Quote state also carries over, so a quoted string spanning lines keeps its parentheses
     * uncounted.
     */
    private boolean inQuotes = false;
    private StringBuilder text = new StringBuilder();
    /**
     * Null in raw mode until the first group closes, and created at once otherwise.
     */
    private StringBuilder body = null;

    private final boolean rawMode;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    FeatureBlockTracker(boolean rawMode) {
        this.rawMode = rawMode;
        if(!rawMode) {
            body = new StringBuilder();
        }
    }

    FeatureParser.FeatureText toFeatureText() {
        return new FeatureParser.FeatureText(text.toString().trim(), body.toString().trim());
    }

    /**
     * Returns true once the block closes, and discards whatever follows the closing parenthesis on
     * that line.
     */
    boolean feedLine(String line) {
        StringBuilder currentBuilder = body != null ? body : text;
        int start = 0;
        for(int i=0; i<line.length(); i++) {
            char c = line.charAt(i);
            if(c == '"') {
                inQuotes = !inQuotes;
            } else if(!inQuotes) {
                if(c == '(') {
                    parenDepth++;
                } else if(c == ')') {
                    parenDepth--;
                    if(parenDepth == 0) {
                        // end of feature
                        if(rawMode) {
                            blockCount++;
                            // The first close in raw mode ends the name part, including its ")";
                            // raising the depth back to 1 means the next unbalanced ")" ends the
                            // body.
                            if(blockCount == 1) {
                                text.append(line.substring(0, i + 1));
                                body = new StringBuilder();
                                currentBuilder = body;
                                // The body then starts after the first group, so "(A) x y)" gives
                                // the name "(A)" and the body " x y" once trimmed.
                                start = i + 1;
                                parenDepth++;
                                continue;
                            } else {
                                // A separator comes first even when the body is still empty;
                                // toFeatureText trims it away.
                                currentBuilder.append(LINE_SEPARATOR).append(line.substring(start, i));
                            }
                        } else {
                            if(currentBuilder.length() != 0) {
                                currentBuilder.append(LINE_SEPARATOR);
                            }
                            currentBuilder.append(line.substring(0, i));
                            String bodyString = currentBuilder.toString();
                            String header = "(CObList) ";
                            // Keeps only what follows the header; if the header is absent, indexOf
                            // gives -1 and the first nine characters are dropped.
                            body = new StringBuilder(bodyString.substring(bodyString.indexOf(header) + header.length()));
                        }

                        return true;
                    }
                }
            }
        }
        // A line that did not close the block is kept whole, or from just after the first group in
        // raw mode, joined to earlier lines with the platform separator.
        if(currentBuilder.length() != 0) {
            currentBuilder.append(LINE_SEPARATOR);
        }
        currentBuilder.append(line.substring(start));
        return false;
    }

}
