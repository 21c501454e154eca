/*
 * Wraps one plugin document together with the metadata stored around it: ordinary field values,
 * hidden values (caches, "override_" edits and reference lists), notes, version-support strings, a
 * URN and revision numbers. A wrapper is built in one of two ways. From a live plugin document,
 * setDocumentWithListener serialises it and copies its fields. From stored XML, loadFromXml
 * restores the metadata and leaves the plugin XML to an ElementProvider. The plugin document is
 * loaded lazily by loadDocumentFromXml and held through weak references plus the strong
 * unsavedDocument, while the shared lock object guards the field maps, notes and displayable
 * fields. References to other documents are one ordered list of versioned URN strings, and
 * separate index lists mark strong, weak, descendant and parent entries by position. Saves go
 * through saveInternal, which checks writability, bumps revisions, writes to a writable database
 * service and then notifies listeners.
 */
package com.nordedex.core.documents;

import ca.odell.glazedlists.TextFilterable;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.DocumentFieldUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.documents.DocumentTypeLookup;
import com.nordedex.geneious.common.documents.SaveConfirmation;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.CoreDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryFieldImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.ReferencedDocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.ExceptionUtilities;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.MemoryEfficientHashMap;
import com.nordedex.utilities.StrongMapReference;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;
import com.nordedex.utilities.XmlUtilities;

import java.awt.Color;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * <p> A <code>AnnotatedDocumentImplementation</code> represents a single
 * <code>PluginDocument</code> and information associated with it: field values,
 * hidden field values, notes and references to other documents.
 * </p>
 */
@SuppressWarnings("deprecation")
public final class AnnotatedDocumentImplementation extends AnnotatedDocument implements TextFilterable, XMLSerializable.OldVersionCompatible, Comparable {

    static final String DEFAULT_VERSION = "6.0";

    /**
     * Test hooks read only by loadElementData: while randomFailureEnabled is true, each load from
     * the element provider fails with a DocumentLoadException with probability randomFailureRate,
     * so 0.1 fails about one load in ten.
     */
    static boolean randomFailureEnabled = false;
    static double randomFailureRate = 0.1;
    /**
     * When non-null during a test run, loadElementData fails every provider load for a document
     * whose name equals this string.
     */
    static String failingDocumentName = null;

    /**
     * Combined with OVERRIDE_PREFIX to form the hidden key that holds the summary text read by
     * getSummary and written by setSummary.
     */
    public static final String SUMMARY_KEY = "summarykey";
    /**
     * Legacy hidden-field key for notes. loadFromXml moves any value under it into the notes list
     * and removes it from the hidden values, and STANDARD_FIELDS declares its type so the
     * serializer can read it.
     */
    private static final String ANNOTATIONS_FIELD = "annotations";

    private static final String NOTES_FIELD = "notes";
    private static final String HIDDEN_FIELDS_ELEMENT = "hiddenFields";
    /**
     * Code of SUMMARY_FIELD; getFieldValueInternal answers this code from getSummary rather than
     * from the stored maps.
     */
    private static final String SUMMARY_CACHE_FIELD = "cache_summary_selected";
    /**
     * Hidden key for this document's URN. setUrn stores a URN object, while values read back from
     * XML may be text, so getURN accepts both forms; the static XML helpers look for a child
     * element with this name.
     */
    private static final String URN_CACHE_FIELD = "cache_urn";
    /**
     * Hidden key caching the plugin document's own URN as text, or an empty string when the plugin
     * document reports none.
     */
    public static final String PLUGIN_URN_CACHE_KEY = "cache_plugin_document_urn";

    /**
     * Hidden key for the ordered list of versioned URN strings this document refers to. The
     * strong, weak, descendant and parent fields store positions into this list, so entries are
     * only appended, replaced one for one, or removed through removeReferenceAt, which renumbers
     * the positions.
     */
    public static final String REFERENCED_DOCUMENTS_KEY = "referenced_documents";
    /** Hidden field listing references to notes on other documents, each as "urn noteId". */
    public static final String NOTE_REFERENCES_KEY = "note_references";
    /**
     * Hidden key for the positions in the referenced list that are strong references;
     * setParentOperationRecord also adds the parent's position here.
     */
    private static final String STRONG_REFERENCES_FIELD = "strong_referenced_documents";
    /**
     * Hidden key for the positions of weak references; addDescendantOperationRecord adds each
     * descendant's position here as well as under the descendant key.
     */
    private static final String WEAK_REFERENCES_FIELD = "weak_referenced_documents";
    private static final String DESCENDANT_RECORDS_FIELD = "descendant_operation_record_documents";
    /**
     * Hidden key for a single Integer position of the parent operation record, unlike the other
     * index fields, which hold lists.
     */
    private static final String PARENT_RECORD_FIELD = "parent_operation_record_document";
    /**
     * Hidden values stored under this prefix plus a field code win over notes, ordinary and hidden
     * values for that code in getFieldValueInternal; user edits through setFieldValue are stored
     * this way, leaving the plugin-derived value underneath.
     */
    private static final String OVERRIDE_PREFIX = "override_";

    /**
     * May be DummyDocument when the named class cannot be loaded, or DocumentFromFutureVersion
     * when the XML demands a newer major version; isFutureOrDummy tests for both and blocks user
     * saves.
     */
    private Class<? extends PluginDocument> documentClass;
    /**
     * The class name after DocumentSerializer.getNewName renaming, kept even when documentClass is
     * a placeholder, so refresh can retry loading it.
     */
    private String documentClassName;

    /**
     * Longest string putFieldValue stores: a 620-character value is cut to its first 500
     * characters. The same limit is passed to DocumentFieldUtilities.collectFieldValues.
     */
    private static final int MAX_STRING_LENGTH = 500;

    /**
     * Counter changed by adjustLock; hasLocks reports true while it is positive.
     */
    private int lockCount;

    /**
     * Documents held by strong reference so they stay loaded as long as this instance; null until
     * the first non-empty addPendingDocuments call. updateReferences adds strongly referenced
     * documents found outside the local repository.
     */
    private List<AnnotatedPluginDocument> pendingDocuments = null;

    /**
     * Hidden key on generated summary documents naming the class of the document that was
     * summarised; getInnermostDocumentClass reads it.
     */
    private static final String INNERMOST_CLASS_NAME_KEY = "INNERMOST_CLASS_NAME";

    /**
     * Incremented by saveInternal for user saves that ask for a new hash, and restored from the
     * revisionNumber XML attribute; versioned references from other documents record it.
     */
    private int revisionNumber = 0;
    /**
     * Incremented only when a user save carries plugin-document changes; written as an attribute
     * only when positive, and reset to 0 when a loaded element lacks that attribute.
     */
    private int pluginRevisionNumber = 0;

    /**
     * The annotated-document XML last loaded or successfully saved. Future-version and dummy
     * documents serialise from a clone of it, so content this version cannot interpret is kept.
     */
    private Element storedXml = null;


    /**
     * version of geneious that created the document as a String non null
     */
    public static final String GENEIOUS_VERSION_KEY = "geneiousVersion";

    /**
     * Mimimum version of Geneious required to work with document. Use getVersionSupport()
     * instead of this directly.
     */
    public static final String GENEIOUS_VERSION_MINIMUM_KEY="geneiousVersionMinimum";

    /**
     * The history of this document.
     */
    private DocumentHistoryImplementation documentHistory;

    /**
     * Set when serialising a new plugin document fails. From then on loadElementData always throws
     * it wrapped, and copyFieldValues and updateReferences skip reading plugin XML.
     */
    private XMLSerializationException loadException;

    /**
     * A live plugin document supplied by a constructor or restoreDocument; while no pending XML
     * exists, loadElementData serialises it afresh on each call. cacheDocument swaps in the loaded
     * instance once one is cached.
     */
    private PluginDocument sourceDocument = null;

    /**
     * Serialised plugin XML that has not been persisted; loadElementData returns it before the
     * source document, the weak element cache and the provider. cacheDocument and upgradeVersion
     * clear it.
     */
    private Element pendingXml;

    /**
     * Weakly held plugin XML last returned by the provider or staged by a save, so repeated loads
     * can skip the provider until the element is collected or clearCaches runs.
     */
    private WeakReference<Element> elementReference = null;
    /**
     * Weak reference to the proxy plugin document built by loadDocumentFromXml; cacheDocument
     * keeps the first live one and hands it to later callers.
     */
    private WeakReference<PluginDocument> documentReference = null;
    /**
     * Supplies stored plugin XML on demand; null for documents built from a live plugin document
     * or from a full element with an original-element child.
     */
    private ElementProvider elementProvider;

    /**
     * Holds a hard reference to the document that has not been saved yet.
     */
    private PluginDocument unsavedDocument = null;

    //weak ref to loaded doc
    private WeakReference<PluginDocument> loadedDocumentReference = null;

    /**
     * Message of the XMLSerializationException thrown by getOriginalElement when the element has
     * no original-element child; public so callers can recognise that case by its text.
     */
    public static final String MISSING_ORIGINAL_ELEMENT_MESSAGE = "original element does not exist";

    /**
     * Set when loadFromXml upgrades a document before any database is assigned; setDatabase runs
     * the deferred save once a writable database service arrives and then clears it.
     */
    private boolean pendingDatabaseSave = false;
    /**
     * Legacy summary field; getExtendedDisplayableFields lists it only when a summary override is
     * stored.
     */
    public static final Field SUMMARY_FIELD = new Field("Summary", "A brief summary of this document (this field is no longer used on new documents)", SUMMARY_CACHE_FIELD, String.class, false, true);

    /**
     * Counts, across all instances, how often cacheDocument stored a new document reference.
     */
    static int documentCacheCount = 0;

    /**
     * Classes deserialised at least once: the first load of a class gets a 500 ms slow-load
     * threshold in loadDocumentFromXml, later loads 100 ms.
     */
    private static Set<String> loadedClassNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Type declarations the serializer uses for hidden fields; reading and writing hidden values
     * passes this list so unread flags and legacy annotations get their declared types.
     */
    private static final List<Field> STANDARD_FIELDS = new ArrayList<Field>();

    static {
        STANDARD_FIELDS.add(new Field("Unread", "The document has never been read", DocumentField.UNREAD_FIELD.getCode(), Boolean.class, false));
        // Declared with a count range from 0 to Integer.MAX_VALUE, so the legacy annotations value
        // is a list of any number of notes.
        STANDARD_FIELDS.add(new Field("Annotations", "The document's annotations", ANNOTATIONS_FIELD, Note.class, 0, Integer.MAX_VALUE));
    }

    /**
     * The fields that are displayed for this document.
     */
    private List<Field> displayableFields = new ArrayList<Field>();

    /**
     * Guards fieldValues, hiddenFieldValues, notes and displayableFields; getLock and getFieldLock
     * hand the same object to other classes in the package. The document and element caches use
     * this instance's monitor instead, and the additional-XML caches have their own lock.
     */
    private final Object lock = new Object();

    /**
     * Queued through CallSoon by setFieldValueInternal when topology is set on an alignment.
     */
    private static Runnable topologyMessageAction = new Runnable() {
        public void run() {
            Dialogs.showMessageDialog("Sorry, topology isn't editable on alignments");
        }
    };

    /**
     * Queued through CallSoon by saveInternal when a user tries to save a future-version or dummy
     * document.
     */
    private static final Runnable readOnlyMessageAction = new Runnable() {
        public void run() {
            Dialogs.showMessageDialog("You cannot make changes to documents created or modified in newer versions of Geneious than you are using or documents that require plugins you do not have installed. The changes you have made have not been saved!");
        }
    };

    /**
     * Cache flag for confirmDocumentValid. checkValidity clears it so each plugin-document save
     * revalidates, and loadFromXml sets it so freshly loaded documents are not loaded just to
     * validate.
     */
    private boolean validationDone = false;
    /**
     * Result cached alongside validationDone; null means valid.
     */
    private String validationMessage = null;

    /**
     * Listeners are held weakly, so one that nothing else references can be collected and then
     * stops receiving documentChanged calls.
     */
    private WeakReferenceList<DocumentListener> documentListeners = new WeakReferenceList();
    /**
     * Ordinary field values by code. putFieldValue never stores null: a null value removes the
     * key.
     */
    private Map<String, Object> fieldValues = new MemoryEfficientHashMap();
    /**
     * Caches, override values and reference lists. putValue removes keys set to null, so a missing
     * key and a null value read the same.
     */
    private Map<String, Object> hiddenFieldValues = new MemoryEfficientHashMap();
    /**
     * Starts as the shared immutable empty list; code that must add notes compares identity with
     * Collections.emptyList() and swaps in an ArrayList first.
     */
    private List<Note> notes = Collections.emptyList();

    /**
     * Class names already reported missing, so only the first failure per class is logged as a
     * warning and later ones at fine level.
     */
    private static Set<String> missingClassNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Name of the child element that wraps the plugin document's XML inside a full
     * annotated-document element.
     */
    public static final String ORIGINAL_ELEMENT_KEY = "originalElement";

    /**
     * Becomes true the first time a writable database service is assigned and never resets;
     * setDatabase and isDeletedFromWritableDatabaseService use it to tell a deleted document from
     * one never stored.
     */
    private boolean databaseWasWritable = false;
    private DatabaseService database = null;
    /**
     * Plugin XML staged by saveDocumentContents or copyFromNewerRevision; loadElementData returns
     * it ahead of everything but loadException, and it is cleared once the save completes.
     */
    private Element pendingPluginXml = null;
    /**
     * Values kept only in memory and never serialised; the two location keys are stored without
     * their data-directory prefix.
     */
    private Map<String, Object> temporaryFieldValues = new MemoryEfficientHashMap();
    /**
     * A single prefix shared by both location keys, so storing one location under a different
     * prefix changes what the other reads back.
     */
    private String temporaryLocationPrefix = "";
    /**
     * Guards the two additional-XML cache references and the maps inside them.
     */
    private final Object additionalXmlLock = new Object();
    /**
     * Shared and per-user caches of additional-XML providers, wrapped by wrapCache in a
     * SoftReference or a StrongMapReference; null means nothing is cached.
     */
    private Reference<Map<String, ElementProvider>> documentAdditionalXmlCache = null;
    private Reference<Map<String, ElementProvider>> userAdditionalXmlCache = null;

    // marks a key that is known to have no additional XML
    private static ElementHolder MISSING_PROVIDER = new ElementHolder(null);

    /**
     * Codes that addDisplayableField never turns into displayable fields, checked both as stored
     * and after removing the override prefix.
     */
    private static String[] STANDARD_FIELD_CODES = new String[]{PLUGIN_URN_CACHE_KEY, URN_CACHE_FIELD, DocumentField.DESCRIPTION_FIELD.getCode(),
            DocumentField.UNREAD_FIELD.getCode(), DocumentField.NAME_FIELD.getCode(),
            DocumentField.CREATED_FIELD.getCode(), DocumentField.PROTEIN_SEQUENCE_COUNT.getCode(),
            DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode()};

    /**
     * Creates a document from its element, loading the plugin document lazily from the given element provider.
     *
     * @param elementProvider -
     * @param element         -
     * @return -
     */
    static AnnotatedDocumentImplementation createFromElement(Element element, String className, ElementProvider elementProvider, URN overrideUrn) throws XMLSerializationException, ClassNotFoundException {
        // A null provider is rejected up front because the plugin document is read from it lazily,
        // long after construction.
        if (elementProvider == null) {
            throw new NullPointerException("pluginDocumentElementProvider must not be null");
        }
        // Without an explicit name the element's class attribute is used; a missing attribute
        // fails with ClassNotFoundException rather than producing a DummyDocument.
        if (className == null) {
            className = element.getAttributeValue("class");
        }
        if (className == null) {
            throw new ClassNotFoundException("null className");
        }
        // getNewName maps renamed classes to their current names before loading, so old XML naming
        // a moved class still resolves.
        String realClass = DocumentSerializer.getNewName(className);
        Class<?> aClass = DocumentSerializer.forName(realClass);
        if (!PluginDocument.class.isAssignableFrom(aClass)) {
            throw new RuntimeException("class " + realClass + " must be a PluginDocument");
        }
        // A missing public no-argument constructor surfaces as NoSuchMethodException and is
        // reported as the same RuntimeException.
        try {
            if (aClass.getConstructor() == null) {
                throw new RuntimeException("Class " + realClass + " must have a public empty constructor");
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + realClass + " must have a public empty constructor");
        }
        //noinspection unchecked
        return new AnnotatedDocumentImplementation((Class<? extends PluginDocument>) aClass, element, elementProvider, overrideUrn);
    }

    /**
     * Leaves every field at its default; getURN throws until fromXML, loadFromElementWithUrn or
     * setUrn gives the instance a URN.
     */
    public AnnotatedDocumentImplementation() {
    }

