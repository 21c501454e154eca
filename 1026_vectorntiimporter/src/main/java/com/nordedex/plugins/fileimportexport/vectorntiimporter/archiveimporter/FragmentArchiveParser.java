/*
 * Reads one fragment record: base fields supply the two values passed to FragmentDocument, and
 * fragment fields build a list of fragments. Lengths-only fields add plain fragments. The first
 * field naming an enzyme discards those, and later enzyme fields append. buildDocument wraps the
 * collected values and list into one document.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.FragmentDocument;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldDelimiters;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a single Fragment object from a Vector NTI archive file.
 */
class FragmentArchiveParser extends ArchiveRecordParser {
    public FragmentArchiveParser(BufferedReader in, File location) {
        // Tag 0x12 starts the record; 0x13 and 0x14 hold the primary and secondary values that
        // become the FragmentDocument's first two arguments.
        super(in, location, 0x12, 0x13, 0x14);
    }

    private List<FragmentDocument.Fragment> fragments = new ArrayList<FragmentDocument.Fragment>();
    /**
     * Set on the first enzyme fragment so the length-only list is cleared just once; a lengths
     * field read after that adds onto the enzyme list.
     */
    private boolean fragmentsReplaced = false;

    @Override
    protected AnnotatedPluginDocument buildDocument() throws DocumentImportException, IOException {
        try {
            return DocumentUtilities.createAnnotatedPluginDocument(new FragmentDocument(getPrimaryValue(), getSecondaryValue(), fragments));
        } catch (Throwable throwable) {
            // Any throwable, including runtime errors from FragmentDocument, becomes a
            // DocumentImportException.
            throw new DocumentImportException(throwable.getMessage(), throwable);
        }
    }

    @Override
    protected void parseField(int code, String value) throws DocumentImportException, IOException {
        // ArchiveRecordParser handles its primary, secondary, note and text codes first; 0x15 and
        // 0x142 are none of the codes it tests itself.
        super.parseField(code, value);
        if (code == 0x15) {
            // fragment lengths
            if (value == null) {
                throw new DocumentImportException("null lengths");
            }
            // Each delimited token becomes one length-only fragment, in order.
            final List<String> tokens = Utils.splitOnDelimiters(FieldDelimiters.STANDARD, value);
            for (String token : tokens) {
                fragments.add(new FragmentDocument.LengthOnlyFragment(ImportDocuments.parseInt(token)));
            }
        } else if (code == 0x142) {
            // fragments with their enzymes
            if (value == null) {
                throw new DocumentImportException("null lengths");
            }
            final List<String> tokens = Utils.splitOnDelimiters(FieldDelimiters.STANDARD, value);
            // Indexes 2 to 5 are read below, so fewer than six tokens are rejected.
            if (tokens.size() < 6) {
                throw new DocumentImportException("Wrong number of tokens in fragment field: " + value);
            }
            // Checked before the clear, so a skipped entry keeps the length-only list intact.
            if ("{{".equals(tokens.get(2))) {
                // skip entries without an enzyme name
                return;
            }
            if (!this.fragmentsReplaced) {
                this.fragments.clear();
                this.fragmentsReplaced = true;
            }
            if (value == null) {
                throw new DocumentImportException("null value");
            }
            try {
                // Tokens 2 and 4 are stored as text and tokens 3 and 5 parsed as ints; a
                // non-numeric value fails the record.
                this.fragments.add(new FragmentDocument.FragmentWithEnzymes(
                    tokens.get(2), Integer.parseInt(tokens.get(3)),
                    tokens.get(4), Integer.parseInt(tokens.get(5))
                ));
            } catch (NumberFormatException nfx) {
                throw new DocumentImportException(nfx.getMessage(), nfx);
            }
        }
    }
}
