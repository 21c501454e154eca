/*
 * Keeps an imported ABI or SCF chromatogram as its raw file bytes and parses them on demand into
 * base calls, per-residue qualities, trace positions and channel value arrays. User edits never
 * touch these parsed arrays; they go into a SequencePropertiesStorage, and once that storage holds
 * a graph, its values win in the graph accessors. The raw bytes are kept so the file can be
 * exported unchanged and written to XML as Base64 next to the override properties. Reading XML
 * parses the bytes first, then loads the overrides, then checks the two together and repairs them
 * with the user's choice if they disagree.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.common.G;
import com.nordedex.geneious.common.documents.ArchiveDocument;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;
import jebl.util.ProgressListener;

import org.biojava.bio.BioError;
import org.biojava.bio.chromatogram.UnsupportedChromatogramFormatException;
import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.AtomicSymbol;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.jdom.Element;

/**
 * Subclasses supply the format-specific parsing through parseRawData, getBaseCalls and
 * getFormatName, and fill the protected arrays below.
 */
abstract class AbiOrScfDocument implements ArchiveDocument, XMLSerializable.OldVersionCompatible, ChromatogramDocument, EditableNucleotideGraphSequenceDocument {

    /**
     * Overrides made after import; while it holds no graph, the accessors fall back to the parsed
     * arrays.
     */
    protected SequencePropertiesStorage properties = new SequencePropertiesStorage();

    /**
     * One quality per residue; null when the file has none or discardEmptyQualities dropped them.
     */
    protected int[] qualities;

    /**
     * Trace index for each residue; when set, its length is taken as the sequence length.
     */
    protected int[] chromatogramPositions;
    /**
     * Indexed first by nucleotide state index, then by trace position; a channel entry is null
     * when it could not be read.
     */
    protected int[][] chromatogramValues;

    private String fileName;
    private Date creationDate;
    /**
     * File content after the skipped notes prefix, kept for exportOriginal and for XML
     * serialization.
     */
    private byte[] rawBytes;


    /**
     * Fields stay unset until fromXML fills them and parses the bytes.
     */
    public AbiOrScfDocument() {
    }

    /**
     * Skips the first notesOffset bytes, reads the rest into rawBytes and parses at once, so a
     * file that cannot be parsed fails at import rather than later.
     */
    public AbiOrScfDocument(File abiFile, int notesOffset) throws IOException, DocumentImportException, RawFileException {
        fileName = abiFile.getName();
        creationDate = new Date(abiFile.lastModified());
        InputStream fin = null;
        try {
            fin = new FileInputStream(abiFile);
            if (notesOffset > 0) {
                if (fin.read(new byte[notesOffset],0, notesOffset) != notesOffset) {
                    assert false;
                }
            }
            // For example, a 1000-byte file with notesOffset 200 gives 800 raw bytes.
            final long length = abiFile.length() - notesOffset;
            rawBytes = new byte[(int)length];
            if (fin.read(rawBytes) != length) throw new IOException("failed to read file");

            // Only EstablishTraceException is wrapped with the format name here; a
            // RawFileException reaches the caller unchanged.
            try {
                ensureParsed();
            } catch(EstablishTraceException e) {
                throw new DocumentImportException("Probably invalid " + getFormatName() + " file. Biojava fails to parse it with the following message:\n\n" + e.getMessage(), e);
            }
        } catch(FileNotFoundException e) {
            // A missing file surfaces as a plain IOException carrying the same message.
            throw new IOException(e.getMessage());
        } finally {
            // The stream is closed whether reading and parsing succeeded or threw.
            GeneralUtilities.attemptClose(fin);
        }
    }

    protected abstract String getFormatName();

    /**
     * The order matters: validateOrRestore compares the overrides against the parsed trace, so
     * parsing must come before the properties are loaded and checked.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        fileName = element.getChildText("name");
        final String s = element.getChildText("date");

        // A missing or non-numeric date leaves creationDate as it was instead of failing
        // deserialization.
        try {
            creationDate = new Date(Long.parseLong(s));
        } catch(NumberFormatException e) {
            //ignore
        }
        rawBytes = Base64Coder.decode(element.getChildText("rawdata").toCharArray());
        try {
            ensureParsed();
        } catch (RawFileException e) {
            throw new XMLSerializationException(e);
        } catch (EstablishTraceException e) {
            throw new XMLSerializationException(e);
        }
        // Overrides are loaded only after the raw data is parsed, so they layer on top of it.
        properties.fromXML(element.getChild(OVERRIDE_PROPERTIES_ELEMENT), this);
        validateOrRestore();
    }

    /**
     * Never returns null; without stored annotations it returns an empty immutable list.
     */
    public final List<SequenceAnnotation> getSequenceAnnotations() {
        final List<SequenceAnnotation> sequenceAnnotations = properties.getSequenceAnnotations();
        if (sequenceAnnotations != null) {
            return sequenceAnnotations;
        } else {
            return Collections.emptyList();
        }
    }

