package com.nordedex.plugins.sequenceviewer.annotations;

public class UrlLinker {

    // trailingPunctuation drops a period or question mark at the end
    // of a url so urls in sentences will work
    private static final String urlDelimiters = " \"<>\'";
    private static final String trailingPunctuation = ".?";

    public static String linkify(String input) {
        int previousIndex = -1;
        do {
            int httpIndex = input.indexOf("http://", previousIndex+1);
            int httpsIndex = input.indexOf("https://", previousIndex+1);
            int index;
            if(httpIndex >= 0 && httpsIndex >=0) {
                index = Math.min(httpIndex, httpsIndex);
            } else if(httpIndex >= 0) {
                index = httpIndex;
            } else {
                index = httpsIndex;
            }

            if (index >= 0) {
                boolean linkify = true;
                // A url right after a double quote, as in an href attribute, or right after a
                // double quote and closing angle bracket, as in anchor text, is skipped. Both
                // copies inserted by an earlier pass match one of these, so a url is never wrapped
                // twice.
                if(index >= 1) {
                    if (input.charAt(index-1) == '\"') {
                        linkify = false;
                    }
                }
                if (index >= 2) {
                    if (input.charAt(index-2) == '\"' && input.charAt(index-1) == '>') {
                        linkify = false;
                    }
                }
                if (linkify) {
                    int endIndex = index;
                    while (endIndex < input.length() && urlDelimiters.indexOf(input.charAt(endIndex)) < 0) {
                        endIndex++;
                    }
                    if (trailingPunctuation.indexOf(input.charAt(endIndex-1)) >= 0)
                        endIndex--;
                    String url = input.substring(index, endIndex);
                    url = "<a href=\""+url+"\">" + url + "</a>";
                    input = input.substring(0, index) + url + input.substring(endIndex);
                    // endIndex is still a position in the text as it was before the anchor was
                    // inserted, so the next search starts inside the new anchor, where the quote
                    // checks skip its copies of the url.
                    previousIndex=endIndex;
                }
                else {
                    // A skipped url still advances previousIndex so that the next search starts
                    // past it.
                    previousIndex=index;
                }
            }
            else {
                // index is -1 here, which ends the loop.
                previousIndex=index;
            }
        }
        while(previousIndex >= 0);
        return input;
    }
}
