/*
 * Keeps one document's nucleotide and protein sequences in two lists, each either an in-memory
 * list or a SequenceListOnDisk. Optional annotated-document lists and a PairedReadManager hold
 * per-sequence data by index and must stay aligned with these lists. Static factories copy
 * in-memory lists and compact very large ones. toXML chooses a storage path: on-disk lists write
 * only a reference, large lists of binary-serializable sequences go to a temporary binary file,
 * and everything else goes through PluginDocumentXmlCollection; fromXML reads the same attributes
 * and child elements to reverse that choice. Before any edit, an on-disk list is copied into an
 * ArrayList.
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
 * Holds a list of sequences.
 *
 */

public class DefaultSequenceListDocument extends AbstractPluginDocument implements PluginDocument.SizeRequiredToLoadIntoMemoryProvider, Renamable, XMLSerializableWithProgress, ExtendedEditableSequenceListDocument, PairedReads, SequenceListDocument {
    /**
     * May be a SequenceListOnDisk, which is stored as-is and only turned into an ArrayList by
     * ensureNucleotideListMutable before an edit.
     */
    private List<NucleotideSequenceDocument> nucleotideSequences;
    private List<AminoAcidSequenceDocument> aminoAcidSequences;
    /**
     * When non-null it has one entry per nucleotide sequence, holding null where that sequence was
     * added without an annotated document; it is only created by
     * addNucleotideSequenceWithAnnotation or replaceContents.
     */
    private List<AnnotatedPluginDocument> nucleotideAnnotatedDocuments;        // Can be null
    /**
     * Follows the same index alignment as nucleotideAnnotatedDocuments, but against
     * aminoAcidSequences.
     */
    private List<AnnotatedPluginDocument> aminoAcidAnnotatedDocuments;        // Can be null

    /**
     * Null means getName builds a name from the list sizes; toXML writes a non-null value as
     * "overrideName" and fromXML reads it back.
     */
    private String nameOverride = null;

    /**
     * Parallel writing is requested only when toXML also judged the data large enough to go to an
     * XML file.
     */
    static boolean parallelXmlWrite = false;
    /**
     * When false, toXML never takes the binary temporary-file path, even for large lists.
     */
    static boolean useBinaryFormat = true;

    /**
     * Its sequence count must equal the number of nucleotide sequences, which
     * setPairedReadsManager checks. Its operations return a manager that is assigned back to this
     * field.
     */
    private PairedReadManager pairedReads;

    /**
     * Create an empty DefaultSequenceListDocument
     * The method {@link #addNucleotideSequence(NucleotideSequenceDocument)} should be used to populate the document
     */
    public DefaultSequenceListDocument() {
        // Empty lists are copied into new ArrayLists here, so the add methods can append to them.
        this(Collections.<NucleotideSequenceDocument>emptyList(), Collections.<AminoAcidSequenceDocument>emptyList(), ProgressListener.EMPTY, true);
    }

    /**
     * Deserialization constructor: fromXML sets all the state, including the lists and
     * pairedReads.
     */
    DefaultSequenceListDocument(Element e, ProgressListener progress) throws XMLSerializationException {
        fromXML(e, progress);
    }

    /**
     * With copy false the caller's list becomes this document's list, so later edits change it
     * too. A SequenceListOnDisk is never copied, whatever the flag says.
     */
    private DefaultSequenceListDocument(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progress, boolean copy) {
        this.nucleotideSequences = (copy && !(nucleotideSequences instanceof SequenceListOnDisk)) ? new ArrayList<NucleotideSequenceDocument>(nucleotideSequences) : nucleotideSequences;
        this.aminoAcidSequences = (copy && !(aminoAcidSequences instanceof SequenceListOnDisk)) ? new ArrayList<AminoAcidSequenceDocument>(aminoAcidSequences) : aminoAcidSequences;
        // Must run after both lists are assigned because it reads their sizes.
        updateDocumentType();
        // Only in-memory lists longer than 10000 are compacted. For example, 20000 nucleotides and
        // 50 proteins compacts only the nucleotides, and they report on the whole progress.
        boolean compactNucleotides = this.nucleotideSequences.size() > 10000 && !(this.nucleotideSequences instanceof SequenceListOnDisk);
        boolean compactAminoAcids = this.aminoAcidSequences.size() > 10000 && !(this.aminoAcidSequences instanceof SequenceListOnDisk);
        if (compactNucleotides) {
            CompositeProgressListener aaProgress = null;
            // When both lists are compacted, progress is split into two equal subtasks, and
            // progress is reassigned so that the protein compaction reports into the second half.
            if (compactAminoAcids) {
                aaProgress = new CompositeProgressListener(progress, 2);
            }
            ImmutableSequence.compactNucleotideSequences(this.nucleotideSequences,
                    aaProgress != null ? aaProgress : progress);
            if(aaProgress != null) {
                aaProgress.beginNextSubtask();
                progress = aaProgress;
            }
        }
        if (compactAminoAcids) {
            ImmutableSequence.compactAminoAcidSequences(this.aminoAcidSequences, progress);
        }
        // A new document starts with no mates, sized to the final nucleotide list.
        pairedReads = new PairedReadManager(this.nucleotideSequences.size());
    }

