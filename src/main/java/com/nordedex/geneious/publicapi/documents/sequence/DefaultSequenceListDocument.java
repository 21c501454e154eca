/*
 * Holds a list of nucleotide sequences and a list of amino acid sequences, with an optional
 * annotated document per index and a paired-read manager sized to the nucleotide count.
 * Construction either copies or adopts the given lists, shares one cache among default sequences,
 * and compacts lists with more than 10000 entries. toXML writes either a lazily built element list
 * or a binary temp file named by an attribute, and fromXML reads back whichever form the
 * "binaryFormat" attribute signals. Either list may be a SequenceListOnDisk, and every mutator
 * first copies such a list into an ArrayList. Mutators then keep the annotated lists and the
 * paired reads aligned with the sequence indices.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.PluginDocumentXmlCollection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The default implementation of a SequenceListDocument, can contain any number of nucleotide and amino acid sequences
 */
public class DefaultSequenceListDocument extends AbstractPluginDocument implements PluginDocument.SizeRequiredToLoadIntoMemoryProvider,Renamable,
        XMLSerializableWithProgress, ExtendedEditableSequenceListDocument, PairedReads, SequenceListDocument, XMLSerializable.OldVersionCompatible {

    /**
     * Each sequence list is an ArrayList, a SequenceListOnDisk, or the caller's own list when a
     * factory passed copy as false; the getters return it as is.
     */
    private List<NucleotideSequenceDocument> nucleotideSequences;
    private List<AminoAcidSequenceDocument> aminoAcidSequences;
    /**
     * The annotated lists are null until needed; when present, entry i belongs to the sequence at
     * index i of the matching list, and a null entry means that sequence has no annotated
     * document.
     */
    private List<AnnotatedPluginDocument> annotatedNucleotideDocuments;
    private List<AnnotatedPluginDocument> annotatedAminoAcidDocuments;
    /**
     * Set by setName or read from the overrideName element; while it is null, getName builds a
     * name from the counts.
     */
    private String nameOverride = null;

    /**
     * Passed to PluginDocumentXmlCollection.toXml only together with !useXMLMethod, so it matters
     * only when the XML path was forced by binaryFormatEnabled or canSerializeBinary rather than
     * by size or annotations.
     */
    static boolean forceXmlForAnnotated = false;
    /**
     * When false, toXML always takes the XML element path.
     */
    static boolean binaryFormatEnabled = true;

    /**
     * Index i refers to nucleotide sequence i. Every mutation assigns the manager returned by the
     * call, so no code here edits one in place.
     */
    private PairedReadManager pairedReads;

    /**
     * copy is true, so both empty lists are copied into new ArrayLists and later add calls have a
     * mutable list to append to.
     */
    @SuppressWarnings("unused")
    public DefaultSequenceListDocument() {
        this(Collections.<NucleotideSequenceDocument>emptyList(), Collections.<AminoAcidSequenceDocument>emptyList(), ProgressListener.EMPTY, true);
    }

    /**
     * Field initializers run before fromXML, which then fills every list and the paired-read
     * manager.
     */
    DefaultSequenceListDocument(org.jdom.Element xml, ProgressListener progressListener) throws XMLSerializationException {
        fromXML(xml, progressListener);
    }

    /**
     * @param nucleotideSequences the nucleotide sequences in this List Document.
     * @param aminoAcidSequences  the amino acid sequences in this List Document.
     * @param progressListener progress for compacting the two lists.
     * @param copy whether the content of the two lists should be copied
     */
    private DefaultSequenceListDocument(List<NucleotideSequenceDocument> nucleotideSequences,
                                        List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progressListener, boolean copy) {
        // On-disk lists are adopted rather than copied even when copy is true, so their contents
        // are not pulled into memory.
        boolean copyNucleotides = copy && !(nucleotideSequences instanceof SequenceListOnDisk);
        boolean copyAminoAcids = copy && !(aminoAcidSequences instanceof SequenceListOnDisk);
        this.nucleotideSequences = copyNucleotides ?  new ArrayList<NucleotideSequenceDocument>(nucleotideSequences) : nucleotideSequences;
        this.aminoAcidSequences = copyAminoAcids ?  new ArrayList<AminoAcidSequenceDocument>(aminoAcidSequences) :  aminoAcidSequences;

        // Only sequences in freshly copied lists get the shared cache; adopted lists keep whatever
        // cache their sequences already had.
        DefaultSequenceDocument.Cache cache = new DefaultSequenceDocument.Cache();
        if(copyNucleotides) {
            for(NucleotideSequenceDocument seq : this.nucleotideSequences) {
                if(seq instanceof DefaultSequenceDocument) {
                    ((DefaultSequenceDocument)seq).setCache(cache);
                }
            }
        }
        if(copyAminoAcids) {
            for(AminoAcidSequenceDocument seq : this.aminoAcidSequences) {
                if(seq instanceof DefaultSequenceDocument) {
                    ((DefaultSequenceDocument)seq).setCache(cache);
                }
            }
        }
        updateOverrideDocumentType();

        // Compaction applies only to in-memory lists of more than 10000 entries. For example,
        // 12000 nucleotides and 500 proteins compact only the nucleotides, which then report to
        // the full listener.
        boolean shouldCompactNucleotides = this.nucleotideSequences.size() > 10000 && !(this.nucleotideSequences instanceof SequenceListOnDisk);
        boolean shouldCompactAmino = this.aminoAcidSequences.size() > 10000 && !(this.aminoAcidSequences instanceof SequenceListOnDisk);
        // When both lists qualify, progress is split into two equal subtasks. The nucleotide pass
        // reports into the first, and progressListener is then repointed at the composite so the
        // amino pass fills the second.
        if(shouldCompactNucleotides) {
            CompositeProgressListener compositeProgress = null;
            if(shouldCompactAmino) {
                compositeProgress = new CompositeProgressListener(progressListener, 2);
            }
            // Compaction works on the stored list, which is the caller's own list when copy was
            // false.
            ImmutableSequence.compactNucleotideSequences(this.nucleotideSequences, compositeProgress != null ? compositeProgress : progressListener);

            if(compositeProgress != null) {
                compositeProgress.beginNextSubtask();
                progressListener = compositeProgress;
            }
        }
        if(shouldCompactAmino) {
            ImmutableSequence.compactAminoAcidSequences(this.aminoAcidSequences, progressListener);
        }

        // Starts with no mates, sized to the final nucleotide count.
        pairedReads = new PairedReadManager(this.nucleotideSequences.size());
    }

    /**
     * make sure user fields for plugin document reflect amino acid/nucleotide sequences in document.
     */
    private void updateOverrideDocumentType() {
        // Only a non-empty protein list with an empty nucleotide list sets the ProteinSequenceList
        // marker; mixed, nucleotide-only and empty documents clear it.
        if(aminoAcidSequences.size()>0 && nucleotideSequences.isEmpty()) {
            setFieldValue("overrideDocumentType", ProteinSequenceList.class.getName());
        }else {
            setFieldValue("overrideDocumentType", null);
        }
    }

    /**
     * Uses ProgressListener.EMPTY, and both lists are copied.
     */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences,
                                                                   List<AminoAcidSequenceDocument> aminoAcidSequences) {
        return forBothSequenceTypes(nucleotideSequences, aminoAcidSequences, ProgressListener.EMPTY);
    }

    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progressListener) {
        return new DefaultSequenceListDocument(nucleotideSequences, aminoAcidSequences, progressListener, true);
    }

    /**
     * It is the responsibility of the caller to ensure that the list contains protein or nucleotide sequences.
     * A {@link SequenceListOnDisk} is used as either the nucleotide or the protein list depending on its summary.
     * @param sequences sequences to be placed in the returned list. It is the responsibility of the caller to ensure
     * that the list contains protein or nucleotide sequences
     * @param progressListener progress for building the document
     * @return a SequenceListDocument containing the given sequences
     */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<? extends SequenceDocument> sequences, ProgressListener progressListener) {
        // An on-disk list is adopted whole in one slot, chosen by its summary, and is not split by
        // element type.
        if(sequences instanceof SequenceListOnDisk) {
            if(((SequenceListOnDisk<SequenceDocument>)sequences).getSummary().isNucleotide()) {
                return new DefaultSequenceListDocument((List<NucleotideSequenceDocument>)sequences, Collections.<AminoAcidSequenceDocument>emptyList(), progressListener, false);
            }
            else {
                return new DefaultSequenceListDocument(Collections.<NucleotideSequenceDocument>emptyList(), (List<AminoAcidSequenceDocument>)sequences, progressListener, false);
            }
        }
        ArrayList<NucleotideSequenceDocument> nSequences = new ArrayList<NucleotideSequenceDocument>();
        ArrayList<AminoAcidSequenceDocument> aSequences = new ArrayList<AminoAcidSequenceDocument>();

        // Anything that is not a NucleotideSequenceDocument is cast to AminoAcidSequenceDocument,
        // so any other type fails here with a ClassCastException.
        for(SequenceDocument sequence : sequences) {
            if(sequence instanceof NucleotideSequenceDocument) {
                nSequences.add((NucleotideSequenceDocument)sequence);
            }
            else {
                aSequences.add((AminoAcidSequenceDocument)sequence);
            }
        }
        // These lists are new and private, so they are adopted with copy false after trimming
        // their spare capacity.
        nSequences.trimToSize();
        aSequences.trimToSize();
        return new DefaultSequenceListDocument(nSequences, aSequences, progressListener, false);
    }

    /**
     * The given list is copied unless it is a SequenceListOnDisk.
     */
    public static DefaultSequenceListDocument forNucleotideSequences(List<NucleotideSequenceDocument> sequences) {
        return new DefaultSequenceListDocument(sequences, Collections.<AminoAcidSequenceDocument>emptyList(), ProgressListener.EMPTY, true);
    }

    public static DefaultSequenceListDocument forAminoAcidSequences(List<AminoAcidSequenceDocument> sequences) {
        return new DefaultSequenceListDocument(Collections.<NucleotideSequenceDocument>emptyList(), sequences, ProgressListener.EMPTY, true);
    }

    public String getName() {
        if(nameOverride != null) {
            return nameOverride;
        }
        // A name set to null by setName falls back to the generated name.
        return generateName();
    }

    /**
     * The counts are formatted by StringUtilities.commaFormat, and the word is always the plural
     * "sequences". An empty document gives an empty string, and a mixed one joins the two parts
     * with " and ".
     */
    private String generateName() {
        String name = "";
        if(!nucleotideSequences.isEmpty()) {
            name += StringUtilities.commaFormat(nucleotideSequences.size()) + " nucleotide sequences";
            if(!aminoAcidSequences.isEmpty()) {
                name += " and ";
            }
        }
        if(!aminoAcidSequences.isEmpty()) {
            name += StringUtilities.commaFormat(aminoAcidSequences.size()) + " protein sequences";
        }

        return name;
    }

    /**
     * Passing null restores the generated name.
     */
    public void setName(String name) {
        nameOverride = name;
    }

    public String getDescription() {
        return null;
    }

    /**
     * The heading always uses the generated name, even when an override name is set.
     */
    public String toHTML() {
        StringBuilder html = new StringBuilder("<h2>" + generateName() + "</h2>");

        boolean tooLarge = false;
        // The nucleotide loop checks the 60000-character limit after appending, so one fragment
        // may run past it. If it breaks, the protein loop stops on its first check without adding
        // anything.
        for(NucleotideSequenceDocument doc : nucleotideSequences) {
            html.append(SequenceUtilities.toHTMLFragment(doc, null));

            if(html.length() > 60000) {
                tooLarge = true;
                break;
            }
        }

        for(AminoAcidSequenceDocument doc : aminoAcidSequences) {
            if(html.length() > 60000) {
                tooLarge = true;
                break;
            }
            html.append(SequenceUtilities.toHTMLFragment(doc, null));
        }

        if(tooLarge) {
            html.append("<p><b>This list contains too many sequences to display in the text view.</b></p>");
        }

        return html.toString();
    }

    /**
     * Returns the live internal list, which may be on disk; mutating it bypasses the bookkeeping
     * for annotations and paired reads.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return nucleotideSequences;
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return aminoAcidSequences;
    }

    /**
     * May be null; when non-null it has one entry per nucleotide sequence, with null for sequences
     * added without an annotated document.
     */
    public List<AnnotatedPluginDocument> getAnnotatedPluginDocumentsForNucleotideSequences() {
        return annotatedNucleotideDocuments;
    }

    public List<AnnotatedPluginDocument> getAnnotatedPluginDocumentsForAminoAcidSequences() {
        return annotatedAminoAcidDocuments;
    }

    public org.jdom.Element toXML() {
        return toXML(ProgressListener.EMPTY);
    }

    /**
     * ImmutableSequence entries always pass. A DefaultSequenceDocument must be a standard
     * implementation and, when assessReadSpeed is set, must not prefer XML. Any other type rejects
     * the whole list, while an empty list passes.
     */
    private static boolean canSerializeBinary(List<? extends SequenceDocument> sequences, boolean assessReadSpeed) {
        for(SequenceDocument sequence : sequences) {
            if(sequence instanceof ImmutableSequence) {
                continue;
            }
            if(sequence instanceof DefaultSequenceDocument) {
                DefaultSequenceDocument reference = (DefaultSequenceDocument)sequence;
                if(!reference.isStandardImplementation()) {
                    return false;
                }
                if(assessReadSpeed && reference.isBestSerializedToXmlRatherThanBinaryFormat()) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Serialize the document to XML
     * @param progress {@inheritDoc}
     * @return {@inheritDoc}
     */
    public org.jdom.Element toXML(final ProgressListener progress) {
        // Records the start time so that slow serializations can be logged at the end.
        org.jdom.Element xml = super.toXML();
        long now = System.currentTimeMillis();
        final List<NucleotideSequenceDocument> binSeqNuc;
        // An on-disk list is written as its own child element and replaced by an empty list, so
        // neither format writes its sequences a second time.
        if(nucleotideSequences instanceof SequenceListOnDisk)  {
            xml.addContent(((SequenceListOnDisk)nucleotideSequences).toXML(BIN_ELEMENT_NUCLEOTIDE_SEQS_ON_DISK));
            binSeqNuc = Collections.emptyList();
        }
        else {
            binSeqNuc = nucleotideSequences;
        }
        final List<AminoAcidSequenceDocument> binSeqAmino;
        if(aminoAcidSequences instanceof SequenceListOnDisk)  {
            xml.addContent(((SequenceListOnDisk)aminoAcidSequences).toXML(BIN_ELEMENT_AMINO_SEQS_ON_DISK));
            binSeqAmino = Collections.emptyList();
        }
        else {
            binSeqAmino  = aminoAcidSequences;
        }
        // Each sequence counts as 100 plus its length, and counting stops at 1,000,000. For
        // example, 3000 sequences of 150 residues total 750,000 and stay on the XML path, while
        // 5000 such sequences reach the threshold at the 4000th.
        long sequenceDataEstimate = 0;
        final long sequenceDataThreshold = 1000000;
        for(NucleotideSequenceDocument seq : binSeqNuc) {
            sequenceDataEstimate += 100 + seq.getSequenceLength();
            if(sequenceDataEstimate >= sequenceDataThreshold) {
                break;
            }
        }
        for(AminoAcidSequenceDocument seq : binSeqAmino) {
            sequenceDataEstimate += 100 + seq.getSequenceLength();
            if(sequenceDataEstimate >= sequenceDataThreshold) {
                break;
            }
        }

        // Any annotated list, even one holding only nulls, forces XML because the binary format
        // has no slot for annotated documents.
        boolean useXMLMethod = annotatedAminoAcidDocuments != null || annotatedNucleotideDocuments != null || sequenceDataEstimate < sequenceDataThreshold;
        if (useXMLMethod || !binaryFormatEnabled || !canSerializeBinary(binSeqNuc, true) || !canSerializeBinary(binSeqAmino, true)) {
            final List<NucleotideSequenceDocument> unpackedNucSeqs = binSeqNuc;
            final List<AminoAcidSequenceDocument> unpackedAminoSeqs = binSeqAmino;
            // amino acid sequences come first, followed by the nucleotide sequences
            List<org.jdom.Element> xmlSequences = new AbstractList<org.jdom.Element>() {
                // Elements are built on demand in get, so no XML tree for every sequence is held
                // at once.
                final int size = unpackedAminoSeqs.size() + unpackedNucSeqs.size();
                final int aminoAcidCount = unpackedAminoSeqs.size();
                // With 3 proteins and 5 nucleotides, i=4 maps to nucleotide j=1. A non-null
                // annotated entry is written in place of the bare sequence.
                public org.jdom.Element get(int i) {
                    boolean isAmino = i < aminoAcidCount;
                    AnnotatedPluginDocument annotatedDoc = null;
                    if (isAmino) {
                        if (annotatedAminoAcidDocuments != null)
                            annotatedDoc = annotatedAminoAcidDocuments.get(i);
                        if (annotatedDoc != null) {
                            return XMLSerializer.classToXML(XML_ELEMENT_AMINO_APD, annotatedDoc);
                        } else {
                            return XMLSerializer.classToXML(XML_ELEMENT_AMINO_SEQ, unpackedAminoSeqs.get(i));
                        }
                    } else {
                        int j = i - aminoAcidCount;
                        if (annotatedNucleotideDocuments != null)
                            annotatedDoc = annotatedNucleotideDocuments.get(j);
                        if (annotatedDoc != null) {
                            return XMLSerializer.classToXML(XML_ELEMENT_NUC_APD, annotatedDoc);
                        } else {
                            return XMLSerializer.classToXML(XML_ELEMENT_NUC_SEQ, unpackedNucSeqs.get(j));
                        }
                    }
                }

                public int size() {
                    return size;
                }
            };

            try {
                // toXML declares no checked exception, so serialization failures are rethrown
                // unchecked.
                PluginDocumentXmlCollection.toXml(xml, xmlSequences,
                        aminoAcidSequences.size() + binSeqNuc.size(), progress, !useXMLMethod && forceXmlForAnnotated);
            }
            catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
            // In the XML path the mates are stored as a child element, which fromXML looks up by
            // the same name.
            org.jdom.Element pairing = pairedReads.toXml(XML_PAIRED_READS);
            xml.addContent(pairing);
        } else {
            File data;
            try {
                // The temp file outlives this call because its path is stored in the returned
                // element and reopened by fromXML.
                data = FileUtilities.createTempFile("DefaultSequenceListDocument", ".dat", true);
                // One subtask per sequence, each started in writeSequence.
                CompositeProgressListener sequenceProgress = new CompositeProgressListener(progress, binSeqNuc.size() + binSeqAmino.size());
                FileOutputStream fout = new FileOutputStream(data);
                GeneiousObjectOutputStream oos = new GeneiousObjectOutputStream(new BufferedOutputStream(fout), 100);
                // fromXML checks this marker first. The version that follows tells the reader
                // whether a type byte precedes each record. The rest of the layout is the
                // nucleotide count and records, the protein count and records, and then the paired
                // reads.
                oos.writeInt(5235612);
                oos.writeInt(3); //format version number
                oos.writeInt(binSeqNuc.size());
                for (NucleotideSequenceDocument doc : binSeqNuc) {
                    writeSequence(xml, sequenceProgress, oos, doc);
                }
                oos.writeInt(binSeqAmino.size());
                for (AminoAcidSequenceDocument doc : binSeqAmino) {
                    writeSequence(xml, sequenceProgress, oos, doc);
                }
                pairedReads.toOutputStream(oos);
                // Closing flushes the buffered stream before the path is published in the element.
                oos.close();
                xml.setAttribute(XML_ATTRIBUTE_XML_FILE_DATA, data.toString());
                // fromXML tests exactly this attribute to choose the binary reader.
                xml.setAttribute("binaryFormat", "true");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Both formats store the override name as a child element.
        if (nameOverride != null) {
            xml.addContent(new org.jdom.Element(XML_ELEMENT_OVERRIDE_NAME).setText(nameOverride));
        }
        // Logs only calls that take 500 ms or longer.
        long took = System.currentTimeMillis() - now;
        if (took >= 500) {
            System.out.println("DefaultSequenceListDocument.toXML took " + took);
        }
        return xml;
    }

    /**
     * Each call starts the next subtask of the composite built in toXML. canSerializeBinary has
     * already ensured that only the two handled types reach here.
     */
    private void writeSequence(org.jdom.Element xml, CompositeProgressListener sequenceProgress, GeneiousObjectOutputStream oos, SequenceDocument seq) throws IOException {
        sequenceProgress.beginSubtask();
        if (seq instanceof DefaultSequenceDocument) {
            // The reader treats a type byte of 0 as a DefaultSequenceDocument record. For the
            // other branch it passes the first byte read to
            // ImmutableSequenceImplementation.readObject.
            oos.writeByte(0); //for format version 3
            DefaultSequenceDocument defaultSequenceDocument = (DefaultSequenceDocument) seq;
            defaultSequenceDocument.writeObject(oos, sequenceProgress);
            // URNs are appended to the element in record order, and assignReferencedUrns takes
            // them back in that same order, so the order of writes and reads must match.
            writeReferencedUrns(xml, defaultSequenceDocument);
        } else {
            ImmutableSequence immutableSequence = (ImmutableSequence) seq;
            immutableSequence.writeObject(oos, sequenceProgress);
        }
    }

    /**
     * @param xml {@inheritDoc}
     * @throws XMLSerializationException {@inheritDoc}
     */
    public void fromXML(org.jdom.Element xml) throws XMLSerializationException {
        // Loads without progress reporting.
        fromXML(xml, ProgressListener.EMPTY);
    }

    /**
     * Throws a checked serialization error rather than risk running out of memory partway through
     * a large load.
     */
    private void ensureEnoughMemory() throws XMLSerializationException {
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new XMLSerializationException("Not enough free memory to load document. Try increasing available memory in the preferences general tab.");
        }
    }

    /**
     * Reads everything that toXML wrote. The base fields come first, then the sequences in binary
     * or XML form, then any on-disk lists, and finally the override name.
     */
    public void fromXML(org.jdom.Element xml, ProgressListener progress) throws XMLSerializationException {
        super.fromXML(xml);
        long now = System.currentTimeMillis();
        String dataFile = xml.getAttributeValue(XML_ATTRIBUTE_XML_FILE_DATA);
        if ("true".equals(xml.getAttributeValue("binaryFormat"))) {
            // All referenced URNs are read up front and then shared out in order through
            // referencedIndex as records are decoded.
            List<URN> urnList = readReferencedUrns(xml);

            int referencedIndex = 0;
            File file = new File(dataFile);
            try {
                GeneiousObjectInputStream ois = new GeneiousObjectInputStream(new BufferedInputStream(new ProgressInputStream(progress, file)));
                // A wrong marker throws an unchecked exception, which the IOException handler
                // below does not catch.
                if (ois.readInt() != 5235612) {
                    throw new RuntimeException("Unexpected data reading from " + dataFile);
                }
                int formatVersion = ois.readInt();
                // Versions 0 to 2 have no type byte, so every record is read as a
                // DefaultSequenceDocument; version 0 also has no paired-read section.
                if(formatVersion > 3) {
                    throw new RuntimeException("Core Geneious should have prevented access to future format document version " + formatVersion);
                }

                int size = ois.readInt();
                nucleotideSequences = new ArrayList<NucleotideSequenceDocument>(size);
                for (int i = 0; i < size; i++) {
                    // Free memory is checked before records 0, 1024, 2048 and so on, not before
                    // every record.
                    if(i % 1024 == 0) {
                        ensureEnoughMemory();
                    }
                    byte bits = formatVersion >= 3 ? ois.readByte() : 0;
                    if (bits == 0) {
                        DefaultSequenceDocument seq = DefaultSequenceDocument.readObject(ois);
                        referencedIndex = assignReferencedUrns(urnList, referencedIndex, seq);
                        nucleotideSequences.add((NucleotideSequenceDocument) seq);
                    } else {
                        ImmutableSequence seq =  ImmutableSequenceImplementation.readObject(ois, bits);
                        nucleotideSequences.add((NucleotideSequenceDocument)seq);
                    }
                }
                size = ois.readInt();
                aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>(size);
                for (int i = 0; i < size; i++) {
                    if(i % 1024 == 0) {
                        ensureEnoughMemory();
                    }
                    byte bits = formatVersion >= 3 ? ois.readByte() : 0;
                    if (bits == 0) {
                        DefaultSequenceDocument seq = DefaultSequenceDocument.readObject(ois);
                        referencedIndex = assignReferencedUrns(urnList, referencedIndex, seq);
                        aminoAcidSequences.add((AminoAcidSequenceDocument) seq);
                    } else {
                        ImmutableSequence seq = ImmutableSequenceImplementation.readObject(ois, bits);
                        aminoAcidSequences.add((AminoAcidSequenceDocument)seq);
                    }
                }
                // Older streams without mates get an empty manager sized to the loaded
                // nucleotides.
                if(formatVersion >= 1) {
                    pairedReads = new PairedReadManager(ois);
                } else {
                    pairedReads = new PairedReadManager(nucleotideSequences.size());
                }
            } catch (IOException exception) {
                throw new XMLSerializationException(exception);
            }
        } else {
            // The lists are rebuilt from scratch, with annotated lists reset to null so that only
            // annotated elements recreate them. Elements arrive in written order, proteins first.
            aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>();
            nucleotideSequences = new ArrayList<NucleotideSequenceDocument>();
            annotatedAminoAcidDocuments = null;
            annotatedNucleotideDocuments = null;
            final DefaultSequenceDocument.Cache seqCache = new DefaultSequenceDocument.Cache();
            PluginDocumentXmlCollection.fromXml(xml, new PluginDocumentXmlCollection.ElementHandler() {
                public void handleElement(org.jdom.Element child) throws XMLSerializationException {
                    String elementName = child.getName();
                    // Element names not matched below are skipped without error.
                    if (XML_ELEMENT_AMINO_APD.equals(elementName)) {
                        AnnotatedPluginDocument annotatedDoc = XMLSerializer.classFromXML(child, AnnotatedPluginDocument.class);
                        AminoAcidSequenceDocument seq = (AminoAcidSequenceDocument) annotatedDoc.getDocumentOrThrow(XMLSerializationException.class);
                        addAminoAcidSequenceWithAnnotation(annotatedDoc, seq);
                    } else if (XML_ELEMENT_NUC_APD.equals(elementName)) {
                        AnnotatedPluginDocument annotatedDoc = XMLSerializer.classFromXML(child, AnnotatedPluginDocument.class);
                        NucleotideSequenceDocument seq = (NucleotideSequenceDocument) annotatedDoc.getDocumentOrThrow(XMLSerializationException.class);
                        addNucleotideSequenceWithAnnotation(annotatedDoc, seq);
                    } else if (XML_ELEMENT_AMINO_SEQ.equals(elementName)) {
                        AminoAcidSequenceDocument seql = XMLSerializer.classFromXML(child, AminoAcidSequenceDocument.class);
                        addAminoAcidSequenceWithAnnotation(null, seql);
                    } else if (XML_ELEMENT_NUC_SEQ.equals(elementName)) {
                        // Read as a generic XMLSerializable so that a DefaultNucleotideSequence
                        // can join the shared cache before it is added.
                        XMLSerializable obj = XMLSerializer.classFromXML(child, XMLSerializable.class);
                        if(obj instanceof DefaultNucleotideSequence) {
                            DefaultNucleotideSequence nucSeq = (DefaultNucleotideSequence) obj;
                            nucSeq.setCache(seqCache);
                            addNucleotideSequenceWithAnnotation((AnnotatedPluginDocument) null, nucSeq);
                        }
                        else if(obj instanceof NucleotideSequenceDocument) {
                            NucleotideSequenceDocument nucSeqDoc = (NucleotideSequenceDocument) obj;
                            addNucleotideSequenceWithAnnotation((AnnotatedPluginDocument) null, nucSeqDoc);
                        }
                        else {
                            throw new XMLSerializationException("Expected class " + NucleotideSequenceDocument.class.getSimpleName() + " but got " + obj.getClass());
                        }
                    }
                }
            }, progress);
            // Without the element, the document gets a manager with no mates for the loaded
            // nucleotide count.
            org.jdom.Element pairedReadsElement = xml.getChild(XML_PAIRED_READS);
            if (pairedReadsElement != null) {
                pairedReads = new PairedReadManager(pairedReadsElement);
            } else {
                pairedReads = new PairedReadManager(nucleotideSequences.size());
            }
        }

        // Applied after either path. An on-disk element replaces the list for its type, which the
        // writer left empty.
        org.jdom.Element onDiskElement = xml.getChild(BIN_ELEMENT_NUCLEOTIDE_SEQS_ON_DISK);
        if(onDiskElement != null) {
            nucleotideSequences = SequenceListOnDisk.<NucleotideSequenceDocument>fromXml(onDiskElement);
        }
        onDiskElement = xml.getChild(BIN_ELEMENT_AMINO_SEQS_ON_DISK);
        if(onDiskElement != null) {
            aminoAcidSequences = SequenceListOnDisk.<AminoAcidSequenceDocument>fromXml(onDiskElement);
        }
        
        // getChildText returns null when the element is absent, which makes getName use the
        // generated name.
        nameOverride = xml.getChildText(XML_ELEMENT_OVERRIDE_NAME);
        long took = System.currentTimeMillis() - now;
        if(took >= 500) {
            GeneralUtilities.println("DefaultSequenceListDocument.fromXML took " + took);
        }
    }

    /**
     * Copies an on-disk list first, then applies the same permutation to the annotations and the
     * mates so that indices stay aligned.
     */
    public void reorderNucleotideSequences(int[] permutation) {
        makeNucleotideListMutable();
        GeneralUtilities.reorder(nucleotideSequences, permutation);
        GeneralUtilities.reorder(annotatedNucleotideDocuments, permutation);
        pairedReads = pairedReads.reorderSequences(permutation);
    }

    /**
     * Proteins have no paired-read data, so only the list and its annotations are reordered.
     */
    public void reorderAminoAcidSequences(int[] permutation) {
        makeAminoAcidListMutable();
        GeneralUtilities.reorder(aminoAcidSequences, permutation);
        GeneralUtilities.reorder(annotatedAminoAcidDocuments, permutation);
    }

    /**
     * Later indices shift down in all three structures. The document type is refreshed because
     * removing the last nucleotide can leave a protein-only list.
     */
    public void removeNucleotideSequence(int index) {
        makeNucleotideListMutable();
        nucleotideSequences.remove(index);
        if(annotatedNucleotideDocuments != null) {
            annotatedNucleotideDocuments.remove(index);
        }
        pairedReads = pairedReads.removeSequence(index);
        updateOverrideDocumentType();
    }

    public void removeAminoAcidSequence(int index) {
        makeAminoAcidListMutable();
        aminoAcidSequences.remove(index);
        if(annotatedAminoAcidDocuments != null) {
            annotatedAminoAcidDocuments.remove(index);
        }
        updateOverrideDocumentType();
    }

    /**
     * The annotation is cleared because toXML writes a non-null annotated entry instead of the
     * sequence, which would save the old document rather than the replacement. The mates are left
     * unchanged.
     */
    public void replaceNucleotideSequence(int index, NucleotideSequenceDocument replacement) {
        makeNucleotideListMutable();
        nucleotideSequences.set(index, replacement);
        if(annotatedNucleotideDocuments != null) {
            annotatedNucleotideDocuments.set(index, null);
        }
    }

    /**
     * The annotation is cleared for the same reason as for nucleotides; the count is unchanged, so
     * the document type is not refreshed.
     */
    public void replaceAminoAcidSequence(int index, AminoAcidSequenceDocument replacement) {
        makeAminoAcidListMutable();
        aminoAcidSequences.set(index, replacement);
        if(annotatedAminoAcidDocuments != null) {
            annotatedAminoAcidDocuments.set(index, null);
        }
    }

    /**
     * Reads every sequence of an on-disk list into memory so that the list can be edited.
     */
    private void makeNucleotideListMutable() {
        if(nucleotideSequences instanceof SequenceListOnDisk) {
            nucleotideSequences = new ArrayList<NucleotideSequenceDocument>(nucleotideSequences);  // we actually want to copy the contents here
        }
    }

    private void makeAminoAcidListMutable() {
        if(aminoAcidSequences instanceof SequenceListOnDisk) {
            aminoAcidSequences = new ArrayList<AminoAcidSequenceDocument>(aminoAcidSequences);  // we actually want to copy the contents here
        }
    }

    /**
     * A non-nucleotide document throws IllegalArgumentException; getDocument may itself throw
     * DocumentOperationException.
     */
    public void addNucleotideSequence(AnnotatedPluginDocument sequence) throws DocumentOperationException {
        PluginDocument doc = sequence.getDocument();
        if(doc instanceof NucleotideSequenceDocument) {
            addNucleotideSequenceWithAnnotation(sequence, (NucleotideSequenceDocument)doc);
            updateOverrideDocumentType();
        }
        else {
            throw new IllegalArgumentException("Document is not a NucleotideSequenceDocument. Its a " + doc.getClass());
        }
    }

    public void addNucleotideSequence(NucleotideSequenceDocument sequence) {
        addNucleotideSequenceWithAnnotation(null, sequence);
        updateOverrideDocumentType();
    }

    /**
     * The annotated list is created only on the first non-null annotation and back-filled with
     * nulls. For example, 3 existing sequences followed by an annotated add give [null, null,
     * null, sapd].
     */
    private void addNucleotideSequenceWithAnnotation(AnnotatedPluginDocument sapd, NucleotideSequenceDocument doc) {
        makeNucleotideListMutable();
        if(sapd != null && annotatedNucleotideDocuments == null) {
            annotatedNucleotideDocuments = new ArrayList<AnnotatedPluginDocument>();
            for(int i = 0, size = nucleotideSequences.size(); i < size; i++) {
                annotatedNucleotideDocuments.add(null);
            }
        }
        nucleotideSequences.add(doc);
        if(annotatedNucleotideDocuments != null) {
            annotatedNucleotideDocuments.add(sapd);
        }
        // The manager is still null while the constructor's fromXML runs the XML handler, and that
        // path replaces it once loading ends.
        if (pairedReads != null) {
            pairedReads = pairedReads.addSequence();
        }
    }

    public void addAminoAcidSequence(AnnotatedPluginDocument sequence) throws DocumentOperationException {
        PluginDocument doc = sequence.getDocument();
        if(doc instanceof AminoAcidSequenceDocument) {
            addAminoAcidSequenceWithAnnotation(sequence, (AminoAcidSequenceDocument)doc);
            updateOverrideDocumentType();
        }
        else {
            throw new IllegalArgumentException("Document is not an AminoAcidSequenceDocument. Its a " + doc.getClass());
        }
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument sequence) {
        addAminoAcidSequenceWithAnnotation(null, sequence);
        updateOverrideDocumentType();
    }

    /**
     * Unlike the nucleotide version, the annotated list is created on the first add even when sapd
     * is null.
     */
    private void addAminoAcidSequenceWithAnnotation(AnnotatedPluginDocument sapd, AminoAcidSequenceDocument doc) {
        makeAminoAcidListMutable();
        if(annotatedAminoAcidDocuments == null) {
            annotatedAminoAcidDocuments = new ArrayList<AnnotatedPluginDocument>();
            for(int i = 0, size = aminoAcidSequences.size(); i < size; i++) {
                annotatedAminoAcidDocuments.add(null);
            }
        }
        aminoAcidSequences.add(doc);
        if(annotatedAminoAcidDocuments != null) {
            annotatedAminoAcidDocuments.add(sapd);
        }
    }

    /**
     * These names are read back by fromXML from saved documents, so renaming them stops existing
     * documents from loading.
     */
    private static final String XML_ELEMENT_NUC_SEQ = "nucleotideSequence";
    private static final String XML_ELEMENT_NUC_APD = "nucleotideAnnotatedPluginDocument";
    private static final String XML_ELEMENT_AMINO_APD = "aminoAcidAnnotatedPluginDocument";
    private static final String XML_ELEMENT_AMINO_SEQ = "aminoAcidSequence";
    private static final String BIN_ELEMENT_NUCLEOTIDE_SEQS_ON_DISK = "nucleotideSequencesOnDisk";
    private static final String BIN_ELEMENT_AMINO_SEQS_ON_DISK = "aminoAcidSequencesOnDisk";
    private static final String XML_ELEMENT_OVERRIDE_NAME = "overrideName";
    private static final String XML_PAIRED_READS = "pairedReads";
    /**
     * Holds the path of the binary temp file written by toXML.
     */
    private static final String XML_ATTRIBUTE_XML_FILE_DATA = "xmlFileData";

    /**
     * Child element name for referenced URNs, used by both the writer and the reader.
     */
    private String referencedUrnTag = "referencedUrn";

    /**
     * Adds one child per referenced URN to the document element; a null sequence adds nothing.
     */
    private void writeReferencedUrns(org.jdom.Element element, DefaultSequenceDocument sequence) {
        if(sequence == null) {
            return;
        }

        List<URN> references = sequence.getReferencedDocumentUrns();
        if (!references.isEmpty()) {
            for(URN urn : references) {
                element.addContent(urn.toXML(referencedUrnTag));
            }
        }
    }

    /**
     * Reads the referenced document URNs that were written as child elements of the document element.
     * @param xml the element holding the reference URNs as additional nodes
     * @return A list of all URNs that can be applied when reading in the document.
     * @throws XMLSerializationException IF the URN is invalid
     */
    private List<URN> readReferencedUrns(org.jdom.Element xml) throws XMLSerializationException {

        // Keeps the children in document order, which assignReferencedUrns depends on. A malformed
        // URN fails the whole load.
        List<org.jdom.Element> references = xml.getChildren(referencedUrnTag);
        List<URN> urns = new ArrayList<URN>();
        for(org.jdom.Element reference : references) {
            try {
                urns.add(URN.fromXML(reference));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException(e);
            }
        }

        return urns;
    }

    /**
     * The number of URNs the freshly read sequence carries decides how many list entries it takes.
     * For example, 2 URNs with referencedIndex 3 are replaced by entries 3 and 4, and 5 is
     * returned.
     */
    private int assignReferencedUrns(List<URN> urnList, int referencedIndex, DefaultSequenceDocument sequence) {
        int arbitriaryRef = sequence.getReferencedDocumentUrns().size();
        if(arbitriaryRef > 0) {
            sequence.clearReferencedDocumentUrns();
            for(int i = 0; i < arbitriaryRef; i++) {
                sequence.addReferencedDocumentUrn(urnList.get(referencedIndex++));
            }
        }
        return referencedIndex;
    }

    public int getMateExpectedDistance(int index) {
        return pairedReads.getMateExpectedDistance(index);
    }

    public int getMateIndex(int index) {
        return pairedReads.getMateIndex(index);
    }

    public void setMates(int firstReadIndex, int secondReadIndex, int expectedDistance) {
        // Assigns the returned manager, matching the other mutations.
        pairedReads = pairedReads.setMates(firstReadIndex, secondReadIndex, expectedDistance);
    }

    /**
     * A null argument is replaced by an empty manager. The result is converted to immutable form,
     * and its sequence count must equal the current nucleotide count.
     */
    public void setPairedReadsManager(PairedReadManager pairedReadManager) {
        if(pairedReadManager == null) {
            pairedReadManager = new PairedReadManager(getNucleotideSequences().size());
        }
        pairedReadManager = pairedReadManager.getImmutablePairedReadManager();
        if(pairedReadManager.getNumberOfSequences() != getNucleotideSequences().size()) {
            throw new IllegalArgumentException("pairedReadsManager has " + pairedReadManager.getNumberOfSequences() + " but expected " + getNucleotideSequences().size());
        }
        this.pairedReads = pairedReadManager;
    }

    public PairedReadManager getImmutablePairedReadManager() {
        return this.pairedReads.getImmutablePairedReadManager();
    }

    /**
     * Only its class name is used, as the value stored by updateOverrideDocumentType.
     */
    private interface ProteinSequenceList {}

    public DefaultSequenceListDocument createNewDocumentByTransformingSequences(SequenceDocument.Alphabet newAlphabet, SequenceDocument.Transformer transformer, ProgressListener progressListener) throws DocumentOperationException {
        // A null alphabet transforms both sequence types; otherwise the other type is passed
        // through unchanged.
        boolean transformNucleotideSequences = newAlphabet == SequenceDocument.Alphabet.NUCLEOTIDE || newAlphabet == null;
        boolean transformAminoAcidSequences = newAlphabet == SequenceDocument.Alphabet.PROTEIN || newAlphabet == null;
        List<NucleotideSequenceDocument> oldNucleotideSequences = getNucleotideSequences();
        List<AminoAcidSequenceDocument> oldAminoAcidSequences = getAminoAcidSequences();

        // One weight of 40 per non-empty input list plus two weights of 1 for building the output
        // lists. For example, nucleotides only give [40, 1, 1].
        int numberOfSubtasks = 2 + (oldNucleotideSequences.size() > 0 ? 1 : 0) + (oldAminoAcidSequences.size() > 0 ? 1 : 0);
        double[] subTaskWeights = new double[numberOfSubtasks];
        int subTaskNum = 0;
        if(oldNucleotideSequences.size() > 0) {
            subTaskWeights[subTaskNum++] = 40;
        }
        if(oldAminoAcidSequences.size() > 0) {
            subTaskWeights[subTaskNum++] = 40;
        }
        subTaskWeights[subTaskNum++] = 1;
        subTaskWeights[subTaskNum] = 1;

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, subTaskWeights);
        boolean sequenceTypesPreserved = true;
        SequenceListOnDisk.Builder<NucleotideSequenceDocument> nucleotideBuilder = new SequenceListOnDisk.Builder<NucleotideSequenceDocument>(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        SequenceListOnDisk.Builder<AminoAcidSequenceDocument> proteinBuilder = new SequenceListOnDisk.Builder<AminoAcidSequenceDocument>(false, SequenceDocument.Alphabet.PROTEIN, false);

        for(boolean isNucleotide : new boolean[] {true, false}) {
            List<? extends SequenceDocument> oldSequences = isNucleotide ? oldNucleotideSequences : oldAminoAcidSequences;
            int totalSoFar = oldSequences.size();
            if(totalSoFar > 0) {
                for(int i = 0; i < totalSoFar; i++) {
                    // A true result from setProgress means cancellation and aborts with Canceled.
                    if(progress.setProgress(i, totalSoFar)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    SequenceDocument oldSeq = oldSequences.get(i);
                    SequenceDocument newSeq;
                    if((isNucleotide && transformNucleotideSequences) || (!isNucleotide && transformAminoAcidSequences)) {
                        newSeq = transformer.transformSequence(oldSeq);
                    } else {
                        newSeq = oldSeq;
                    }
                    // Types are lost when a nucleotide maps to null or a non-nucleotide, or when a
                    // protein becomes a nucleotide; a protein mapped to null only drops it.
                    if(isNucleotide && !(newSeq instanceof NucleotideSequenceDocument)) {
                        sequenceTypesPreserved = false;
                    }
                    if(!isNucleotide && newSeq instanceof NucleotideSequenceDocument) {
                        sequenceTypesPreserved = false;
                    }
                    // Each output is routed by its actual type, so a converted sequence moves to
                    // the other list, and null is dropped.
                    if(newSeq instanceof NucleotideSequenceDocument) {
                        nucleotideBuilder.addSequence(newSeq, ProgressListener.EMPTY);
                    }
                    else if(newSeq != null) {
                        proteinBuilder.addSequence(newSeq, ProgressListener.EMPTY);
                    }
                }
                progress.beginNextSubtask();
            }
        }

        // The first weight-1 subtask covers the nucleotide build and the second covers the protein
        // build; an empty builder yields an empty list.
        List<NucleotideSequenceDocument> newNucleotideList = nucleotideBuilder.getNumberOfSequences() > 0 ? nucleotideBuilder.toSequenceList(progress) : Collections.<NucleotideSequenceDocument>emptyList();
        progress.beginNextSubtask();
        List<AminoAcidSequenceDocument> newAminoAcidList = proteinBuilder.getNumberOfSequences() > 0 ? proteinBuilder.toSequenceList(progress) : Collections.<AminoAcidSequenceDocument>emptyList();

        DefaultSequenceListDocument newList = DefaultSequenceListDocument.forBothSequenceTypes(newNucleotideList, newAminoAcidList);

        // Mates are copied only when every nucleotide survived as a nucleotide, which keeps the
        // counts equal for setPairedReadsManager. Otherwise the new document starts without mates,
        // and annotated documents are never carried over.
        PairedReadManager pairedReadsToCopyTo = getImmutablePairedReadManager();
        if(!sequenceTypesPreserved) {   //didn't keep nucleotide sequence document
            pairedReadsToCopyTo = new PairedReadManager(newList.getNucleotideSequences().size());
        }
        newList.setPairedReadsManager(pairedReadsToCopyTo);
        return newList;
    }

    public void replaceContents(DefaultSequenceListDocument source) {
        // On-disk lists are shared by reference and in-memory lists are copied. The lists must be
        // assigned before setPairedReadsManager, which checks the manager against the new
        // nucleotide count.
        this.nucleotideSequences = source.nucleotideSequences instanceof SequenceListOnDisk ? source.nucleotideSequences : new ArrayList<NucleotideSequenceDocument>(source.nucleotideSequences);
        this.aminoAcidSequences = source.aminoAcidSequences instanceof SequenceListOnDisk ? source.aminoAcidSequences : new ArrayList<AminoAcidSequenceDocument>(source.aminoAcidSequences);
        setPairedReadsManager(source.getImmutablePairedReadManager());
        // The annotations are cleared and then copied from the source, or left null. The override
        // name and the document type field are not touched.
        annotatedNucleotideDocuments = annotatedAminoAcidDocuments = null;

        if(source.annotatedNucleotideDocuments != null) {
            annotatedNucleotideDocuments = new ArrayList<AnnotatedPluginDocument>(source.annotatedNucleotideDocuments);
        }
        if(source.annotatedAminoAcidDocuments != null) {
            annotatedAminoAcidDocuments = new ArrayList<AnnotatedPluginDocument>(source.annotatedAminoAcidDocuments);
        }
    }

    public long getSizeRequiredToLoadIntoMemory() {
        // An empty list counts the same as an on-disk one here.
        boolean nucleotidesOnDisk = nucleotideSequences.isEmpty() || nucleotideSequences instanceof SequenceListOnDisk;
        boolean aminoAcidsOnDisk = aminoAcidSequences.isEmpty() || aminoAcidSequences instanceof SequenceListOnDisk;
        // Applies only to fewer than 1000 in-memory nucleotides with no in-memory proteins. If at
        // least half prefer XML (integer half, so 4 of 9 suffice), the rest add 2 per base plus
        // 1000 per annotation. For example, 4 of 1000 bases with 2 annotations each give
        // 5,016,000.
        if(!nucleotidesOnDisk && aminoAcidsOnDisk && nucleotideSequences.size() < 1000) {
            int readXmlCount = 0;
            long richDataEstimate = 0;
            for(NucleotideSequenceDocument seq : nucleotideSequences) {
                if (seq instanceof DefaultNucleotideSequence && ((DefaultNucleotideSequence) seq).isBestSerializedToXmlRatherThanBinaryFormat()) {
                    ++readXmlCount;
                }
                else {
                    richDataEstimate += (seq.getSequenceLength()*2 + seq.getSequenceAnnotations().size() * 1000);
                }
            }
            if(readXmlCount > 0 && readXmlCount >= nucleotideSequences.size() / 2) {
                return 5000000L + richDataEstimate;
            }
        }
        // Both lists empty or on disk give a flat 5,000,000; every other case reports 0.
        if(nucleotidesOnDisk && aminoAcidsOnDisk) {
            return 5000000L;
        }
        return 0;
    }

    /**
     * This document has a single XML format, readable since version 6.0.
     */
    public com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion getVersionSupport(com.nordedex.geneious.publicapi.documents.XMLSerializable.VersionSupportType versionSupportType) {
        // Returns Version6_0 whatever support type is asked for.
        return com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion.Version6_0;
    }

    public org.jdom.Element toXML(com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion version, ProgressListener progressListener) {
        // The requested version is ignored because there is only one format.
        return toXML(progressListener);
    }
}
