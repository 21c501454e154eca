/*
 * Builds a FragmentDocument from a fragment record, with CommentedRecordParser handling the
 * record's name, description and notes. Fragments come from two tag kinds. A pipe-separated length
 * list gives length-only fragments, and each long-fragment tag gives one fragment with enzyme
 * fields. The first usable long-fragment tag throws away any length-only fragments collected
 * before it. Length tags that come later are still added.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.FragmentDocument;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFormat;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class FragmentRecordParser extends CommentedRecordParser{

    public FragmentRecordParser(BufferedReader reader, File sourceFile) {
        // 0x12 is the record tag passed to the superclass, 0x13 the name tag and 0x14 the
        // description tag.
        super(reader, sourceFile, 0x12, 0x13, 0x14);
    }

    private static final int TAG_FRAGMENT_LENGTHS = 0x15;
    private static final int TAG_LONG_FRAGMENTS = 0x142;

    private List<FragmentDocument.Fragment> fragments = new ArrayList<FragmentDocument.Fragment>();
    /**
     * Makes the clearing happen once, so later long fragments add up instead of replacing each
     * other.
     */
    private boolean fragmentsCleared = false;

    @Override
    protected AnnotatedPluginDocument createDocument() throws DocumentImportException, IOException {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(new FragmentDocument(getRecordName(), getDescription(), fragments));
        } catch (Throwable t) {
            throw new DocumentImportException(t.getMessage(), t);
        }
    }

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        // The superclass runs first so name, description, notes and comments are recorded for
        // every tag.
        super.handleTag(tag, value);

        if (tag == TAG_FRAGMENT_LENGTHS) {
            if (value == null) {
                throw new DocumentImportException("null lengths");
            }
            // Each token from splitting with VectorNtiFormat.pipeSplitter becomes one fragment;
            // "120|340" gives lengths 120 and 340.
            List<String> lengths = (List<String>) (List) Utils.a(VectorNtiFormat.pipeSplitter, value);
            for (String length : lengths) {
                int lengthAsInt = VectorNtiUtilities.parseInteger(length);
                fragments.add(new FragmentDocument.LengthOnlyFragment(lengthAsInt));
            }
        } else if (tag == TAG_LONG_FRAGMENTS) {
            if (value == null) {
                throw new DocumentImportException("null lengths");
            }
            final List<String> tokens = (List<String>) (List) Utils.a(VectorNtiFormat.pipeSplitter, value);
            // Tokens 2 and 4 are passed as strings and tokens 3 and 5 as integers, so at least six
            // are required.
            if (tokens.size() < 6) {
                throw new DocumentImportException("Wrong number of tokens in fragment field: " + value);
            }
            // Such entries return before the clearing step, so they neither add fragments nor
            // clear the length-only ones.
            if("{{".equals(tokens.get(2))) {
                //TODO are these really fragments or just the ends of the molecule?
                return;
            }
            if (!fragmentsCleared) {
                //clear the previously added length-only fragments
                fragments.clear();
                fragmentsCleared = true;
            }
            if (value == null) {
                throw new DocumentImportException("null value");
            }
            try {
                fragments.add(
                        new FragmentDocument.FragmentWithEnzymes(tokens.get(2), Integer.parseInt(tokens.get(3)), tokens.get(4), Integer.parseInt(tokens.get(5)))
                );
            } catch (NumberFormatException e) {
                // A non-numeric position becomes a DocumentImportException carrying the parse
                // message.
                throw new DocumentImportException(e.getMessage(), e);
            }

        }
    }
}
