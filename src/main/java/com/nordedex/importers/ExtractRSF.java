/*
 * Parses RSF text into jebl BasicSequences: after the version header and the ".." marker, it reads
 * brace-delimited entries, each made of key and value lines. The name, type and sequence keys fill
 * in the entry, and feature keys followed by an FT line become SequenceAnnotations. Other keys are
 * skipped together with their indented continuation lines. Entries without a recognised PROTEIN or
 * DNA type are dropped; the rest have dots turned into the type's gap character and carry any
 * annotations under the "annotations" attribute, which RSFDocumentImporter reads.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Parse the contents of an RSF file.
 */
public class ExtractRSF extends TextParserHelper {

    public ExtractRSF(String textToParse) {
        super(textToParse);
    }

    public List parse(ProgressListener progress) throws DocumentImportException {
        expect("!!RICH_SEQUENCE 1.0");
        skipPast("..");

        List sequences = new ArrayList();
        // Loops while the next non-blank text is an opening brace, so parsing ends at the first
        // text that does not start a new entry.
        while (onlyWhitespaceBefore("{")) {
            expect("{");
            String name = null;
            SequenceType type = null;
            StringBuffer seq = new StringBuffer();
            List annotations = null;
            while (!onlyWhitespaceBefore("}")) {
                progress.setProgress(getProgress());
                String key = nextToken();
                // Running out of text before the closing brace means the entry is never
                // terminated.
                if (key == null) throw new DocumentImportException("This file does not appear to be a valid RSF file");
                if (key.equals("name")) {
                    name = readLine();
                } else if (key.equals("type")) {
                    String typeString = nextToken();
                    if (typeString.equalsIgnoreCase("PROTEIN")) type = SequenceType.AMINO_ACID;
                    else if (typeString.equalsIgnoreCase("DNA")) type = SequenceType.NUCLEOTIDE;
                } else if (key.equals("sequence")) {
                    // may be on multiple lines, read while the following lines are indented
                    while (onlyWhitespaceBefore("  ")) {
                        seq.append(readLine().trim());
                    }
                } else if (key.equals("feature")) {
                    // skip the leading fields; the sixth is used as the annotation type
                    nextToken();
                    nextToken();
                    nextToken();
                    nextToken();
                    nextToken();
                    String from = nextToken();
                    SequenceAnnotation a = null;
                    // The following text is examined only when nothing but whitespace comes before
                    // the next space. Its first token must be FT; one token is then skipped before
                    // the start and end positions, and the rest of the line becomes the
                    // description.
                    if (onlyWhitespaceBefore(" ")) {
                        // Describes the context of the variation -- attached as an annotation
                        String fwanky = nextToken();
                        if (fwanky.equals("FT")) {
                            nextToken();
                            String start = nextToken();
                            String end = nextToken();
                            String desc = readLine();
                            a = new SequenceAnnotation(desc, from);
                            // Both positions are parsed as decimal integers and added as one
                            // interval; for example, 12 and 40 give the interval 12 to 40.
                            a.addInterval(Integer.parseInt(start), Integer.parseInt(end));
                        }
                    }
                    if (a != null) {
                        if (annotations == null) annotations = new ArrayList();
                        annotations.add(a);
                    }
                } else {
                    // discard the value of an unrecognised key -- usually a single line
                    readLine();
                    // unless it was supposed to have trailing info
                    while (onlyWhitespaceBefore(" ")) {
                        readLine();
                    }
                }
            }
            expect("}");
            // Entries whose type was missing or was neither PROTEIN nor DNA are dropped here, so
            // the returned list can be shorter than the number of braced entries.
            if (type != null) {
                assert seq.length() > 0;
                assert name != null;
                String seqString = seq.toString();
                seqString = seqString.replace(".", type.getGapState().getName());
                BasicSequence s = new BasicSequence(type, Taxon.getTaxon(name), seqString);
                if (annotations != null) {
                    s.setAttribute("annotations", annotations);
                }
                sequences.add(s);
            }
        }
        progress.setProgress(1.0);
        return sequences;
    }


}
