/*
 * Holds the raw text of an imported file with its format name and an ordinal, and rebuilds trees
 * or aligned sequences from that text on demand. addTo stores the values as "format", "ordinal"
 * and "text" children of an "OriginalSource" element, and get(Element) reads those same children
 * back, so the two must keep the same element names. setImplementation installs a factory that
 * builds instances either from the three values or from such an element. Parsing is chosen by
 * format: nexus text goes to NexusDocumentImporter.getBlock with the ordinal and a callback,
 * newick to NewickDocumentImporter, and clustal, pileup and rsf to their own importers.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.ClustalDocumentImporter;
import com.nordedex.importers.NewickDocumentImporter;
import com.nordedex.importers.PileUpDocumentImporter;
import com.nordedex.importers.RSFDocumentImporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.Tree;

import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.Verifier;

/**
 * Implementation for {@link ImportedFileOriginalText}.
 *
 */
public class ImportedFileOriginalTextImplementation implements ImportedFileOriginalText {

    /**
     * Format keys compared with equals against sourceFormat; any other value makes getTrees and
     * getAlignments return null and makes get throw when an alignment is wanted.
     */
    public static final String NEXUS_FORMAT = "nexus";
    public static final String NEWICK_FORMAT = "newick";
    public static final String CLUSTAL_FORMAT = "clustal";
    public static final String PILEUP_FORMAT = "pileup";
    public static final String RSF_FORMAT = "rsf";

    private final String sourceFormat;
    private final String sourceText;
    /**
     * Passed to NexusDocumentImporter.getBlock together with the text; the other formats ignore
     * it.
     */
    private final int ordinalNumber;

    public ImportedFileOriginalTextImplementation(final String sourceFormat, final String sourceText, final int ordinalNumber) {
        // JDOM's Verifier returns null for text that is legal XML character data, otherwise a
        // reason; rejecting here keeps addTo from failing later when it sets the text on an
        // element.
        String notAllowed = Verifier.checkCharacterData(sourceText);
        if(notAllowed != null) {
            throw new IllegalDataException("Illegal character content for XML text element: "+notAllowed);
        }
        this.sourceText = sourceText;
        this.sourceFormat = sourceFormat;
        this.ordinalNumber = ordinalNumber;
    }

    /**
     * Reads the children written by addTo; it does not repeat the character check made by the
     * public constructor.
     */
    private ImportedFileOriginalTextImplementation(final Element element) {
        this.sourceFormat = element.getChildText("format");
        // A missing or non-numeric "ordinal" child makes this throw NumberFormatException.
        this.ordinalNumber = new Integer(element.getChildText("ordinal"));
        this.sourceText = element.getChildText("text");
    }

    /**
     * Returns null when the element has no "OriginalSource" child, so callers must handle a null
     * result.
     */
    public static ImportedFileOriginalTextImplementation get(final Element element) {
        Element child = element.getChild("OriginalSource");
        if(child != null) {
            return new ImportedFileOriginalTextImplementation(child);
        }
        return null;
    }

    public void addTo(final Element element) {
        Element e = new Element("OriginalSource");

        e.addContent(new Element("format").setText(sourceFormat));
        e.addContent(new Element("ordinal").setText(""+ordinalNumber));
        e.addContent(new Element("text").setText(sourceText));

        element.addContent(e);
    }

    public static void setImplementation() {
        Factory.setImplementation(new Factory.FactoryImplementation() {
            public ImportedFileOriginalText create(String sourceFormat, String sourceText, int ordinalNumber) {
                return new ImportedFileOriginalTextImplementation(sourceFormat, sourceText, ordinalNumber);
            }

            public ImportedFileOriginalText create(Element input) {
                return ImportedFileOriginalTextImplementation.get(input);
            }
        });
    }

    /**
     * Nexus text yields whatever list the block reader hands to setTrees (null if it never calls
     * it); newick yields all parsed trees; any other format yields null.
     */
    public List<? extends Tree> getTrees() throws DocumentImportException {
        if(sourceFormat.equals(NEXUS_FORMAT)) {
            // The anonymous callback cannot assign a local variable, so the result is passed out
            // through this holder.
            final AtomicReference<List<? extends Tree>> trees = new AtomicReference<List<? extends Tree>>();
            NexusDocumentImporter.getBlock(sourceText, ordinalNumber, new ImportedFileOriginalText.BlockReaderCallback() {
                public boolean wantTrees() {
                    return true;
                }
                public boolean wantAlign() {
                    return false;
                }
                public void setTrees(List<? extends Tree> t) {
                    trees.set(t);
                }
                public void setAlignedSequences(List<Sequence> s) {
                }
            });
            return trees.get();
        } else if(sourceFormat.equals(NEWICK_FORMAT)) {
            // The capacity of 1 is only the starting size; addAll grows the list to hold every
            // tree parsed.
            List<Tree> t = new ArrayList<Tree>(1);
            t.addAll(NewickDocumentImporter.getTrees(sourceText));
            return t;
        }
        return null;
    }

    /**
     * Only nexus text can yield sequences here; clustal, pileup and rsf alignments are reached
     * through get(BlockReaderCallback) instead.
     */
    public List<Sequence> getAlignments() throws DocumentImportException {
        if(sourceFormat.equals(NEXUS_FORMAT)) {
            final AtomicReference<List<Sequence>> sequences = new AtomicReference<List<Sequence>>(null);
            NexusDocumentImporter.getBlock(sourceText, ordinalNumber, new ImportedFileOriginalText.BlockReaderCallback() {
                public boolean wantTrees() {
                    return false;
                }
                public boolean wantAlign() {
                    return true;
                }
                public void setTrees(List<? extends Tree> t) {
                }
                public void setAlignedSequences(List<Sequence> s) {
                    sequences.set(s);
                }
            });
            return sequences.get();
        }
        return null;
    }

    /**
     * For nexus the callback itself decides what is read; for other formats only the alignment
     * request is answered and wantTrees is never consulted.
     */
    public void get(ImportedFileOriginalText.BlockReaderCallback callback) throws DocumentImportException {
        if(sourceFormat.equals(NEXUS_FORMAT)) {
            NexusDocumentImporter.getBlock(sourceText, ordinalNumber, callback);
        } else {
            // A callback that does not want alignments gets no calls at all for non-nexus formats,
            // including newick.
            if(callback.wantAlign()) {
                if(sourceFormat.equals(CLUSTAL_FORMAT)) {
                    callback.setAlignedSequences(ClustalDocumentImporter.getAlignmentSequences(sourceText));
                } else if(sourceFormat.equals(PILEUP_FORMAT)) {
                    callback.setAlignedSequences(PileUpDocumentImporter.getAlignmentSequences(sourceText));
                } else if(sourceFormat.equals(RSF_FORMAT)) {
                    callback.setAlignedSequences(RSFDocumentImporter.getAlignmentSequences(sourceText));
                } else {
                    // Reached for newick or any unknown format when an alignment is asked for.
                    throw new DocumentImportException("Unkown alignment source format: "+sourceFormat);
                }
            }
        }
    }

    public String getSourceText() {
        return sourceText;
    }

    public String getSourceFormat() {
        return sourceFormat;
    }

    public int getOrdinalNumber() {
        return ordinalNumber;
    }

    /**
     * Lets a reader ask only for what it needs: wantTrees and wantAlign select the content, and
     * the two setters receive the parsed results.
     */
    public interface BlockReaderCallback {
        boolean wantTrees();

        boolean wantAlign();

        void setTrees(List<? extends Tree> trees);

        void setAlignedSequences(List<Sequence> sequences);
    }

}
