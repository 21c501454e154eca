/*
 * Parses RSF text into sequences by moving TextScanner's cursor. After the header, each '{' ...
 * '}' block is read key by key, collecting a name, a type, indented residue lines and feature
 * annotations. Blocks whose type is neither PROTEIN nor DNA are read but dropped. In the residues,
 * '.' becomes the type's gap character and '~' becomes '-'.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

class RsfParser extends TextScanner {

    RsfParser(String contents) {
        super(contents);
    }

    public List<Sequence> parse(ProgressListener progressListener) throws DocumentImportException {
        expect("!!RICH_SEQUENCE 1.0");
        // Everything up to the first '..' after the header line is skipped as header text.
        skipPast("..");

        List<Sequence> rval = new ArrayList<Sequence>();
        // Blocks are read while the next '{' has only whitespace before it; anything else ends the
        // parse and returns what was collected.
        while(onlyWhitespaceBefore("{")) {
            expect("{");
            String name = null;
            SequenceType seqType = null;
            StringBuffer seq = new StringBuffer();
            List annotations = null;
            while(!onlyWhitespaceBefore("}")) { // parse the information for 1 sequence
                progressListener.setProgress(getProgress());
                String tk = nextToken();
                if(tk == null) {
                    throw new DocumentImportException("This file does not appear to be a valid RSF file");
                }
                if(tk.equals("name")) {
                    name = nextLine().trim();
                } else if(tk.equals("type")) {
                    String typeString = nextToken();
                    if(typeString.equalsIgnoreCase("PROTEIN")) {
                        seqType = SequenceType.AMINO_ACID;
                    } else if(typeString.equalsIgnoreCase("DNA")) {
                        seqType = SequenceType.NUCLEOTIDE;
                    }
                } else if(tk.equals("sequence")) {
                    // Residue lines continue while only whitespace comes before the next two
                    // spaces, that is while the next line is indented by two or more spaces; each
                    // trimmed line is appended.
                    while(onlyWhitespaceBefore("  ")) {
                        String line = nextLine().trim();
                        seq.append(line);
                    }
                } else if(tk.equals("feature")) {
                    String key = null;
                    // skip the five fields before the feature key
                    nextToken();
                    nextToken();
                    nextToken();
                    nextToken();
                    nextToken();
                    key = nextToken();
                    SequenceAnnotation annotation = null;
                    // An annotation is made only when the next line is indented and its first
                    // token is FT; after a type token, two integer positions give the interval and
                    // the rest of the line becomes the description.
                    if(onlyWhitespaceBefore(" ")) {
                        if(nextToken().equals("FT")) {
                            String ftType = nextToken();
                            String pos1 = nextToken();
                            String pos2 = nextToken();
                            String description = nextLine();
                            annotation = new SequenceAnnotation(description, key);
                            annotation.addInterval(Integer.parseInt(pos1), Integer.parseInt(pos2));
                        }
                    }
                    if(annotation != null) {
                        if(annotations == null) {
                            annotations = new ArrayList();
                        }
                        annotations.add(annotation);
                    }
                } else {
                    // Unknown keys skip their own line plus any following lines that begin with
                    // whitespace.
                    nextLine();
                    while(onlyWhitespaceBefore(" ")) {
                        nextLine();
                    }
                }
            }
            expect("}");
            // A block without a recognised type is dropped, even if it has a name and residues.
            if(seqType != null) {
                assert(seq.length() > 0 && name != null);
                String residues = seq.toString().replace(".", seqType.getGapState().getName()).replace("~", "-");
                Taxon taxon = Taxon.getTaxon(name);
                BasicSequence rsfSeq = new BasicSequence(seqType, taxon, residues);
                if(annotations != null) {
                    rsfSeq.setAttribute("annotations", annotations);
                }
                rval.add(rsfSeq);
            }
        }
        progressListener.setProgress(1.0);
        return rval;
    }
}
