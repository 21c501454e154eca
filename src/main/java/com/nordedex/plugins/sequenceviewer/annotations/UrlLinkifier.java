package com.nordedex.plugins.sequenceviewer.annotations;

public class UrlLinkifier {

    private static final String URL_TERMINATORS = " \"<>\'";
    private static final String TRAILING_PUNCTUATION = ".?";

    public static String linkifyUrls(String input) {
        int end = -1;
        String result = input;
        do {
            // The loop ends once indexOf finds no further match, because end then becomes -1.
            int start = result.indexOf("http://", end+1);
            if (start>=0) {
                boolean canFormat = true;
                if (start>=1 && result.charAt(start-1)=='"') {
                    canFormat = false;
                } else if (start>=2 && result.charAt(start-2)=='"' && result.charAt(start-1) == '>') {
                    canFormat = false;
                }
                if (canFormat) {
                    int urlEnd = start;
                    // The URL runs until a space, double quote, angle bracket, apostrophe or the
                    // end of the string.
                    while (urlEnd<result.length() && URL_TERMINATORS.indexOf(result.charAt(urlEnd))<0) {
                        urlEnd++;
                    }
                    if (TRAILING_PUNCTUATION.indexOf(result.charAt(urlEnd-1))>=0) {
                        urlEnd--;  // skip any trailing full stop or question mark
                    }
                    String url = result.substring(start, urlEnd);
                    String replacement = "<a href=\""+url+"\">"+url+"</a>";
                    result = result.substring(0, start) + replacement + result.substring(urlEnd);
                    // the next search starts inside the inserted link; its text is skipped by the '">' check above
                    start = urlEnd;
                }
            }
            // For a skipped occurrence, end stays at its start, so the next search begins one
            // character later.
            end = start;
        } while (end>=0);
        return result;
    }

}