    /**
     * The class name of this interface is stored as "overrideDocumentType" to mark lists that hold
     * only proteins.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static interface ProteinSequenceList {
        // Marker
    }

    /**
     * Lists that are empty, mixed or nucleotide-only clear the override. Callers re-run this after
     * changing which lists are empty.
     */
    private void updateDocumentType() {
        if(aminoAcidSequences.size() > 0 && nucleotideSequences.isEmpty()) {
            setFieldValue("overrideDocumentType", ProteinSequenceList.class.getName());
        }
        else {
            setFieldValue("overrideDocumentType", null);
        }
    }

    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences) {
        return forBothSequenceTypes(nucleotideSequences, aminoAcidSequences, ProgressListener.EMPTY);
    }

    /**
     * Constructs a DefaultSequenceListDocument given the passed in lists of sequences.
     * Lists are copied unless they are a {@link SequenceListOnDisk}, in which case they are used directly.
     * @param nucleotideSequences the list of {@link NucleotideSequenceDocument}s
     * @param aminoAcidSequences the list of {@link  AminoAcidSequenceDocument}s
     * @param progress listener to be notified of progress
     * @return a new DefaultSequenceListDocument containing the passed in sequences
     */

    public static DefaultSequenceListDocument forBothSequenceTypes(List<NucleotideSequenceDocument> nucleotideSequences, List<AminoAcidSequenceDocument> aminoAcidSequences, ProgressListener progress) {
        return new DefaultSequenceListDocument(nucleotideSequences, aminoAcidSequences, progress, true);
    }

    /**
     * Splits a mixed list by the runtime type of each element. Unlike the other factories, the
     * lists built here are handed over without another copy.
     */
    public static DefaultSequenceListDocument forBothSequenceTypes(List<? extends SequenceDocument> sequences, ProgressListener progress) {
        // An on-disk list is kept whole and placed on the nucleotide or the protein side according
        // to its summary; the cast is unchecked.
        if(sequences instanceof SequenceListOnDisk) {
            if(((SequenceListOnDisk)sequences).getSummary().isNucleotide()) {
                return new DefaultSequenceListDocument((List<NucleotideSequenceDocument>)sequences, Collections.<AminoAcidSequenceDocument>emptyList(), progress, false);
            }
            return new DefaultSequenceListDocument(Collections.<NucleotideSequenceDocument>emptyList(), (List<AminoAcidSequenceDocument>)sequences, progress, false);
        }
        ArrayList<NucleotideSequenceDocument> nucleotideSequences = new ArrayList<>();
        ArrayList<AminoAcidSequenceDocument> aminoAcidSequences = new ArrayList<>();
        // Any element that is not a NucleotideSequenceDocument is cast to
        // AminoAcidSequenceDocument, so any other type throws ClassCastException.
        for(SequenceDocument s: sequences) {
            if(s instanceof NucleotideSequenceDocument) {
                nucleotideSequences.add((NucleotideSequenceDocument) s);
            }
            else {
                aminoAcidSequences.add((AminoAcidSequenceDocument)s);
            }
        }
        // These lists are new and private to this call, so after trimming they are passed with
        // copy false.
        nucleotideSequences.trimToSize();
        aminoAcidSequences.trimToSize();
        return new DefaultSequenceListDocument(nucleotideSequences, aminoAcidSequences, progress, false);
    }

    /**
     * Constructs a DefaultSequenceListDocument from a list of nucleotide sequences.
     * The list is copied unless it is a {@link SequenceListOnDisk}, in which case it is used directly.
     * @param nucleotideSequences the list of {@link NucleotideSequenceDocument}s
     * @return a new DefaultSequenceListDocument containing the passed in sequences
     */
    public static DefaultSequenceListDocument forNucleotideSequences(List<NucleotideSequenceDocument> nucleotideSequences) {
        return new DefaultSequenceListDocument(nucleotideSequences, Collections.<AminoAcidSequenceDocument>emptyList(), ProgressListener.EMPTY, true);
    }

    /**
     * Constructs a DefaultSequenceListDocument from a list of amino acid sequences.
     * The list is copied unless it is a {@link SequenceListOnDisk}, in which case it is used directly.
     * @param aminoAcidSequences the list of {@link AminoAcidSequenceDocument}s
     * @return a new DefaultSequenceListDocument containing the passed in sequences
     */
    public static DefaultSequenceListDocument forAminoAcidSequences(List<AminoAcidSequenceDocument> aminoAcidSequences) {
        return new DefaultSequenceListDocument(Collections.<NucleotideSequenceDocument>emptyList(), aminoAcidSequences, ProgressListener.EMPTY, true);
    }

    public String getName() {
        if (nameOverride != null) {
            return nameOverride;
        }
        return buildDefaultName();
    }

    /**
     * Joins the two counts with " and " only when both lists are non-empty; when both are empty
     * the result is the empty string.
     */
    private String buildDefaultName() {
        String name = "";
        if (!nucleotideSequences.isEmpty()) {
            name += (StringUtilities.commaFormat(nucleotideSequences.size()) + " nucleotide sequences");
            if (!aminoAcidSequences.isEmpty()) {
                name += " and ";
            }
        }
        if (!aminoAcidSequences.isEmpty()) {
            name += (StringUtilities.commaFormat(aminoAcidSequences.size()) + " protein sequences");
        }
        return name;
    }

    public void setName(String name) {
        nameOverride = name;
    }

    public String getDescription() {
        return null;
    }

    /**
     * The length check runs before each append, so the result can pass 60000 characters by up to
     * one fragment. The heading uses buildDefaultName, so a name set with setName does not appear.
     */
    public String toHTML() {
        boolean outputTruncated = false;
        StringBuilder html = new StringBuilder("<h2>" + buildDefaultName() + "</h2>");
        for (NucleotideSequenceDocument d : nucleotideSequences) {
            // Once the nucleotide loop has passed the limit, the protein loop also stops at its
            // first sequence and the truncation note is added once.
            if (html.length() > 60000) {
                outputTruncated = true;
                break;
            }
            html.append(SequenceUtilities.toHTMLFragment(d, null));
        }
        for (AminoAcidSequenceDocument d : aminoAcidSequences) {
            if (html.length() > 60000) {
                outputTruncated = true;
                break;
            }
            html.append(SequenceUtilities.toHTMLFragment(d, null));
        }
        if(outputTruncated) {
            html.append("<p><b>This list contains too many sequences to display in the text view.</b></p>");
        }
        return html.toString();
    }

    /**
     * Returns the live field, which may be a SequenceListOnDisk; callers should edit through this
     * class so the annotated lists and paired reads stay aligned.
     */
    public List<NucleotideSequenceDocument> getNucleotideSequences() {
        return nucleotideSequences;
    }

    public List<AminoAcidSequenceDocument> getAminoAcidSequences() {
        return aminoAcidSequences;
    }

    /**
     * Null until a sequence is added together with an annotated document.
     */
    public List<AnnotatedPluginDocument> getAnnotatedPluginDocumentsForNucleotideSequences() {
        return nucleotideAnnotatedDocuments;
    }

    public List<AnnotatedPluginDocument> getAnnotatedPluginDocumentsForAminoAcidSequences() {
        return aminoAcidAnnotatedDocuments;
    }

    public Element toXML() {
        return toXML(ProgressListener.EMPTY);
    }


    /**
     * True for an empty list. Each element must be an ImmutableSequence or a
     * DefaultSequenceDocument whose isStandardImplementation returns true.
     */
    private static boolean allSerializableInBinary(List<? extends SequenceDocument> sequences) {
        for(SequenceDocument s : sequences) {
            if (!(s instanceof ImmutableSequence)) {
                if (s instanceof DefaultSequenceDocument && !((DefaultSequenceDocument)s).isStandardImplementation()) {
                    return false;
                } else if (!(s instanceof DefaultSequenceDocument)) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("ConstantConditions")
    public Element toXML(ProgressListener progress) {
        // Fields from the superclass come first; the sequence data is then added to the same root.
        Element root = super.toXML();

        long startTime = System.currentTimeMillis();

        // These locals shadow the fields, so an on-disk list is written once as a reference and
        // then treated as empty by the estimate and by both write paths.
        List<? extends SequenceDocument> nucleotideSequences = this.nucleotideSequences;
        List<? extends SequenceDocument> aminoAcidSequences = this.aminoAcidSequences;
        if(nucleotideSequences instanceof SequenceListOnDisk) {
            root.addContent(((SequenceListOnDisk) nucleotideSequences).toXML("nucleotideSequencesOnDisk"));
            nucleotideSequences = Collections.emptyList();
        }
        if(aminoAcidSequences instanceof SequenceListOnDisk) {
            root.addContent(((SequenceListOnDisk) aminoAcidSequences).toXML("aminoAcidSequencesOnDisk"));
            aminoAcidSequences = Collections.emptyList();
        }

        // Each sequence counts as 100 plus its length, and the loops stop once the threshold is
        // reached. For example, 150-base reads count 250 each, so the 4000th read reaches
        // 1,000,000 and the loop ends.
        long estimatedTotalSize = 0;
        long xmlFileThreshold = 1000000;
        for(NucleotideSequenceDocument s : (List<NucleotideSequenceDocument>)nucleotideSequences) {
            estimatedTotalSize += 100 + s.getSequenceLength();
            if(estimatedTotalSize >= xmlFileThreshold) {
                break;
            }
        }
        for(AminoAcidSequenceDocument s : (List<AminoAcidSequenceDocument>)aminoAcidSequences) {
            estimatedTotalSize += 100 + s.getSequenceLength();
            if(estimatedTotalSize >= xmlFileThreshold) {
                break;
            }
        }
        // A document that holds any annotated-document list never leaves its element tree, because
        // only the XML path can write annotated documents.
        boolean writeToXmlFile = nucleotideAnnotatedDocuments == null && aminoAcidAnnotatedDocuments == null && estimatedTotalSize >= xmlFileThreshold;
        if(writeToXmlFile && useBinaryFormat && allSerializableInBinary(nucleotideSequences) && allSerializableInBinary(this.aminoAcidSequences)) {
            try {
                // The file path is stored in the "xmlFileData" attribute, and fromXML opens it
                // from there.
                File file = FileUtilities.createTempFile("DefaultSequenceListDocument", ".dat", true);
                // One subtask for each sequence; writeSequence begins each one.
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, nucleotideSequences.size()+aminoAcidSequences.size());
                final int headerSize = 100;
                FileOutputStream fos = new FileOutputStream(file);
                GeneiousObjectOutputStream outputStream = new GeneiousObjectOutputStream(new BufferedOutputStream(fos), headerSize);

                final int FORMAT_VERSION = 3;

                // fromXML rejects a file whose first int differs from this value, and any version
                // above 3.
                outputStream.writeInt(5235612);
                outputStream.writeInt(FORMAT_VERSION);

                // Each group is preceded by its count so that the reader knows how many records to
                // read and can size its list.
                outputStream.writeInt(nucleotideSequences.size());
                for (SequenceDocument doc : nucleotideSequences) {
                    writeSequence(root, compositeProgress, outputStream, doc);
                }

                outputStream.writeInt(aminoAcidSequences.size());
                for (SequenceDocument d : aminoAcidSequences) {
                    writeSequence(root, compositeProgress, outputStream, d);
                }

                // Written after both groups; readers only expect it for version 1 and later.
                pairedReads.toOutputStream(outputStream);

                outputStream.close();

                root.setAttribute("xmlFileData", file.toString());
                root.setAttribute("binaryFormat", "true");
            } catch(IOException e) {
                // toXML declares no checked exceptions, so I/O failures are rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        else {
            // A lazy list that builds each element only when it is asked for. Proteins come first,
            // then nucleotides. For example, with 3 proteins and 5 nucleotides, index 4 becomes
            // nucleotide index 1.
            final List<? extends SequenceDocument> aminoAcidListFinal = aminoAcidSequences;
            final List<? extends SequenceDocument> nucleotideListFinal = nucleotideSequences;
            List<Element> elementList = new AbstractList<Element>() {
                final int totalSize = aminoAcidListFinal.size() + nucleotideListFinal.size();
                final int aminoAcidCount = aminoAcidListFinal.size();

                @Override
                public Element get(int index) {
                    if (index < aminoAcidCount) {
                        // A non-null annotated document at this index is written in place of the
                        // bare sequence, under a different element name that fromXML recognises.
                        AnnotatedPluginDocument ad = aminoAcidAnnotatedDocuments != null ? aminoAcidAnnotatedDocuments.get(index) : null;
                        if (ad != null) {
                            return XMLSerializer.classToXML("aminoAcidAnnotatedPluginDocument", ad);
                        }
                        else {
                            XMLSerializable d = (XMLSerializable) aminoAcidListFinal.get(index);
                            return XMLSerializer.classToXML("aminoAcidSequence", d);
                        }
                    } else {
                        index -= aminoAcidCount;
                        AnnotatedPluginDocument ad = nucleotideAnnotatedDocuments != null ? nucleotideAnnotatedDocuments.get(index) : null;
                        if (ad != null) {
                            return XMLSerializer.classToXML("nucleotideAnnotatedPluginDocument", ad);
                        }
                        else {
                            return XMLSerializer.classToXML("nucleotideSequence", (XMLSerializable) nucleotideListFinal.get(index));
                        }
                    }
                }

                public int size() {
                    return totalSize;
                }
            };
            try {
                PluginDocumentXmlCollection.toXml(root, elementList, this.aminoAcidSequences.size() + nucleotideSequences.size(), progress, writeToXmlFile && parallelXmlWrite);
            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
            // Only this path writes paired reads as an element; the binary path stores them inside
            // the data file.
            root.addContent(pairedReads.toXml("pairedReads"));
        }
        // Written on both paths, since fromXML reads "overrideName" whichever path the data took.
        if (nameOverride != null) {
            root.addContent(new Element("overrideName").setText(nameOverride));
        }
        long timeTaken = System.currentTimeMillis() - startTime;
        // Logs only serializations that took 500 ms or longer.
        if(timeTaken >= 500) {
            System.out.println("DefaultSequenceListDocument.toXML took " + timeTaken);
        }
        return root;
    }

    @SuppressWarnings({"unchecked"})
    private void writeSequence(Element e, CompositeProgressListener progress, GeneiousObjectOutputStream outputStream, SequenceDocument d) throws IOException {
        progress.beginSubtask();
        // The zero byte matches IS_SEQUENCE in fromXML. An ImmutableSequence writes its own
        // record, and the reader passes its first byte to
        // ImmutableSequenceImplementation.readObject as the type.
        if(d instanceof DefaultSequenceDocument) {
            // Type marker for a DefaultSequenceDocument
            outputStream.writeByte(0);
            DefaultSequenceDocument sequenceDocument = (DefaultSequenceDocument) d;
            sequenceDocument.writeObject(outputStream, progress);
            // URNs are appended to the root in sequence order; fromXML hands them out again in the
            // same order through restoreReferencedUrns.
            writeReferencedUrns(e, sequenceDocument);
        }
        else {
            ((ImmutableSequence)d).writeObject(outputStream, progress);
        }
    }


    public void fromXML(Element e) throws XMLSerializationException {
        fromXML(e, ProgressListener.EMPTY);
    }

    /**
     * Called every 1024 sequences while reading, so running low on memory fails with a clear
     * XMLSerializationException.
     */
    private void checkMemory() throws XMLSerializationException {
        if(SystemUtilities.isAvailableMemoryLessThan(50)) {
            throw new XMLSerializationException("Not enough free memory to load document. Try increasing available memory in the preferences general tab.");
        }
    }

    public void fromXML(final Element e, ProgressListener progress) throws XMLSerializationException {
        // Superclass fields are restored first, the same order toXML wrote them in.
        super.fromXML(e);
        long startTime = System.currentTimeMillis();
        final String xmlFileData = e.getAttributeValue("xmlFileData");
        boolean binary = "true".equals(e.getAttributeValue("binaryFormat"));
        if(binary) {
            final int IS_SEQUENCE = 0;

            // All referenced URNs are parsed up front, and referencedUrnIndex tracks how many the
            // sequences read so far have used.
            List<URN> referencedUrns = readReferencedUrns(e);
            int referencedUrnIndex = 0;

            final File file = new File(xmlFileData);
            try {
                GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(new ProgressInputStream(progress, file)));
                int magicCookie = in.readInt();
                if(magicCookie != 5235612) {
                    throw new RuntimeException("Unexpected data reading from " + xmlFileData);
                }
                int version = in.readInt();
                if(version > 3) {
                    throw new RuntimeException("Core Geneious should have prevented access to future format document version " + version);
                }

                // The count read here sizes the list, and the loop reads exactly that many
                // records.
                int nodeCount = in.readInt();
                nucleotideSequences = new ArrayList<>(nodeCount);
                for(int i=0; i<nodeCount; i++) {
                    // The check runs at i = 0, 1024, 2048 and so on.
                    if(i % 1024 == 0) {
                        checkMemory();
                    }
                    // Files older than version 3 have no per-record type byte, and every record in
                    // them is a DefaultSequenceDocument.
                    int sequenceType = version >= 3 ? in.readByte() : IS_SEQUENCE;
                    if(sequenceType == IS_SEQUENCE) {
                        DefaultSequenceDocument doc = DefaultSequenceDocument.readObject(in);
                        referencedUrnIndex = restoreReferencedUrns(referencedUrns, referencedUrnIndex, doc);
                        nucleotideSequences.add((NucleotideSequenceDocument)doc);
                    }
                    else {
                        ImmutableSequence sequence = ImmutableSequenceImplementation.readObject(in, (byte)sequenceType);
                        nucleotideSequences.add((NucleotideSequenceDocument)sequence);
                    }
                }

                nodeCount = in.readInt();
                aminoAcidSequences = new ArrayList<>(nodeCount);
                for(int i=0; i<nodeCount; i++) {
                    if(i % 1024 == 0) {
                        checkMemory();
                    }
                    int sequenceType = version >= 3 ? in.readByte() : IS_SEQUENCE;
                    if(sequenceType == IS_SEQUENCE) {
                        DefaultSequenceDocument doc = DefaultSequenceDocument.readObject(in);
                        referencedUrnIndex = restoreReferencedUrns(referencedUrns, referencedUrnIndex, doc);
                        aminoAcidSequences.add((AminoAcidSequenceDocument)doc);
                    }
                    else {
                        ImmutableSequence sequence = ImmutableSequenceImplementation.readObject(in, (byte)sequenceType);
                        aminoAcidSequences.add((AminoAcidSequenceDocument)sequence);
                    }
                }
                // Version 0 files hold no paired-read data, so the manager starts with no mates.
                if(version >= 1) {
                    pairedReads = new PairedReadManager(in);
                }
                else {
                    pairedReads = new PairedReadManager(nucleotideSequences.size());
                }
            } catch (IOException ex) {
                throw new XMLSerializationException(ex);
            }
        }
        else {
            // Both lists are rebuilt through the add helpers, which recreate the
            // annotated-document lists only when an annotated element turns up. Elements with
            // other names are ignored.
            aminoAcidSequences = new ArrayList<>();
            nucleotideSequences = new ArrayList<>();
            aminoAcidAnnotatedDocuments = null;
            nucleotideAnnotatedDocuments = null;
            PluginDocumentXmlCollection.fromXml(e, new PluginDocumentXmlCollection.ElementHandler() {
                public void handleElement(Element e) throws XMLSerializationException {
                    String name = e.getName();
                    if ("aminoAcidAnnotatedPluginDocument".equals(name)) {
                        AnnotatedPluginDocument ad = XMLSerializer.classFromXML(e, AnnotatedPluginDocument.class);
                        addAminoAcidSequenceWithAnnotation(ad, (AminoAcidSequenceDocument)(ad.getDocumentOrThrow(XMLSerializationException.class)));
                    }
                    else if ("nucleotideAnnotatedPluginDocument".equals(name)) {
                        AnnotatedPluginDocument ad = XMLSerializer.classFromXML(e, AnnotatedPluginDocument.class);
                        addNucleotideSequenceWithAnnotation(ad, (NucleotideSequenceDocument)(ad.getDocumentOrThrow(XMLSerializationException.class)));
                    }
                    else if ("aminoAcidSequence".equals(name)) {
                        addAminoAcidSequenceWithAnnotation(null, XMLSerializer.classFromXML(e, AminoAcidSequenceDocument.class));
                    }
                    else if ("nucleotideSequence".equals(name)) {
                        // Read as XMLSerializable and checked by type, so a wrong class gives a
                        // descriptive XMLSerializationException instead of a ClassCastException.
                        XMLSerializable doc = XMLSerializer.classFromXML(e, XMLSerializable.class);
                        if (doc instanceof NucleotideSequenceDocument) {
                            addNucleotideSequenceWithAnnotation(null, (NucleotideSequenceDocument) doc);
                        }
                        else {
                            throw new XMLSerializationException("Expected class NucleotideSequenceDocument but got " + doc.getClass());
                        }
                    }
                }
            }, progress);
            // Older data without a "pairedReads" child gets a manager sized to the nucleotides
            // just read.
            Element pairedReadsXml = e.getChild("pairedReads");
            if(pairedReadsXml != null) {
                pairedReads = new PairedReadManager(pairedReadsXml);
            }
            else {
                pairedReads = new PairedReadManager(nucleotideSequences.size());
            }
        }

        // An on-disk reference replaces the list built above, which is empty because toXML wrote
        // that side as empty.
        Element nucleotideSequencesOnDisk = e.getChild("nucleotideSequencesOnDisk");
        if(nucleotideSequencesOnDisk != null) {
            nucleotideSequences = SequenceListOnDisk.fromXml(nucleotideSequencesOnDisk);
        }
        Element aminoAcidSequencesOnDisk = e.getChild("aminoAcidSequencesOnDisk");
        if(aminoAcidSequencesOnDisk != null) {
            aminoAcidSequences = SequenceListOnDisk.fromXml(aminoAcidSequencesOnDisk);
        }

        // getChildText returns null when the element is absent, and getName then falls back to the
        // counts.
        nameOverride = e.getChildText("overrideName");

        long timeTaken = System.currentTimeMillis() - startTime;
        if(timeTaken >= 500) {
            GeneralUtilities.println("DefaultSequenceListDocument.fromXML took " + timeTaken);
        }
    }


    /**
     * The same order array is applied to the sequences, their annotated documents and the paired
     * reads, so all three stay aligned by index.
     */
    public void reorderNucleotideSequences(int[] newOrder) {
        ensureNucleotideListMutable();
        GeneralUtilities.reorder(nucleotideSequences, newOrder);
        GeneralUtilities.reorder(nucleotideAnnotatedDocuments, newOrder);
        pairedReads = pairedReads.reorderSequences(newOrder);
    }

    /**
     * Proteins have no paired reads, so only the two protein lists are reordered.
     */
    public void reorderAminoAcidSequences(int[] newOrder) {
        ensureAminoAcidListMutable();
        GeneralUtilities.reorder(aminoAcidSequences, newOrder);
        GeneralUtilities.reorder(aminoAcidAnnotatedDocuments, newOrder);
    }

    /**
     * The annotated entry and the paired-read slot are removed at the same index so that later
     * indices still line up. The document type is updated because the list may now be empty.
     */
    public void removeNucleotideSequence(int sequenceIndex) {
        ensureNucleotideListMutable();
        nucleotideSequences.remove(sequenceIndex);
        if (nucleotideAnnotatedDocuments != null) {
            nucleotideAnnotatedDocuments.remove(sequenceIndex);
        }
        pairedReads = pairedReads.removeSequence(sequenceIndex);
        updateDocumentType();
    }

    public void removeAminoAcidSequence(int sequenceIndex) {
        ensureAminoAcidListMutable();
        aminoAcidSequences.remove(sequenceIndex);
        if (aminoAcidAnnotatedDocuments != null) {
            aminoAcidAnnotatedDocuments.remove(sequenceIndex);
        }
        updateDocumentType();
    }

    /**
     * The annotated entry is cleared to null so it no longer pairs with the new sequence. The
     * paired-read data is unchanged, so the new sequence keeps the mate of the one it replaces.
     */
    public void replaceNucleotideSequence(int sequenceIndex, NucleotideSequenceDocument newSequence) {
        ensureNucleotideListMutable();
        nucleotideSequences.set(sequenceIndex, newSequence);
        if (nucleotideAnnotatedDocuments != null) {
            nucleotideAnnotatedDocuments.set(sequenceIndex, null);
        }
    }

    public void replaceAminoAcidSequence(int sequenceIndex, AminoAcidSequenceDocument newSequence) {
        ensureAminoAcidListMutable();
        aminoAcidSequences.set(sequenceIndex, newSequence);
        if (aminoAcidAnnotatedDocuments != null) {
            aminoAcidAnnotatedDocuments.set(sequenceIndex, null);
        }
    }

    /**
     * Copies every element of an on-disk list into an ArrayList so that it can be edited. Lists
     * already in memory are left as they are.
     */
    private void ensureNucleotideListMutable() {
        if(nucleotideSequences instanceof SequenceListOnDisk) {
            nucleotideSequences = new ArrayList<>(nucleotideSequences);
        }
    }

    private void ensureAminoAcidListMutable() {
        if(aminoAcidSequences instanceof SequenceListOnDisk) {
            aminoAcidSequences = new ArrayList<>(aminoAcidSequences);
        }
    }

    /**
     * Throws IllegalArgumentException, not DocumentOperationException, when the wrapped document
     * is not a nucleotide sequence.
     */
    public void addNucleotideSequence(AnnotatedPluginDocument annotatedDoc) throws DocumentOperationException {
        PluginDocument doc = annotatedDoc.getDocument();
        if (doc instanceof NucleotideSequenceDocument) {
            addNucleotideSequenceWithAnnotation(annotatedDoc, (NucleotideSequenceDocument) doc);
            updateDocumentType();
        } else {
            throw new IllegalArgumentException("Document is not a NucleotideSequenceDocument. Its a " + doc.getClass());
        }
    }

    public void addNucleotideSequence(NucleotideSequenceDocument sequence) {
        addNucleotideSequenceWithAnnotation(null, sequence);
        updateDocumentType();
    }

    /**
     * Does not update the document type, so public callers run updateDocumentType afterwards;
     * fromXML does not call it.
     */
    private void addNucleotideSequenceWithAnnotation(AnnotatedPluginDocument annotatedDoc, NucleotideSequenceDocument sequence) {
        ensureNucleotideListMutable();
        // On the first annotated add the list is back-filled with nulls for earlier sequences. For
        // example, 3 plain adds followed by one annotated add give [null, null, null, ad].
        if (annotatedDoc != null && nucleotideAnnotatedDocuments == null) {
            nucleotideAnnotatedDocuments = new ArrayList<>();
            int size = nucleotideSequences.size();
            for (int i = 0; i < size; i++) {
                nucleotideAnnotatedDocuments.add(null);
            }
        }
        nucleotideSequences.add(sequence);
        if (nucleotideAnnotatedDocuments != null) {
            nucleotideAnnotatedDocuments.add(annotatedDoc);
        }
        // pairedReads is still null while fromXML is filling the lists; it is set once they are
        // complete.
        if(pairedReads != null) {
            pairedReads = pairedReads.addSequence();
        }
    }

    public void addAminoAcidSequence(AnnotatedPluginDocument annotatedDoc) throws DocumentOperationException {
        PluginDocument doc = annotatedDoc.getDocument();
        if (doc instanceof AminoAcidSequenceDocument) {
            addAminoAcidSequenceWithAnnotation(annotatedDoc, (AminoAcidSequenceDocument) doc);
            updateDocumentType();
        } else {
            throw new IllegalArgumentException("Document is not an AminoAcidSequenceDocument. Its a " + doc.getClass());
        }
    }

    public void addAminoAcidSequence(AminoAcidSequenceDocument sequence) {
        addAminoAcidSequenceWithAnnotation(null, sequence);
        updateDocumentType();
    }

    /**
     * Same alignment rules as the nucleotide version, but without paired reads.
     */
    private void addAminoAcidSequenceWithAnnotation(AnnotatedPluginDocument annotatedDoc, AminoAcidSequenceDocument sequence) {
        ensureAminoAcidListMutable();
        if (annotatedDoc != null && aminoAcidAnnotatedDocuments == null) {
            aminoAcidAnnotatedDocuments = new ArrayList<>();
            int size = aminoAcidSequences.size();
            for (int i = 0; i < size; i++) {
                aminoAcidAnnotatedDocuments.add(null);
            }
        }
        aminoAcidSequences.add(sequence);
        if (aminoAcidAnnotatedDocuments != null) {
            aminoAcidAnnotatedDocuments.add(annotatedDoc);
        }
    }

    /**
     * Both writeReferencedUrns and readReferencedUrns use this name, so the two must match.
     */
    private String referencedUrnElementName = "referencedUrn";

    private void writeReferencedUrns(Element parent, DefaultSequenceDocument document) {
        if (document == null) {
            return;
        }
        List<URN> referencedUrns = document.getReferencedDocumentUrns();
        if (!referencedUrns.isEmpty()) {
            for (URN urn : referencedUrns) {
                parent.addContent(urn.toXML(referencedUrnElementName));
            }
        }
    }

    private List<URN> readReferencedUrns(Element parent) throws XMLSerializationException {
        List<Element> referencedUrnElements = parent.getChildren(referencedUrnElementName);
        List<URN> referencedUrns = new ArrayList<>();
        for(Element e: referencedUrnElements) {
            try {
                referencedUrns.add(URN.fromXML(e));
            } catch (MalformedURNException ex) {
                throw new XMLSerializationException(ex);
            }
        }
        return referencedUrns;
    }

    /**
     * The document as read still holds its own URNs, and their count says how many entries to take
     * from the shared list in their place. For example, a document with 2 URNs and index 5 gets
     * entries 5 and 6, and 7 is returned.
     */
    private int restoreReferencedUrns(List<URN> referencedUrns, int index, DefaultSequenceDocument document) {
        int referencedUrnCount = document.getReferencedDocumentUrns().size();
        if (referencedUrnCount > 0) {
            document.clearReferencedDocumentUrns();
            for (int i = 0; i < referencedUrnCount; i++) {
                document.addReferencedDocumentUrn(referencedUrns.get(index++));
            }
        }
        return index;
    }

    public int getMateExpectedDistance(int seqIndex) {
        return pairedReads.getMateExpectedDistance(seqIndex);
    }

    public int getMateIndex(int seqIndex) {
        return pairedReads.getMateIndex(seqIndex);
    }

    /**
     * The manager returns an updated instance, which replaces the field.
     */
    public void setMates(int fwdSequence, int revSequence, int expectedDistance) {
        pairedReads = pairedReads.setMates(fwdSequence, revSequence, expectedDistance);
    }

    /**
     * @param pairedReadsManager the paired reads manager to use, or null to create a new one for the current nucleotide sequences
     */
    public void setPairedReadsManager(PairedReadManager pairedReadsManager) {
        // Stores an immutable copy of the manager. Its count must equal the current nucleotide
        // count, so the nucleotide list has to be final before this call.
        if(pairedReadsManager == null) {
            pairedReadsManager = new PairedReadManager(getNucleotideSequences().size());
        }
        PairedReadManager dupe = pairedReadsManager.getImmutablePairedReadManager();
        if(dupe.getNumberOfSequences() != getNucleotideSequences().size()) {
            throw new IllegalArgumentException("pairedReadsManager has " + dupe.getNumberOfSequences() + " but expected " + getNucleotideSequences().size());
        }
        this.pairedReads = dupe;
    }

    public PairedReadManager getImmutablePairedReadManager() {
        return pairedReads.getImmutablePairedReadManager();
    }

    /**
     * A null filter transforms both alphabets. Results go into two builders by their runtime type,
     * so a transformed sequence can move between alphabets.
     */
    public DefaultSequenceListDocument createNewDocumentByTransformingSequences(SequenceDocument.Alphabet filtering, SequenceDocument.Transformer transformer, ProgressListener progressListener) throws DocumentOperationException {
        final boolean transformNucleotides = filtering == SequenceDocument.Alphabet.NUCLEOTIDE || filtering == null;
        final boolean transformAminoAcids = filtering == SequenceDocument.Alphabet.PROTEIN || filtering == null;

        List<? extends SequenceDocument> nucleotideSequences = getNucleotideSequences();
        List<? extends SequenceDocument> aminoAcidSequences = getAminoAcidSequences();
        double[] weights;
        {
            int index=0;
            // A weight of 40 for each non-empty input list, then 1 each for the two toSequenceList
            // calls. With both lists non-empty the weights are [40, 40, 1, 1], so the transform
            // loop covers about 98% of the progress.
            weights = new double[2 + (nucleotideSequences.size() > 0 ? 1 : 0) + (aminoAcidSequences.size() > 0 ? 1 : 0)];
            if(nucleotideSequences.size() > 0) {
                weights[index++] = 40;
            }
            if(aminoAcidSequences.size() > 0) {
                weights[index++] = 40;
            }
            weights[index++] = 1;
            weights[index] = 1;
        }
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, weights);

        // Goes false as soon as any transformed sequence changes alphabet. The nucleotide indices
        // then no longer match the source, so the paired reads are reset instead of copied.
        boolean numberedSequencesRemain = true;

        SequenceListOnDisk.Builder<NucleotideSequenceDocument, List<NucleotideSequenceDocument>> newNucleotides = new SequenceListOnDisk.Builder<>
                (false, SequenceDocument.Alphabet.NUCLEOTIDE, false);
        SequenceListOnDisk.Builder<AminoAcidSequenceDocument, List<AminoAcidSequenceDocument>> newAminoAcids = new SequenceListOnDisk.Builder<>
                (false, SequenceDocument.Alphabet.PROTEIN, false);

        for (boolean nucleotides : new boolean[]{true, false}) {
            List<? extends SequenceDocument> list = nucleotides ? nucleotideSequences : aminoAcidSequences;
            final int count = list.size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    // setProgress returns true when the user cancels, and the operation stops with
                    // Canceled.
                    if (compositeProgress.setProgress(i, count)) {
                        throw new DocumentOperationException.Canceled();
                    }
                    SequenceDocument sequence = list.get(i);
                    if ((nucleotides && transformNucleotides) || (!nucleotides && transformAminoAcids)) {
                        sequence = transformer.transformSequence(sequence);
                    }
                    if (nucleotides) {
                        if (!(sequence instanceof NucleotideSequenceDocument)) {
                            numberedSequencesRemain = false;
                        }
                    } else {
                        if (sequence instanceof NucleotideSequenceDocument) {
                            numberedSequencesRemain = false;
                        }
                    }
                    if (sequence instanceof NucleotideSequenceDocument) {
                        newNucleotides.addSequence((NucleotideSequenceDocument)sequence, ProgressListener.EMPTY);
                    } else {
                        newAminoAcids.addSequence((AminoAcidSequenceDocument)sequence, ProgressListener.EMPTY);
                    }
                }
                // Only non-empty lists advance the subtask, matching weights that exist only for
                // non-empty lists.
                compositeProgress.beginNextSubtask();
            }
        }

        List<NucleotideSequenceDocument> nucleotideList = newNucleotides.getNumberOfSequences() > 0 ? newNucleotides.toSequenceList(compositeProgress) : Collections.<NucleotideSequenceDocument>emptyList();
        // Moves to the last weight, which the protein toSequenceList call uses.
        compositeProgress.beginNextSubtask();
        DefaultSequenceListDocument toReturn = DefaultSequenceListDocument.forBothSequenceTypes(nucleotideList, newAminoAcids.getNumberOfSequences() > 0 ? newAminoAcids.toSequenceList(compositeProgress) : Collections.<AminoAcidSequenceDocument>emptyList());
        // The source pairings are reused only while the nucleotide indices are unchanged;
        // setPairedReadsManager still checks the count.
        PairedReadManager pairedReadManager = getImmutablePairedReadManager();
        if(!numberedSequencesRemain) {
            pairedReadManager = new PairedReadManager(toReturn.getNucleotideSequences().size());
        }
        toReturn.setPairedReadsManager(pairedReadManager);
        return toReturn;
    }

    public void replaceContents(DefaultSequenceListDocument referenceDoc) {
        // On-disk lists are shared with referenceDoc, and in-memory lists are copied.
        this.nucleotideSequences = referenceDoc.nucleotideSequences instanceof SequenceListOnDisk ? referenceDoc.nucleotideSequences : new ArrayList<>(referenceDoc.nucleotideSequences);
        this.aminoAcidSequences = referenceDoc.aminoAcidSequences instanceof SequenceListOnDisk ? referenceDoc.aminoAcidSequences : new ArrayList<>(referenceDoc.aminoAcidSequences);
        // Runs after the new nucleotide list is assigned, since the count check reads it.
        setPairedReadsManager(referenceDoc.getImmutablePairedReadManager());

        // The annotated lists are reset first so that none from the old contents survive when
        // referenceDoc has none.
        nucleotideAnnotatedDocuments = null;
        aminoAcidAnnotatedDocuments = null;
        
        if(referenceDoc.nucleotideAnnotatedDocuments != null) {
            this.nucleotideAnnotatedDocuments = new ArrayList<>(referenceDoc.nucleotideAnnotatedDocuments);
        }
        if(referenceDoc.aminoAcidAnnotatedDocuments != null) {
            this.aminoAcidAnnotatedDocuments = new ArrayList<>(referenceDoc.aminoAcidAnnotatedDocuments);
        }
    }

    // When every non-empty list is kept on disk, only a fixed small amount is reported.
    @Override
    public long getSizeRequiredToLoadIntoMemory() {
        boolean usesSequenceListsOnDisk = (nucleotideSequences.isEmpty() || nucleotideSequences instanceof SequenceListOnDisk) && (aminoAcidSequences.isEmpty() || aminoAcidSequences instanceof SequenceListOnDisk);
        // Both lists empty also counts as the on-disk case and reports 5000000; any in-memory
        // non-empty list gives 0.
        return usesSequenceListsOnDisk ? 5000000L : 0;
    }
}
