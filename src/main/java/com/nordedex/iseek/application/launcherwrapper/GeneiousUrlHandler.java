/*
 * Parses links that start with SCHEME and, once startup has been signalled, acts on them through a
 * UrlOpenListener. A link is either in the file form, whose remainder is kept as a URL to download
 * and import, or in the urn form, which holds one or more document URNs joined by &. Parse
 * failures are shown to the user in a message dialog and nothing is registered. A string that does
 * not start with SCHEME throws IllegalArgumentException, which open does not catch.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.utilities.parsing.ParsingFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeneiousUrlHandler {
    public static final String FILE_KEY = "file";
    public static final String URN_KEY = "urn";
    public static final String SCHEME = "geneious://";

    public static void open(String url) {
        ParsedUrl parse = null;
        try {
            parse = parse(url);
        } catch (ParsingFailedException e) {
            Dialogs.showMessageDialog(e.getMessage());
            return;
        }

        com.nordedex.core.startup.StartupNotifier.addStartupListener(new UrlOpenListener(parse));
    }


    /**
     * Exactly one of url and urns is non-null, and UrlOpenListener branches on url being null; the
     * URN list is copied and made unmodifiable.
     */
    static final class ParsedUrl {
        final String url;
        final List<String> urns;

        public ParsedUrl(List<String> urns) {
            this.url = null;
            this.urns = Collections.unmodifiableList(new ArrayList<String>(urns));
        }

        public ParsedUrl(String url) {
            this.url = url;
            this.urns = null;
        }
    }

    static ParsedUrl parse(String url) throws ParsingFailedException {
        if (!url.startsWith(SCHEME)) {
            throw new IllegalArgumentException("URI doesn't start with " + SCHEME);
        }
        String contents = url.substring(SCHEME.length());
        if (contents.endsWith("/")) {
            contents = contents.substring(0, contents.length() - 1);
        }
        if (contents.startsWith(FILE_KEY)) {
            // Skips the key and one more character, normally '=': SCHEME followed by file=abc/
            // loses its trailing slash above and yields abc.
            return new ParsedUrl(contents.substring(FILE_KEY.length()+1));
        }
        // The prefix check is case-sensitive, while each segment's key is compared ignoring case:
        // urn=A&URN=B gives [A, B], but urn=A&B fails on segment B. A URN that contains '=' splits
        // into more than two parts and is rejected.
        if (contents.startsWith(URN_KEY)) {
            List<String> urns = new ArrayList<String>();
            String[] parts = contents.split("&");
            for(String part : parts) {
                String[] keyValue = part.split("=");
                if (keyValue.length != 2 || !URN_KEY.equalsIgnoreCase(keyValue[0])) {
                    throw new ParsingFailedException("The URN list provided contains an invalid segment: " + part +
                                                             "\n\nFormat must be \"" + URN_KEY + "=<URNofDocument>\" between each \"&\".");
                }
                String urn = keyValue[1];
                urns.add(urn);
            }
            return new ParsedUrl(urns);
        }
        throw new ParsingFailedException("<html>" +
                                                 "<b>Geneious URL is invalid.</b><br><br>" +
                                                 Geneious.getName() + " accepts two types of URL:<br><br>" +
                                                 "<u>" + SCHEME + FILE_KEY + "=&lt;URL of file or plugin to import&gt;</u><br>" +
                                                 "<u>" + SCHEME + URN_KEY + "=&lt;URN of of document to select in Geneious&gt;</u><br><br>" +
                                                 "More than one URN can also be provided using'&amp;':<br><br>" +
                                                 "<u>" + SCHEME + URN_KEY + "=&lt;URN1&gt;&amp;" + URN_KEY + "=&lt;URN2&gt;</u><br><br>" +
                                                 "Your URL: " + url + "</html>");
    }
}
