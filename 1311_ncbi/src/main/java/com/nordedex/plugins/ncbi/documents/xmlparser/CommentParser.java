/*
 * Turns a comment element's text into document notes through CommentTextParser and keeps them for
 * getNotes, while the caller is still told the element was not consumed.
 */
package com.nordedex.plugins.ncbi.documents.xmlparser;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.CommentTextParser;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class CommentParser extends ElementParser {
    private List<DocumentNote> notes = new ArrayList<DocumentNote>();

    CommentParser(String prefix) {
        super(prefix, "comment");
    }

    @Override
    void parseElement(Element element) {
        // Each comment element replaces the notes from any earlier one rather than adding to them.
        notes = CommentTextParser.parse(element.getText(), true).getNotes();
    }

    @Override
    boolean handleElement(Element element) {
        super.handleElement(element);
        return false; // Never reports the element as consumed
    }

    List<DocumentNote> getNotes() {
        return notes;
    }

    @Override
    void reset() {
        notes.clear();
    }
}
