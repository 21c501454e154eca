/*
 * Keeps a sequence's residues, name, description, annotations, gap information and tracks, and
 * converts them to and from XML and a compact binary stream. Residues and annotations live either
 * in fields or, after loading XML that points at an external data file, as kept XML elements that
 * are parsed on first access and then held through a weak reference plus a strong cache slot that
 * documents can share. Rarely needed state sits in an ExtraData object created on demand, so a
 * short plain sequence carries only a few fields. Setters bump per-part revision counters and drop
 * kept XML, so later reads and writes use the in-memory value. writeObject and readObject must
 * agree on the flag byte and on the order of the sections after it.
 */
package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.Sequence;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Verifier;

public abstract class DefaultSequenceDocument extends AbstractPluginDocument implements Renamable, EditableSequenceDocument, SequenceDocument,
        SequenceGapInformation.Provider, SequenceTrack.Manager.Provider, com.nordedex.geneious.publicapi.documents.XMLSerializable.OldVersionCompatible {

    /**
     * Created only by getOrCreateExtraData, so a null extraData stands for no description, zero
     * revisions, no kept XML, no gap information, no tracks and a sequence that is not marked as
     * validated.
     */
    private static class ExtraData {
        private String description = null;
        private int annotationsRevision;
        private int charSequenceRevision;
        /**
         * When non-null, the residues are read from the data file this element points at, and
         * getCharSequence uses it instead of the charSequence field.
         */
        private Element charSequenceXml;
        private Element annotationsXml;
        /**
         * Strong slot that keeps the lazily parsed residues alive; setCache can swap it for a
         * Cache's slot shared with other documents. The weak reference beside it lets a parsed
         * copy be reused as long as anything still holds it.
         */
        AtomicReference<SequenceCharSequence> charSequenceCache = new AtomicReference<SequenceCharSequence>();
        WeakReference<SequenceCharSequence> charSequenceRef;
        AtomicReference<List<SequenceAnnotation>> annotationsCache = new AtomicReference<List<SequenceAnnotation>>();
        WeakReference<List<SequenceAnnotation>> annotationsRef;
        /**
         * Kept here only when the internal length is above GAP_INFORMATION_THRESHOLD or when it
         * was rebuilt from gapInformationXml; gapInformationXml is the serialized form kept for
         * reuse.
         */
        SequenceGapInformation gapInformation;
        Element gapInformationXml;
        private SequenceTrack.Manager trackManager;
        /**
         * True when containsInvalidResidues found nothing; validatedGapCount is the number of '-'
         * characters counted at that same moment.
         */
        private boolean charSequenceValidated;
        private int validatedGapCount;
    }

    /**
     * After the first call the same object is returned; only fromXML sets extraData back to null.
     */
    private ExtraData getOrCreateExtraData() {
        if(extraData == null) {
            extraData = new ExtraData();
        }
        return extraData;
    }


    /**
     * Length of the in-memory residues; fromXML sets it to -1 for file-backed residues without a
     * stored length, which makes getSequenceLength load the residues to measure them.
     */
    private int sequenceLength;
    private String name = null;
    private SequenceCharSequence charSequence = null;
    /**
     * Null stands for no annotations. The list is changed only under synchronized(this), and the
     * volatile lets the unlocked null check in getSequenceAnnotations see the latest value.
     */
    private volatile List<SequenceAnnotation> annotations = null;
    private ExtraData extraData;

    /**
     * The number of gaps counted when the char sequence was last validated (0 when it never was).
     */
    int getValidatedCharSequenceGapCount() {
        return extraData == null ? 0 : extraData.validatedGapCount;
    }

    /**
     * Passed to SequenceCharSequence.toXML by toXML; being static, it applies to every document at
     * once.
     */
    static boolean validateOnSet = true;
    private static final String SEQUENCE_STRING_KEY = "sequenceString";
    /**
     * Gap information is cached only for internal lengths above this; setCharSequenceInternal also
     * tracks validation for lengths at or above it.
     */
    static final int GAP_INFORMATION_THRESHOLD = 1000;
    /**
     * annotationsToXml writes lists with more annotations than this to a binary temp file instead
     * of inline child elements.
     */
    static final int ANNOTATION_FILE_THRESHOLD = 1000;
    /**
     * A document counts as circular when this field holds any value; setCircular(false) stores
     * null.
     */
    private static final String CIRCULAR_KEY = "isCircular";
    private static final int FLAG_VALIDATED = 0x1;

    /**
     * Constructor
     *
     * @param name      the name of the sequence
     * @param sequence  the characters of the sequence
     * @param date      the creation date of the sequence
     * @param urn the urn for this sequence
     */
    protected DefaultSequenceDocument(String name, String description, CharSequence sequence, Date date, URN urn) {
        super(date, urn);
        // The name is required here, but an empty description is not stored, so a document built
        // with description "" reports null from getDescription.
        if(name == null){
            throw new IllegalArgumentException("Sequence name cannot be null");
        }
        this.name = name;
        if(description != null && description.length() > 0) {
            getOrCreateExtraData().description = description;
        }
        // clearCaches is false because nothing is cached yet; validateChars is true so long
        // sequences are checked against this document's alphabet.
        setCharSequenceInternal(SequenceCharSequence.valueOf(sequence), false, true);
    }

    protected DefaultSequenceDocument(String name, String description, CharSequence sequence, Date date) {
        this(name, description, sequence, date, null);
    }

    /**
     * Each copied annotation goes through addSequenceAnnotation, which bumps the annotation
     * revision, so copying a document with 3 annotations leaves this one at annotations revision
     * 3.
     */
    protected DefaultSequenceDocument(SequenceDocument copy, Date date) {
        this(copy.getName(), copy.getDescription(), copy.getCharSequence(), date);
        for (SequenceAnnotation anno : copy.getSequenceAnnotations()) {
            addSequenceAnnotation(new SequenceAnnotation(anno));
        }
        copySequenceTracksFrom(copy);
    }

    /**
     * @return the list of sequence annotations associated with this sequence
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        // File-backed annotations win over the field: the weakly held list is reused if still
        // alive, otherwise the file is read again. That branch returns the cached list itself,
        // while the in-memory branch returns a fresh copy.
        if(extraData != null) {
            synchronized (extraData) {
                if(extraData.annotationsXml != null) {
                    if(extraData.annotationsRef != null) {
                        List<SequenceAnnotation> list = extraData.annotationsRef.get();
                        if(list != null) {
                            // Re-storing the list in the strong slot keeps it alive while this
                            // document or a sharing document still uses it.
                            extraData.annotationsCache.set(list);
                            return list;
                        }
                    }
                    try {
                        extraData.annotationsCache.set(null); // clear any resources we are using in the old cache
                        // logMemory is false, so no memory check runs while this lazy read
                        // happens.
                        List<SequenceAnnotation> list = readAnnotationsFromXml(extraData.annotationsXml, ProgressListener.EMPTY, false);
                        extraData.annotationsCache.set(list);
                        extraData.annotationsRef = new WeakReference<List<SequenceAnnotation>>(list);
                        return list;
                    } catch (XMLSerializationException e) {
                        // Wrapped unchecked because this getter declares no checked exceptions.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        if(annotations == null) {
            // An immutable empty list; callers that try to add to it get an exception.
            return Collections.emptyList();
        }

        // Copied under the same lock the mutators take, so the caller gets a snapshot it can
        // change without touching the document.
        synchronized (this) {
            return new ArrayList<SequenceAnnotation>(annotations);
        }
    }

    /**
     * Adds the specified annotation to this sequence
     *
     * @param annotation the annotation to add
     */
    public synchronized void addSequenceAnnotation(SequenceAnnotation annotation) {
        if(annotations == null) {
            annotations = new ArrayList<SequenceAnnotation>();
        }
        annotations.add(annotation);
        invalidateAnnotationCache();
    }

    /**
     * Leaves name, residues and all optional state unset; readObject fills them right after
     * constructing a subclass through this path.
     */
    protected DefaultSequenceDocument() {

    }

    /**
     * The taxon name is used as both name and description.
     */
    protected DefaultSequenceDocument(Sequence s) {
        super();
        this.name = s.getTaxon().getName();
        getOrCreateExtraData().description = name;
        setCharSequenceInternal(SequenceCharSequence.valueOf(s.getString()), false, true);
    }

    /**
     * @return name of the sequence
     */
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        if(extraData == null) {
            return null;
        }
        return extraData.description;
    }

    /**
     * Skips creating ExtraData just to store a null description.
     */
    public void setDescription(String description) {
        if(extraData == null && description == null) {
            return;
        }
        getOrCreateExtraData().description = description;
    }

    @Override
    public final String getSequenceString() {
        return getCharSequence().toString();
    }

    @Override
    public final int getSequenceLength() {
        // Example: fromXML loaded file-backed residues without a length attribute, so
        // sequenceLength is -1 and the first call here parses the file to get the length.
        if(sequenceLength <= 0 && extraData != null && extraData.charSequenceXml != null) {
            return getCharSequence().length();
        }
        return sequenceLength;
    }

    @Override
    public final SequenceCharSequence getCharSequence() {
        // Same lazy pattern as getSequenceAnnotations: kept residue XML takes priority over the
        // charSequence field.
        if(extraData != null) {
            synchronized (extraData) {
                if(extraData.charSequenceXml != null) {
                    if(extraData.charSequenceRef != null) {
                        SequenceCharSequence sequence = extraData.charSequenceRef.get();
                        if(sequence != null) {
                            extraData.charSequenceCache.set(sequence);
                            return sequence;
                        }
                    }
                    try {
                        extraData.charSequenceCache.set(null); // clear any resources we are using in the old cache
                        SequenceCharSequence sequence = SequenceCharSequence.fromXml(extraData.charSequenceXml);
                        extraData.charSequenceCache.set(sequence);
                        extraData.charSequenceRef = new WeakReference<SequenceCharSequence>(sequence);
                        return sequence;
                    } catch (XMLSerializationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return charSequence;
    }

    /**
     * Lets several documents for the same stored sequence share the parsed residues and
     * annotations, so one parse serves all of them.
     */
    public static class Cache {
        final AtomicReference<SequenceCharSequence> charSequence = new AtomicReference<SequenceCharSequence>();
        final AtomicReference<List<SequenceAnnotation>> annotations = new AtomicReference<List<SequenceAnnotation>>();
    }

    /**
     * for internal use only
     * @param cache the shared cache for the sequence
     */
    public void setCache(Cache cache) {
        // only used when the sequence or annotations are stored as xml
        if(extraData != null && (extraData.charSequenceXml != null || extraData.annotationsXml != null)) {
            // Swaps whole AtomicReference objects. A later setCharSequenceInternal or
            // invalidateAnnotationCache installs fresh private references again, detaching this
            // document from the shared slots.
            extraData.charSequenceCache = cache.charSequence;
            extraData.annotationsCache = cache.annotations;
        }
    }

    /**
     * Get any gap information associated with this sequence document,
     * creating it if necessary.
     * @return the gap information
     */
    public SequenceGapInformation getSequenceGapInformation() {
        return getSequenceGapInformation(true);
    }

    /**
     * Get any gap information associated with this sequence document.
     *
     * @param createIfAbsent set this to true to generate and cache gap information
     *                       if a SequenceGapInformation object has not yet been created,
     * @return the gap information, or null if it doesn't yet exist and
     *         createIfAbsent is false.
     */
    public SequenceGapInformation getSequenceGapInformation(boolean createIfAbsent) {
        // A cached object is returned without looking at the residues; otherwise getCharSequence
        // is needed to build one from kept XML or from scratch.
        if(extraData != null && extraData.gapInformation != null) {
            return extraData.gapInformation;
        }
        SequenceCharSequence charSequence = getCharSequence();
        // Information rebuilt from kept XML is cached whatever the sequence length.
        if(extraData != null && extraData.gapInformationXml != null) {
            SequenceGapInformation info = new SequenceGapInformation(extraData.gapInformationXml, charSequence);
            extraData.gapInformation = info;
            return info;
        }
        
        if(!createIfAbsent) {
            return null;
        }
        // Example: for an internal length of 500 a new object is built on every call and never
        // cached, so a later call with createIfAbsent false returns null.
        SequenceGapInformation info = new SequenceGapInformation(charSequence);
        if(charSequence.getInternalSequenceLength() > GAP_INFORMATION_THRESHOLD) {
            getOrCreateExtraData().gapInformation = info;
        }
        return info;
    }

    /**
     * clearCaches is true only for public edits, which also count as a new residue revision;
     * validateChars controls the alphabet check.
     */
    private void setCharSequenceInternal(SequenceCharSequence seq, boolean clearCaches, boolean validateChars) {
        // Setting the very same non-empty object again is a no-op; empty sequences always go
        // through the reset.
        if(clearCaches && seq.length() > 0) {
            if(seq == getCharSequence()) {
                return;
            }
        }
        // Kept residue XML and gap information describe the old residues, so both are dropped and
        // the revision is bumped.
        if(clearCaches) {
            getOrCreateExtraData().charSequenceXml = null;
            getOrCreateExtraData().charSequenceRevision++;
            getOrCreateExtraData().gapInformation = null;
            getOrCreateExtraData().gapInformationXml = null;
        }
        charSequence = null;
        // The stored sequence always has zero trim lengths; sequenceLength is taken after the
        // trims are removed.
        if(seq instanceof ImmutableSequence) { // store the sequence without trim lengths
            ImmutableSequence s = (ImmutableSequence)seq;
            if(s.getLeadingTrimLength() > 0 || s.getTrailingTrimLength() > 0) {
                seq = s.withTrimLengths(0, 0);
            }
        }
        this.sequenceLength = seq.length();
        charSequence = seq;
        if(extraData != null) {
            // A fresh slot detaches from any shared Cache, and clearing the weak reference stops
            // an old file-backed parse from being reused.
            extraData.charSequenceCache = new AtomicReference<SequenceCharSequence>();
            extraData.charSequenceRef = null;
        }
        // Example: a 999-long sequence on a document with no ExtraData keeps no validation state,
        // so isCharSequenceValidated reports false; at 1000 or with ExtraData present the flag is
        // reset and, if asked, recomputed.
        if(extraData != null || seq.getInternalSequenceLength() >= GAP_INFORMATION_THRESHOLD) {
            // validity is only tracked for long sequences or when extra data already exists
            getOrCreateExtraData().charSequenceValidated = false;
            if(validateChars) {
                // containsInvalidResidues returns null when every residue fits this document's
                // alphabet; the '-' count is stored alongside for isCharSequenceValidated.
                String result = SequenceUtilities.containsInvalidResidues(seq, SequenceUtilities.getAlphabet(this), true, false);
                getOrCreateExtraData().charSequenceValidated = (result == null);
                getOrCreateExtraData().validatedGapCount = seq.count('-');
            }
        }
    }

    /**
     * The residues are replaced first, bumping their revision, then the annotations, which may
     * bump theirs.
     */
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) {
        setCharSequenceInternal(SequenceCharSequence.valueOf(sequence), true, true);
        setAnnotations(annotations);
    }

    /**
     * An empty list clears the annotations and bumps the revision even if there were none. A list
     * equal to the current in-memory one changes nothing and keeps the revision; any other list is
     * deep-copied.
     */
    public synchronized void setAnnotations(List<SequenceAnnotation> annotations) {
        if(annotations.isEmpty()) {
            this.annotations = null;
            invalidateAnnotationCache();
            return;
        }

        if(this.annotations == null) {
            this.annotations = new ArrayList<SequenceAnnotation>();
        }
        if(annotations.equals(this.annotations)) {
            return;
        }
        this.annotations.clear();
        for(SequenceAnnotation annotation : annotations) {
            this.annotations.add(new SequenceAnnotation(annotation));
        }
        invalidateAnnotationCache();
    }

    /**
     * Bumps the annotation revision, drops file-backed annotation XML and the weak reference, and
     * installs a private cache slot detached from any shared Cache.
     */
    private void invalidateAnnotationCache() {
        getOrCreateExtraData().annotationsRevision++;
        getOrCreateExtraData().annotationsXml = null;
        getOrCreateExtraData().annotationsCache = new AtomicReference<List<SequenceAnnotation>>();
        getOrCreateExtraData().annotationsRef = null;
    }

    /**
     * @return an HTML version of this sequence.
     */
    public String toHTML() {
         return SequenceUtilities.toHTMLFragment(this, null);
    }

    /**
     * @return the fields displayed for this document
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        return super.getDisplayableFields();
    }

    /**
     * @return a XMLElement object based on this sequence
     */
    @Override
    public Element toXML() {
        // Adds, in order, name, description, annotations, revision attributes, gap information,
        // validation attributes, residues and tracks to the base element. Writing can also store
        // gap and residue XML in ExtraData, so later saves and reads reuse it.
        Element element = super.toXML();

        Element nameElement = new Element("name");
        String nameText = getName();
        assert Verifier.checkCharacterData(nameText) == null;
        // A name containing characters not allowed in XML is written as "invalidName"; the
        // in-memory name is left as it is.
        if (Verifier.checkCharacterData(nameText) != null) {
            System.err.println("Sequence name has an invalid XML content. Changing name to 'invalidName'");
            nameText = "invalidName";
        }
        nameElement.setText(nameText);
        element.addContent(nameElement);

        if(extraData != null && extraData.description != null) {
            Element descriptionElement = new Element("description");
            descriptionElement.setText(extraData.description);
            element.addContent(descriptionElement);
        }
        // File-backed annotations are written by copying the kept element, without reading the
        // file.
        if(extraData != null && extraData.annotationsXml != null) {
            element.addContent((Element)extraData.annotationsXml.clone());
        } else if(annotations != null) {
            // Locked so the list cannot change while it is serialized; an empty list writes no
            // element.
            synchronized (this) {
                if(!annotations.isEmpty()) {
                    element.addContent(sequenceAnnotationsToXML("sequenceAnnotations", annotations));        
                }
            }
        }

        if(extraData != null) {
            // Zero revisions are left out; fromXML reads a missing attribute as 0.
            if(extraData.charSequenceRevision > 0) {
                element.setAttribute("charSequenceRevision", "" + extraData.charSequenceRevision);    
            }
            if(extraData.annotationsRevision > 0) {
                element.setAttribute("annotationsRevision", "" + extraData.annotationsRevision);    
            }
            // Kept gap XML is reused as is. Otherwise cached gap information is serialized only
            // for internal lengths of at least 1000000, and the result is kept for later saves.
            if(extraData.gapInformationXml != null) {
                element.addContent((Element)extraData.gapInformationXml.clone());
            } else if(extraData.gapInformation != null) {
                // only write out gap information for very long sequences
                if(getCharSequence().getInternalSequenceLength() >= 1000000) {
                    try {
                        Element gapInfo = extraData.gapInformation.toXML("sequenceGapInformation");
                        extraData.gapInformationXml = gapInfo;
                        element.addContent(gapInfo);
                    } catch (IOException e) {
                        e.printStackTrace();
                        assert false : "Failure writing to local disk";
                    }
                }
            }

            if(extraData.charSequenceValidated) {
                element.setAttribute("charSequenceValidated", "true");
                // A zero gap count is left out; fromXML then keeps the default 0.
                if(extraData.validatedGapCount > 0) {
                    element.setAttribute("validatedCharSequenceGapCount", ""+extraData.validatedGapCount);
                }
            }
        }

        Element charSequenceXML;
        try {
            if(extraData != null && extraData.charSequenceXml != null) {
                charSequenceXML = (Element)extraData.charSequenceXml.clone();
            } else {
                charSequenceXML = charSequence.toXML(validateOnSet);    
            }
            // When the residues went to a data file, the length is recorded so fromXML knows it
            // without reading the file. The element is kept, so from then on getCharSequence
            // parses through it.
            if(charSequenceXML.getAttribute("xmlFileData") != null) {
                charSequenceXML.setAttribute("length", ""+getSequenceLength());
                getOrCreateExtraData().charSequenceXml = charSequenceXML;
            }

        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        // Kept file-backed elements are accepted under any name, but freshly serialized residues
        // must use the expected root element name or serialization fails.
        if(extraData != null && extraData.charSequenceXml != null || "XMLSerialisableRootElement".equals(charSequenceXML.getName())) {
            charSequenceXML.setName("charSequence");
            element.addContent(charSequenceXML);    
        } else {
            throw new RuntimeException("We expect SequenceCharSequence to always use ROOT_ELEMENT_NAME");
        }

        if(extraData != null && extraData.trackManager != null) {
            SequenceTrack.Manager trackManager = extraData.trackManager;
            // Tracks are written only when the manager holds at least one.
            if(!trackManager.getTracks().isEmpty()) {
                element.addContent(trackManager.toXML().setName("tracks"));
            }
        }
        return element;
    }

    /**
     * Bumped by each invalidating edit and restored by fromXML and readObject; 0 when no ExtraData
     * exists.
     */
    public int getAnnotationsRevisionNumber() {
        return extraData != null ? extraData.annotationsRevision : 0;
    }

    public int getCharSequenceRevisionNumber() {
        return extraData != null ? extraData.charSequenceRevision : 0;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // ExtraData is reset after the base fields are read, dropping any previous description,
        // revisions, tracks, caches and validation state.
        super.fromXML(element);
        extraData = null;
        // Name comes from a name element, else from fields/name, else the literal "name".
        Element nameElement = element.getChild("name");
        if (nameElement != null) {
            name = nameElement.getText();
        } else {
            Element fields = element.getChild("fields");
            if (fields != null) {
                name = fields.getChildText("name");
            } else {
                name = "name";
            }
        }

        Element descriptionElement = element.getChild("description");
        if (descriptionElement != null) {
            setDescription(descriptionElement.getText());
        } else {
            Element fields = element.getChild("fields");
            if (fields != null) {
                setDescription(fields.getChildText("description"));
            } else {
                setDescription(null);
            }
        }

        Element annotationsElement = element.getChild("sequenceAnnotations");
        if(annotationsElement != null) {
            DocumentUtilities.pluginDocumentFileDataFromXml(annotationsElement, true, false);
        }
        // File-backed annotations are kept as the element and parsed on first access; inline ones
        // are parsed now, with an empty result stored as null.
        if (annotationsElement != null && annotationsElement.getAttribute("xmlFileData") != null) {
            getOrCreateExtraData().annotationsXml = annotationsElement;
        } else {
            annotations = annotationsFromXmlOrNull(annotationsElement);
        }
        // Read in the sequence string
        Element sequenceElement = element.getChild("charSequence");
        // -1 marks the length as unknown until a length attribute or an in-memory sequence sets
        // it.
        sequenceLength = -1;
        if(sequenceElement != null) {
            String filePath = sequenceElement.getAttributeValue("xmlFileData");
            // The data file is checked up front so a damaged store fails on load rather than on
            // first access. Example: a fileSize attribute of 2048 with a 1024-byte file throws;
            // without fileSize only a 0-byte file throws.
            if(filePath != null) {
                // we read this later if it is needed
                File file = new File(filePath);
                if(!file.exists()) {
                    throw new XMLSerializationException("It looks like your disk drive or file system might be failing. File "+filePath+" has gone missing.");                    
                }
                String size = sequenceElement.getAttributeValue("fileSize");
                long newSize = file.length();
                if(size != null) {
                    long oldSize = Long.parseLong(size);
                    if(newSize != oldSize) {
                        throw new XMLSerializationException(
                                String.format("It looks like your disk drive or file system might be failing. File %s is %,d bytes in size but it was previously %,d.", file.getPath(), newSize, oldSize));
                    }
                } else if(newSize == 0) {
                    throw new XMLSerializationException(
                            String.format("It looks like your disk drive or file system might be failing. File %s has shrunk to 0 bytes in size.", file.getPath()));
                }

                getOrCreateExtraData().charSequenceXml = sequenceElement;
                // Reads the length that toXML recorded; a missing attribute gives 0, leaving
                // sequenceLength at -1.
                int length = getIntAttribute(sequenceElement, "length");
                if(length > 0) {
                    sequenceLength = length;
                }
            } else {
                // Inline residues are parsed now; validateChars is false, and validation state is
                // restored from attributes further down.
                setCharSequenceInternal(SequenceCharSequence.fromXml(sequenceElement), false, false);
            }
        } else {
            // Layout where the residues are stored as a field value; if it is missing, loading
            // fails with the document name in the message.
            String sequence = (String)getFieldValue(SEQUENCE_STRING_KEY);
            if(sequence == null) {
                throw new XMLSerializationException("No sequence data found for "+name);
            }
            setCharSequenceInternal(SequenceCharSequence.valueOf(sequence), false, false);
        }
        Element gapInfoElement = element.getChild("sequenceGapInformation");
        if(gapInfoElement != null) {
            getOrCreateExtraData().gapInformationXml = gapInfoElement;
        }
        // Drops any gap object so getSequenceGapInformation rebuilds it from the kept XML or the
        // residues.
        if(extraData != null) {
            extraData.gapInformation = null;
        }

        // Clears the field the residues may have come from, so they are held only as the char
        // sequence.
        setFieldValue(SEQUENCE_STRING_KEY, null);

        int charSequenceRevision = getIntAttribute(element, "charSequenceRevision");
        int annotationRevision = getIntAttribute(element, "annotationsRevision");
        // ExtraData is created for revisions only when at least one is positive.
        if(charSequenceRevision > 0 || annotationRevision > 0) {
            getOrCreateExtraData().charSequenceRevision = charSequenceRevision;
            getOrCreateExtraData().annotationsRevision = annotationRevision;
        }

        Element tracksElement = element.getChild("tracks");
        if(tracksElement != null) {
            getOrCreateExtraData().trackManager = new SequenceTrack.Manager(this, tracksElement);
        }
        // Validation state is restored from the attributes rather than recomputed.
        if("true".equals(element.getAttributeValue("charSequenceValidated"))) {
            getOrCreateExtraData().charSequenceValidated = true;
            String gapCount = element.getAttributeValue("validatedCharSequenceGapCount");
            if(gapCount != null) {
                getOrCreateExtraData().validatedGapCount = Integer.parseInt(gapCount);
            }
        }
    }

    private static List<SequenceAnnotation> annotationsFromXmlOrNull(Element element) throws XMLSerializationException {
        List<SequenceAnnotation> list = annotationsFromXML(element);
        if(list.isEmpty()) {
            // store null rather than an empty list
            return null;
        }
        return list;
    }

    /**
     * A missing attribute gives 0; a value that is not an integer throws NumberFormatException.
     */
    private int getIntAttribute(Element element, String name) {
        String value = element.getAttributeValue(name);
        if(value != null) {
            return Integer.parseInt(value);
        }
        return 0;
    }

    public static Element sequenceAnnotationsToXML(String name, List<SequenceAnnotation> list) {
        return annotationsToXml(name, list, ANNOTATION_FILE_THRESHOLD);
    }

    /**
     * Example with the default threshold of 1000: 1000 annotations are written inline as copies,
     * while 1001 go to a temp file holding the count and each annotation in binary. The element
     * then gets a weakUrn or strongUrn child for each document reference, and finally the file
     * pointer.
     */
    static Element annotationsToXml(String name, List<SequenceAnnotation> list, int fileThreshold) {
        Element element = new Element(name);

        if(list.size() > fileThreshold) {
            try {
                File file = FileUtilities.createTempFile("annotations", ".dat", true);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                GeneiousObjectOutputStream output = new GeneiousObjectOutputStream(new BufferedOutputStream(fileOutputStream), 100);
                try {
                    output.writeInt(list.size());
                    for (SequenceAnnotation anno : list) {
                        anno.writeObject(output);
                        // A value starting with the strong prefix does not start with the weak
                        // one, so each qualifier adds at most one child. The order of children
                        // within each kind follows the order of the references.
                        for(SequenceAnnotationQualifier qualifier : anno.getQualifiers()) {
                            addDocumentReferenceXml(element, false, qualifier);
                            addDocumentReferenceXml(element, true, qualifier);
                        }
                    }
                } finally {
                    // Closed in finally so the file handle is released even when a write fails.
                    output.close();
                }
                DocumentUtilities.pluginDocumentFileDataToXml(element, file, false);

            } catch (IOException e) {
                e.printStackTrace();
                // Wrapped unchecked because this method declares no checked exceptions.
                throw new RuntimeException(new XMLSerializationException(e));
            }

        } else {
            for (SequenceAnnotation anno : list) {
                element.addContent((new SequenceAnnotation(anno)).toXML());
            }
        }
        return element;
    }

    /**
     * Values look like prefix, URN, then an optional " label: " suffix. Only the URN part is
     * parsed, and a malformed URN adds no child.
     */
    private static void addDocumentReferenceXml(Element element, boolean weak, SequenceAnnotationQualifier qualifier) {
        String value = qualifier.getValue();
        String prefix = weak ? "referenceToDocument: " : "strongReferenceToDocument: ";
        if(value.startsWith(prefix)) {
            value = value.substring(prefix.length());
            int labelIndex = value.indexOf(" label: ");
            if(labelIndex >= 0) {
                value = value.substring(0, labelIndex);
            }
            try {
                URN urn = new URN(value);
                element.addContent(weak ? urn.toXMLAsWeakReference("weakUrn") : urn.toXML("strongUrn"));
            } catch (MalformedURNException e) {
                // ignore value.
            }
        }
    }

    /**
     * The read-side counterpart of addDocumentReferenceXml: the URN in a matching qualifier is
     * replaced by the next URN from the iterator, keeping prefix and label. A malformed URN takes
     * no iterator entry, just as the writer emitted no child for it.
     */
    private static SequenceAnnotationQualifier replaceDocumentReference(SequenceAnnotationQualifier qualifier, String prefix, Iterator<URN> i) {
        if(qualifier.getValue().startsWith(prefix)) {
            String value = qualifier.getValue().substring(prefix.length());
            int labelIndex = value.indexOf(" label: ");
            String label = null;
            if(labelIndex >= 0) {
                label = value.substring(labelIndex+" label: ".length());
                value = value.substring(0, labelIndex);
            }
            try {
                URN urn = new URN(value);
                // next() throws NoSuchElementException if the element holds fewer URNs of this
                // kind than there are valid references.
                value = prefix + i.next().toString();
                if(label != null) {
                    value += (" label: "+label);
                }
                qualifier = new SequenceAnnotationQualifier(qualifier.getName(), value);
            } catch (MalformedURNException e) {
                // ignore value.
            }
        }
        return qualifier;
    }

    /**
     * Collects the weakUrn or strongUrn children in document order; any malformed one fails the
     * whole read.
     */
    private static Iterator<URN> getUrnIterator(Element element, boolean weak) throws XMLSerializationException {
        List<Element> children = element.getChildren(weak ? "weakUrn" : "strongUrn");
        if(children.isEmpty()) {
            return Collections.<URN>emptyList().iterator();
        }
        List<URN> list = new ArrayList<URN>();
        for (Element child : children) {
            try {
                list.add(URN.fromXML(child));
            } catch (MalformedURNException e1) {
                throw new XMLSerializationException(e1);
            }
        }
        return list.iterator();
    }

    /**
     * Parses annotations from an element. The element can be null in which case an empty list is returned.
     *
     * @param element contains XML element for sequence annotation.
     * @return the parsed annotations
     * @throws XMLSerializationException if there is a problem parsing the xml
     */
    public static List<SequenceAnnotation> annotationsFromXML(Element element) throws XMLSerializationException {
        return readAnnotationsFromXml(element, ProgressListener.EMPTY, true);
    }

    /**
     * Handles both encodings: a pointer to a binary data file with URN children, or one child
     * element per annotation.
     */
    static List<SequenceAnnotation> readAnnotationsFromXml(Element element, ProgressListener progress, boolean logMemory) throws XMLSerializationException {
        if (element != null) {
            //there are 2 different ways we've encoded annotations. One is as many children of the annotations element and the other is by putting all the annotations into a file.
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            File annotationsFile = DocumentUtilities.pluginDocumentFileDataFromXml(element, true, false);
            if(annotationsFile != null) {
                GeneiousObjectInputStream input = null;
                try {
                    input = new GeneiousObjectInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(annotationsFile)));
                    int count = input.readInt();
                    annotations = new ArrayList<SequenceAnnotation>(count);

                    Iterator<URN> documentRefIterator = getUrnIterator(element, true);
                    Iterator<URN> strongDocumentRefIterator = getUrnIterator(element, false);
                    for (int i = 0; i < count; i++) {
                        // Example: for 2500 annotations the memory check (25000000 bytes, only
                        // when logMemory) and the progress update run at i = 0, 1000 and 2000;
                        // progress returning true cancels the read.
                        if (i % 1000 == 0) {
                            if(logMemory) {
                                XMLSerializer.ensureMemoryAvailable(25 * 1000 * 1000);
                            }
                            if(progress.setProgress(i, count)) {
                                throw new XMLSerializationException("Cancelled");
                            }
                        }
                        SequenceAnnotation sequenceAnnotation = SequenceAnnotation.readObject(input);
                        // Qualifiers are rewritten only while either kind still has URNs left;
                        // each qualifier is tested against both prefixes.
                        if(documentRefIterator.hasNext() || strongDocumentRefIterator.hasNext()) {
                            List<SequenceAnnotationQualifier> replacedQualifiers = new ArrayList<SequenceAnnotationQualifier>();
                            for(SequenceAnnotationQualifier qualifier : sequenceAnnotation.getQualifiers()) {
                                qualifier = replaceDocumentReference(qualifier, "referenceToDocument: ", documentRefIterator);
                                qualifier = replaceDocumentReference(qualifier, "strongReferenceToDocument: ", strongDocumentRefIterator);
                                replacedQualifiers.add(qualifier);
                            }
                            sequenceAnnotation.setQualifiers(replacedQualifiers);
                        }
                        annotations.add(sequenceAnnotation);
                    }
                } catch (IOException e) {
                    throw new XMLSerializationException(e);
                }
                finally {
                    // Closed whether reading succeeded, failed or was cancelled.
                    GeneralUtilities.attemptClose(input);
                }

            } else {
                int count = 0;
                for (Element child : (List<Element>) element.getChildren()) {
                    if (child instanceof Element) {
                        // With logMemory, the memory check runs for the 1st, 101st, 201st child
                        // and so on, because count is incremented after the test.
                        if(logMemory && count++ % 100 == 0) {
                            XMLSerializer.ensureMemoryAvailable(0);
                        }
                        annotations.add(new SequenceAnnotation((Element) child));
                    }
                    
                }
            }
            return annotations;
        }
        return Collections.emptyList();
    }


    public boolean isCircular() {
        return getFieldValue(CIRCULAR_KEY) != null;
    }

    public void setCircular(boolean circular) {
        setFieldValue(CIRCULAR_KEY, circular ? "true" : null);
    }

    /**
     * @return True if this document is exactly one of the default sequence classes and
     * hasn't been extended.
     */
    public final boolean isStandardImplementation() {
        // Exact class comparisons, so any subclass returns false; writeObject refuses such
        // documents.
        Class<? extends DefaultSequenceDocument> cls = getClass();
        return cls == DefaultNucleotideSequence.class || cls == DefaultNucleotideGraphSequence.class || cls == DefaultAminoAcidSequence.class;
    }

    /**
     * @return true if reading and writing this document would be significantly faster in xml format.
     */
    public final boolean isBestSerializedToXmlRatherThanBinaryFormat() {
        // Cheap ExtraData checks come first; the size checks use 100000 internal residues and more
        // than 1000 annotations.
        if(extraData != null) {
            // sequence or annotations are stored in files
            if(extraData.charSequenceXml != null || extraData.annotationsXml != null) {
                return true;
            }
            if(extraData.trackManager != null) {
                return true;
            }
        }
        // long sequences
        if(getCharSequence().getInternalSequenceLength() >= 100000) {
            return true;
        }
        // many annotations
        if(getSequenceAnnotations().size() > 1000) {
            return true;
        }
        // tracks
        if(getTrackManager(true) != null) {
            return true;
        }
        // annotations with document references
        for(SequenceAnnotation anno : getSequenceAnnotations()) {
            if(hasDocumentReference(anno)) {
                return true;
            }
        }
        return false;
    }


    private static boolean hasDocumentReference(SequenceAnnotation anno) {
        for(SequenceAnnotationQualifier qualifier : anno.getQualifiers()) {
            String value = qualifier.getValue();
            boolean strong = value.startsWith("strongReferenceToDocument: ");
            if(strong || value.startsWith("referenceToDocument: ")) {
                return true;
            }
        }
        return false;
    }

    public void writeObject(GeneiousObjectOutputStream output, ProgressListener listener) throws IOException {
        writeObject((DataOutput)output, listener);
    }

    /**
     * Layout: flag byte; when validated, a version byte, an extra flags byte and the gap count;
     * two revision ints if FLAG_REVISIONS; residues; name; description; annotation count and
     * annotations; base properties as an XML string; graph data; then, if FLAG_REVISIONS, a track
     * boolean and the tracks. readObject reads in exactly this order.
     */
    public void writeObject(DataOutput output, ProgressListener listener) throws IOException {
        if(!isStandardImplementation()) {
            throw new IllegalStateException("Can't call writeObject on extended SequenceDocument implementations");
        }
        boolean graph = getClass() == DefaultNucleotideGraphSequence.class;
        boolean aminoAcid = getClass() == DefaultAminoAcidSequence.class;
        List<SequenceAnnotation> annotations = getSequenceAnnotations();
        boolean hasAnnotations = annotations != null && !annotations.isEmpty();
        // An empty name is not written; readObject restores it as "".
        boolean hasName = name.length() > 0;

        boolean validated = extraData != null && extraData.charSequenceValidated;
        int extendedHeader = validated ? 1 : 0;

        int flag = extendedHeader != 0 ? FLAG_EXTENDED : 0;
        // Also set when only tracks exist, since the track section is written only under this
        // flag. Example: a validated plain nucleotide sequence with a name and nothing else gives
        // flag 0x1 | 0x40 = 0x41.
        boolean hasRevisionNumbers = extraData != null && (extraData.charSequenceRevision > 0 || extraData.annotationsRevision > 0 || extraData.trackManager != null);
        if(hasRevisionNumbers) {
            flag |= FLAG_REVISIONS;
        }
        if(aminoAcid) {
            flag |= FLAG_AMINO_ACID;
        }
        if(graph) {
            flag |= FLAG_NUCLEOTIDE_GRAPH;
        }
        if(hasAnnotations) {
            flag |= FLAG_ANNOTATIONS;
        }
        if(hasName) {
            flag |= FLAG_NAME;
        }
        if(hasProperties()) {
            flag |= FLAG_PROPERTIES;
        }
        boolean hasDescription = extraData != null && extraData.description != null;

        if(hasDescription) {
            flag |= FLAG_DESCRIPTION;
        }
        output.writeByte(flag);

        if(extendedHeader != 0) {
            output.writeByte(FORMAT_VERSIONS);
            int extended = 0;
            if(validated) {
                extended |= FLAG_EXTRA_HEADER;
            }
            output.writeByte(extended);
            if(validated) {
                output.writeInt(extraData.validatedGapCount);
            }
        }
        if(hasRevisionNumbers) {
            output.writeInt(extraData.charSequenceRevision);
            output.writeInt(extraData.annotationsRevision);
        }

        getCharSequence().writeObject(output, listener);
        if(hasName) {
            DataInputOutputUtilities.writeUTF(output, name);
        }
        if(hasDescription) {
            DataInputOutputUtilities.writeUTF(output, extraData.description);
        }
        if(hasAnnotations) {
            output.writeInt(annotations.size());
            for (SequenceAnnotation a: annotations) {
                a.writeObject(output);
            }
        }
        if(hasProperties()) {
            // Only the base class's XML is written, carrying the field values and other
            // properties.
            DataInputOutputUtilities.writeUTF(output, StringUtilities.formatElement(super.toXML()));
        }
        if(graph) {
            DefaultNucleotideGraph.writeObject(output, ((DefaultNucleotideGraphSequence)this).immutableGraph);
        }
        if(hasRevisionNumbers) {
            output.writeBoolean(extraData.trackManager != null);
            if(extraData.trackManager != null) {
                extraData.trackManager.writeObject(output, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Bits of the leading flag byte; their values must stay fixed for stored data to read back.
     * FLAG_EXTRA_HEADER is a bit of the separate extended flags byte.
     */
    private static final int FLAG_EXTENDED = 0x1;
    private static final int FLAG_REVISIONS = 0x2;
    private static final int FLAG_AMINO_ACID = 0x4;
    private static final int FLAG_NUCLEOTIDE_GRAPH = 0x8;
    private static final int FLAG_ANNOTATIONS = 0x10;
    private static final int FLAG_PROPERTIES = 0x20;
    private static final int FLAG_NAME = 0x40;
    private static final int FLAG_DESCRIPTION = 0x80;
    private static final int FORMAT_VERSIONS = 1;
    private static final int FLAG_EXTRA_HEADER = 0x1;

    public static DefaultSequenceDocument readObject(GeneiousObjectInputStream input) throws XMLSerializationException {
        return readObject((DataInput)input);
    }
    
    public static DefaultSequenceDocument readObject(DataInput input) throws XMLSerializationException {
        try {
            // readByte is signed, so a flag with FLAG_DESCRIPTION set reads negative, e.g. 0xC1 as
            // -63; the bit tests still work because -63 & 0x80 is 0x80.
            int flag = input.readByte();
            boolean validated = false;
            int validatedGapCount = 0;
            if((flag & FLAG_EXTENDED) == FLAG_EXTENDED) {
                int extraFormatVersion = input.readByte();
                // Rejects extended headers newer than this code can read.
                if(extraFormatVersion > FORMAT_VERSIONS) {
                    throw new RuntimeException("Document from future version " + extraFormatVersion+". Core Geneious should have filtered this out already");
                }
                int extraFlags = input.readByte();
                validated = (extraFlags & FLAG_EXTRA_HEADER) != 0;
                if(validated) {
                    validatedGapCount = input.readInt();
                }
            }
            boolean hasRevisionNumbers = (flag & FLAG_REVISIONS) != 0;
            boolean aminoAcid = (flag & FLAG_AMINO_ACID) != 0;
            boolean graph = (flag & FLAG_NUCLEOTIDE_GRAPH) != 0;
            boolean hasName = (flag & FLAG_NAME) != 0;
            boolean hasProperties = (flag & FLAG_PROPERTIES) != 0;
            boolean hasDescription = (flag & FLAG_DESCRIPTION) != 0;
            boolean hasAnnotations = (flag & FLAG_ANNOTATIONS) != 0;

            DefaultSequenceDocument document;
            // Amino acid takes precedence over graph if both bits are set.
            if(aminoAcid) {
                document = new DefaultAminoAcidSequence();
            } else if(graph) {
                document = new DefaultNucleotideGraphSequence();
            } else {
                document = new DefaultNucleotideSequence();
            }
            int charRevNum = 0;
            int annoRevNum = 0;
            if(hasRevisionNumbers) {
                charRevNum = input.readInt();
                annoRevNum = input.readInt();                
            }

            SequenceCharSequence chars = SequenceCharSequence.readObject(input);
            // No validation here; the stored validation state is restored at the end.
            document.setCharSequenceInternal(chars, false, false);
            document.name = hasName ? DataInputOutputUtilities.readUTF(input) : "";

            if(hasDescription) {
                document.getOrCreateExtraData().description = DataInputOutputUtilities.readUTF(input);
            }
            if(hasAnnotations) {
                int size = input.readInt();
                // A count of 0 leaves annotations null, matching the null-means-none rule.
                if(size > 0) {
                    List<SequenceAnnotation> list = new ArrayList<SequenceAnnotation>(size);
                    for(int i=0; i < size; i++) {
                        list.add(SequenceAnnotation.readObject(input));
                    }
                    document.annotations = list;
                }
            }

            if(hasProperties) {
                Element xml = parseXmlString(DataInputOutputUtilities.readUTF(input));
                // Uses only the base class's fromXML, because this class's fromXML would reset
                // ExtraData and discard the description already read.
                document.fromXMLBase(xml);
            }

            if(graph) {
                ((DefaultNucleotideGraphSequence)document).immutableGraph = DefaultNucleotideGraph.readObject(input);
            }
            // Revisions and tracks are read after the graph, matching the write order.
            if(hasRevisionNumbers) {
                document.getOrCreateExtraData().charSequenceRevision = charRevNum;
                document.getOrCreateExtraData().annotationsRevision = annoRevNum;

                boolean hasTracks = input.readBoolean();
                if(hasTracks) {
                    document.getOrCreateExtraData().trackManager = SequenceTrack.Manager.readObject(document, input);
                }
            }
            if(validated) {
                document.getOrCreateExtraData().charSequenceValidated = true;
                document.getOrCreateExtraData().validatedGapCount = validatedGapCount;
            }

            return document;
        } catch (IOException e) {
            throw new XMLSerializationException(e);
        }
    }

    private void fromXMLBase(Element xml) throws XMLSerializationException {
        super.fromXML(xml);
    }

    /**
     * One shared builder; parseXmlString locks on it, so concurrent reads use it one at a time.
     */
    private static final FastSaxBuilder xmlBuilder = new FastSaxBuilder();

    private static Element parseXmlString(String s) throws XMLSerializationException {
        try {
            synchronized (xmlBuilder) {
                return xmlBuilder.build(new StringReader(s)).getRootElement();
            }
        } catch (JDOMException e) {
            throw new XMLSerializationException(e);
        } catch (IOException e) {
            // A StringReader source leaves only parse errors as expected failures, so an
            // IOException is wrapped unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * The branches are tested in order, so an amino acid document that is also a graph document is
     * copied as amino acid. The name, annotations, properties, circular flag and tracks are copied
     * after construction.
     */
    public DefaultSequenceDocument createCopy() {
        DefaultSequenceDocument doc;
        if(this instanceof AminoAcidSequenceDocument) {
            doc = new DefaultAminoAcidSequence("", getDescription(), getCharSequence(), getCreationDate());
        } else if(this instanceof DefaultNucleotideGraphSequence) {
            DefaultNucleotideGraphSequence g = (DefaultNucleotideGraphSequence)this;
            doc = new DefaultNucleotideGraphSequence("", getDescription(), getCharSequence(), getCreationDate(), g.getImmutableGraph());
        } else if(this instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument g = (NucleotideGraphSequenceDocument)this;
            doc = new DefaultNucleotideGraphSequence(g, getCreationDate());
        } else if(this instanceof NucleotideSequenceDocument) {
            // Built with empty residues so validation is skipped; the residues are then set
            // directly and the existing validation state is copied over.
            doc = new DefaultNucleotideSequence("", getDescription(), "", getCreationDate());
            doc.setCharSequenceInternal(getCharSequence(), false, false);
            if(extraData != null) {
                doc.getOrCreateExtraData().charSequenceValidated = extraData.charSequenceValidated;
                doc.getOrCreateExtraData().validatedGapCount = extraData.validatedGapCount;
            }
        } else {
            throw new UnsupportedOperationException();
        }
        doc.setName(getName());

        List<SequenceAnnotation> copyThese = getSequenceAnnotations();
        if(copyThese != null && !copyThese.isEmpty()) {
            // getSequenceAnnotations already returned a copy; each annotation is copied again and
            // added one by one, so the copy's annotation revision equals the annotation count.
            doc.annotations = new ArrayList<SequenceAnnotation>(copyThese.size());
            for(SequenceAnnotation annotation : copyThese) {
                doc.addSequenceAnnotation(new SequenceAnnotation(annotation));
            }
        }

        // Displayable fields and field values are copied only when the document has properties;
        // the circular flag is set afterwards in every case.
        if(hasProperties()) {
            for(DocumentField f : getDisplayableFields()) {
                doc.addDisplayableField(f);
            }
            for(String key : getFieldValueCodes()) {
                doc.setFieldValue(key, getFieldValue(key));
            }
        }
        doc.setCircular(isCircular());
        doc.copySequenceTracksFrom(this);
        return doc;
    }

    /**
     * @param nullIfAbsent true to return null if no track manager exists yet,
     *                     false to create one if necessary
     * @return the track manager
     */
    public SequenceTrack.Manager getTrackManager(boolean nullIfAbsent) {
        // With nullIfAbsent and no ExtraData, returns null without creating anything; with
        // nullIfAbsent false, a manager owned by this document is created when needed.
        if(nullIfAbsent && extraData == null) {
            return null;
        }        
        ExtraData extra = getOrCreateExtraData();
        if(extra.trackManager == null && !nullIfAbsent) {
            extra.trackManager = new SequenceTrack.Manager(this);
        }
        return extra.trackManager;
    }

    /**
     * Appends copies of the other document's tracks and keeps the tracks already here; a source
     * with no tracks creates no manager.
     */
    public void copySequenceTracksFrom(SequenceDocument otherDocument) {
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(otherDocument);
        if(manager == null) {
            return;
        }
        List<SequenceTrack> tracks = manager.getTracks();
        if(tracks.isEmpty()) {
            return;
        }
        SequenceTrack.Manager trackManager = getTrackManager(false);
        for(SequenceTrack track : tracks) {
            trackManager.addTrack(track.createCopy());
        }
    }

    /**
     *
     * @param treatTrailingGapsAsIfValidated if true, a validated sequence is reported as validated
     * regardless of gaps; otherwise only if it had no gaps when validated
     * @return true if validated, false if invalid or until it has been validated by
     * calling SequenceUtilities.containsInvalidResidues
     *
     * Note that we only keep track of if SequenceCharSequence has been validated.
     * If a document is invalid due to an invalid annotation, it will still report as being valid.
     */
    boolean isCharSequenceValidated(boolean treatTrailingGapsAsIfValidated) {
        // Example: a sequence validated with 3 gaps counts as validated only when
        // treatTrailingGapsAsIfValidated is true.
        if(extraData == null || !extraData.charSequenceValidated) {
            return false;
        }
        if(treatTrailingGapsAsIfValidated) {
            return true;
        }
        return extraData.validatedGapCount == 0;
    }

    /**
     *
     * @return the number of gaps in the char sequence, counted when it was validated.
     */
    int getValidatedGapCount() {
        if(extraData != null) {
            return extraData.validatedGapCount;
        }
        return 0;
    }

    /**
     * This document has a single XML format, readable since version 6.0.
     */
    public com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion getVersionSupport(com.nordedex.geneious.publicapi.documents.XMLSerializable.VersionSupportType versionSupportType) {
        // Returns the same value for every support type.
        return com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion.Version6_0;
    }

    public org.jdom.Element toXML(com.nordedex.geneious.publicapi.plugin.Geneious.MajorVersion version, ProgressListener progressListener) {
        // The version and progress listener are ignored; the output is the same as toXML().
        return toXML();
    }
}