    public final void setAnnotations(List<SequenceAnnotation> annotations) {
        properties.setAnnotations(annotations);
    }

    /**
     * Only same-length sequences are accepted, because the current document is passed as the graph
     * so its trace stays aligned with the new bases; for example, with length 500 a 499-character
     * sequence throws.
     */
    public final void setSequenceAndAnnotations(final CharSequence sequence,
                                                final List<SequenceAnnotation> annotations) throws UnsupportedOperationException {
        if(sequence.length() != getSequenceLength()) {
            throw new IllegalArgumentException("Can't change sequence length without updating graph for " + getClass());
        }
        setSequenceAndAnnotationsAndGraph(sequence, annotations, this);
    }

    private boolean parsed = false;
    /**
     * Synchronized, so concurrent callers parse at most once; if parseRawData throws, parsed stays
     * false and the next call tries again.
     */
    protected final synchronized void ensureParsed() throws EstablishTraceException, RawFileException {
        if(!parsed) {
            parseRawData(rawBytes);
            parsed = true;
        }
    }

    /**
     * Signals that trace data could not be extracted from the raw bytes.
     */
    protected class EstablishTraceException extends Exception {
        EstablishTraceException(Throwable cause) {
            super(cause);
        }

        EstablishTraceException(String s) {
            super(s);
        }
    }


    /**
     * Raised when a file has no base calls; the flag records whether the file could be a
     * microsatellite document.
     */
    class RawFileException extends UnsupportedChromatogramFormatException {
        private final boolean mightBeMicrosatelliteDocument;

        RawFileException(boolean mightBeMicrosatelliteDocument) {
            super("This file contains no base calls, so there is no sequence for Geneious to import.");
            this.mightBeMicrosatelliteDocument = mightBeMicrosatelliteDocument;
        }

        boolean mightBeMicrosatelliteDocument() {
            return mightBeMicrosatelliteDocument;
        }
    }

    /**
     * Prints the trace, then throws the cause wrapped in an unchecked RuntimeException when G.k()
     * is false, or in a checked EstablishTraceException otherwise.
     */
    protected void handleParseFailure(Throwable e) throws EstablishTraceException {
        e.printStackTrace();
        if(!G.k()) {
            throw new RuntimeException(e);
        }
        throw new EstablishTraceException(e);
    }

    /**
     * Builds a four-slot array, asking the getter for each nucleotide's values; slot i matches
     * nucleotide state index i because getNucleotideSymbol maps by state index. An
     * IllegalSymbolException leaves the slot null, so hasChromatogramValues reports that channel
     * as absent.
     */
    protected int[][] readChannelValues(SymbolStateMapper getter) throws EstablishTraceException {
        int[][] temp = new int[4][];
        AtomicSymbol symbol;
        for(int i = 0; i < 4; i++) {
            symbol = getNucleotideSymbol(i);
            try {
                temp[i] = getter.getStateValues(symbol);
            } catch (IllegalSymbolException e) {
                temp[i] = null;
            } catch (BioError e) {
                // A BioError is reported as an installation problem rather than as a bad file.
                throwBiojavaSetupError();
            } catch (Throwable t) {
                handleParseFailure(t);
            }
        }
        return temp;
    }

