package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

/**
 * Parser for NTI feature comments.
 * <p>A comment may include a list of elements after the free text. This parser separates the list from the free text.
 * </p>
 */
class CommentParser {
    /**
     * Parenthesis depth and quote state are kept across calls, so a comment may span many lines
     * and the closing parenthesis may come on any of them.
     */
    private int parenDepth = 0;
    private int blockCount = 0;
    private boolean inQuotes = false;
    private StringBuilder mainText = new StringBuilder();
    /**
     * In list mode this stays null until the first block closes, so text before that goes to
     * mainText. In block mode it is created up front and later replaced by the list part.
     */
    private StringBuilder listText = null;
    private final boolean listMode;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Constructs a new parser that collects lines into a free text/list pair for a sequence feature.
     *
     * @param listMode whether or not the comment is a block comment or a list comment
     */
    CommentParser(boolean listMode) {
        this.listMode = listMode;
        if(!listMode) {
            listText = new StringBuilder();
        }
    }

    /**
     * Returns a {@link com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter.FeatureParser.FeatureLine} holding a free text/list pair parsed from the lines read so far.
     *
     * @return a {@link com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter.FeatureParser.FeatureLine} holding a free text/list pair
     */
    FeatureParser.FeatureLine toResult() {
        return new FeatureParser.FeatureLine(mainText.toString().trim(), listText.toString().trim());
    }

    /**
     * Consumes one line of the comment.
     *
     * @param line the line to consume
     * @return true once the closing parenthesis of the comment has been reached
     */
    boolean consumeLine(String line) {
        // Picks the list builder once one exists, so after the first block closes every later line
        // lands in the list.
        StringBuilder textBuilder = listText != null ? listText : mainText;
        String prefixStripped = stripCommentPrefix(line);
        char chr;
        int i = 0;
        for (int j = 0; j < prefixStripped.length(); j++) {
            chr = prefixStripped.charAt(j);
            
            // Parentheses inside double quotes are not counted. A quote toggles the state even
            // across lines.
            if(chr == '"') {
                inQuotes = !inQuotes;
            } else if(!inQuotes){
                if (chr == '(') {
                    parenDepth++;
                } else if (chr == ')') {
                    parenDepth--;
                    if (parenDepth == 0) {
                        if(!listMode) {
                            if(textBuilder.length() != 0) {
                                textBuilder.append(LINE_SEPARATOR);
                            }
                            // Only the text before the closing parenthesis is kept, and the
                            // parenthesis itself is dropped.
                            textBuilder.append(prefixStripped.substring(0, j));

                            String textWithList = textBuilder.toString();
                            String listKey = "(CObList) ";
                            // If the key is missing, indexOf returns -1 and the substring starts
                            // at index 9. The first nine characters are lost rather than an error
                            // being thrown.
                            textWithList = textWithList.substring(textWithList.indexOf(listKey) + listKey.length());
                            listText = new StringBuilder(textWithList);
                            return true;
                        } else {
                            blockCount++;
                            // Only the second block to close at depth zero ends the comment. The
                            // first one only switches output to the list.
                            if (blockCount != 1) {
                                textBuilder.append(LINE_SEPARATOR).append(prefixStripped.substring(0, j));
                                return true;
                            } else {
                                // First block closed: the rest belongs to the list
                                textBuilder.append(prefixStripped.substring(0, j + 1));
                                listText = new StringBuilder();
                                textBuilder = listText;

                                // The rest of this line after the first block goes to the list.
                                // The depth is raised again so the next ')' at the outer level
                                // still counts as a close.
                                i = j + 1;
                                parenDepth++;
                            }
                        }
                    }
                }
            }
        }
        
        // A separator goes between lines but not before the first, so trim in toResult sees no
        // leading break.
        if(textBuilder.length() != 0) {
            textBuilder.append(LINE_SEPARATOR);
        }
        textBuilder.append(prefixStripped.substring(i));
        return false;
    }
    
    /**
     * Strips a leading "COMMENT" prefix and its padding from a line.
     *
     * @param line the original line
     * @return the line with the comment prefix stripped
     */
    private static String stripCommentPrefix(String line) {
        // The prefix and the five spaces after it must match exactly. Other lines pass through
        // unchanged and untrimmed.
        if(line.startsWith("COMMENT     ")) {
            return line.substring("COMMENT     ".length()).trim();
        } else {
            return line;
        }
    }
    
}