    /**
     * @param className the class name to check including package
     * @return true if a class with such a name can be found
     */
    private static boolean classExists(String className) {
        // Looks the class up through DocumentSerializer.forName, the same way loading does; a
        // missing class yields false.
        try {
            return DocumentSerializer.forName(className) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }


    /**
     * This reloads the document if whether its class can be found has changed since it was loaded.
     */
    public void refresh() {
        // Dropping the weak caches first means the next access reloads even when no reload happens
        // below.
        clearCaches();

        if (elementProvider != null && storedXml != null) {
            // DummyDocument stands in for a class that could not be found when the XML was loaded;
            // a future-version placeholder counts as a real class here.
            boolean loadedAsRealClass = !DummyDocument.class.equals(documentClass);

            boolean canCreateDocument = classExists(documentClassName);

            // Reloads only when availability changed: a plugin installed since loading (dummy,
            // class now found) or removed since (real class, now missing). loadFromXml re-reads
            // storedXml and picks the matching class.
            if (canCreateDocument != loadedAsRealClass) {
                try {
                    loadFromXml(storedXml, elementProvider, null);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private AnnotatedDocumentImplementation(Class<? extends PluginDocument> documentClass, Element element, ElementProvider pluginDocumentElementProvider, URN overrideUrn) throws XMLSerializationException {
        this();
        // loadFromXml re-derives the class and name from the element's class attribute, so these
        // values only hold until that call.
        this.documentClass = documentClass;
        documentClassName = documentClass.getName();
        loadFromXml(element, pluginDocumentElementProvider, overrideUrn);
    }

    private AnnotatedDocumentImplementation(Element element, GeneratedSummaryDocument document, URN urn) throws XMLSerializationException {
        this();
        // The summary's XML and instance are staged before loading because there is no element
        // provider; loadElementData will serve pendingXml.
        pendingXml = document.toXML();
        unsavedDocument = document;
        documentClass = GeneratedSummaryDocument.class;
        documentClassName = documentClass.getName();
        loadFromXml(element, (ElementProvider) null, urn);
        // Stored after loadFromXml because that call clears all hidden values.
        putHiddenValue(INNERMOST_CLASS_NAME_KEY, document.getOriginalClass());
    }

    public AnnotatedDocumentImplementation(PluginDocument document) {
        this();
        // Immutable sequences are swapped for an editable copy, so later edits through the wrapper
        // have an object to change.
        document = copyIfImmutable(document);
        sourceDocument = document;
        // Both flags true: the class is validated, the document serialised, a fresh URN and
        // creation date assigned and a history entry started.
        setDocument(document, true, true);
    }

    public AnnotatedDocumentImplementation(PluginDocument document, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        this();
        document = copyIfImmutable(document);
        sourceDocument = document;
        // Same as the one-argument constructor, but serialisation reports to the listener and a
        // cancel throws Canceled.
        setDocumentWithListener(document, true, true, progressListener);
    }

    private static PluginDocument copyIfImmutable(PluginDocument document) {
        // Only ImmutableSequence instances are copied; every other document is used as given.
        if (document instanceof ImmutableSequence) {
            document = SequenceUtilities.createSequenceCopyEditable((ImmutableSequence) document);
        }
        return document;
    }

    private void validateDocument(PluginDocument document) {
        // A null name is rejected because the cached name field and getName depend on it.
        if (document.getName() == null) {
            throw new RuntimeException(document.getClass().getName() + ".getName() should not be null");
        }

        // A sequence document must not also be a sequence list and must be an amino-acid or
        // nucleotide sequence; other document kinds pass without checks.
        if (DocumentType.isSequence(document)) {
            if (DocumentType.isSequenceList(document)) {
                throw new IllegalArgumentException("PluginDocuments may not be both SequenceDocuments and SequenceListDocuments");
            }

            if (document instanceof AminoAcidSequenceDocument || document instanceof NucleotideSequenceDocument) {
                //allowed
            }
            else {
                throw new IllegalArgumentException("SequenceDocuments must be either AminoAcidSequenceDocument or NucleotideSequenceDocument.");
            }
        }
    }

    /**
     * Replaces the plugin document held by this annotated document (e.g. with the result of rerunning
     * the operation that made it); the field values are taken from the new document and the URN and
     * database are kept.
     */
    public void replaceDocument(PluginDocument newDocument) {
        // resetFieldValues true re-serialises and re-reads fields from the new document;
        // resetDatabase false skips validation, keeps the URN, takes no default creation date and
        // starts no new history.
        setDocument(newDocument, true, false);
    }

    /**
     * Gives the annotated-document XML a new cached URN, so that the copy saved from it gets that URN.
     *
     * @return the URN the XML held before, or null if it held none (the XML is then left unchanged)
     */
    public static URN assignNewUrnAndGetOriginalUrn(Element annotatedDocumentXml, URN newUrn) {
        // A missing hidden-fields element or URN child leaves the XML untouched.
        Element hiddenFields = annotatedDocumentXml.getChild(HIDDEN_FIELDS_ELEMENT);
        if (hiddenFields == null) {
            return null;
        }
        Element urnElement = hiddenFields.getChild(URN_CACHE_FIELD);
        if (urnElement == null) {
            return null;
        }
        String originalUrn = urnElement.getText();
        // The new URN is written before the old text is parsed, so an unparseable old URN is still
        // replaced and the method returns null after logging a warning.
        urnElement.setText(newUrn.toString());
        try {
            return new URN(originalUrn);
        } catch (MalformedURNException e) {
            ActivityLog.warning("Invalid cached URN " + originalUrn);
            return null;
        }
    }

    private void setDocument(PluginDocument document, boolean resetFieldValues, boolean resetDatabase) {
        try {
            // ProgressListener.EMPTY cannot be cancelled, so a Canceled here is wrapped unchecked.
            setDocumentWithListener(document, resetFieldValues, resetDatabase, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            //we can't be canceled
            throw new RuntimeException(canceled);
        }
    }

    /**
     * Adopts a plugin document: serialises it as pending XML, copies its displayable and hidden
     * field values, rebuilds references and caches name, description, dates, URN and version
     * support. resetFieldValues switches class and re-serialises; resetDatabase marks a brand-new
     * document that is validated, gets a fresh URN, defaults its creation date to now and starts
     * history. saveDocumentContents calls it with both false after re-reading saved XML.
     */
    private void setDocumentWithListener(PluginDocument document, boolean resetFieldValues, boolean resetDatabase, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        // Two subtasks: serialising the plugin document, then collecting its field values.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        if (document == null) {
            throw new RuntimeException("document can not be null");
        }
        // Generated summaries take a short path: class, unsaved instance and pending XML are
        // recorded, and the fields come from the element the summary constructor loads afterward.
        if (document instanceof GeneratedSummaryDocument) {
            documentClass = GeneratedSummaryDocument.class;
            documentClassName = documentClass.getName();
            unsavedDocument = document;
            pendingXml = document.toXML();
            if (resetDatabase && Utils.isDocumentHistoryEnabled()) {
                assert documentHistory == null;
                try {
                    documentHistory = new DocumentHistoryImplementation(this);
                    DocumentHistoryEntryImplementation entry = documentHistory.createDocumentHistoryEntry();
                    entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                    documentHistory.addHistoryEntry(entry, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
       
        if (resetDatabase) {
            // Validation runs only for new documents; replacements and reloads from saved XML skip
            // it.
            validateDocument(document);
        }

        if (resetFieldValues) {
            // The class is taken from the instance, unwrapping generated subclasses, and validated
            // before serialisation.
            documentClass = documentClassOf(document);
            documentClassName = documentClass.getName();

            validateDocumentClass(documentClass);
            unsavedDocument = document;
            try {
                // A serialisation failure is stored rather than thrown; later loads and saves
                // report it through loadElementData.
                pendingXml = XMLSerializerImplementation.invokeToXMLOnPluginDocument(Geneious.getMajorVersion(), document, progress);
            } catch (XMLSerializationException e) {
                loadException = e;
            }
            // Cancel is checked only after serialisation completes, so a cancelled run still
            // leaves pendingXml set.
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            progress.beginNextSubtask();
        }

        {   // handle overrideDocumentType hidden field
            // The plugin document's overrideDocumentType value is copied into a hidden field; null
            // removes it.
            Object overrideDocumentType = document.getFieldValue("overrideDocumentType");

            // make sure that Nucleotide graphs stay the same if they don't have chromatogram peaks
            if(overrideDocumentType == null && document instanceof NucleotideGraphSequenceDocument) {
                // A nucleotide graph without chromatogram values at index 0 is typed as a plain
                // nucleotide sequence, unless the document supplied its own override.
                NucleotideGraphSequenceDocument ngsd = (NucleotideGraphSequenceDocument) document;
                if(!ngsd.hasChromatogramValues(0)) {
                    overrideDocumentType = NucleotideSequenceDocument.class.getName();
                }
            }
            putHiddenValue("overrideDocumentType", overrideDocumentType);

            // The original sequence count is kept so getIcons can show a list icon for summaries
            // of more than one sequence.
            setHiddenFieldValue(DocumentFieldUtilities.ORIGINAL_SEQUENCE_COUNT_FIELD, document.getFieldValue(DocumentFieldUtilities.ORIGINAL_SEQUENCE_COUNT_FIELD.getCode()));
        }

        // copyDisplayableFields starts a new displayable list, and copyFieldValues adds further
        // fields and values to it.
        copyDisplayableFields(document);

        copyFieldValues(document, progress, false);

        // Cancel is tested on the caller's listener before the URN and reference work below.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        List<Field> knownDisplayableFields;
        // Minimal mode keeps no displayable fields here; syncDisplayableFields below adds back
        // registered fields that have stored values.
        if(AppBuild.isMinimalMode()) {
            knownDisplayableFields = Collections.emptyList();
        }
        else {
            // DisplayableFieldsManager registers the collected fields against the class and
            // returns the class's known list, which replaces the working list under the lock.
            knownDisplayableFields = new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(documentClass, getDisplayableFieldList()));
        }

        synchronized (lock) {
            displayableFields = knownDisplayableFields;
        }
        // Get a URN for the document.
        URN documentURN = URN.generateUniqueLocalURN();
        // Only new documents get the generated URN; replacements keep theirs.
        if (resetDatabase) {
            setUrn(documentURN);
        }
        // From here documentURN is the plugin document's own URN, which may be null; it is passed
        // to the reference scan and cached below.
        documentURN = document.getURN();
        // Rebuilds the referenced-document list from the plugin XML while keeping existing
        // operation records.
        updateReferences(documentURN);

        Date createdDate = document.getCreationDate();
        // Only a new document gets the current time as creation date; a replacement without a date
        // keeps the stored one.
        if (createdDate == null) {
            if (resetDatabase) {
                createdDate = new Date();
            }
        }
        if (createdDate != null) {
            setHiddenFieldValue(DocumentField.CREATED_FIELD, createdDate);
        }

        // Make sure the modified date is set, unless the document is read-only.
        if (!isReadOnly() && getFieldValue(PluginDocument.MODIFIED_DATE_FIELD) == null) {
            // Set only when missing and the document is writable, so an existing modified date
            // survives replacements; it falls back to now when there is no creation date.
            setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, createdDate != null ? createdDate : new Date(), false, false);
        }

        // Set a cache of the name.
        setHiddenFieldValue(DocumentField.NAME_FIELD, document.getName());

        if (document instanceof OldVersionCompatible) {
            OldVersionCompatible oldVersionCompatible = (OldVersionCompatible) document;
            for(VersionSupportType versionSupportType : VersionSupportType.values()) {
                // A document that reports its own version needs has them copied; if it claims a
                // format extended beyond the running major version, FormatLastExtended is clamped
                // to the running version so this version can still save it.
                setVersionSupportString(versionSupportType, oldVersionCompatible.getVersionSupport(versionSupportType).toString());
            }

            if(isFormatExtendedInFutureVersion()) {
                setVersionSupportString(VersionSupportType.FormatLastExtended, Geneious.getMajorVersion().toString());
            }
        }
        else {
            for (VersionSupportType versionSupportType : VersionSupportType.values()) {
                // Documents without version-support information are marked as needing exactly the
                // running major version for all three kinds.
                setVersionSupportString(versionSupportType, Geneious.getMajorVersion().toString());
            }
        }

        // Set description cache field.
        String description = document.getDescription();
        // A null description is cached as an empty string.
        if (description == null) {
            description = "";
        }
        setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, description);

        // Set the cache of the document's URN.
        if (documentURN != null) {
            // The plugin URN cache is always written, as an empty string when the plugin document
            // has no URN.
            putHiddenValue(PLUGIN_URN_CACHE_KEY, documentURN.toString());
        } else {
            putHiddenValue(PLUGIN_URN_CACHE_KEY, "");
        }

        // Adds displayable fields for any registered keys now present in the value maps.
        syncDisplayableFields();

        if (resetDatabase && Utils.isDocumentHistoryEnabled()) {
            assert documentHistory == null;
            try {
                documentHistory = new DocumentHistoryImplementation(this);
                DocumentHistoryEntryImplementation entry = documentHistory.createDocumentHistoryEntry();
                entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                documentHistory.addHistoryEntry(entry, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void copyDisplayableFields(PluginDocument document) {
        // Starts a new list, discarding fields collected earlier; a document returning null from
        // getDisplayableFields leaves it empty.
        displayableFields = new ArrayList<Field>();
        final List<DocumentField> allFields = document.getDisplayableFields();//can be null
        if(allFields == null) {
            return;
        }
        for (DocumentField field : allFields) {
              Object fieldValue = document.getFieldValue(field.getCode());
            //check to see if the field value and the field are compatible (correct type and all).

            final DocumentSearching.FieldValueValidationResult validationResult = DocumentSearching.validateFieldValue(field, fieldValue);
            // Each value is validated against its field: IGNORE drops both field and value, while
            // ERROR reports the mismatch but still stores the field and whatever value the
            // validator returns.
            if(validationResult.getWhatToDo() == DocumentSearching.FieldValueValidationResult.WhatToDo.IGNORE) {
                ActivityLog.info("Skipping copy of field value on document "+document.getName()+"\nField Type: "+field.getValueType()+"\nActual value class: "+fieldValue.getClass());
                continue;
            }
            if(validationResult.getWhatToDo() == DocumentSearching.FieldValueValidationResult.WhatToDo.ERROR) {
                DocumentFieldUtilities.reportInvalidFieldValue(fieldValue, field, document);
            }

            // The validator may return a corrected field definition, which is what gets stored and
            // registered.
            DocumentField correctableField = validationResult.getField();
            synchronized (lock) {
                displayableFields.add(new Field(correctableField));
            }

            Object correctedValue = validationResult.getValue();
            // putFieldValue truncates long strings and removes the key when the corrected value is
            // null.
            putFieldValue(correctableField.getCode(), correctedValue);


        }
    }

    /**
     * Replaces the referenced-document list with references found in the plugin XML, while
     * carrying over operation records that exist only on this wrapper.
     */
    private void updateReferences(URN myUrn) {
        String myUrnString = myUrn==null ? null : myUrn.toString();
        // Descendant and parent records are read before the list is rebuilt, because their index
        // fields are cleared below and re-added afterward.
        List<URN> descendantOperationRecords = getDescendantOperationRecords();
        URN parentOperationRecord = getParentOperationRecord();
        // With a stored serialisation failure there is no plugin XML to scan, so only the
        // operation records remain.
        List<String> strongReferences = loadException != null ? Collections.<String>emptyList() : ReferencedDocumentUtilities.getReferencedDocuments(myUrnString, loadElement(), false);
        List<String> weakReferences = loadException != null ? Collections.<String>emptyList() : ReferencedDocumentUtilities.getReferencedDocuments(myUrnString, loadElement(), true);
        // A LinkedHashSet keeps first-seen order and gives each versioned URN one position; e.g.
        // strong A and B plus weak B and C at the same revision give A=0, B=1, C=2, strong [0, 1]
        // and weak [2].
        LinkedHashSet<String> allReferencesSet = new LinkedHashSet<String>();
        List<AnnotatedPluginDocument> pendingDocumentsList = new ArrayList<AnnotatedPluginDocument>();
        List<Integer> strongIndices = registerReferences(strongReferences, allReferencesSet, pendingDocumentsList, false);
        // Weak references are resolved with getDocumentByURNFromWeakReference and kept even when
        // nothing is found; only the strong pass collects pending documents.
        List<Integer> weakIndices = registerReferences(weakReferences, allReferencesSet, null, true);
        addPendingDocuments(pendingDocumentsList);
        synchronized (lock) {
            putHiddenValue(REFERENCED_DOCUMENTS_KEY, allReferencesSet.isEmpty() ? null : new ArrayList<String>(allReferencesSet));
            putHiddenValue(WEAK_REFERENCES_FIELD, weakIndices.isEmpty() ? null : weakIndices);
            putHiddenValue(STRONG_REFERENCES_FIELD, strongIndices.isEmpty() ? null : strongIndices);
            // Record positions are cleared and re-appended, so each descendant lands at the end of
            // the list with revision 0 and a weak index.
            putHiddenValue(DESCENDANT_RECORDS_FIELD, null);
            putHiddenValue(PARENT_RECORD_FIELD, null);
            for (URN descendantOperationRecord : descendantOperationRecords) {
                addDescendantOperationRecord(descendantOperationRecord);
            }
            if(parentOperationRecord != null) {
                setParentOperationRecord(parentOperationRecord);
            }
        }
    }

    private List<Integer> registerReferences(List<String> urns, LinkedHashSet<String> allReferencesSet, List<AnnotatedPluginDocument> pendingDocumentsList, boolean ignoreMissing) {
        // Returns positions of newly added entries only; a reference whose versioned string is
        // already in the set gets no index in this list.
        List<Integer> indices = new ArrayList<Integer>();
        for (String reference : urns) {
            try {
                URN urn = new URN(reference);
                AnnotatedPluginDocument apd;
                // Strong references resolve through getDocumentByURN and are dropped when nothing
                // is found; weak ones survive a failed lookup.
                if(ignoreMissing) {
                    apd = CoreDocumentUtilities.getDocumentByURNFromWeakReference(urn);
                }
                else {
                    apd = DocumentUtilities.getDocumentByURN(urn);
                }
                if(apd == null && !ignoreMissing) {
                    continue;
                }
                // The revision recorded is the target's current revision, or 0 for an absent weak
                // target.
                int revisionNumber = apd != null ? apd.getRevisionNumber() : 0;
                String revisionUrnString = new VersionedUrn(urn, revisionNumber).toString();
                if(!allReferencesSet.contains(revisionUrnString)) {
                    int index = allReferencesSet.size();
                    allReferencesSet.add(revisionUrnString);
                    indices.add(index);
                    // Only found strong targets outside the local repository are kept alive
                    // through pendingDocuments.
                    if (pendingDocumentsList != null && apd != null && !apd.isInLocalRepository()) {
                        pendingDocumentsList.add(apd);
                    }
                }
            } catch (MalformedURNException e) {
                // A malformed reference is printed and skipped without stopping the rest.
                e.printStackTrace();
            }
        }
        return indices;
    }

    private static void validateDocumentClass(Class<? extends PluginDocument> documentClass) {
        // Checks run in order and the first failure throws: a package-qualified name, not local,
        // not anonymous, not final, and instantiable through a public no-argument constructor.
        String usedClass = documentClass.getName();

        if (usedClass.indexOf(".") < 0) {
            throw new RuntimeException("Class " + usedClass + " is not a valid document class name. It should be a fully qualified name, for example com.nordedex.SomeDocumentClass");
        }
        if (documentClass.isLocalClass()) {
            throw new RuntimeException("Class " + usedClass + " is a local class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if (documentClass.isAnonymousClass()) {
            throw new RuntimeException("Class " + usedClass + " is an anonymous class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if (Modifier.isFinal(documentClass.getModifiers())) {
            throw new RuntimeException("Class " + usedClass + " is a final class. PluginDocuments must be non-final classes so that Geneious can sub-class them for the purpose of overriding the getName() implementation.");
        }
        try {
            // A throwaway instance proves the constructor works; an inner (non-static) member
            // class fails here with InstantiationException.
            documentClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Class " + usedClass + " must be public and must have a public empty constructor", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Class " + usedClass + " must have a public empty constructor. " + (documentClass.isMemberClass() ? "This is probably because this is an inner class. Declare it static instead." : ""), e);
        }
    }

    private Class<? extends PluginDocument> documentClassOf(PluginDocument document) {
        //noinspection unchecked
        Class<? extends PluginDocument> result = (Class<? extends PluginDocument>) document.getClass();
        // A class named with the DynGeneratedClass_ prefix is replaced by its superclass when that
        // is a plugin document; e.g. an instance of a generated subclass of MyDocument records
        // MyDocument.
        if(result.getName().startsWith("DynGeneratedClass_")) { // dynamically generated sub-class, use the real class
            Class superclass = result.getSuperclass();
            if(PluginDocument.class.isAssignableFrom(superclass)) {
                result = superclass;
            }
        }
        return result;
    }

    private List<String> getReferencedUrnStrings() {
        // Returns the stored list itself, not a copy, when present, so addReferenceUrn and
        // indexOfReference change it in place; absent means an immutable empty list.
        List<String> refs = (List<String>) getHiddenValue(REFERENCED_DOCUMENTS_KEY);
        if (refs == null) {
            refs = Collections.emptyList();
        }
        return refs;
    }

    public Set<URN> getReferencedDocuments() {
        //noinspection unchecked
        List<VersionedUrn> strings = getReferencedUrnsWithRevision();
        // Revisions are dropped and duplicates merged in first-seen order; references to A at
        // revisions 1 and 2 give just A.
        if (strings.isEmpty()) {
            return Collections.emptySet();
        }
        Set<URN> urns = new LinkedHashSet<URN>();
        for (VersionedUrn urn : strings) {
            urns.add(urn.getUrn());
        }
        return urns;

    }

    public Set<URN> getStronglyReferencedDocuments() {
        return getUrnSet(STRONG_REFERENCES_FIELD);
    }


    public List<VersionedUrn> getStronglyReferencedUrns() {
        // Unlike getStronglyReferencedDocuments, keeps revisions and duplicates in index order.
        return getReferenceList(STRONG_REFERENCES_FIELD);
    }

    public Set<URN> getWeaklyReferencedDocuments() {
        return getUrnSet(WEAK_REFERENCES_FIELD);
    }

    public UrnWithRevisionNumber getUrnWithRevisionNumber() {
        // Pairs the URN with the annotated-document revision, which each user save that computes a
        // hash increments.
        return new VersionedUrn(getURN(), getRevisionNumber());

    }

    public UrnWithRevisionNumber getUrnWithInternalPluginDocumentRevisionNumber() {
        // Pairs the URN with the plugin revision, which only saves that change the plugin document
        // increment.
        return new VersionedUrn(getURN(), getInternalPluginDocumentRevisionNumber());
    }

    public List<VersionedUrn> getReferencedUrnsWithRevision() {
        // Each stored string is parsed back into a VersionedUrn; order and duplicates are kept, so
        // positions match the index fields.
        List<String> strings = getReferencedUrnStrings();
        if (strings.isEmpty()) {
            return Collections.emptyList();
        }
        List<VersionedUrn> urns = new ArrayList<VersionedUrn>();
        for (String reference : strings) {
            urns.add(new VersionedUrn(reference));
        }
        return urns;
    }

    public void changeReferencedDocumentURNs(Map<URN, URN> changes) {
        // An empty map changes nothing and skips the cache reset.
        if (changes.size() == 0) {
            return;
        }

        Set<URN> urns = new HashSet<URN>(getReferencedDocuments());
        urns.removeAll(changes.keySet());
        urns.addAll(changes.values());
        List<VersionedUrn> translatedURNs = new ArrayList<VersionedUrn>();
        // Each entry is replaced one for one, keeping its revision, so the list length and every
        // stored index stay valid; e.g. [A@3, B@1] with A mapped to C becomes [C@3, B@1].
        for (VersionedUrn original : getReferencedUrnsWithRevision()) {
            URN modified = changes.get(original.getUrn());
            if (modified != null) {
                translatedURNs.add(new VersionedUrn(modified, original.getRevisionNumber()));
            }
            else {
                translatedURNs.add(original);
            }
        }

        setReferencedUrns(translatedURNs);

        // The same mapping is applied to the plugin XML returned by loadElement, so URNs inside
        // the plugin document change too.
        XMLSerializerImplementation.translateUrns(loadElement(), changes);

        // Caches and the unsaved instance are dropped so the plugin document is next rebuilt from
        // XML with the new URNs.
        clearCaches();
        unsavedDocument = null;

    }

    public void addPendingDocuments(List<AnnotatedPluginDocument> pendingDocuments) {
        // Empty lists change nothing; duplicates are not filtered, the list only keeps documents
        // reachable.
        if(pendingDocuments.isEmpty()) {
            return;
        }
        if(this.pendingDocuments == null) {
            this.pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
        }
        this.pendingDocuments.addAll(pendingDocuments);
    }

    public void setReferencedUrns(List<VersionedUrn> newRefs) {
        // The count must stay the same because the index fields point into this list by position.
        if(newRefs.size() != getReferencedUrnStrings().size()) {
            throw new IllegalArgumentException("Can't change number of referenced documents from " + getReferencedUrnStrings().size() + " to " + newRefs.size() +
                " on " + getName() + " was="+getReferencedDocuments()+" now="+newRefs);
        }
        List<String> referencedDocuments;
        // An empty list is stored as a removed key, matching how the other reference fields
        // represent emptiness.
        if(newRefs.isEmpty()) {
            referencedDocuments = null;
        }
        else {
            referencedDocuments = new ArrayList<String>();
            for (VersionedUrn newRef : newRefs) {
                referencedDocuments.add(newRef.toString());
            }
        }
        putHiddenValue(REFERENCED_DOCUMENTS_KEY, referencedDocuments);
        // Checks every stored index against the new list size; with detection off a bad index
        // throws rather than being cleared.
        repairReferenceIndices(false);
    }

    /**
     * @return the references from this document to notes stored on other documents
     */
    public Set<NoteReference> getNoteReferences() {
        // Each entry is split at its first space: the text before it is parsed as the target URN
        // and the text after it is the note id; e.g. "X n1" gives URN X and note id "n1". A
        // malformed URN throws unchecked.
        List<String> strings = (List<String>) getHiddenValue(NOTE_REFERENCES_KEY);
        if (strings == null || strings.isEmpty()) {
            return Collections.emptySet();
        }
        Set<NoteReference> references = new LinkedHashSet<NoteReference>();
        for (String reference : strings) {
            int space = reference.indexOf(' ');
            references.add(new NoteReference(parseUrn(reference.substring(0, space)), reference.substring(space + 1)));
        }
        return references;
    }

    public void setNoteReferences(Set<NoteReference> references) {
        List<String> strings = null;
        // An empty set removes the key, so getNoteReferences then returns the empty set.
        if (!references.isEmpty()) {
            strings = new ArrayList<String>();
            for (NoteReference reference : references) {
                strings.add(reference.toString());
            }
        }
        putHiddenValue(NOTE_REFERENCES_KEY, strings);
    }

    /**
     * Copies (or removes) the field values of the given document into this document.
     */
    private void copyFieldValues(PluginDocument document, ProgressListener progressListener, boolean removeFieldsAndValues) {
        // Skipped entirely after a serialisation failure, since collecting values reads the plugin
        // XML.
        if (loadException != null) {
            return;
        }
        // Field values are collected from the plugin document and its XML, with long strings
        // capped at MAX_STRING_LENGTH.
        List<DocumentFieldAndValue> fields = DocumentFieldUtilities.collectFieldValues(this, document, MAX_STRING_LENGTH, loadElement(), progressListener);

        for (DocumentFieldAndValue field : fields) {
            synchronized (lock) {
                if(removeFieldsAndValues) {
                    // Remove mode, used by restoreDocument, takes the old document's fields away
                    // before the replacement's fields are copied.
                    displayableFields.remove(new Field(field.getField()));
                }
                else {
                    displayableFields.add(new Field(field.getField()));
                }
            }
            if (!DocumentFieldUtilities.isUserEditable(field.getField())) {
                // For fields the user cannot edit, any stored override is discarded so the
                // plugin-derived value shows.
                hiddenFieldValues.remove(OVERRIDE_PREFIX + field.getField().getCode());
            }

            if(removeFieldsAndValues) {
                fieldValues.remove(field.getField().getCode());
            }
            else {
                putFieldValue(field.getField().getCode(), field.getValue());
            }
        }

        // Add hidden fields
        List<DocumentFieldAndValue> hiddenValues = DocumentFieldUtilities.collectHiddenFieldValues(document);
        for (DocumentFieldAndValue val : hiddenValues) {
            if(removeFieldsAndValues) {
                hiddenFieldValues.remove(val.getField().getCode());
            }
            else {
                // Hidden values go through setHiddenFieldValue, which rejects a value whose class
                // does not match the field's declared type.
                setHiddenFieldValue(val.getField(), val.getValue());
            }
        }
    }

    public void generateNewUrn() {
        // Replaces the URN with a new unique local one; setUrn re-registers the document.
        setUrn(URN.generateUniqueLocalURN());
    }

    public void setUrn(URN urn) {
        putHiddenValue(URN_CACHE_FIELD, urn);
        // Registration follows every URN change so that lookups by the new URN find this instance.
        DocumentIndex.register(this);
    }

    public Date getCreationDate() {
        return getCreatedValue();
    }

    private void throwForDocumentClass(String message) throws RuntimeException {
        // Appends the document class name to the message.
        throw new RuntimeException(message + " for " + documentClass.getName());
    }

    public List<DocumentField> getExtendedDisplayableFields() {
        // Fixed leading order: name, summary if overridden, unread if set, description, created
        // and URN; then other displayable fields not already listed; then note fields.
        List<DocumentField> displayable = new ArrayList<DocumentField>();
        displayable.add(DocumentField.NAME_FIELD);
        if(getSummary() != null) {
            displayable.add(SUMMARY_FIELD.asDocumentField());
        }
        if (isUnread()) {
            displayable.add(DocumentField.UNREAD_FIELD);
        }

        displayable.add(DocumentField.DESCRIPTION_FIELD);
        displayable.add(DocumentField.CREATED_FIELD);
        displayable.add(DocumentField.URN_FIELD);

        // getDisplayableFields contributes only fields whose value is non-null.
        List<DocumentField> displayableFields = new ArrayList<DocumentField>(getDisplayableFields());

        // Remove the fields that are already there.
        displayableFields.removeAll(displayable);

        // Add the remaining fields.
        displayable.addAll(displayableFields);

        // Add the note fields.
        for(Field f : getNoteFields()) {
            displayable.add(f.asDocumentField());
        }

        return displayable;
    }

    public Map<DocumentField, List<Object>> getSearchableFieldsAndValues() throws IOException {
        return getSearchableFieldsAndValues(ProgressListener.EMPTY);
    }

    public Map<DocumentField, List<Object>> getSearchableFieldsAndValues(ProgressListener progressListener) throws IOException {
        return DocumentSearching.getSearchableFieldsAndValues(this, false, progressListener);
    }

    public Map<DocumentField, List<Object>> getSearchableFieldsAndValuesForAnnotatedDocumentOnly() throws IOException {
        // Passes true where the other two overloads pass false, selecting the
        // annotated-document-only search.
        return DocumentSearching.getSearchableFieldsAndValues(this, true, ProgressListener.EMPTY);
    }

    /**
     * Get the set of annotation fields.
     *
     * @return the fields of the notes on this document.
     */
    public List<Field> getNoteFields() {
        // Builds one Field per field of every note, with codes of the form noteTypeCode.fieldCode,
        // so a note field can be addressed like any other field code.
        List<Field> noteFields = new ArrayList<Field>();
        for(DocumentNote annotation : getDocumentNotes(false).getAllNotes()) {
            NoteType noteType = NoteTypeStorage.getNoteTypeStorage().getNoteType(annotation.getNoteTypeCode());

            // If the note has a type associated with it, and it defaults to displayable, then we set the displayable flag on the field.
            boolean displayable = noteType != null && noteType.isDefaultVisibleInTable();

            // Add each of the fields for the annotation.
            for(DocumentNoteField field : annotation.getFields()) {
                // The combined code is what findNoteType and findNoteField take apart again when
                // the field is read or written.
                String code = annotation.getNoteTypeCode()+"."+field.getCode();

                // Set up the field name.
                String name = field.getName();
                // The note type's name is appended when the field name differs from it; e.g. field
                // "Score" of type "Primer" is shown as "Score (Primer)".
                if(noteType != null && !name.equalsIgnoreCase(noteType.getName())) {
                    name = name + " ("+noteType.getName()+")";
                }
                Field noteField = new Field(name, field.getDescription(), code, field.getValueType(), displayable, true);
                if (field.isEnumeratedField()) {
                    noteField.setEnumeratedType(true, field.getEnumerationValues());
            }
                // The field's constraints are copied into an array for the Field.
                noteField.setConstraints((Constraint[]) field.getConstraints().toArray(new Constraint[field.getConstraints().size()]));
                noteFields.add(noteField);
            }
        }

        return noteFields;
    }

    public static Field findNoteField(String fieldCode) {
        // Returns null when no prefix of the code names a note type.
        NoteType nt = findNoteType(fieldCode);
        if(nt == null) {
            return null;
        }

        DocumentNoteField foundField = null;
        // Leading segments are stripped one at a time until the type has a field with the
        // remaining code; e.g. for type a and code a.b.c, the field codes b.c and then c are
        // tried. Running out of dots returns null.
        while(foundField == null) {
            if(!fieldCode.contains(".")) {
                return null;
            }
            fieldCode = fieldCode.substring(fieldCode.indexOf(".")+1, fieldCode.length());
            foundField = nt.getField(fieldCode);
        }
        return new Field(foundField);
    }

    public static NoteType findNoteType(String fieldCode) {
        NoteType correctType = null;
        // Segments are stripped from the right, so the longest prefix naming a note type wins;
        // e.g. a.b.c tries a.b and then a. A code without a dot yields null.
        while(correctType == null && fieldCode.contains(".")) {
            fieldCode = fieldCode.substring(0, fieldCode.lastIndexOf("."));
            correctType = (NoteType)DocumentNoteUtilities.getNoteType(fieldCode);
        }
        return correctType;
    }
    
    private Object getNoteFieldValue(String code) {
        synchronized(lock) {
            // The first note whose type prefix and field code match supplies the value; null means
            // no note has that field.
            for(Note documentNote : notes) {
                String noteTypeCode = documentNote.getNoteTypeCode();
                if(!code.startsWith(noteTypeCode+".")) {
                    continue;
                }
                for(DocumentNoteField fieldCode : documentNote.getFields()) {
                    if(code.equals(noteTypeCode+"."+fieldCode.getCode())) {
                        return documentNote.getFieldValue(fieldCode.getCode());
                    }
                }
            }
        }
        return null;
    }

    private void setNoteFieldValue(String code, Object value) {
        synchronized(lock) {
            // An existing note with the field is updated in place; only the first match changes.
            for(Note documentNote : notes) {
                String noteTypeCode = documentNote.getNoteTypeCode();
                if(!code.startsWith(noteTypeCode+".")) {
                    continue;
                }
                for(DocumentNoteField fieldCode : documentNote.getFields()) {
                    if(code.equals(noteTypeCode + "." + fieldCode.getCode())) {
                        documentNote.setFieldValue(fieldCode.getCode(), value);
                        return;
                    }
                }
            }
            // We didnt find an existing note, so we must add it.
            NoteType noteType = findNoteType(code);
            // Otherwise a new note of the type named by the code's prefix is created holding just
            // this value; the only caller reaches here after findNoteType matched the code.
            DocumentNote annotation = noteType.createDocumentNote();
            annotation.setFieldValue(findNoteField(code).getCode(), value);
            // The shared empty list is immutable, so it is replaced before adding.
            if(notes == Collections.<Note>emptyList()) {
                notes = new ArrayList<Note>();
            }
            notes.add((Note) annotation);
        }
    }

    public Class<? extends PluginDocument> getDocumentClass() {
        return documentClass;
    }

    public Class<? extends PluginDocument> getInnermostDocumentClass() {
        // Generated summaries report the class they summarise, read from the hidden
        // innermost-class value; a missing or unloadable name falls back to PluginDocument.class.
        if(GeneratedSummaryDocument.class.isAssignableFrom(getDocumentClass())) {
            String name = (String) getHiddenValue(INNERMOST_CLASS_NAME_KEY);
            if(name == null) {
                ActivityLog.warning("inner class name is null. Should only happen when collaborating with older version of Geneious.");
                return PluginDocument.class;
            }
            try {
                //noinspection unchecked
                return (Class<? extends PluginDocument>)DocumentSerializer.forName(name);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return PluginDocument.class;
            }
        }
        else {
            return getDocumentClass();
        }
    }

    public PluginDocument loadDocument(ProgressListener progressListener) throws DocumentLoadException {
        return loadDocumentWithProgress(progressListener);
    }

    public Color getColor() {
        // Aliases report their target's colour; an alias resolving to itself has none.
        if (AliasDocument.isAlias(this)) {
            AnnotatedPluginDocument aliasTarget = AliasDocument.followAlias(this);
            if (aliasTarget == this) {
                return null;
            }
            return ((AnnotatedDocumentImplementation) aliasTarget).getColor();
        }
        // The colour is stored as text, either "#rrggbb" or a decimal RGB integer; "#FF0000"
        // decodes to red and "255" to blue, while a non-string or unparsable value gives null.
        Object value = getFieldValue(DocumentField.COLOR);
        if (!(value instanceof String)) {
            return null;
        }
        String hexString = (String) value;
        try {
            if (hexString.startsWith("#")) {
                return Color.decode("0x" + hexString.substring(1));
            } else {
                return new Color(Integer.parseInt(hexString));
            }
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setColor(Color color) {
        String hexString;
        if (color == null) {
            hexString = null;
        } else {
            // getRGB puts alpha in the top byte, and cutting the first two hex digits drops it:
            // opaque red 0xFFFF0000 becomes "ffff0000" and then "#ff0000".
            String asString = Integer.toHexString(color.getRGB());
            hexString = "#" + asString.substring(2, asString.length());
        }

        setFieldValue(DocumentField.COLOR, hexString);
        // Saved at once as a user change, without a revision bump or history entry.
        saveChanges(false, true, false);
    }

    public PluginDocument getDocument() throws DocumentOperationException {
        // Load failures surface as DocumentOperationException.
        return getDocumentOrThrow(DocumentOperationException.class);
    }

    public PluginDocument getDocumentOrNull() {
        try {
            // MySpecialException is private to this class, so catching it turns exactly the load
            // failure into null and lets other exceptions propagate.
            return getDocumentOrThrow(MySpecialException.class);
        } catch (MySpecialException e) {
            return null;
        }
    }

    public PluginDocument getDocumentOrCrash() throws RuntimeException {
        // Load failures surface as GetDocumentOrCrashException.
        return getDocumentOrThrow(GetDocumentOrCrashException.class);
    }

    public <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> weirdErrorClass) throws T {
        return getDocumentOrThrow(true, ProgressListener.EMPTY, weirdErrorClass);
    }

    public <T extends Exception> PluginDocument getDocumentOrThrow(boolean warnIfFail, ProgressListener progressListener, Class<T> weirdErrorClass) throws T {
        ClipboardAccess.checkAccess();
        // Only RuntimeDocumentOperationException or classes ExceptionUtilities supports can carry
        // the failure; its message starts "Cannot load document:", or "Cannot save document:" when
        // serialising a new document had failed.
        if(weirdErrorClass == RuntimeDocumentOperationException.class || ExceptionUtilities.isSupportedExceptionClass(weirdErrorClass)) {
            try {
                return loadDocumentWithProgress(progressListener);
            } catch (DocumentLoadException e) {
                // The error dialog appears only for documents in a writable database, when
                // warnings are requested and the user did not cancel.
                if(isInLocalRepository() && warnIfFail && !progressListener.isCanceled()) {
                    e.printStackTrace();
                    reportLoadFailure(e);
                }
                String messagePrefix = "Cannot " + (loadException != null ? "save" : "load") + " document: " + (e.getMessage() != null ? e.getMessage() : "");
                if(weirdErrorClass == RuntimeDocumentOperationException.class) {
                    // This class is unchecked, so it wraps a DocumentOperationException instead of
                    // being built through ExceptionUtilities.
                    throw new RuntimeDocumentOperationException(new DocumentOperationException(messagePrefix, e));
                }
                throw (T) ExceptionUtilities.createException(weirdErrorClass, messagePrefix, e);
            }
        }
        else {
            //we shouldn't be able to get here
            ExceptionUtilities.createException(weirdErrorClass, "", new Throwable());
            throw new RuntimeException("Shouldn't happen");
        }
    }

    private PluginDocument loadDocumentWithProgress(ProgressListener progressListener) throws DocumentLoadException {
        return loadDocumentFromXml(progressListener);
    }

    public <T extends Exception> PluginDocument getOrLoadDocument(boolean warnIfFail,
                                                                  ProgressListener progressListener,
                                                                  Class<T> weirdErrorClass) throws T
    {
        // Checks the proxy cache, then the unsaved or last deserialised instance, and loads only
        // if both are empty.
        PluginDocument cachedDocument = cacheDocument(null);
        if(cachedDocument != null) {
            return cachedDocument;
        }
        cachedDocument = getCachedDocument();
        if (cachedDocument != null) {
            return cachedDocument;
        }
        return getDocumentOrThrow(warnIfFail, progressListener, weirdErrorClass);
    }

    private PluginDocument getCachedDocument() {
        // An unsaved document is held strongly and wins over the weakly held loaded one.
        if(unsavedDocument != null) {
            return unsavedDocument;
        }
        if (loadedDocumentReference != null) {
            PluginDocument loadedDocument = loadedDocumentReference.get();
            if(loadedDocument != null) {
                return loadedDocument;
            }
        }
        return null;
    }

    private PluginDocument loadDocumentIfNeeded() {
        // Used by upgradeVersion: returns any cached instance, otherwise deserialises a plain
        // instance without the proxy; failures are printed and give null.
        PluginDocument cachedDocument = getCachedDocument();
        if(cachedDocument != null) {
            return cachedDocument;
        }
        Element element = loadElement();
        try {
            return deserializeDocument(element);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
        }
        return null;

    }

    private PluginDocument deserializeDocument(Element element) throws XMLSerializationException {
        // A null element gives null. The instance is a plain newInstance, not the proxy, and is
        // remembered weakly in loadedDocumentReference.
        if (element != null) {
            try {
                PluginDocument document = documentClass.newInstance();
                long start = ActivityLog.startTiming();
                document.fromXML(element);
                // Logged when fromXML takes over 100 ms.
                ActivityLog.logIfSlow(start, 100, "fromXML for " + documentClass.getName());
                loadedDocumentReference = new WeakReference<PluginDocument>(document);
                return document;
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
    
    public synchronized void clearCaches() {
        // Synchronised on this instance, the monitor cacheDocument also uses; drops only weakly
        // held caches, so the unsaved document and pending XML survive.
        if (documentReference != null) {
            documentReference.clear();
            documentReference = null;
        }
        if (loadedDocumentReference != null) {
            loadedDocumentReference.clear();
            loadedDocumentReference = null;
        }
        setElementReference((WeakReference<Element>) null);

    }

    private synchronized void setElementReference(WeakReference<Element> newReference) {
        // The old reference is cleared so any holder of it no longer gets the element.
        if(elementReference != null) {
            elementReference.clear();
        }
        elementReference = newReference;
    }

    private synchronized Element getElementReference() {
        return elementReference != null ? elementReference.get() : null;
    }

    public PluginDocument cacheDocument(PluginDocument document) {
        // With null this only looks up; with a document it stores a weak reference unless a cached
        // one is still alive, which then wins and is returned.
        synchronized (this) {
            if(documentReference != null) {
                PluginDocument cachedDoc = documentReference.get();
                if(cachedDoc != null) {
                    return cachedDoc;
                }
            }
            if(document != null) {
                documentCacheCount++;
                documentReference = new WeakReference<PluginDocument>(document);
                // Once a loaded instance exists it replaces the live source, the pending XML is
                // dropped and storedXml loses its embedded plugin copy, so later plugin XML is
                // produced from the cached instance.
                if (sourceDocument != null || pendingXml != null) {
                    sourceDocument = document;
                    pendingXml = null;
                    if(storedXml != null && storedXml.getChild(ORIGINAL_ELEMENT_KEY) != null) {
                        storedXml = copyWithoutChild(storedXml, ORIGINAL_ELEMENT_KEY);
                    }
                }
            }
            return document;
        }
    }

    private static Element copyWithoutChild(Element element, String childToSkip) {
        //noinspection unchecked
        Element result = new Element(element.getName(), element.getNamespace());
        // Attributes are cloned onto a fresh element; an attribute list holding anything but
        // Attribute objects throws.
        for (Object attribute : element.getAttributes()) {
            if(attribute instanceof Attribute) {
                result.setAttribute((Attribute) ((Attribute) attribute).clone());
            }
            else {
                throw new IllegalStateException();
            }
        }
        for (Object child : element.getContent()) {
            // Only direct child elements with the given name are skipped; text and other content
            // are cloned.
            if(!(child instanceof Element && ((Element) child).getName().equals(childToSkip))) {
                result.addContent((Content) ((Content) child).clone());
            }
        }
        return result;
    }

    public AnnotatedPluginDocument getAnnotatedPluginDocument() {
        // Listed among the methods the proxy forwards to this wrapper, which lets
        // DocumentUtilities find the wrapper from a plugin document.
        return this;
    }
    
    private PluginDocument loadDocumentFromXml(ProgressListener progressListener) throws DocumentLoadException {
        // A live cached proxy is returned without reading XML.
        PluginDocument cachedDocument = cacheDocument(null);
        if(cachedDocument != null) {
            return cachedDocument;
        }
        //Do in two steps so that progress can be combined, but still show some progress for file reading stage
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        // Reading the element takes the first half of the progress, deserialising the second.
        Element element = loadElementData(compositeProgress);
        compositeProgress.beginNextSubtask();
        // Checked again because another caller may have cached a document while the element was
        // being read.
        cachedDocument = cacheDocument(null);
        if(cachedDocument != null) {
            return cachedDocument;
        }

        if (element != null) {
            try {
                List<Method> proxyablePluginInterfaceMethods = new ArrayList<Method>();
                try {
                    // Methods of this wrapper handed to the proxy: getName always, setName for
                    // Renamable classes, getDescription for sequences, and
                    // getAnnotatedPluginDocument.
                    proxyablePluginInterfaceMethods.add(this.getClass().getMethod("getName"));

                    if(Renamable.class.isAssignableFrom(documentClass)) {
                        proxyablePluginInterfaceMethods.add(this.getClass().getMethod("setName", String.class));
                    }
                    if (SequenceDocument.class.isAssignableFrom(documentClass)) {
                        proxyablePluginInterfaceMethods.add(this.getClass().getMethod("getDescription"));
                    }
                    proxyablePluginInterfaceMethods.add(this.getClass().getMethod("getAnnotatedPluginDocument"));
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException(e);
                }

                PluginDocument newInstance;
                // Minimal mode skips the proxy and builds a plain instance.
                if(AppBuild.isMinimalMode()) {
                    try {
                        newInstance = documentClass.newInstance();
                    } catch (InstantiationException e) {
                        throw new DocumentLoadException(e);
                    } catch (IllegalAccessException e) {
                        throw new DocumentLoadException(e);
                    }
                }
                else {
                    newInstance = (PluginDocument) DocumentProxyFactory.createProxy(
                        documentClass, proxyablePluginInterfaceMethods.toArray(
                        new Method[proxyablePluginInterfaceMethods.size()]), this);

                    // The reverse lookup must find this wrapper, otherwise the proxy is rejected.
                    final AnnotatedPluginDocument apd2 = DocumentUtilities.getAnnotatedPluginDocumentThatContains(newInstance);
                    if(apd2 != this) {
                        throw new RuntimeException("getAnnotatedPluginDocumentThatContains didn't work!");
                    }
                }
                // Refuses to deserialise when available memory is below 20, in the same units
                // loadElementData passes for its megabyte estimate.
                if(SystemUtilities.isAvailableMemoryLessThan(20L)) {
                    throw new DocumentLoadException("out of memory");
                }
                long start = ActivityLog.startTiming();
                deserializeInto(newInstance, element, compositeProgress);
                // A class's first load is allowed 500 ms before a slow-load log entry, later loads
                // 100 ms.
                ActivityLog.logIfSlow(start, loadedClassNames.add(documentClass.getName()) ? 500 : 100, "fromXML for " + documentClass.getName()); // the first load of a class is allowed to take longer

                // If another caller cached a document meanwhile, that one is returned and this
                // instance is discarded.
                return cacheDocument(newInstance);
            } catch (XMLSerializationException e) {
                // Deserialisation failures become DocumentLoadException with a simplified message.
                throw new DocumentLoadException(ErrorUtilities.simplifyMessage(e.getMessage()), e);
            }

        }
        return null;
    }

    private static Method findFromXmlMethod(Class<?> documentClass) {
        //noinspection unchecked
        Class<? extends PluginDocument> toClass = (Class<? extends PluginDocument>) documentClass;
        // Walks up from the class: the first class declaring fromXML(Element, ProgressListener)
        // supplies the method, made accessible in case it is not public. A class declaring only
        // fromXML(Element) ends the search with null, so that one-argument override is called
        // directly instead.
        while(toClass != null) {
            try {
                Method m = toClass.getDeclaredMethod("fromXML", Element.class, ProgressListener.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                try {
                    toClass.getDeclaredMethod("fromXML", Element.class);
                    break;
                } catch (NoSuchMethodException e2) {
                    //go to parent
                    toClass = (Class<? extends PluginDocument>) toClass.getSuperclass();
                }
            }
        }

        return null;
    }

    private static void deserializeInto(PluginDocument document, Element element, ProgressListener progressListener) throws XMLSerializationException {

        // Progress-aware documents are deserialised reflectively when such a method is found,
        // otherwise through plain fromXML.
        if(document instanceof XMLSerializableWithProgress) {
            Method method = findFromXmlMethod(document.getClass());
            if(method != null) {
                try {
                    method.invoke(document, element, progressListener);
                    return;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    // An XMLSerializationException found directly or one level inside a
                    // RuntimeException is rethrown as checked; anything else becomes a
                    // RuntimeException.
                    if(e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException) e.getCause().getCause();
                    }
                    else if(e.getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException) e.getCause();
                    }

                    throw new RuntimeException(e);
                }
            }
        }
        try {
            document.fromXML(element);
        }
        catch(UnsupportedOperationException e) {
            // UnsupportedOperationException from fromXML means the class relies on
            // constructor-based deserialisation, which wrappers cannot use.
            throw new RuntimeException("PluginDocuments cannot throw an UnsupportedOperationException from fromXML(), " +
                "the constructor form of deserialization is not supported for PluginDocuments. Class=" + document.getClass());
        }
        catch(RuntimeException e) {
            // A RuntimeException whose cause is an XMLSerializationException is unwrapped so
            // loadDocumentFromXml reports it as a load failure.
            if(e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * This gets the appropriate icon for this document.
     *
     * @return the icons that should be displayed for this document
     */
    public Icons getIcons() {
        // Aliases show their target's icons with the alias overlay; an alias resolving to itself
        // shows the plain alias icon.
        if (AliasDocument.isAlias(this)) {
            AnnotatedPluginDocument aliasTarget = AliasDocument.followAlias(this);
            if (aliasTarget == this) {
                return StandardIcons.alias.getIcons();
            }
            return OverlayIcons.get(
                    aliasTarget.getIcons(),
                    new Icons[] {StandardIcons.aliasOverlay.getIcons()}
            );
        }
        DocumentType documentType = DocumentTypeLookup.forDocument(this);
        Icons icon = documentType.documentIcon;

        Class<? extends PluginDocument> documentClass = getDocumentClass();

        boolean isGenerated = false;
        // Generated summaries take the icon of the class they summarise.
        if (GeneratedSummaryDocument.class.isAssignableFrom(documentClass)) {
            isGenerated = true;
            documentClass = getInnermostDocumentClass();
            icon = DocumentTypeLookup.forClass(documentClass).documentIcon;
        }

        if (SummaryDocument.class.isAssignableFrom(documentClass) || isGenerated) {
            //if the summary was made from more than one sequence, show the SequenceListDocument icon.
            Object fieldValue = getFieldValue(DocumentFieldUtilities.ORIGINAL_SEQUENCE_COUNT_FIELD);
            //older documents may not have a sequence count
            if(fieldValue != null) {
                // Summaries made from more than one sequence show the sequence-list icon, while
                // documents without a stored count keep their own; summaries are always drawn
                // greyed out.
                int sequences = (Integer)fieldValue;
                if(sequences > 1) {
                    icon = DocumentTypeLookup.forClass(SequenceListDocument.class).documentIcon;
                }
            }
            return IconUtilities.createGrayedOutIcons(icon, 1, 0.5f);
        }
        return icon;
    }

    public String getUrnString() {
        URN urn = getURN();
        assert urn != null;
        return urn.toString();
    }

    public Date getCreatedValue() {
        // A user-set creation date under the override prefix wins over the one taken from the
        // plugin document.
        Date createdTime = (Date) getHiddenValue(OVERRIDE_PREFIX + DocumentField.CREATED_FIELD.getCode());
        if (createdTime == null) {
            createdTime = (Date) getHiddenValue(DocumentField.CREATED_FIELD.getCode());
        }
        return createdTime;
    }

    public URN getURN() {
        // The cache may hold a URN object (after setUrn) or text (after loading XML); missing or
        // malformed values throw IllegalStateException rather than returning null.
        Object cachedURN = getHiddenValue(URN_CACHE_FIELD);
        if (cachedURN == null) {
            throw new IllegalStateException("No URN on document " + getName());
        }
        else if (cachedURN instanceof URN) {
            return (URN) cachedURN;
        }
        else {
            try {
                return new URN((String) cachedURN);
            } catch (MalformedURNException e) {
                throw new IllegalStateException("Bad URN on document " + getName() + " [" + cachedURN + "]", e);
            }
        }
    }


    public String getSummary() {
        // Only the override value is consulted; documents without a stored summary return null.
        String cachedSummary = (String) getHiddenValue(OVERRIDE_PREFIX + SUMMARY_KEY);
        if (cachedSummary != null) {
            return cachedSummary;
        } else {
            return null;
        }
    }


    public boolean isUnread() {
        Boolean unread = (Boolean) getHiddenValue(DocumentField.UNREAD_FIELD.getCode());
        // A missing flag reads as read.
        return unread != null && unread;
    }

    public boolean setUnread(boolean unread) {
        // Returns whether the flag changed. The new value is stored even on read-only documents,
        // but putValue saves it only when the document is writable and its format is not from a
        // newer version; otherwise listeners are just notified.
        if (isUnread() == unread) {
            return false;
        } else {
            putValue(DocumentField.UNREAD_FIELD.getCode(), unread, true, false,
                    !isReadOnly() && !isFormatExtendedInFutureVersion());
            return true;
        }
    }

    public boolean isReadOnly() {
        // Only documents in a writable database service can be read-only; any other document,
        // including one with no database, counts as editable.
        if (!(database instanceof WritableDatabaseService)) {
            return false;
        }
        WritableDatabaseService wds = (WritableDatabaseService) database;
        if (wds.canEditDocuments() && !wds.isReadOnly()) {
            return false;
        }
        // When the service cannot edit, a non-root service is read-only outright and the root only
        // for documents it holds; lookup errors count as read-only.
        boolean isDatabaseRoot = wds.getDatabaseRoot() == wds;
        try {
            return !isDatabaseRoot || wds.getDocumentLocation(getURN()) != null;
        } catch (DatabaseServiceException e) {
            return true;
        }
    }

    public DocumentType getDocumentType() {
        return DocumentTypeLookup.forDocument(this);
    }
    
    public Object getFieldValueInternal(String fieldName) {
        // Computed fields come first: created, database location, name, URN, summary and unread
        // are not read from the stored maps directly. A database location with no database falls
        // through to the stored values.
        if (fieldName.equals(DocumentField.CREATED_FIELD.getCode())) {
            return getCreatedValue();
        }

        if (fieldName.equals(DocumentField.DATABASE_LOCATION_FIELD.getCode())) {
            DatabaseService db = getDatabase();
            if (db instanceof WritableDatabaseService) {
                return ((WritableDatabaseService) db).getFullPath();
            } else if (db != null) {
                return db.getDescription();
            }
        }

        if (fieldName.equals(DocumentField.NAME_FIELD.getCode())) {
            return getName();
        }

        if (fieldName.equals(DocumentField.URN_FIELD.getCode())) {
            return getUrnString();
        }

        if (fieldName.equals(SUMMARY_CACHE_FIELD) || fieldName.equals(SUMMARY_FIELD.getCode())) {
            return getSummary();
        }

        if (fieldName.equals(DocumentField.UNREAD_FIELD.getCode())) {
            return isUnread();
        }

        synchronized(lock) {
            //"override" value takes precedence, then notes, then normal, then hidden
            Object overridden = getHiddenValue(OVERRIDE_PREFIX + fieldName);
            if (overridden != null) {
                return overridden;
            }
            // get the note fields if it looks as though we should
            Object noteValue = getNoteFieldValue(fieldName);
            if(noteValue != null) {
                return noteValue;
            }
            Object userValue = fieldValues.get(fieldName);
            if (userValue != null) {
                return userValue;
            }
            Object hiddenValue = getHiddenValue(fieldName);
            if (hiddenValue != null) {
                return hiddenValue;
            }
        }
        return null;
    }

    private Object getHiddenValue(String fieldName) {
        synchronized(lock) {
            Object value = hiddenFieldValues.get(fieldName);
            // Sequence counts on lists and alignments default to 0 instead of null.
            if (value == null && isSequenceContainer()) {
                if (DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode().equals(fieldName)
                        || DocumentField.PROTEIN_SEQUENCE_COUNT.getCode().equals(fieldName)
                        || DocumentField.SEQUENCE_COUNT.getCode().equals(fieldName)) {
                    value = 0;
                }
            }
            return value;
        }
    }

    private boolean isSequenceContainer() {
        Class<? extends PluginDocument> aClass = getDocumentClass();
        return SequenceListDocument.class.isAssignableFrom(aClass) || SequenceAlignmentDocument.class.isAssignableFrom(aClass);
    }

    private void putFieldValue(String key, Object field) {
        // Strings longer than MAX_STRING_LENGTH are cut, e.g. 620 characters keep the first 500;
        // null removes the key.
        if(field instanceof String) {
            String s = (String) field;
            if(s.length() > MAX_STRING_LENGTH) {
                field = s.substring(0, MAX_STRING_LENGTH);
            }
        }

        synchronized(lock) {
            if(field == null) {
                fieldValues.remove(key);
            }
            else {
                fieldValues.put(key, field);
            }
        }
    }


    public String getStringFieldValue(String key) {
        return (String) (getFieldValue(key));
    }

    Object getLock() {
        // Same object as getFieldLock, handed out so package classes can synchronise with this
        // instance's field maps.
        return lock;
    }

    /**
     * The lock that guards the field values; the same as {@link #getLock()}.
     */
    Object getFieldLock() {
        return lock;
    }

    /**
     * @return the whole string value of the field; values are stored whole, so this is {@link #getStringFieldValue(String)}
     */
    public String getFullStringField(String key) {
        return getStringFieldValue(key);
    }

    private void putValue(String key, Object value, boolean saveChanges, boolean incrementVersion, boolean allowChangesToDocumentsFromFutureVersions) {
        // The URN field is refused: ignored silently in release builds and an
        // IllegalArgumentException otherwise.
        if(DocumentField.URN_FIELD.getCode().equals(key)) {
            if(AppBuild.isReleaseBuild()) {
                return;
            }
            throw new IllegalArgumentException("Shouldn't be able to set URN field");
        }
        synchronized(lock) {
            if(value == null) {
                hiddenFieldValues.remove(key);
            }
            else {
                hiddenFieldValues.put(key, value);
            }
        }
        // The allowChangesToDocumentsFromFutureVersions flag is passed to saveChanges as its
        // fromUser argument, so false only notifies listeners; incrementVersion decides the
        // revision bump.
        if (saveChanges) {
            saveChanges(false, allowChangesToDocumentsFromFutureVersions, incrementVersion);
        }
    }

    private void putHiddenValue(String key, Object value) {
        // Hidden updates neither save nor notify listeners.
        putValue(key, value, false, false, false);
    }

    public void setHiddenFieldValue(DocumentField field, Object value) {
        // A value must be an instance of the field's declared type; e.g. a String for a Date field
        // is rejected, while null clears the field.
        if (value != null && !field.getValueType().isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException("Type of field does not match class of value");
        }

        putHiddenValue(field.getCode(), value);
    }

    public void setSummary(String summary) {
        // Stored as an override without saving; the caller saves.
        putHiddenValue(OVERRIDE_PREFIX + SUMMARY_KEY, summary);
    }

    public void setName(String name) {
        // Stored as an override without saving; getName returns it before the cached plugin name.
        putHiddenValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode(), name);
    }

    private void removeHiddenValue(String key) {
        synchronized(lock) {
            hiddenFieldValues.remove(key);
        }
    }

    public String toString() {
        // Serialises the whole annotated document and pretty-prints it, so it is costly; compareTo
        // calls it on both objects.
        Element element = DocumentSerializer.documentToXml(this);
        Document doc = new Document(element);
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getPrettyFormat());
        return outputter.outputString(doc);
    }

    public int compareTo(Object o) {
        // Orders by serialised text, so the first differing character of the XML decides.
        return this.toString().compareTo(o.toString());
    }
    
    public final void getFilterStrings(List baseList) {
        List<String> list = baseList;
        // Glazed Lists filter text: the string form of every non-null extended displayable value
        // is added.
        for(DocumentField field : getExtendedDisplayableFields()) {
            Object value = getFieldValueInternal(field.getCode());
            if(value == null) {
                continue;
            }
            list.add(value.toString());
        }
    }

    private Object getSelf() {
        return this;
    }
    
    public void setFieldValue(DocumentField field, Object aValue) {
        // Neither saves nor pre-approves changes to future-format documents.
        setFieldValueInternal(field, aValue, false, false);
    }

    private void setFieldValueInternal(DocumentField field, Object aValue, boolean saveChanges, boolean allowChangesToDocumentsFromFutureVersions) {
        // canModify may show a read-only warning or ask for confirmation; a refusal drops the
        // change.
        if(!canModify(allowChangesToDocumentsFromFutureVersions)) {
            return;
        }
        if(DocumentField.URN_FIELD.equals(field)) {
            if(AppBuild.isReleaseBuild()) {
                return;
            }
            throw new IllegalArgumentException("Shouldn't be able to set URN field");
        }



        // Topology is set on the plugin document for editable sequences, then saved; alignments
        // refuse with a message. Without a loadable document the value falls through to the
        // generic path below.
        if (aValue != null && field.equals(DocumentField.TOPOLOGY_FIELD)) {
            if(EditableSequenceDocument.class.isAssignableFrom(getDocumentClass())) {
                PluginDocument document = getDocumentOrNull();
                if(document != null) {
                    ((EditableSequenceDocument)document).setCircular("circular".equals(aValue));
                    // Stored values are removed so the plugin document's own topology shows.
                    removeHiddenValue(DocumentField.TOPOLOGY_FIELD.getCode());
                    removeHiddenValue(OVERRIDE_PREFIX + DocumentField.TOPOLOGY_FIELD.getCode());
                    saveDocument();
                    return;
                }
            }
            else if(!SequenceDocument.class.isAssignableFrom(getDocumentClass()) && SequenceAlignmentDocument.class.isAssignableFrom(getDocumentClass())) {
                // topology can't be changed on alignments
                CallSoon.add(topologyMessageAction, 100, true);
                return;
            }
        }
        // Unread goes to the hidden flag; an unchanged value does nothing and a null value means
        // read.
        if (field.getCode().equals(DocumentField.UNREAD_FIELD.getCode())) {
            boolean unread = aValue != null && (Boolean) aValue;
            if (isUnread() == unread) {
                return;
            }
            putValue(DocumentField.UNREAD_FIELD.getCode(), unread, saveChanges, false,
                    !isReadOnly() && !isFormatExtendedInFutureVersion());
            return;
        }

        // Codes that name a note field are written into the notes rather than the maps.
        if(findNoteType(field.getCode()) != null) {
            setNoteFieldValue(field.getCode(), aValue);
        }
        else {
            Field field1 = new Field(field);
            synchronized (lock) {
                // A field new to this document is registered globally if unknown, added to the
                // class's known fields and to this document's list.
                if (!displayableFields.contains(field1)) {
                    if(DisplayableFieldsManager.getField(field.getCode()) == null) {
                        DisplayableFieldsManager.registerField(new Field(field));
                    }
                    DisplayableFieldsManager.addDisplayableFields(documentClass, Collections.singletonList(new Field(field)));
                    displayableFields.add(field1);
                }
            }

            String key = OVERRIDE_PREFIX + field.getCode();
            // Hack to ensure that null is set to empty string
            if (aValue == null && (field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) || field.getCode().equals(DocumentField.NAME_FIELD.getCode()))) {
                // Clearing name or description stores an empty override, so the cleared value
                // masks the plugin-derived one instead of falling back to it.
                aValue = "";
            }
            // Other null values remove the override, revealing the underlying value.
            if (aValue == null) {
                removeHiddenValue(key);
            } else {
                putHiddenValue(key, aValue);
            }
        }
        if (saveChanges) {
            // Saved as a user change with revision bump and history entry.
            saveChanges(false, true, true);
        }
    }

    public void addWeakReferenceDocumentListener(DocumentListener documentListener) {
        // Held weakly; a listener not referenced elsewhere can be collected.
        documentListeners.add(documentListener);
    }

    public void removeWeakReferenceDocumentListener(DocumentListener documentListener) {
        documentListeners.remove(documentListener);
    }

    private void saveChanges(boolean fromPluginDocument, boolean fromUser, boolean computeHash) {
        // computeHash also decides whether a history entry is added, and changes to future-format
        // documents are never pre-approved.
        saveInternal(fromPluginDocument, fromUser, computeHash, computeHash, ProgressListener.EMPTY, false);
    }

    /**
     * @param fromPluginDocument true if the PluginDocument implementation is changing in any way
     * @param fromUser true if the change should be saved to the database
     * @param computeHash if true the revision number is incremented
     * @param addHistoryEntry if true and document history is enabled then a history entry is added
     * @param progressListener controls how the generation progress proceeds
     * @param allowChangesToDocumentsFromFutureVersions allows saving documents whose format was extended in a newer version
     * @return true if save was successful, false if it failed or was canceled
     */
    private boolean saveInternal(boolean fromPluginDocument, boolean fromUser, boolean computeHash, boolean addHistoryEntry, ProgressListener progressListener, boolean allowChangesToDocumentsFromFutureVersions) {
        if (fromUser) {
            // User saves are refused for read-only documents or unconfirmed future formats, and
            // future or dummy documents show a message instead.
            if (!canModify(allowChangesToDocumentsFromFutureVersions)) {
                return false;
            }

            if (isFutureOrDummy()) {
                CallSoon.add(readOnlyMessageAction, 250, true);
                return false;
            }
        }
        if (fromUser) {
            if (fromPluginDocument) {
                // Validation runs only when the plugin document itself changed; a problem is shown
                // but does not stop the save.
                checkValidity();
            }

            if (computeHash) {
                // Revisions are bumped before saving, so the saved XML carries the new numbers.
                revisionNumber++;
            } else {
                ActivityLog.fine("Not incrementing revision number for " + getName() + " when saving");
            }
            if (fromPluginDocument) {
                pluginRevisionNumber++;
            }
            if (!saveDocumentInBackground(fromPluginDocument, addHistoryEntry, progressListener, allowChangesToDocumentsFromFutureVersions)) return false;
            if (progressListener.isCanceled()) return false;
        }
        // Listeners hear about every successful call, including internal ones that saved nothing,
        // such as adjustLock and documentChanged.
        List<DocumentListener> documentListenerList = documentListeners.toList();
        for (DocumentListener documentListener : documentListenerList) {
            documentListener.documentChanged(this, computeHash);
        }
        return true;
    }

    private void checkValidity() {
        // Clearing the cache forces confirmDocumentValid to load and check again.
        validationDone = false;
        final String validationMessage = confirmDocumentValid();
        if(validationMessage != null) {
            final String message =
                "The document called '"+getName()+"' is invalid. " +
                "Please report this bug to us by selecting 'Report Bug' from the help menu and tick the option to attach the document to your bug report. " +
                "Please also describe what you did to cause the error. Error message: "+validationMessage;
            // The message is shown later on the Swing event thread while the save continues.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog(message, "Invalid Document");
                }
            });
        }
    }

    public String confirmDocumentValid() {
        try {
            // Returns the cached result until checkValidity clears it; a load failure is returned
            // as a message and not cached.
            if(validationDone) {
                return validationMessage;
            }
            PluginDocument doc = getOrLoadDocument(false, ProgressListener.EMPTY, DocumentOperationException.class);
            validationDone = true;
            validationMessage = DocumentFieldUtilities.validateDocument(doc);
            return validationMessage;
        } catch (DocumentOperationException e) {
            return "Can't load document :" + e.getMessage();
        }
    }

    private boolean isFutureOrDummy() {
        return isFutureVersion() || isDummy();
    }

    public boolean isFutureVersion() {
        // A future-version document is one whose XML required a newer major version than the
        // running one.
        return documentClass == DocumentFromFutureVersion.class;
    }

    private boolean isDummy() {
        return documentClass == DummyDocument.class;
    }

    private boolean saveDocumentInBackground(final boolean fromPluginDocument, final boolean addHistoryEntry, final ProgressListener progressListener, final boolean allowChangesToDocumentsFromFutureVersions) {
        // The result is read as soon as DelayDialog.executeTask returns, so this relies on the
        // task having finished by then.
        final AtomicBoolean saved = new AtomicBoolean(false);
        DelayDialog.executeTask(null, "Saving ...", new Runnable() {
            public void run() {
                saved.set(saveToPersistentStorage(fromPluginDocument, allowChangesToDocumentsFromFutureVersions, progressListener));
                if(!saved.get()) {
                    return;
                }
                // History gets a "Saved" entry only when history is enabled, the caller asked and
                // the document is in the local database.
                if (!addHistoryEntry || !Utils.isDocumentHistoryEnabled() || !isInLocalDatabase()) {
                    //do nothing
                }
                else try {
                    DocumentHistoryEntryImplementation entry = new DocumentHistoryEntryImplementation("Saved");
                    entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                    getDocumentHistory().addHistoryEntry(entry);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(!AppBuild.isReleaseBuild()) {
                        Dialogs.showMessageDialog("Failed to load history for adding auto-generated entry for document save");
                    }
                }
                // Any loaded history is saved after every successful save, whether or not an entry
                // was added.
                if(documentHistory != null) {
                    documentHistory.save();
                }
            }
        });
        return saved.get();
    }

    private boolean saveToPersistentStorage(boolean fromPluginDocument, boolean allowChangesToDocumentsFromFutureVersions, ProgressListener progressListener) {
        if (isFutureOrDummy()) {
            // Placeholder documents carry XML this version cannot write, so saving them is an
            // error.
            throw new IllegalStateException("Should not have called saveToPersistentStorage on future version documents");
        }
        boolean failed = false;
        // Only writable database services persist; for other documents the save still counts as
        // successful.
        if (database instanceof WritableDatabaseService) {
            WritableDatabaseService wds = (WritableDatabaseService) database;
            try {
                if(!canModify(allowChangesToDocumentsFromFutureVersions)) {
                    failed = true;
                }
                else {
                    // Note types are recorded against the target database before the document is
                    // written.
                    NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(this, wds.getDatabaseRoot());
                    if(progressListener.isCanceled()) {
                        return false;
                    }
                    // The second argument is true when the plugin document did not change.
                    wds.saveDocument(this, !fromPluginDocument, progressListener);
                    if(progressListener.isCanceled()) {
                        return false;
                    }
                }
            } catch (DatabaseServiceException e) {
                failed = true;
                // Errors are shown unless the user cancelled.
                if (!progressListener.isCanceled() && database != null) {
                    if(TestGeneious.isRunningTest()) {
                        ActivityLog.warning("Failed to save document: " + e.getMessage());
                        e.printStackTrace();
                    }
                    ErrorUtilities.displayExceptionMessage("Failed to save document", e);
                }
            }
        }
        if (!failed) {
            // storedXml is refreshed only after success, recording the running version as the last
            // to modify the document.
            storedXml = toXMLExcludingInternalPluginDocument(); //this ensures that the last Geneious Version that modified the document is saved
        }
        return !failed;
    }

    private boolean canModify(boolean allowModificationsForDocumentsFromFutureVersions) {
        // Read-only documents fail with a warning; documents whose format was extended in a newer
        // version need confirmation unless the caller pre-approved.
        if(isReadOnly()) {
            showReadOnlyWarning();
            return false;
        }
        boolean changedFormatInFutureVersion = isFormatExtendedInFutureVersion();
        if(!allowModificationsForDocumentsFromFutureVersions) {
            if(changedFormatInFutureVersion) {
                return SaveConfirmation.confirm("continue saving changes");
            }
        }
        return true;
    }

    static void setTestSaveAllowed(boolean testSaveAllowed) {
        // Only tests may change the confirmation answer.
        if(!TestGeneious.isRunningTest()) {
            throw new IllegalStateException("This method should only be called during tests");
        }
        SaveConfirmation.testSaveAllowed = testSaveAllowed;
    }

    private void showReadOnlyWarning() {
        // No dialog while running tests
        if(TestGeneious.isRunningTest()) {
            return;
        }
        String databaseName = getDatabase()!=null ? getDatabase().getFullPath() : "Unknown";

        String message =
                "<strong>Can't save '" + getName()+"'</strong>.\n\n"+
                "'" + databaseName + "' is a read only folder.  " +
                "To edit a document, you must first copy it to a writable folder such as one in your local database.";

        // At most one dialog per second: the timestamp is taken before and again after the dialog,
        // so the window starts when a blocking dialog closes.
        if (SystemUtilities.milliTime() > lastErrorDialogTime + 1000) {
            lastErrorDialogTime = SystemUtilities.milliTime();
            Dialogs.showMessageDialog(message,"Can\u2019t Save Document");
            lastErrorDialogTime = SystemUtilities.milliTime();
        }
    }

    private static long lastErrorDialogTime = 0;

    public static void bumpBuildSuffix() {
        // Each call appends one "a", e.g. "11" becomes "11a" and the version string "1.3-11a";
        // loadFromXml treats documents whose version attribute differs as needing an upgrade.
        buildSuffix += "a";
    }

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public int getInternalPluginDocumentRevisionNumber() {
        return pluginRevisionNumber;
    }

    public void setSourceService(DatabaseService sourceService) {
        SummaryDocumentUtilities.setSourceService(this, sourceService);
    }

    private static String buildSuffix = "11";

    public static String getVersionString() {
        // Written as the version attribute; a loaded document with a different value is upgraded
        // and re-saved.
        return "1.3-"+ buildSuffix;
    }

    public final Element toXMLInternal(boolean includeInternalPluginDocument) {
        // Targets the running major version.
        return buildXml(Geneious.getMajorVersion(), includeInternalPluginDocument, null);
    }

    private void removeHiddenFieldFromXml(Element element, String urnKey) {
        // Rewrites the XML's hidden child for this key with the current in-memory value, or
        // removes it when the value is null.
        Object urn = getHiddenValue(urnKey);
        updateHiddenField(element, urnKey, urn);
    }

    public static void updateHiddenField(Element element, String urnKey, Object urn) {
        // Only an existing child is replaced; a key absent from the XML is not added, and a
        // missing hidden-fields element leaves the XML unchanged.
        Element hiddenFields = element.getChild(HIDDEN_FIELDS_ELEMENT);
        if(hiddenFields != null) {
            if(urn == null) {
                hiddenFields.removeChild(urnKey);
            }
            else if(hiddenFields.getChild(urnKey) != null) {
                hiddenFields.removeChild(urnKey);
                hiddenFields.addContent(DocumentSerializer.fieldToXml(Geneious.getMajorVersion(), urnKey, null, urn, false));
            }
        }
    }

    private String getVersionSupportString(VersionSupportType versionSupportType) {
        String versionString;
        if(versionSupportType == VersionSupportType.OldestVersionSerializableTo) {
            versionString = oldestSerializableVersion;
        }
        else if(versionSupportType == VersionSupportType.FormatLastExtended) {
            versionString = formatLastExtendedVersion;
        }
        else if(versionSupportType == VersionSupportType.FormatLastChanged) {
            versionString = formatLastChangedVersion;
        }
        else {
            throw new IllegalArgumentException("Invalid versionSupportType="+versionSupportType);
        }
        // Unset strings, as after loading XML without the attributes, read as the 6.0 major
        // version.
        if(versionString == null) {
            versionString = Geneious.MajorVersion.Version6_0.toString();
        }
        return versionString;
    }

    private void setVersionSupportString(VersionSupportType versionSupportType, String versionString) {
        if(versionSupportType == VersionSupportType.OldestVersionSerializableTo) {
            oldestSerializableVersion = versionString;
        }
        else if(versionSupportType == VersionSupportType.FormatLastExtended) {
            formatLastExtendedVersion = versionString;
        }
        else if(versionSupportType == VersionSupportType.FormatLastChanged) {
            formatLastChangedVersion = versionString;
        }
        else {
            throw new IllegalArgumentException("Invalid versionSupportType="+versionSupportType);
        }
    }

    private static String getVersionAttributeName(VersionSupportType versionSupportType) {
        if(versionSupportType == VersionSupportType.OldestVersionSerializableTo) {
            return "PluginDocument_OldestVersionSerializableTo";
        }
        else if(versionSupportType == VersionSupportType.FormatLastExtended) {
            return "PluginDocument_FormatLastExtended";
        }
        else if(versionSupportType == VersionSupportType.FormatLastChanged) {
            return "PluginDocument_FormatLastChanged";
        }
        throw new IllegalArgumentException("Invalid versionSupportType="+versionSupportType);
    }
    
    private String formatLastExtendedVersion;
    private String formatLastChangedVersion;

    private String oldestSerializableVersion;

    public Geneious.MajorVersion getVersionSupport(VersionSupportType versionSupportType) {
        Geneious.MajorVersion maxVersion;
        // For FormatLastChanged and FormatLastExtended, the version the stored values require (at
        // least 6.0) is combined with the recorded string by taking the later; an unrecognised
        // recorded string gives the running major version.
        Geneious.MajorVersion oldestRequiredVersion = Geneious.MajorVersion.Version6_0;
        synchronized(lock) {
            // The oldest serialisable version cannot be worked out from the values, so only the
            // recorded string, adjusted by LegacyFormatConverter for the class, counts.
            if(versionSupportType == VersionSupportType.OldestVersionSerializableTo) {
                //we really can't do anything about this, only newer versions can tell us
                maxVersion = Geneious.MajorVersion.Version6_0;
            }
            else {
                List<Field> nonStandardDisplayableFields = getNonStandardDisplayableFields();
                maxVersion = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{oldestRequiredVersion, DocumentSerializer.getRequiredVersion(versionSupportType, hiddenFieldValues, fieldValues, notes, nonStandardDisplayableFields)});
            }
        }
        Geneious.MajorVersion maxVersionSupportedSoFar = Geneious.MajorVersion.forVersion(getVersionSupportString(versionSupportType));
        if(versionSupportType == VersionSupportType.OldestVersionSerializableTo) {
            Geneious.MajorVersion oldestVersionSerializableToUsingLegacyFormatConverter =
                LegacyFormatConverter.versionFor(maxVersionSupportedSoFar, getDocumentClass());

            maxVersionSupportedSoFar = oldestVersionSerializableToUsingLegacyFormatConverter;
        }
        Geneious.MajorVersion combinedMaxVersion;
        if(maxVersionSupportedSoFar != null) {
            combinedMaxVersion = Geneious.MajorVersion.max(new Geneious.MajorVersion[]{maxVersion, maxVersionSupportedSoFar});
        }
        else {
            combinedMaxVersion = Geneious.getMajorVersion();
        }
        return combinedMaxVersion;
    }

    public Element toXML(Geneious.MajorVersion toVersion, ProgressListener progress) {
        try {
            // Excludes displayable-field definitions but nests the plugin XML under the
            // original-element child.
            return buildXmlWithPlugin(toVersion, progress, false);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);  
        }
    }

    private Element buildXml(Geneious.MajorVersion toVersion, boolean includeInternalPluginDocument, String overrideClassName) {
        // Placeholder documents write back a clone of the stored XML so content this version
        // cannot read survives; only the reference fields are refreshed from memory so reference
        // edits persist.
        if(isFutureOrDummy()) {
            Element clone = (Element) storedXml.clone();
            if (overrideClassName != null) {
                setClassAttribute(clone, overrideClassName);
            }
            synchronized(lock) {
                removeHiddenFieldFromXml(clone, REFERENCED_DOCUMENTS_KEY);
                removeHiddenFieldFromXml(clone, STRONG_REFERENCES_FIELD);
                removeHiddenFieldFromXml(clone, WEAK_REFERENCES_FIELD);
                removeHiddenFieldFromXml(clone, DESCENDANT_RECORDS_FIELD);
                removeHiddenFieldFromXml(clone, PARENT_RECORD_FIELD);
            }
            // Index checks run on the in-memory lists without clearing.
            repairReferenceIndices(false);
            //the clone keeps the format of the stored XML
            return clone;
        }
        repairReferenceIndices(false);
        String documentClassName = overrideClassName == null ? documentClass.getName() : overrideClassName;
        Element element = new Element("document");

        if (documentClass != null) {
            setClassAttribute(element, documentClassName);
            element.setAttribute("version", getVersionString());
            element.setAttribute("revisionNumber", "" + getRevisionNumber());
            if(getInternalPluginDocumentRevisionNumber() > 0) {
                element.setAttribute("pluginDocumentRevisionNumber", ""+getInternalPluginDocumentRevisionNumber());
            }
            element.setAttribute(GENEIOUS_VERSION_KEY, AppBuild.getVersion());
            // The minimum-version attribute is the format-last-changed version capped at the
            // target, so a target older than the format's requirement writes the target.
            Geneious.MajorVersion geneiousVersionMinimum = getVersionSupport(VersionSupportType.FormatLastChanged);
            geneiousVersionMinimum = Geneious.MajorVersion.min(new Geneious.MajorVersion[]{geneiousVersionMinimum, toVersion});
            element.setAttribute(GENEIOUS_VERSION_MINIMUM_KEY, geneiousVersionMinimum.toString());
        }
        else {
            assert false : "old-style document not supported";
            setClassAttribute(element, getClass().getName());
        }

        synchronized(lock) {
            // Hidden values use STANDARD_FIELDS for types, ordinary values none; empty sections
            // give null and are left out.
            Element hiddenFields = DocumentSerializer.fieldsToXml(toVersion, HIDDEN_FIELDS_ELEMENT, STANDARD_FIELDS, hiddenFieldValues, false);
            if (hiddenFields != null) {
                element.addContent(hiddenFields);
            }

            Element fields = DocumentSerializer.fieldsToXml(toVersion, "fields", (List<Field>) null, fieldValues, false);
            if (fields != null) {
                element.addContent(fields);
            }

            Element notesElement = XMLSerializerImplementation.listToXML(toVersion, NOTES_FIELD, "note", notes);
            if (notesElement != null) {
                element.addContent(notesElement);
            }

            // Definitions of non-standard displayable fields with values are written only when the
            // caller includes internals.
            if(includeInternalPluginDocument) {
                List<Field> nonstandardDisplayableFields = getNonStandardDisplayableFields();
                if(!nonstandardDisplayableFields.isEmpty()) {
                    Element displayableFieldsElement = DocumentSerializer.displayableFieldsToXml(toVersion, "displayableFields", nonstandardDisplayableFields);
                    if(displayableFieldsElement != null) {
                        element.addContent(displayableFieldsElement);
                    }
                }
            }



            // All three version-support attributes are always written, with unset ones as 6.0.
            for(VersionSupportType versionSupportType : VersionSupportType.values()) {
                String versionSupportString = getVersionSupportString(versionSupportType);
                element.setAttribute(getVersionAttributeName(versionSupportType), versionSupportString);
            }
        }
        return element;
    }

    private void setClassAttribute(Element element, String documentClassName) {
        element.setAttribute("class", documentClassName);
    }

    List<Field> getNonStandardDisplayableFields() {
        // get the non-standard displayable fields that have a value
        List<Field> nonstandardFieldsToStore = new ArrayList<Field>();
        // Returns displayable fields the class does not define as standard and that currently have
        // a non-null value, the only ones buildXml needs to describe.
        if(displayableFields != null) {
            List<Field> standardFields = DisplayableFieldsManager.getStandardDisplayableFields(documentClass);
            for(Field displayableField : displayableFields) {
                if(Field.getField(standardFields, displayableField.getCode()) == null) {
                    Object fieldValue = getFieldValue(displayableField.getCode());
                    if(fieldValue != null) {
                        nonstandardFieldsToStore.add(displayableField);
                    }
                }
            }
        }
        return nonstandardFieldsToStore;
    }

    /**
     * @return the geneious version, or the first version "3.5.2" if unknown
     */
    public String getGeneiousVersion() {
        // With nothing stored, the running build's version is reported.
        if(storedXml == null) {
            return AppBuild.getVersion();
        }
        String version = storedXml.getAttributeValue(GENEIOUS_VERSION_KEY);
        if(version == null || version.length() <= 0) {
            return "3.5.2";
        }
        return version;
    }

    private void loadFromXml(Element element, ElementProvider elementProvider, URN overrideUrn) throws XMLSerializationException {
        // Integer used as a flag: non-zero means the version attribute differs and the document is
        // upgraded and re-saved after loading.
        int needToUpdateVersion=0;
        synchronized (lock) {
            // The provider is set first so later steps in this method can load plugin XML from it.
            this.elementProvider = elementProvider;
            boolean future = false;
            String geneiousVersion = element.getAttributeValue(GENEIOUS_VERSION_MINIMUM_KEY);
            // A minimum-version attribute that is unrecognised or newer than the running major
            // version marks the document as from the future.
            if(geneiousVersion != null && geneiousVersion.length() > 0) {
                Geneious.MajorVersion geneiousVersionMajor = Geneious.MajorVersion.forVersion(geneiousVersion);
                if(geneiousVersionMajor == null || geneiousVersionMajor.compareTo(Geneious.getMajorVersion()) > 0) {
                    future = true;
                }
            }
            // The caller's element is kept, not copied, except when the URN is overridden below.
            this.storedXml = element;
            String className = element.getAttributeValue("class");
            if (className == null) {
                throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
            }
            this.documentClassName = DocumentSerializer.getNewName(className);
            // A class name that getNewName maps to null loads as DummyDocument.
            if(documentClassName == null) {
                documentClassName = DummyDocument.class.getName();
            }
            if (future) {
                this.documentClass = DocumentFromFutureVersion.class;
            } else {

                try {
                    this.documentClass = DocumentSerializer.forName(documentClassName);
                }
                catch (ClassNotFoundException ex) {
                    // Missing classes load as DummyDocument, so the document still lists and keeps
                    // its XML.
                    boolean hasNotPrintedException = missingClassNames.add(documentClassName);
                    if (hasNotPrintedException) {
                        ActivityLog.warning("Can't find class " + documentClassName);
                    } else {
                        ActivityLog.fine("Can't find class " + documentClassName);
                    }
                    this.documentClass = DummyDocument.class;
                }
            }

            String version = element.getAttributeValue("version");

            if (version != null) {
                // A different or absent version attribute triggers an upgrade, except that a
                // differing version on a placeholder does not.
                if (!(version.equals(getVersionString()) || isFutureOrDummy())) {
                    needToUpdateVersion = 1;
                }
            }
            else {
                needToUpdateVersion = 1;
            }

            String revisionNumber = element.getAttributeValue("revisionNumber");
            if (revisionNumber != null) {
                try {
                    // An unparseable revision number is printed and the previous value kept.
                    this.revisionNumber = Integer.parseInt(revisionNumber);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            String internalRevisionNumber = element.getAttributeValue("pluginDocumentRevisionNumber");
            if(internalRevisionNumber != null) {
                try {
                    this.pluginRevisionNumber = Integer.parseInt(internalRevisionNumber);
                }
                catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            else {
                // Unlike revisionNumber, the plugin revision resets to 0 when the attribute is
                // absent.
                pluginRevisionNumber = 0;
            }

            notes = Collections.emptyList();
            Element notesElement = element.getChild(NOTES_FIELD);
            try {
                // A note loading failure is shown and leaves an empty list rather than failing the
                // whole load.
                notes = XMLSerializerImplementation.listFromXML(notesElement, Note.class);
                if(notes.isEmpty()) {
                    notes = Collections.emptyList();    
                }
            } catch (XMLSerializationException e) {
                e.printStackTrace();
                ErrorUtilities.displayExceptionMessage("failed to load notes", e);
            }

            for(VersionSupportType versionSupportType : VersionSupportType.values()) {
                // Missing attributes store null, which reads back as the 6.0 major version.
                setVersionSupportString(versionSupportType, element.getAttributeValue(getVersionAttributeName(versionSupportType)));
            }
            // When the document is copied under a new URN, a FormatLastExtended newer than the
            // running version is clamped, letting the copy be saved here.
            if(overrideUrn != null && isFormatExtendedInFutureVersion()) {
                setVersionSupportString(VersionSupportType.FormatLastExtended, Geneious.getMajorVersion().toString());
            }

            // Hidden values are replaced wholesale by those in the element.
            hiddenFieldValues.clear();
            Element hiddenFieldsElement = element.getChild(HIDDEN_FIELDS_ELEMENT);
            if (hiddenFieldsElement != null) {
                DocumentSerializer.fieldsFromElement(hiddenFieldsElement, STANDARD_FIELDS, hiddenFieldValues);
                // Legacy annotations in hidden fields replace the notes read above.
                Object annotations = hiddenFieldValues.get(ANNOTATIONS_FIELD);
                if(annotations != null) {
                    notes = (List<Note>) annotations;
                    if(notes.isEmpty()) {
                        notes = Collections.emptyList();    
                    }
                    hiddenFieldValues.remove(ANNOTATIONS_FIELD);
                }
            }

            fieldValues.clear();
            Element fieldsElement = element.getChild("fields");
            if (fieldsElement != null) {
                // Name and created are dropped from ordinary values; they are served from hidden
                // caches and overrides.
                DocumentSerializer.fieldsFromElement(fieldsElement, null, fieldValues);
                if (documentClass != null) {
                    fieldValues.remove("name");
                    fieldValues.remove("created");
                }
            }

            // Displayable definitions from XML seed the list, without the first name or created
            // definition found.
            displayableFields.clear();
            Element displayableFieldsElement = element.getChild("displayableFields");
            if (displayableFieldsElement != null) {
                displayableFields = DocumentSerializer.fieldDefinitionsFromElement(displayableFieldsElement);
                if (documentClass != null) {
                    List<Field> origins = new ArrayList<Field>();
                    for (Field displayableField : displayableFields) {
                        String code = displayableField.getCode();
                        if (code.equals("name") || code.equals("created")) {
                            origins.add(displayableField);
                            break;
                        }
                    }
                    displayableFields.removeAll(origins);
                }
            }
            // The class's known displayable fields are merged in, using the summarised class for
            // generated summaries.
            if(documentClass.equals(GeneratedSummaryDocument.class)) {
                displayableFields = new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(getInnermostDocumentClass(), displayableFields));
            }
            else {
                displayableFields = new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(documentClass, displayableFields));
            }

            syncDisplayableFields();

            // On the summary constructor path, field values are pushed onto the unsaved plugin
            // instance.
            if(unsavedDocument instanceof AbstractPluginDocument) {
                AbstractPluginDocument document = (AbstractPluginDocument) unsavedDocument;
                for (String code : fieldValues.keySet()) {
                    document.setFieldValue(code, fieldValues.get(code));
                }
            }

            if (getURN() == null) {
                throwForDocumentClass("after loading document, cached URN is null");
            }

            // In release builds, bad indices on documents last written before 6.0.0 are cleared
            // silently here; otherwise they throw.
            repairReferenceIndices(true);
            // Legacy documents with neither strong nor weak index lists get every reference marked
            // strong.
            ensureReferenceTypes();

            if (needToUpdateVersion != 0) {
                // The upgrade reloads the plugin document and reapplies it, refreshing fields and
                // version support.
                upgradeVersion();
            }


            if (overrideUrn != null) {
                // A summary URN copied under a non-summary URN gets a fresh summary URN instead:
                // ".summary" is appended to the stored URN until unused, e.g. X.summary tries
                // X.summary.summary, then X.summary.summary.summary.
                if (getUrnString().endsWith(".summary") && !overrideUrn.toString().endsWith(".summary")) {
                    overrideUrn = getSummaryUrn(getURN());
                    while (DocumentUtilities.getDocumentByURN(overrideUrn) != null) {
                        overrideUrn = getSummaryUrn(overrideUrn);
                    }
                }
                setUrn(overrideUrn);

                // Cloned before rewriting so the caller's element keeps its URN.
                storedXml = (Element) storedXml.clone();
                updateUrnInXml(storedXml, overrideUrn);

            } else {
                // Without an override the loaded URN is registered here; setUrn above registers
                // otherwise.
                DocumentIndex.register(this);
            }

            // History is reloaded lazily through getDocumentHistory.
            documentHistory = null;
        }
        // The upgrade save runs outside the lock; without a database it waits until setDatabase
        // assigns a writable one.
        if(needToUpdateVersion != 0) {
            if(database==null) {
                pendingDatabaseSave = true;
            }
            else {
                saveDocumentInBackground(false, false, ProgressListener.EMPTY, false);
            }
        }

        // Marks as validated, so a freshly loaded document is not loaded just to check validity.
        validationDone = true;

        // Second check after the upgrade, which rebuilt the reference lists.
        repairReferenceIndices(true);
    }

    public boolean isFormatExtendedInFutureVersion() {
        // Compares version strings, so a recorded FormatLastExtended newer than the running major
        // version returns true; unset reads as 6.0.
        return VersionNumberUtilities.compare(getVersionSupportString(VersionSupportType.FormatLastExtended), Geneious.getMajorVersion().toString()) > 0;
    }

    private void ensureReferenceTypes() {
        // No references, nothing to classify.
        List<String> urns = (List<String>) getHiddenValue(REFERENCED_DOCUMENTS_KEY);
        if (urns == null || urns.isEmpty()) {
            return;
        }
        List<Integer> strongReferences = (List<Integer>) getHiddenValue(STRONG_REFERENCES_FIELD);
        List<Integer> weakReferences = (List<Integer>) getHiddenValue(WEAK_REFERENCES_FIELD);
        // Documents predating strong and weak lists get every position as strong, e.g. three
        // references become strong [0, 1, 2].
        if (strongReferences == null && weakReferences == null) {
            //upgrading: treat all references as strong
            strongReferences = new ArrayList<Integer>();

            for (int i = 0; i < urns.size(); i++) {
                strongReferences.add(i);
            }
            putHiddenValue(STRONG_REFERENCES_FIELD, strongReferences);
        }
        int strong = strongReferences != null ? strongReferences.size() : 0;
        int weak = weakReferences != null ? weakReferences.size() : 0;
        // The two counts must add up to the list size, e.g. three references with strong [0, 1]
        // and weak [2].
        assert strong + weak == urns.size();
    }

    public void upgradeVersion() {

        // A plain instance is used, not the proxy; on failure the document keeps its old fields.
        PluginDocument document = loadDocumentIfNeeded();

        if (document != null) {
            // resetDatabase false keeps URN, creation date and history.
            setDocument(document, true, false);
        } else {
            ActivityLog.warning("failed to load OriginalDocument for " + getUrnString() + " when updating version");
        }
        // Both are dropped so the upgraded instance is not served as unsaved; later plugin XML
        // comes from the source document or the provider.
        unsavedDocument = null;
        pendingXml = null;
    }


    private Element loadElement() {
        try {
            // Load failures are reported to the user and give null, which callers treat as no
            // plugin XML.
            return loadElementData(ProgressListener.EMPTY);
        } catch (DocumentLoadException e) {
            reportLoadFailure(e);
            return null;
        }
    }

    private void reportLoadFailure(DocumentLoadException e) {
        // Failures while the database is shutting down are only logged.
        if (database != null && database.hasShutdownOrStartedShuttingDown()) {
            ActivityLog.fine("Ignoring failure to load document " + getName() + " because database is shutting down");
        } else {
            ErrorUtilities.showErrorWithDetails("Failed to load document contents of " + getName(),
                    e, null, getLocationDescription(), Dialogs.DialogIcon.INFORMATION, false);
        }
    }

    private String getLocationDescription() {
        Object annotatedLocation = getTemporaryFieldValue("annotatedDocumentLocation");
        Object pluginLocation = getTemporaryFieldValue("pluginDocumentLocation");
        // Both location values must be strings, otherwise there is no description.
        if(pluginLocation instanceof String && annotatedLocation instanceof String) {
            return "Document Location: " + annotatedLocation +" and " + pluginLocation; 
        }   
        return null;
    }

    public Element getStoredXml() {
        // Without stored XML, it is built from current state without the plugin document.
        if(storedXml != null) {
            return storedXml;
        }
        return toXMLExcludingInternalPluginDocument();
    }


    public Element getPluginDocumentXml(ProgressListener progressListener) throws IOException{

        try {
            // Load failures become IOException keeping the original as cause.
            return loadElementData(progressListener);
        } catch (DocumentLoadException e) {
            IOException toThrow = new IOException(e.getMessage());
            toThrow.initCause(e);
            throw toThrow;
        }
    }

    private Element loadElementData(ProgressListener progressListener) throws DocumentLoadException {
        // Sources in order: stored serialisation failure (thrown), pendingPluginXml, pendingXml, a
        // fresh serialisation of sourceDocument, the weak element cache, then the provider.
        if(loadException != null) {
            throw new DocumentLoadException(loadException);
        }
        else if (pendingPluginXml != null) {
            return pendingPluginXml;
        }
        else if (pendingXml != null) {
            return pendingXml;
        }
        if(sourceDocument != null) {
            try {
                return XMLSerializerImplementation.invokeToXMLOnPluginDocument(Geneious.getMajorVersion(), sourceDocument, ProgressListener.EMPTY);
            }
            catch(XMLSerializationException e) {
                throw new DocumentLoadException(e);
            }
        }
        Element elementReference = getElementReference();
        if (elementReference != null) {
            return elementReference;
        }

        if (elementProvider == null) {
            throw new RuntimeException("Element provider should not be null!");
        }
        long memoryUsed = getMemorySize();
        long bufferRequired = 10;   // above this many megabytes the requirement is logged
        // The memory size in bytes is rounded up to megabytes, e.g. 15,000,000 bytes is about 14.3
        // and becomes 15; anything over 10 is logged.
        long requiredMemory = (long) Math.ceil(memoryUsed / (1024d * 1024d));
        if(requiredMemory > bufferRequired) {
            ActivityLog.debug("We require at least "+requiredMemory+" MB to load document "+getName()+" into memory.");
        }
        // The load is refused unless the requirement plus the low-memory threshold is available.
        if(
                SystemUtilities.isAvailableMemoryLessThan(requiredMemory + UtilitiesAccessor.getAvailableMemoryTooLowThreshold())       // Make sure we have our memory available + our preset threshold for emergency memory
        ) {
            String message = "Insufficient free memory to load document. Required memory = "+requiredMemory+" MB. Used memory = "+SystemUtilities.getUsedMemory()/1024/1024+" MB. Available memory = "+ SystemUtilities.getAvailableMemory()/1024/1024+" MB. Maximum memory= "+Runtime.getRuntime().maxMemory()/1024/1024+" MB.  "+ ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
            throw new DocumentLoadException(message);
        }
        long start = SystemUtilities.milliTime();
        Element result;
        try {
            result = elementProvider.getElement(progressListener);
        } catch (IOException e) {
            throw new DocumentLoadException(e);
        }
        // A load that leaves memory below the threshold is discarded and fails.
        if(SystemUtilities.isAvailableMemoryLessThan(UtilitiesAccessor.getAvailableMemoryTooLowThreshold())) {
            result = null;
            throw new DocumentLoadException("out of memory");
        }

        // Test-only failure injection.
        if(randomFailureEnabled && Math.random() < randomFailureRate) {
            throw new DocumentLoadException("test failure");
        }
        if(failingDocumentName != null) {
            if(getName().equals(failingDocumentName) && TestGeneious.isRunningTest()) {
                throw new DocumentLoadException("test failure (failed by name))");
            }
        }
        long end = SystemUtilities.milliTime();
        long duration = end - start;
        // Provider loads over a second are logged.
        if(duration > 1000) {
            ActivityLog.info("Took "+duration+" milliseconds to load original document");
        }
        // The loaded element is cached weakly.
        setElementReference(new WeakReference<Element>(result));
        return result;
    }

    public long getMemorySize() {
        // The stored memory-size hint is used when present, otherwise the document size.
        Object value = getHiddenValue(DocumentFieldUtilities.MEMORY_SIZE_FIELD.getCode());
        if(value instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes)value).longValue();
        }
        return getSize();
    }

    public String getName() {
        // The override name wins over the cached plugin name; null when neither is stored.
        Object overriddenName = getHiddenValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode());
        if(overriddenName != null) {
            return overriddenName.toString();
        }

        Object supposedName = getHiddenValue(DocumentField.NAME_FIELD.getCode());
        if(supposedName != null) {
            return supposedName.toString();
        }

        return null;
        

    }

    public String getDescription() {
        // Goes through getFieldValue, so an override or note value wins over the cached
        // description.
        return (String) getFieldValue(DocumentField.DESCRIPTION_FIELD);
    }

    public boolean hasLocks() {
        return lockCount > 0;
    }

    public void adjustLock(boolean increment) {
        // Each true adds one and each false removes one; listeners are notified without a database
        // save.
        lockCount +=(increment ? 1 : -1);
        saveChanges(false, false, false);
    }

    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> displayable = new ArrayList<DocumentField>();
        synchronized(lock) {
            // Only fields that convert to a DocumentField and have a non-null value are listed.
            for(Field f : displayableFields) {
                DocumentField documentField = f.asDocumentField();
                if(documentField != null && getFieldValue(documentField.getCode()) != null) {
                    displayable.add(documentField);
                }
            }
        }

        return displayable;
    }

    private List<Field> getDisplayableFieldList() {
        ArrayList<Field> copy;
        synchronized(lock) {
            // Copied under the lock so iterating the copy does not race with changes to the list.
            copy = new ArrayList<Field>(displayableFields);
        }
        return copy;
    }

    public Object getFieldValue(String code) {
        return getFieldValueInternal(code);
    }

    public Object getFieldValue(DocumentField field) {
        return getFieldValueInternal(field.getCode());
    }

    public DocumentNotes getDocumentNotes(boolean forEditing) {
        // For editing, the shared empty list is swapped for a mutable one owned by this document
        // before being handed out.
        if(forEditing && notes == Collections.<Note>emptyList()) {
            notes = new ArrayList<Note>();
        }
        return new DocumentNotesImpl(notes, forEditing, this);
    }

    public DocumentHistory getDocumentHistory() throws IOException {
        DocumentHistoryImplementation localRef = documentHistory;
        // Built outside the lock, then published only if none exists; when two callers race, both
        // get the first one stored.
        if(localRef == null) {
            localRef = new DocumentHistoryImplementation(this);
        }
        synchronized (this) {
            if(documentHistory == null) {
                documentHistory = localRef;
            }
        }
        return documentHistory;
    }

    public Element buildXmlWithPlugin(Geneious.MajorVersion toVersion, ProgressListener progressListener, boolean includePluginDocument) throws XMLSerializationException {
        // The annotated part is built first, then the plugin XML is nested under the
        // original-element child.
        Element result = buildXml(toVersion, includePluginDocument, null);
        Element element;
        // At the running major version the stored or pending plugin XML is used as is.
        if(toVersion == Geneious.getMajorVersion()) { // current version, so the stored plugin XML can be used
            try {
                element = loadElementData(progressListener);
            } catch (DocumentLoadException e) {
                throw new XMLSerializationException(e.getMessage(), e);
            }
        }
        else { // older version, the plugin document has to be serialized for that version
            PluginDocument document = getDocumentOrThrow(XMLSerializationException.class);
            // For older targets, a document that can write that version does so; otherwise a
            // legacy copy writes it, and the class and version-support attributes are replaced
            // with the copy's.
            if(document instanceof OldVersionCompatible  &&
                    ((OldVersionCompatible)document).getVersionSupport(VersionSupportType.OldestVersionSerializableTo).compareTo(toVersion) <= 0) {
                element = ((OldVersionCompatible)document).toXML(toVersion, progressListener);
            }
            else {
                OldVersionCompatible oldVersionCopy = LegacyFormatConverter.createOldVersionCopy(document);
                element = oldVersionCopy.toXML(toVersion, progressListener);
                setClassAttribute(result, oldVersionCopy.getClass().getName());
                for(VersionSupportType versionSupportType : VersionSupportType.values()) {
                    String versionSupportString = oldVersionCopy.getVersionSupport(versionSupportType).toString();
                    result.setAttribute(getVersionAttributeName(versionSupportType), versionSupportString);
                }
            }
        }

        // A JDOM element can belong to only one parent, so a clone is nested and the cached or
        // pending XML stays unattached.
        Element cloneElement = (Element) element.clone();
        Element originalPluginElement = new Element(ORIGINAL_ELEMENT_KEY);
        originalPluginElement.addContent(cloneElement);
        result.addContent(originalPluginElement);
        return result;
    }


    public Element toXML() {
        // Full element at the running version, including the plugin XML.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Element toXMLExcludingInternalPluginDocument() {
        return toXMLExcludingInternalPluginDocument(Geneious.getMajorVersion());
    }

    public Element toXMLExcludingInternalPluginDocument(Geneious.MajorVersion toVersion) {
        // Annotated part only, with no original-element child.
        return buildXml(toVersion, false, null);
    }

    private static URN getSummaryUrn(URN urn) {
        // Appends ".summary", e.g. X becomes X.summary; a result that is not a valid URN throws
        // unchecked.
        return parseUrn(urn.toString() + ".summary");
    }

    public AnnotatedDocumentImplementation createSummaryDocument() {
        // The summary element is built with displayable fields and its class attribute set to
        // GeneratedSummaryDocument, under the URN plus ".summary".
        URN urn = getSummaryUrn(getURN());
        String className = this.documentClassName;
        GeneratedSummaryDocument document = new GeneratedSummaryDocument(className);

        Element element = buildXml(Geneious.getMajorVersion(), true, GeneratedSummaryDocument.class.getName());
        try {
            return new AnnotatedDocumentImplementation(element, document, urn);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Element getOriginalElement(Element element) throws XMLSerializationException {
        // The original-element child must hold exactly one element, the plugin XML.
        Element originalPluginElement = element.getChild(ORIGINAL_ELEMENT_KEY);
        if(originalPluginElement == null) {
             throw new XMLSerializationException(AnnotatedDocumentImplementation.MISSING_ORIGINAL_ELEMENT_MESSAGE);
        }
        else {
            //noinspection unchecked
            List<Element> children = originalPluginElement.getChildren();
            if(children.size() != 1) {
                throw new XMLSerializationException("original element should have exactly 1 child");
            }
            return children.get(0);
        }
    }

    public void fromXML(Element element) throws XMLSerializationException {
        loadFromElementWithUrn(element, (URN)null);
    }

    public void loadFromElementWithUrn(Element element, URN urn) throws XMLSerializationException {
        // The plugin XML is staged before loading so an upgrade inside loadFromXml can read it,
        // and again afterward because the upgrade clears pendingXml.
        this.pendingXml = getOriginalElement(element);
        loadFromXml(element, (ElementProvider)null, urn);
        this.pendingXml = getOriginalElement(element);
    }

    public boolean isInLocalRepository() {
        // Only writable database services count as local.
        return database instanceof WritableDatabaseService;
    }

    public boolean isInLocalDatabase() {
        return isInLocalRepository();
    }

    public void setDatabase(DatabaseService database) {
        // A deferred upgrade save runs once a writable database is set. Setting null after having
        // been writable is treated as deletion: active-link handling is told and the
        // additional-XML caches are dropped.
        this.database = database;
        if(database instanceof WritableDatabaseService) {
            databaseWasWritable = true;
            if(pendingDatabaseSave) {
                pendingDatabaseSave = false;
                saveDocumentInBackground(false, false, ProgressListener.EMPTY, false);
            }
        }
        if(database == null && databaseWasWritable) {
            ActiveLinkHandler.onDocumentDeleted(this);
            clearProviderCaches();
        }
    }

    public void additionalXmlChanged() {
        clearProviderCaches();
    }

    private void clearProviderCaches() {
        synchronized (additionalXmlLock) {
            documentAdditionalXmlCache = null;
            userAdditionalXmlCache = null;
        }
    }

    public DatabaseService getDatabase() {
        return database;
    }

    public boolean wasInDatabase() {
        return databaseWasWritable;
    }

    public boolean isDeletedFromWritableDatabaseService() {
        // True only for a document that was once in a writable database and no longer is.
        return !isInLocalRepository() && wasInDatabase();
    }

    public long getSize() {
        // The size field's value in bytes, or 0 when absent or of another type.
        Object o = getFieldValue(DocumentFieldUtilities.SIZE_FIELD);
        if(o instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes)o).longValue();
        }
        return 0;
    }

    public void saveDocument() {
        // Clipboard handling may take the save over entirely; otherwise it runs under a delay
        // dialog, prompting about active links.
        if (ClipboardAccess.handleSave(this, ActiveLinkSaveBehaviour.PromptUser, true)) return;
        DelayDialog.executeTask(null, "Saving...", new RunnableWithProgress<Object>() {
            public Object run(ProgressListener progressListener) {
                return saveDocument(ActiveLinkSaveBehaviour.PromptUser, progressListener);
            }
        }, false);
    }

    public boolean saveDocument(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, boolean updateModifiedDate, ProgressListener progressListener) {
        // Returns true when clipboard handling took care of the save.
        if(ClipboardAccess.handleSave(this, activeLinkSaveBehaviour, updateModifiedDate)) {
            return true;
        }
        return saveDocumentWithLinks(activeLinkSaveBehaviour, updateModifiedDate, false, progressListener);
    }

    boolean saveDocumentWithLinks(final ActiveLinkSaveBehaviour activeLinkSaveBehaviour, final boolean updateModifiedDate, final boolean allowChangesToReadOnlyDocuments, final ProgressListener progressListener) {
        // Same pattern as saveDocumentInBackground: the result is read once executeTask returns.
        final AtomicBoolean saved = new AtomicBoolean(false);
        DelayDialog.executeTask(null, "Saving ...", new Runnable() {
            public void run() {
                saved.set(saveDocumentContents(activeLinkSaveBehaviour, updateModifiedDate, allowChangesToReadOnlyDocuments, progressListener));
            }
        });
        return saved.get();
    }

    private boolean saveDocumentContents(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, boolean updateModifiedDate, boolean allowChangesToDocumentsFromFutureVersions, ProgressListener progressListener) {
        // Saves plugin-document changes: serialises the in-memory plugin document, re-reads it to
        // check it and refresh fields, saves with a revision bump and history entry, then applies
        // active-link behaviour.
        ActivityLog.fine("Save document "+getName());
        if(!canModify(allowChangesToDocumentsFromFutureVersions)) {
            return false;
        }
        if(updateModifiedDate) {
            // The modified date is changed without its own save; the save below includes it.
            setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), false, allowChangesToDocumentsFromFutureVersions);
        }
        PluginDocument cachedDocument = cacheDocument(null);
        // Outside release builds, saving without the plugin document in memory is an error, since
        // edits to a collected copy would be lost; release builds load it instead.
        if(cachedDocument == null && !AppBuild.isReleaseBuild()) {
            throw new IllegalStateException("saveDocument called when the PluginDocument is not in memory. The code calling this contains one of the following two bugs:\n\n" +
                    "1. It is calling AnnotatedPluginDocument.saveDocument() instead of AnnotatedPluginDocument.save(). "+
                    "AnnotatedPluginDocument.saveDocument() is for saving changes to the internal plugin document as well as the AnnotatedPluginDucment "+
                    "and has a much bigger impact on performance compared to calling AnnotatedPluginDocument.save() which only saves changes made to the AnnotatedPluginDocument.\n\n"+
                    "2. It is calling AnnotatedPluginDocument.getDocument() and making changes to that document, but not keeping that document in memory "+
                    "(by holding a reference to it) until after AnnotatedPluginDocument.saveDocument() which means the changes are being lost. "+
                    "Consider using the following approach to keep it in memory:\n"+
                    "\n" +
                    "   PluginDocument pluginDocument = apd.getDocument();\n" +
                    "   // make some changes to pluginDocument here\n" +
                    "   apd.saveDocument();\n" +
                    "   Logs.fine(\"finished with \"+pluginDocument.getName()); // This lines stops pluginDocument being garbage collected until after apd.saveDocument() has completed");
        }
        if(cachedDocument == null) {
            cachedDocument = getDocumentOrNull();
        }
        if(cachedDocument == null) {
            Dialogs.showMessageDialog("Document "+getName()+" wasn't saved because it couldn't be loaded.");
            return false;
        }
        // Weights 1, 1, 2 and 1: serialising, refreshing fields, saving, and active-link handling.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[] {1,1,2,1});
        Element element;
        try {
            element = XMLSerializerImplementation.invokeToXMLOnPluginDocument(Geneious.getMajorVersion(), cachedDocument, compositeProgressListener);
            compositeProgressListener.beginNextSubtask();
            if(compositeProgressListener.isCanceled()) {
                return false;
            }
        } catch (XMLSerializationException e) {
            ErrorUtilities.displayExceptionMessage("Failed to save document", e);
            return false;
        }

        if(element == null) {
            throw new IllegalStateException("Document class="+cachedDocument.getClass()+" returned null from toXML()");
        }
        // When no pendingXml exists, the new XML is staged as pendingPluginXml and cached weakly;
        // otherwise it replaces pendingXml.
        if(pendingXml == null) {
            pendingPluginXml = element;
            setElementReference(new WeakReference<Element>(pendingPluginXml));
        }
        else {
            pendingXml = element;
        }

        PluginDocument newPluginDocument;
        try {
            // The XML is read back into a new instance to prove it loads; a failure clears the
            // staged XML and shows the error with the XML attached.
            newPluginDocument = deserializeDocument(element);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            pendingPluginXml = null;
            setElementReference((WeakReference<Element>) null);
            if (ErrorUtilities.isKnownErrorMessage(e.getMessage())) {
                ErrorUtilities.displayExceptionMessage("Failed to save document", e);
                return false;
            }
            String elementString;
            try {
                elementString = StringUtilities.formatElement(element);
            } catch (OutOfMemoryError e1) {
                elementString = "Not enough free memory to show element of size " + XmlUtilities.getXmlStringSize(element, new XMLOutputter(), ProgressListener.EMPTY, false);
            }
            String debugInfo = "class=" + getDocumentClass() + " xml=" + elementString;
            ErrorUtilities.showErrorWithDetails("Your document appears to be invalid; " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + ", including the information below, and we will do our best to fix the problem", e, null, debugInfo, Dialogs.DialogIcon.INFORMATION, false);
            return false;
        }

        if(newPluginDocument != null) {
            try {
                // Fields are refreshed from the re-read instance without changing class, URN or
                // history.
                setDocumentWithListener(newPluginDocument, false, false, compositeProgressListener);
                if(compositeProgressListener.isCanceled()) {
                    return false; 
                }
            } catch (DocumentOperationException.Canceled canceled) {
                return false;
            }
        }
        compositeProgressListener.beginNextSubtask();
        // Plugin change, user save, revision bump and history entry.
        boolean saved = saveInternal(true, true, true, true, compositeProgressListener, allowChangesToDocumentsFromFutureVersions);
        // The staged XML is dropped once saved, so later loads go to the provider.
        pendingPluginXml = null;
        setElementReference((WeakReference<Element>)null);
        if(saved) {
            compositeProgressListener.beginNextSubtask();
            return ActiveLinkHandler.saveWithLinkBehaviour(this, activeLinkSaveBehaviour, compositeProgressListener);
        }
        return saved;
    }

    public void save() {
        save(true);
    }
    
    public void save(boolean updateModificationDate) {
        // Saves annotated-document changes only.
        saveWithDate(updateModificationDate, false);
    }

    void saveWithDate(boolean updateModificationDate, boolean allowChangesToDocumentsFromFutureVersions) {
        if(updateModificationDate) {
            // With a date, setFieldValueInternal saves with a history entry; without one,
            // saveInternal bumps the revision but adds no entry.
            setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), true, allowChangesToDocumentsFromFutureVersions);
        }
        else {
            saveInternal(false, true, true, false, ProgressListener.EMPTY, allowChangesToDocumentsFromFutureVersions);
        }
    }

    private boolean isTemporaryLocationKey(String key) {
        return "annotatedDocumentLocation".equals(key) || "pluginDocumentLocation".equals(key);
    }

    public void setTemporaryFieldValue(String key, Object value) {
        // Location strings under the local database prefix or data directory are stored without
        // it, e.g. prefix /d/ and /d/x.xml store x.xml with prefix /d/; other locations are
        // expected to start with "unknown".
        if (isTemporaryLocationKey(key) && value instanceof String) {
            String dataDirectory = DataLocation.getLocalDatabaseDataPrefix();
            String documentDatabase = DataLocation.getDataDirectory().toString();

            if(value.toString().startsWith(dataDirectory)) {
                temporaryLocationPrefix = dataDirectory;
                value = new String(((String)value).substring(dataDirectory.length()));
            }
            else if(value.toString().startsWith(documentDatabase)) {
                temporaryLocationPrefix = documentDatabase;
                value = new String(((String)value).substring(documentDatabase.length()));
            }
            else {
                assert value.toString().startsWith("unknown") : "value=" + value.toString() + " localDatabaseDataPrefix=" + dataDirectory + " dataDirectory=" + documentDatabase;
            }
        }
        temporaryFieldValues.put(key, value);
    }

    public Object getTemporaryFieldValue(String key) {
        Object storedValue = temporaryFieldValues.get(key);
        // The shared prefix is put back on location values.
        if (storedValue instanceof String && isTemporaryLocationKey(key)) {
            storedValue = temporaryLocationPrefix + storedValue.toString();
        }
        return storedValue;
    }

    public void documentChanged(Element changedElement) {
        // Only for documents with an element provider; after the reload, listeners hear of a
        // plugin change, with no database save.
        clearProviderCaches();
        if(elementProvider == null) {
            throw new IllegalStateException("documentChanged may only be called on documents previously created using DocumentUtilities.createAnnotatedPluginDocument(Element, ElementProvider, boolean)");
        }
        clearCaches();
        try {
            loadFromXml(changedElement, elementProvider, null);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        saveChanges(true, false, true);
    }

    public void copyFromNewerRevision(AnnotatedPluginDocument resolvedDoc) throws DocumentOperationException {
        // The source must have a higher revision number.
        if (resolvedDoc.getRevisionNumber() <= getRevisionNumber()) {
            throw new IllegalArgumentException("Should be copying data from a later revision of this document "+resolvedDoc.getRevisionNumber()+"/"+getRevisionNumber());
        }
        clearCaches();
        try {
            // Metadata is reloaded keeping this URN and provider, and the revision number becomes
            // the source's; a successful save below adds one, e.g. local 4 and source 6 end at 7.
            loadFromXml(resolvedDoc.toXMLExcludingInternalPluginDocument(), this.elementProvider, getURN());
            Element pluginDocumentXml = resolvedDoc.getPluginDocumentXml(ProgressListener.EMPTY);
            // The plugin XML is staged where loadElementData finds it: pendingPluginXml for
            // provider-backed documents, cleared after the save, or pendingXml otherwise.
            if (elementProvider != null) {
                pendingPluginXml = pluginDocumentXml;
                saveChanges(true, true, true);
                pendingPluginXml = null;
            }
            else {
                 pendingXml = pluginDocumentXml;
                saveChanges(true, true, true);
            }
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to load document", e);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to load document", e);
        }
    }


    public static URN updateUrnInXml(Element element, URN urn) {
        // Returns the URN the XML held, or null when the child is missing or its text is
        // malformed; a null urn leaves the text unchanged.
        Element hiddenFields = element.getChild(HIDDEN_FIELDS_ELEMENT);
        if (hiddenFields == null) return null;
        Element urnElement = hiddenFields.getChild(URN_CACHE_FIELD);
        if (urnElement == null) return null;
        String text = urnElement.getText();
        if (urn != null) {
            urnElement.setText(urn.toString());
        }
        try {
            return new URN(text);
        } catch (MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setCacheWeak(boolean cacheWeak) {
        // Rewraps live caches only for local-database documents: true wraps each map in
        // StrongMapReference, false in SoftReference.
        if(isInLocalDatabase()) {
            synchronized (additionalXmlLock) {
                if(documentAdditionalXmlCache != null) {
                    Map<String, ElementProvider> map = documentAdditionalXmlCache.get();
                    if(map != null) {
                        documentAdditionalXmlCache = wrapCache(cacheWeak, map);
                    }
                }
                if(userAdditionalXmlCache != null) {
                    Map<String, ElementProvider> map = userAdditionalXmlCache.get();
                    if(map != null) {
                        userAdditionalXmlCache = wrapCache(cacheWeak, map);
                    }
                }
            }
        }
    }

    private Reference<Map<String, ElementProvider>> wrapCache(boolean setCacheWeak, final Map<String, ElementProvider> map) {
        // Soft wrapping registers a garbage-collection callback that nulls whichever cache
        // reference has lost its map, so getCacheMap builds a fresh one.
        Object ref = setCacheWeak ? new StrongMapReference(map) : new SoftReference<Map<String, ElementProvider>>(map);
        if(!setCacheWeak) {
            GarbageCollectionNotifier.add(map, new Runnable() {
                public void run() {
                    synchronized (additionalXmlLock) {
                        if (AnnotatedDocumentImplementation.this.documentAdditionalXmlCache != null && AnnotatedDocumentImplementation.this.documentAdditionalXmlCache.get() == null) {
                            AnnotatedDocumentImplementation.this.documentAdditionalXmlCache = null;
                        }

                        if (AnnotatedDocumentImplementation.this.userAdditionalXmlCache != null && AnnotatedDocumentImplementation.this.userAdditionalXmlCache.get() == null) {
                            AnnotatedDocumentImplementation.this.userAdditionalXmlCache = null;
                        }
                    }
                }
            });
        }
        return (Reference<Map<String, ElementProvider>>) ref;
    }

    private Map<String, ElementProvider> getCacheMap(boolean isPerUser, boolean createIfNull) {
        synchronized (additionalXmlLock) {
            // Without a reference and with createIfNull false, an immutable empty map is returned;
            // a reference whose map was collected gets a new map either way. Non-local documents
            // use StrongMapReference, local ones SoftReference.
            Reference<Map<String, ElementProvider>> reference = isPerUser ? userAdditionalXmlCache : documentAdditionalXmlCache;
            if(reference == null && !createIfNull) {
                return Collections.emptyMap();
            }
            Map<String, ElementProvider> map = null;
            if (reference != null) {
                 map = reference.get();
            }
            if (map == null) {
                map = new HashMap<String, ElementProvider>();
                Reference<Map<String, ElementProvider>> ref =  wrapCache(!isInLocalDatabase(), map);
                if (isPerUser) {
                    userAdditionalXmlCache = ref;
                } else {
                    documentAdditionalXmlCache = ref;
                }
            }
            return map;
        }
    }



    public List<String> getPotentialAdditionalXmlKeys(boolean isPerUser) throws IOException {
        // Local-database documents ask the database; others list the keys in the in-memory cache.
        if(database != null && database instanceof WritableDatabaseService) {
            try {
                WritableDatabaseService wds = (WritableDatabaseService)database;
                return wds.getAdditionalPerDocumentXmlKeys(isPerUser, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
        ArrayList<String> keys;
        synchronized(additionalXmlLock) {
            Map<String, ElementProvider> providerMap = getCacheMap(isPerUser, false);
            keys = new ArrayList<String>(providerMap.keySet());
        }
        return keys;
    }

    public Element getAdditionalXml(String key, boolean isPerUser) throws IOException {
        // A key with no provider gives null.
        ElementProvider provider = getAdditionalXml(Collections.singletonList(key), isPerUser, ProgressListener.EMPTY).get(key);
        return provider == null ? null : provider.getElement(ProgressListener.EMPTY);
    }

    /**
     *
     * @param listener the progress listener for reporting progress
     * @param keys -
     * @param perUser - if true, per-user XML is used that is keyed to the current user, otherwise shared across all users
     * @return a map of the found providers keyed by the supplied keys
     * @throws IOException if the additional XML can't be retrieved
     */
    public Map<String, ElementProvider> getAdditionalXml(List<String> keys, boolean perUser, ProgressListener listener) throws IOException {
        return getAdditionalXmlProviders(keys, perUser, listener, true);
    }

    public Map<String, ElementProvider> getAdditionalXmlProviders(List<String> keys, boolean perUser, ProgressListener listener, boolean removeVersionWrapper) throws IOException {
        // Half the progress goes to the cache pass, split per key, and half to the database fetch.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(listener, 2);
        CompositeProgressListener singleFetchProgressListener = new CompositeProgressListener(compositeProgressListener, keys.size());
        Map<String, ElementProvider> resultMap = new HashMap<String, ElementProvider>();
        Set<String> uncachedKeys = new HashSet<String>(keys);   // keys we can get from the database

        synchronized (additionalXmlLock) {
            for (String key : keys) {
                singleFetchProgressListener.beginSubtask();
                Map<String, ElementProvider> cacheMap = getCacheMap(perUser, false);
                ElementProvider elementProvider = cacheMap.get(key);

                if (elementProvider != null) {
                    // MISSING_PROVIDER marks a key known to be absent: it returns nothing and
                    // needs no database fetch.
                    if (elementProvider != MISSING_PROVIDER) {
                        if (removeVersionWrapper) {
                            elementProvider = VersionedElementProviders.stripVersionAttribute(elementProvider);
                        }
                        resultMap.put(key, elementProvider);
                    }
                    uncachedKeys.remove(key);
                }
            }
        }
        compositeProgressListener.beginNextSubtask();
        // Only local-database documents fetch uncached keys; others return cached results only.
        if (isInLocalDatabase()) {
            try {
                WritableDatabaseService wds = (WritableDatabaseService) database;
                if(!uncachedKeys.isEmpty()) {

                    // Versions newer than this one are filtered out; fetched providers are cached
                    // with their version wrapper and the remaining keys cached as missing. E.g.
                    // keys a, b, c with a cached, b missing and c uncached: only c is fetched, and
                    // if absent it becomes missing.
                    Map<String, ElementProvider> updateMap = VersionedElementProviders.excludeNewerVersions(
                        wds.getAdditionalPerDocumentXml(this, new ArrayList<String>(uncachedKeys), perUser, compositeProgressListener));

                    synchronized (additionalXmlLock) {
                        Map<String, ElementProvider> cacheMap = getCacheMap(perUser, true);
                        for (Map.Entry<String, ElementProvider> entry : updateMap.entrySet()) {
                            cacheMap.put(entry.getKey(), entry.getValue());
                            uncachedKeys.remove(entry.getKey());
                        }
                        for (String uncachedKey : uncachedKeys) {
                            cacheMap.put(uncachedKey, MISSING_PROVIDER);
                        }
                    }
                    for (Map.Entry<String, ElementProvider> entry : updateMap.entrySet()) {
                        ElementProvider elementProvider = entry.getValue();
                        // The version wrapper is stripped only in the result, not in the cache.
                        if(removeVersionWrapper) {
                            elementProvider = VersionedElementProviders.stripVersionAttribute(elementProvider);
                        }
                        resultMap.put(entry.getKey(), elementProvider);
                    }
                }
            } catch (DatabaseServiceException e) {
                IOException toThrow = new IOException(e.getMessage());
                toThrow.initCause(e);
                throw toThrow;
            }

        }
        return resultMap;
    }

    public void setAdditionalXml(String key, boolean isPerUser, Element element) throws IOException {
        // A null element becomes a null provider, which removes the key.
        setAdditionalXml(Collections.<String, ElementProvider>singletonMap(key, element==null?null:new ElementHolder(element)), isPerUser, ProgressListener.EMPTY);
    }

    public void setAdditionalXml(Map<String, ElementProvider> elements, boolean isPerUser, ProgressListener listener) throws IOException {
        // Wraps every provider with the current version.
        saveAdditionalXml(true, elements, isPerUser, listener);
    }

    public void saveAdditionalXmlMap(Map<String, ElementProvider> elements, boolean isPerUser, ProgressListener listener) throws IOException {

        // Passes the providers through excludeNewerVersions instead of wrapping them all.
        saveAdditionalXml(false, elements, isPerUser, listener);
    }

    private void saveAdditionalXml(boolean updateAll, Map<String, ElementProvider> elements, boolean perUser, ProgressListener progressListener) throws IOException {
        // The DocumentHistory key is reserved: null is rejected and its provider checks the root
        // element name when read; the map is copied so the caller's map is left unchanged.
        if (elements.containsKey("DocumentHistory")) {
            ElementProvider elementProvider = elements.get("DocumentHistory");
            if(elementProvider == null) {
                throw new IllegalArgumentException("Key DocumentHistory is reserved for document history, cannot set to null");
            }
            elements = new HashMap<String, ElementProvider>(elements);
            elements.put("DocumentHistory", wrapHistoryProvider(elementProvider));
        }
        Map<String, ElementProvider> versionedElements;
        if(updateAll) {
            versionedElements = VersionedElementProviders.wrapAll(elements);
        }
        else {
            versionedElements = VersionedElementProviders.excludeNewerVersions(elements);
        }
        // Written to the database only for local-database documents; the cache is updated in every
        // case, with null values removing keys.
        if(isInLocalDatabase()) {
            try {
                ((WritableDatabaseService)database).saveAdditionalPerDocumentXml(this, perUser, versionedElements, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                IOException toThrow = new IOException(e.getMessage());
                toThrow.initCause(e);
                throw toThrow;
            }
        }
        synchronized(additionalXmlLock) {
            Map<String, ElementProvider> cacheMap = getCacheMap(perUser, true);
            for(Map.Entry<String, ElementProvider> entry : versionedElements.entrySet()) {
                ElementProvider newXml = entry.getValue();
                if(newXml == null) {
                    cacheMap.remove(entry.getKey());
                }
                else {
                    cacheMap.put(entry.getKey(), newXml);
                }
            }
        }

    }

    private ElementProvider wrapHistoryProvider(final ElementProvider elementProvider) {
        return new ElementProvider() {
            public Element getElement(ProgressListener progressListener) throws IOException {
                // The element name check is deferred until the element is actually read.
                Element result = elementProvider.getElement(progressListener);
                if(!result.getName().equals("DocumentHistory")) {
                    throw new IllegalArgumentException("Key DocumentHistory is reserved for document history");
                }
                return result;
            }
        };
    }

    /**
     * Not implemented yet.
     *
     * @param perUser if true, the preferences are unique for each user
     * @return never returns
     * @throws IOException never thrown
     */
    public Preferences getPreferences(boolean perUser) throws IOException {
        
        throw new UnsupportedOperationException("not implemented yet");
    }

    private static boolean isStandardField(String key) {
        // Linear scan of the eight standard codes.
        for(String standardField : STANDARD_FIELD_CODES) {
            if(standardField.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds displayable fields for the stored hidden and normal field values.
     */
    private void syncDisplayableFields() {
        synchronized(lock) {
            // Keys from both maps are considered, hidden values first.
            for (String key : hiddenFieldValues.keySet()) {
                addDisplayableField(key);
            }
            for (String key : fieldValues.keySet()) {
                addDisplayableField(key);
            }
        }
    }

    private void addDisplayableField(String key) {
        // Override keys are checked under their plain code, e.g. override_organism as organism;
        // standard codes, fields already listed and codes DisplayableFieldsManager does not know
        // add nothing. The caller holds the lock.
        if(isStandardField(key)) {
            return;
        }
        if (key.startsWith(OVERRIDE_PREFIX)) {
            key = key.substring(OVERRIDE_PREFIX.length());
        }
        if(isStandardField(key)) {
            return;
        }
        if(findDisplayableField(key) != null) {
            return;
        }

        Field field = DisplayableFieldsManager.getField(key);
        if(field != null) {
            //noinspection unchecked
            displayableFields.add(field);
        }
    }

    private Field findDisplayableField(String code) {
        synchronized(lock) {
            for (Field documentField1 : displayableFields) {
                if (documentField1.getCode().equals(code)) {
                    return documentField1;
                }
            }
        }
        return null;
    }

    /**
     * This makes the PluginDocument for this AnnotatedPluginDocument equal to the passed in PluginDocument.
     *
     * @param document the document to restore.
     * @throws DocumentOperationException if the current document can't be loaded
     */
    public void restoreDocument(PluginDocument document) throws DocumentOperationException {
        // The current document's fields are removed first so ones the restored document lacks do
        // not linger; a load failure throws before anything changes.
        copyFieldValues(getDocument(), ProgressListener.EMPTY, true);

        sourceDocument = document;

        // Keeps the URN and history; the caches are dropped afterward so loads use the restored
        // document.
        setDocument(document, true, false);

        clearCaches();
    }

    public void addDescendantOperationRecord(URN urn) {
        synchronized(lock) {
            // The record is appended with revision 0 and its position is listed as weak and as
            // descendant, e.g. with two references it gets position 2 in both.
            int index = addReferenceUrn(new VersionedUrn(urn, 0));
            addReferenceIndex(WEAK_REFERENCES_FIELD, index);
            addReferenceIndex(DESCENDANT_RECORDS_FIELD, index);
        }
    }

    private int indexOfReference(URN urn) {
        // Finds the first entry with the URN, ignoring revision, removes it in place from the
        // stored list and returns its former position, or -1.
        List<String> references = getReferencedUrnStrings();
        for (int i = 0, referencesSize = references.size(); i < referencesSize; i++) {
            String reference = references.get(i);
            VersionedUrn versionedUrn = new VersionedUrn(reference);
            if (versionedUrn.getUrn().equals(urn)) {
                references.remove(i);
                return i;
            }

        }
        return -1;
    }

    /**
     * Removes a descendant operation record from this document.
     *
     * @param record a document that is currently an operation record for this document
     * @return true if the record was actually removed
     */
    public boolean removeDescendantOperationRecord(URN record) {
        // Only listed descendant records can be removed; anything else returns false.
        if (!getDescendantOperationRecords().contains(record)) {
            return false;
        }
        removeReferenceAt(record);
        return true;
    }

    private void removeReferenceAt(URN record) {
        synchronized(lock) {
            // After removal, positions above the removed one shift down and the removed position
            // is dropped from each index list; e.g. references A, B, C with B removed turn strong
            // [0, 2] into [0, 1] and weak [1] into nothing.
            int removedIndex = indexOfReference(record);
            if (removedIndex < 0) {
                throw new IllegalStateException("Can't find " + record + " but it was in getDescendantOperationRecords!");
            }
            for (String fieldCode : Arrays.asList(STRONG_REFERENCES_FIELD, WEAK_REFERENCES_FIELD, DESCENDANT_RECORDS_FIELD)) {
                List<Integer> oldValues = (List<Integer>) getHiddenValue(fieldCode);
                if (oldValues == null || oldValues.isEmpty()) {
                    continue;
                }
                List<Integer> newValues = new ArrayList<Integer>();
                for (Integer oldValue : oldValues) {
                    if (oldValue == removedIndex) {
                        continue;
                    }
                    if (oldValue > removedIndex) {
                        oldValue--;
                    }
                    newValues.add(oldValue);
                }
                if (newValues.isEmpty()) {
                    newValues = null;
                }
                putHiddenValue(fieldCode, newValues);
            }
            // The parent index is cleared when it pointed at the removed entry and shifted when
            // above it.
            Integer oldValue = (Integer) getFieldValue(PARENT_RECORD_FIELD);
            if(oldValue != null) {
                Integer newValue;
                if(oldValue == removedIndex) {
                    newValue = null;
                }
                else if(oldValue > removedIndex) {
                    newValue = oldValue -1;
                }
                else {
                    newValue = oldValue;
                }
                putHiddenValue(PARENT_RECORD_FIELD, newValue);
            }
        }
        repairReferenceIndices(false);
    }

    private void repairReferenceIndices(boolean detectBugs) {
        // Silent clearing happens only in release builds, when detection is requested and the
        // document was last written by a version before 6.0.0; otherwise a bad index throws.
        boolean fixSilently = AppBuild.isReleaseBuild() && detectBugs && VersionNumberUtilities.compare(getGeneiousVersion(), "6.0.0") < 0;
        synchronized(lock) {
            int size = getReferencedUrnStrings().size();
            for (String field : Arrays.asList(STRONG_REFERENCES_FIELD, WEAK_REFERENCES_FIELD, DESCENDANT_RECORDS_FIELD)) {
                @SuppressWarnings("unchecked")
                List<Integer> indices = (List<Integer>) getHiddenValue(field);
                if (indices == null || indices.isEmpty()) {
                    continue;
                }
                for (Integer index : indices) {
                    // Every index must lie from 0 to size minus 1; e.g. with two references an
                    // index of 2 is invalid.
                    if (index == null || index < 0 || index >= size) {
                        if(fixSilently) {
                            clearReferences();
                            return;
                        }
                        throwBadIndex(index);
                    }
                }
            }
            Integer parentIndex = (Integer) getFieldValue(PARENT_RECORD_FIELD);
            if (parentIndex != null && (parentIndex < 0 || parentIndex >= size)) {
                if(fixSilently) {
                    clearReferences();
                    return;
                }
                throwBadIndex(parentIndex);
            }
        }
    }

    private void clearReferences() {
        //removes all reference indices so they can be redetermined
        for(String field : Arrays.asList(STRONG_REFERENCES_FIELD, WEAK_REFERENCES_FIELD, DESCENDANT_RECORDS_FIELD, PARENT_RECORD_FIELD)) {
           putHiddenValue(field, null);
        }
    }

    @SuppressWarnings("unchecked")
    public void setParentOperationRecord(URN urn) {
        // Null removes the current parent, if any, through the shifting removal.
        if(urn == null) {
            URN parentOperationRecord = getParentOperationRecord();
            if(parentOperationRecord != null) {
                removeReferenceAt(parentOperationRecord);
            }
            return;
        }
        synchronized(lock) {
            Integer parentOperationRecord = (Integer) getHiddenValue(PARENT_RECORD_FIELD);
            // A second parent is refused; clear the first with null.
            if (parentOperationRecord != null) {
                throw new IllegalStateException("parent already set");
            }
            // Appended with revision 0 and listed as strong.
            int index = addReferenceUrn(new VersionedUrn(urn, 0));
            addReferenceIndex(STRONG_REFERENCES_FIELD, index);
            putHiddenValue(PARENT_RECORD_FIELD, index);
        }
    }

    private void addReferenceIndex(String field, int index) {
        // A new list is stored before adding, so the in-place add lands in the stored value.
        List<Integer> indices = (List<Integer>) getHiddenValue(field);
        if (indices == null) {
            indices = new ArrayList<Integer>();
            putHiddenValue(field, indices);
        }
        indices.add(index);
    }

    private int addReferenceUrn(VersionedUrn urn) {
        // Same pattern: the new entry's position is the list size before appending.
        List<String> references = (List<String>) getHiddenValue(REFERENCED_DOCUMENTS_KEY);
        if (references == null) {
            references = new ArrayList<String>();
            putHiddenValue(REFERENCED_DOCUMENTS_KEY, references);
        }
        int index = references.size();
        references.add(urn.toString());
        return index;
    }

    public List<URN> getDescendantOperationRecords() {
        // URNs at the descendant positions, with revisions dropped.
        return getUrnList(DESCENDANT_RECORDS_FIELD);
    }

    private Set<URN> getUrnSet(String indexField) {
        // Deduplicates in order; a single URN is returned as an immutable singleton.
        List<URN> urns = getUrnList(indexField);
        if (urns.isEmpty()) {
            return Collections.emptySet();
        }
        if(urns.size() == 1) {
            return Collections.singleton(urns.get(0));
        }
        return new LinkedHashSet<URN>(urns);
    }

    private List<URN> getUrnList(String indexField) {
        List<VersionedUrn> referenceList = getReferenceList(indexField);
        if (referenceList == null || referenceList.isEmpty()) {
            return Collections.emptyList();
        }
        List<URN> urns = new ArrayList<URN>();
        for (VersionedUrn versionedUrn : referenceList) {
            urns.add(versionedUrn.getUrn());
        }
        return urns;
    }

    private List<VersionedUrn> getReferenceList(String indexField) {
        synchronized(lock) {
            // Null or out-of-range positions throw with a description of the reference state.
            List<Integer> indices = (List<Integer>) getHiddenValue(indexField);
            if (indices == null || indices.isEmpty()) {
                return Collections.emptyList();
            }
            List<VersionedUrn> result = new ArrayList<VersionedUrn>();
            List<String> urnStrings = getReferencedUrnStrings();
            for (Integer index : indices) {
                if (index != null && index < urnStrings.size()) {
                    result.add(new VersionedUrn(urnStrings.get(index)));
                } else {
                    throwBadIndex(index);
                }
            }
            return result;
        }
    }

    private void throwBadIndex(Integer index) {
        // The message includes name, URN, class and the state of every reference.
        throw new IllegalStateException("Index was " + index + " but referencedDocumentsAsStrings.size()=" + getReferencedUrnStrings().size() +
            "\nname: " + getName() + " urn: " + getURN() + " class: " + getDocumentClass() + "\n" + describeReferences());
    }

    private String describeReferences() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Referenced urns: ").append(getReferencedUrnStrings().toString()).append("\n");
        stringBuilder.append("Strong referenced indices: ").append(getHiddenValue(STRONG_REFERENCES_FIELD)).append("\n");
        stringBuilder.append("Weak referenced indices: ").append(getHiddenValue(WEAK_REFERENCES_FIELD)).append("\n");
        stringBuilder.append("Parent record: ").append(getParentOperationRecord()).append("\n");
        stringBuilder.append("Descendant records: ").append(getHiddenValue(DESCENDANT_RECORDS_FIELD)).append("\n");
        stringBuilder.append("ref docs:\n");
        // Each referenced URN is resolved to add name and class when the document is found.
        for (URN urn : getReferencedDocuments()) {
            stringBuilder.append(" urn: ").append(urn);
            AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(urn);
            if(apd != null) {
                stringBuilder.append(" name: ").append(apd.getName()).append(" class=").append(apd.getDocumentClass());
            }
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    @SuppressWarnings("unchecked")
    public URN getParentOperationRecord() {
        // No parent gives null; otherwise the entry at its position, without revision.
        Integer index = (Integer) getHiddenValue(PARENT_RECORD_FIELD);
        if(index == null) {
            return null;
        }
        List<String> refs = getReferencedUrnStrings();
        return new VersionedUrn(refs.get(index)).getUrn();
    }


    private static URN parseUrn(String urnString) {
        // Malformed text throws unchecked.
        try {
            return new URN(urnString);
        } catch (MalformedURNException e) {
            throw new RuntimeException(e);  
        }
    }

    public AnnotatedPluginDocument toSummaryDocument() {
        // Builds a new summary wrapper on each call.
        return createSummaryDocument();
    }

    /**
     * An ElementProvider that returns a fixed Element.
     */
    private static class ElementHolder implements ElementProvider {
        private Element element;

        private ElementHolder(Element element) {
            this.element = element;
        }

        public Element getElement(ProgressListener progressListener) throws IOException {
            // Returns the same element each call; MISSING_PROVIDER holds null.
            return element;
        }
    }

    /**
     * A checked exception with the (message, cause) constructor that getDocumentOrThrow asks
     * ExceptionUtilities to build; getDocumentOrNull catches only it.
     */
    private static class MySpecialException extends Exception {
        public MySpecialException(String message, Throwable cause) {
            super(message, cause);
        }
    }



    // AnnotatedDocument methods

    public String getURNAsText() {
        // Throws IllegalStateException when no URN is set.
        return getURN().toString();
    }

    public void setToUniqueURN() {
        setUrn(URN.generateUniqueLocalURN());
    }

    public void setURN(URN urn) {
        setUrn(urn);
    }

    public Date getCreated() {
        return getCreationDate();
    }

    /**
     * @param includeDetails whether the internal plugin document goes into the element
     */
    public Element toElement(boolean includeDetails) {
        // In buildXml the flag adds the definitions of non-standard displayable fields that have
        // values.
        return toXMLInternal(includeDetails);
    }

    /**
     * Number of marks for deletion not yet unmarked; the document stays marked until every mark
     * has been matched by an unmark.
     */
    private int markedForDeletionCount = 0;

    public boolean isMarkedForDeletion() {
        // True while marks outnumber unmarks.
        return markedForDeletionCount > 0;
    }

    public void setMarkedForDeletion(boolean doDelete) {
        // Each call moves the count by one.
        markedForDeletionCount += doDelete ? 1 : -1;
    }

    /**
     * Replaces the documents this document refers to (any number of them, unlike
     * {@link #setReferencedUrns(List)}).
     */
    public void setReferencedDocuments(Set<URN> referencedDocuments) {
        List<String> referenced = null;
        // The list length may change here; repairReferenceIndices(false) never clears silently, so
        // shrinking below an existing index throws IllegalStateException.
        if (!referencedDocuments.isEmpty()) {
            referenced = new ArrayList<String>();
            for (URN urn : referencedDocuments) {
                referenced.add(urn.toString());
            }
        }
        putHiddenValue(REFERENCED_DOCUMENTS_KEY, referenced);
        repairReferenceIndices(false);
    }

    public boolean hasEverBeenInLocalRepository() {
        // True while in a writable database or after having been in one.
        return isInLocalRepository() || wasInDatabase();
    }

    /**
     * Keeps the given documents loaded for as long as this document is.
     */
    public void keepDocumentsInMemory(List<AnnotatedPluginDocument> forceLoaded) {
        // Appended to pendingDocuments, which holds them strongly.
        addPendingDocuments(forceLoaded);
    }

    public Object getExtendedFieldValue(String fieldCode) {
        // Same precedence as getFieldValue.
        return getFieldValue(fieldCode);
    }
}