    private void throwBiojavaSetupError() throws EstablishTraceException {
        throw new EstablishTraceException("Your installation of Geneious does not have Biojava set up correctly. Try reinstalling Geneious. If the problem persists, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON);
    }

    private static AtomicSymbol[] nucleotideSymbols = null;

    /**
     * Fills the lookup lazily on first use, placing each Biojava symbol at its jebl state index so
     * channel arrays line up with the nucleotideStateIndex used by the accessors.
     */
    private static AtomicSymbol getNucleotideSymbol(int i) {
        if(nucleotideSymbols == null){
            nucleotideSymbols = new AtomicSymbol[Nucleotides.getCanonicalStateCount()];
            nucleotideSymbols[Nucleotides.A_STATE.getIndex()] = DNATools.a();
            nucleotideSymbols[Nucleotides.G_STATE.getIndex()] = DNATools.g();
            nucleotideSymbols[Nucleotides.C_STATE.getIndex()] = DNATools.c();
            nucleotideSymbols[Nucleotides.T_STATE.getIndex()] = DNATools.t();
        }
        return nucleotideSymbols[i];

    }

    protected abstract void parseRawData(byte[] bytes) throws EstablishTraceException, RawFileException;

    /**
     * An override sequence wins; otherwise the subclass's base calls are wrapped on each call.
     */
    public final SequenceCharSequence getCharSequence() {
        SequenceCharSequence ret = properties.getCharSequence();
        if(ret == null) {
            ret = SequenceCharSequence.valueOf(getBaseCalls());
        }
        return ret;
    }

    /**
     * Precedence is the override graph, then the trace positions, then the qualities, and last the
     * character sequence itself.
     */
    public final int getSequenceLength(){
        if(properties.hasGraph()) {
            return properties.getSequenceLength();
        }
        if(chromatogramPositions != null) {
            return chromatogramPositions.length;
        }
        if(qualities != null) {
            return qualities.length;
        }
        return getCharSequence().length();
    }


    /**
     * Uses the length of the first non-null channel; for example, with A null and G 12000 long it
     * returns 12000, and with no channels it returns 0.
     */
    public final int getChromatogramLength(){
        if(properties.hasGraph()) {
            return properties.getChromatogramLength();
        }

        if(chromatogramValues != null){
            for(int i =0 ; i < 4; i++){
                if(chromatogramValues[i] != null){
                    return chromatogramValues[i].length;
                }
            }
        }
        return 0;
    }

    public final boolean hasChromatogramValues(int nucleotideStateIndex) {
        if(properties.hasGraph()) {
            return properties.hasChromatogramValues(nucleotideStateIndex);
        }
        return chromatogramValues != null && chromatogramValues[nucleotideStateIndex] != null;
    }

    public final int getChromatogramValue(int nucleotideStateIndex, int chromatogramPosition) {
        if(properties.hasGraph()) {
            return properties.getChromatogramValue(nucleotideStateIndex, chromatogramPosition);
        }
        if(chromatogramValues != null && chromatogramValues[nucleotideStateIndex] != null){
            return chromatogramValues[nucleotideStateIndex][chromatogramPosition];
        }
        throw new UnsupportedOperationException("No graph values for nucleotide state #" + nucleotideStateIndex);
    }

    public final boolean hasChromatogramPositionsForResidues() {
        if(properties.hasGraph()) {
            return properties.hasChromatogramPositionsForResidues();
        }
        return chromatogramPositions != null;
    }

    /**
     * Clamps positions past the trace end to the last index; with a trace length of 10000, a
     * stored position of 10005 becomes 9999.
     */
    public final  int getChromatogramPositionForResidue(int residuePosition) {
        if(properties.hasGraph()) {
            return properties.getChromatogramPositionForResidue(residuePosition);
        }
        int ret = chromatogramPositions[residuePosition];
        if(ret >= getChromatogramLength()) {
            ret = getChromatogramLength() - 1;
        }
        return ret;
    }

    public final boolean hasSequenceQualities() {
        if(properties.hasGraph()) {
            return properties.hasSequenceQualities();
        }
        return qualities != null;
    }

    /**
     * Without an override graph it reads qualities directly, so callers should check
     * hasSequenceQualities first.
     */
    public final int getSequenceQuality(int residuePosition) {
        if(properties.hasGraph()) {
            return properties.getSequenceQuality(residuePosition);
        }
        return qualities[residuePosition];
    }

    /**
     * True once an override sequence, graph or circular flag has been set; annotations are not
     * checked here.
     */
    protected final boolean isModified() {
        return properties.getCharSequence() != null || properties.hasGraph() || properties.hasSetCircular();
    }

    /**
     * Treated as linear unless circularity was explicitly set.
     */
    public final boolean isCircular() {
        if(properties.hasSetCircular()) {
            return properties.isCircular();
        }
        return false;
    }
    
    public final void setCircular(boolean circular) {
        properties.setCircular(circular);
    }

    protected abstract String getBaseCalls();

    /**
     * The overrides are stored first and then checked; checkChromatogramValidity signals an
     * inconsistent combination with IllegalArgumentException.
     */
    public final void setSequenceAndAnnotationsAndGraph(CharSequence sequenceCharSequence,
                                List<SequenceAnnotation> sequenceAnnotations, NucleotideGraph graph) {
        properties.setSequenceAndAnnotationsAndGraph(sequenceCharSequence, sequenceAnnotations, graph);

        DefaultNucleotideGraphSequence.checkChromatogramValidity(this);
    }

    /**
     * Keeps the current sequence and annotations and replaces only the graph.
     */
    void setGraph(NucleotideGraph graph) {
        setSequenceAndAnnotationsAndGraph(getCharSequence(), getSequenceAnnotations(), graph);
    }

    /**
     * Replaceable default prompt: it returns true only when the restore button is chosen, so any
     * other answer counts as discarding the trace.
     */
    static RestorePrompt restorePrompt = new RestorePrompt() {
        public boolean askRestoreOrDiscard(String documentFileName) {
            String restore = "Restore to original state";
            String discard = "Discard trace";
            String answer = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {restore, discard}, "Corrupted Document"),
                    "Unfortunately " + documentFileName + " has been corrupted.  \n" +
                            "Would you like Geneious to restore the document to its original state or discard the chromatogram trace?\n\n" +
                            "You will need to save this document for the changes to be permanent.");
            return restore.equals(answer);
        }
    };


    protected interface RestorePrompt {
        boolean askRestoreOrDiscard(String documentFileName);
    }

    /**
     * First checks the overrides together with the parsed data; on failure it swaps in empty
     * storage to test the raw data alone. If that also fails, the original exception is rethrown;
     * the finally block puts the stored properties back in either case.
     */
    protected void validateOrRestore() {
        try {
            DefaultNucleotideGraphSequence.checkChromatogramValidity(this);
        } catch (IllegalArgumentException e) {
            SequencePropertiesStorage storage = properties;
            properties = new SequencePropertiesStorage();
            try {


                DefaultNucleotideGraphSequence.checkChromatogramValidity(this);
            } catch (IllegalArgumentException alsoCorrupt) {
                throw e;
            } finally {
                properties = storage;
            }

            //if we get here then the raw data makes sense, so lets just assume someone corrupted the xml
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    if (restorePrompt.askRestoreOrDiscard(AbiOrScfDocument.this.getName())) {
                        // Restoring drops every override, sequence and annotation edits included.
                        properties = new SequencePropertiesStorage();
                    } else {
                        // Read before the storage is replaced, so the edited sequence and
                        // annotations are kept.
                        CharSequence originalCharSequence = getCharSequence();
                        List<SequenceAnnotation> originalAnnotations = getSequenceAnnotations();
                        properties = new SequencePropertiesStorage();
                        // An empty graph as long as the sequence and with a zero-length trace,
                        // which removes the chromatogram while keeping the bases.
                        DefaultNucleotideGraph newGraph = new DefaultNucleotideGraph((int[][]) null, null, null, originalCharSequence.length(), 0);
                        properties.setSequenceAndAnnotationsAndGraph(originalCharSequence, originalAnnotations, newGraph);
                    }
                }
            });
        }
    }

    /**
     * Qualities are kept only if at least one value exceeds 1; for example, all zeros and ones
     * become null, so hasSequenceQualities then returns false.
     */
    protected void discardEmptyQualities() {
        boolean isAnyQualityWorthSaving = false;
        if(qualities != null) {
            for(int quality : qualities) {
                //only qualities above 1 are kept
                if(quality > 1) {
                    isAnyQualityWorthSaving = true;
                    break;
                }
            }
        }
        if(!isAnyQualityWorthSaving) {
            qualities = null;
        }
    }

    public String toHTML() {
        return SequenceUtilities.toHTMLFragment(this, null);
    }

    public URN getURN() {
        return null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getName() {
        return fileName;
    }

    /**
     * Writes the stored raw bytes verbatim, so it refuses once isModified reports changes that the
     * bytes would not contain.
     */
    public void exportOriginal(File outFile) throws IOException {
        if (isModified()) {
            throw new IOException("This document has been modified. It can no longer be exported in its original format.");
        }

        FileOutputStream fileOutputStream = new FileOutputStream(outFile);
        try {
            fileOutputStream.write(rawBytes);
        } finally {
            fileOutputStream.close();            
        }
    }

    /**
     * Writes name, creation time in milliseconds, Base64 raw data and the renamed override
     * properties, the same children fromXML reads back.
     */
    protected Element createXmlElement(Geneious.MajorVersion majorVersion, ProgressListener progressListener, String rootName) {
        Element e = new Element(rootName);
        Utils.a(e, "name", getName());
        e.addContent(new Element("date").setText(creationDate.getTime() + ""));
        char[] delicious = Base64Coder.encode(rawBytes);
        Utils.a(e, "rawdata", new String(delicious));
        Element properties = this.properties.toXML(majorVersion, progressListener).setName(OVERRIDE_PROPERTIES_ELEMENT);
        if(properties != null) {
            e.addContent(properties);
        }
        return e;
    }

    private static final String OVERRIDE_PROPERTIES_ELEMENT = "GeneiousOverrideProperties";

    /**
     * Version support depends only on what the override properties need.
     */
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        return properties.getVersionSupport(type);
    }

    public String getDescription() {
        return null;
    }

    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    protected interface SymbolStateMapper {
        int[] getStateValues(AtomicSymbol symbol) throws IllegalSymbolException;
    }

}
