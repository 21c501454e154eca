/*
 * Merges several HTML fragments into one document. add strips an outer html tag pair, a leading
 * head and a body tag pair from each fragment, keeps the remaining content as a section, and
 * tracks whether all heads match. combine joins the sections with horizontal rules. It reuses the
 * shared head, switches to the standard GuiUtilities head when heads differ, or returns a bare
 * body when the shared head is empty.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

class HtmlCombiner {
    public static final String SEPARATOR = "<hr/>";
    
    /**
     * Null until the first fragment is added; an empty string means no head, or an empty one.
     */
    private String commonHead = null;
    /**
     * Once true it stays true, and heads are no longer compared.
     */
    private boolean headsDiffer = false;
    private List<String> sections = new ArrayList<String>();
    private static final String HTML_OPEN = "<html>", HTML_CLOSE = "</html>", HEAD_OPEN = "<head>", HEAD_CLOSE = "</head>", BODY_OPEN = "<body>", BODY_CLOSE = "</body>";

    void add(String html) {
        if(html == null) {
            return;
        }
        // Tags are matched on a lowercase copy so that upper and lower case both match, while
        // substrings are taken from the original to keep its case.
        String lowercaseHtml = html.toLowerCase();
        if(lowercaseHtml.startsWith(HTML_OPEN)) {
            if(!lowercaseHtml.endsWith(HTML_CLOSE)) {
                throw new IllegalArgumentException("html starts with " + HTML_OPEN + " but does not end with " + HTML_CLOSE);
            }
            // For "<html><body>x</body></html>" (27 characters), htmlEnd is 20 and the substring
            // from 6 to 20 is "<body>x</body>".
            int htmlEnd = html.length() - HTML_CLOSE.length();
            html = html.substring(HTML_OPEN.length(), htmlEnd);
            lowercaseHtml = lowercaseHtml.substring(HTML_OPEN.length(), htmlEnd);
        }
        if(lowercaseHtml.startsWith(HEAD_OPEN)) {
            int headCloseIndex = lowercaseHtml.indexOf(HEAD_CLOSE);
            if(headCloseIndex == -1) {
                throw new IllegalArgumentException("html contains " + HEAD_OPEN + " but does not contain " + HEAD_CLOSE);
            }
            if(!headsDiffer) {
                String htmlHead = html.substring(HEAD_OPEN.length(), headCloseIndex);
                if(commonHead == null) {
                    commonHead = htmlHead;
                } else if(!commonHead.equals(htmlHead)) {
                    headsDiffer = true;
                }
            }

            html = html.substring(headCloseIndex + HEAD_CLOSE.length());
            lowercaseHtml = lowercaseHtml.substring(headCloseIndex + HEAD_CLOSE.length());
        } else if(!headsDiffer) {
            if(commonHead == null) {
                commonHead = "";
            } else if(!commonHead.equals("")) {
                headsDiffer = true;
            }
        }
        // The body is stripped only when its tag comes right after the head or html tag; any
        // whitespace in between leaves the tags inside the section.
        if(lowercaseHtml.startsWith(BODY_OPEN)) {
            if(!lowercaseHtml.endsWith(BODY_CLOSE)) {
                throw new IllegalArgumentException("html contains " + BODY_OPEN + " but does not contain " + BODY_CLOSE);
            }
            html = html.substring(BODY_OPEN.length(), html.length() - BODY_CLOSE.length());
        }
        sections.add(html);
    }

    String combine() {
        if(sections.isEmpty()) {
            // Null when nothing was added, including when every fragment was null.
            return null;
        }
        String bodyBit = BODY_OPEN + StringUtilities.join(SEPARATOR, sections) + BODY_CLOSE;
        if(headsDiffer) {
            return HTML_OPEN + GuiUtilities.getHtmlHead() + bodyBit + HTML_CLOSE;
        } else if(!"".equals(commonHead)) {
            return HTML_OPEN + HEAD_OPEN + commonHead + HEAD_CLOSE + bodyBit + HTML_CLOSE;
        } else {
            return bodyBit;
        }
    }

    public static int wrapperLength() {
        // Counts every wrapper tag plus the standard head, as an estimate for the budget in
        // combineDocuments; separators are counted there per fragment.
        return BODY_OPEN.length() + BODY_CLOSE.length() + HTML_OPEN.length() + HTML_CLOSE.length() + HEAD_OPEN.length() + HEAD_CLOSE.length() + (GuiUtilities.getHtmlHead().length());
    }
}
