/*
 * Wraps a plugin document with annotations: its name, description, dates, URN, colour, unread
 * flag, notes and field values, held in maps guarded by one lock. The wrapped document itself is
 * kept as a live object, as cached XML, or is fetched on demand through an ElementProvider.
 * Instances are built either from a PluginDocument, whose fields and XML are copied in by
 * initializeFromDocument, or from stored XML by loadFromXml, which resolves the class, reads notes
 * and fields and may upgrade the stored version. Loading runs from cacheDocument through loadXml
 * and proxy creation to fromXML, and weak references let loaded objects be reclaimed. Edits pass
 * through updateAndNotify, which bumps the revision, saves to a writable database and then tells
 * the weakly held listeners. Links to other documents are one ordered list of URN-and-revision
 * strings plus index lists for strong, weak, descendant and parent links, and per-document
 * additional XML is cached in maps behind strong or soft references.
 */
package com.nordedex.core.documents;

import com.nordedex.components.CancellableTask;
import com.nordedex.components.DelayDialog;
import com.nordedex.core.io.DocumentXmlIo;
import com.nordedex.core.services.DocumentSourceBinder;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.documents.DocumentIconProvider;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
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
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GarbageCollectionNotifier;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.ExceptionFactory;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.SettingsFlusher;
import com.nordedex.utilities.DataDirectories;
import com.nordedex.utilities.StrongMapReference;
import com.nordedex.utilities.VersionComparator;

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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.Log;

/**
 * Setting a URN (setUrn, or loadFromXml without an override) registers the instance with
 * DocumentRegistry. Plain state lives in fieldValues and hiddenFieldValues, while the wrapped
 * document's content lives in cachedXml, pendingXml, originalDocument, the weak references or
 * behind elementProvider, and loadXml checks them in that order of priority.
 */
public final class AnnotatedDocumentImplementation extends AnnotatedDocument {
    // for testing: makes loading the original document fail at random at this rate
    static boolean injectFailures = false;
    /**
     * Compared against Math.random() in loadXml, so at 0.1 roughly one provider load in ten throws
     * a DocumentLoadException while injectFailures is set.
     */
    static double failureRate = 0.1;

    /**
     * Summary text is kept as a hidden value under OVERRIDE_PREFIX plus this key, i.e.
     * "override_summarykey", written by setSummary and read by getSummary.
     */
    public static final String SUMMARY_KEY = "summarykey";

    /**
     * Name under which notes may appear inside the hidden-fields XML; loadFromXml moves any value
     * found there into notes and deletes the key, so it never stays in hiddenFieldValues after
     * loading.
     */
    private static final String ANNOTATIONS_KEY = "annotations";

    /**
     * Child element that buildXml writes the notes list into and loadFromXml reads it back from.
     */
    private static final String NOTES_KEY = "notes";
    /**
     * Element that wraps all hidden values in the XML; rewriteUrn and updateXmlReferences look for
     * the URN and the reference list inside it.
     */
    private static final String HIDDEN_FIELDS_KEY = "hiddenFields";

    /**
     * Code of SUMMARY_FIELD; lookupFieldValue routes it to getSummary rather than to the field
     * maps.
     */
    private static final String SUMMARY_SELECTED_KEY = "cache_summary_selected";

    /**
     * Holds a URN object after setUrn, but may hold a plain String after deserialization, which is
     * why getURN accepts both.
     */
    private static final String URN_KEY = "cache_urn";
    /**
     * Stores the wrapped document's own URN as a string, or an empty string when that document has
     * none.
     */
    public static final String PLUGIN_DOCUMENT_URN_KEY = "cache_plugin_document_urn";

    /**
     * Ordered list of reference strings; the strong, weak, descendant and parent entries store
     * positions in this list, so its order must only change together with renumbering those index
     * lists.
     */
    private static final String REFERENCED_DOCUMENTS_KEY = "referenced_documents";

    /**
     * Positions in the reference list of references taken from the plugin XML as strong, plus the
     * parent operation record.
     */
    private static final String STRONG_REFERENCED_DOCUMENTS_KEY = "strong_referenced_documents";
    /**
     * Positions of weak references from the plugin XML and of every descendant operation record.
     */
    private static final String WEAK_REFERENCED_DOCUMENTS_KEY = "weak_referenced_documents";
    /**
     * Positions of descendant operation records; each of them is also listed in the weak index
     * list.
     */
    private static final String DESCENDANT_OPERATION_RECORDS_KEY = "descendant_operation_record_documents";
    /**
     * A single Integer position of the parent operation record, which is also listed in the strong
     * index list.
     */
    private static final String PARENT_OPERATION_RECORD_KEY = "parent_operation_record_document";

    /**
     * Values the user sets are stored as hidden values under this prefix plus the field code, and
     * lookupFieldValue and getName give them priority over values copied from the wrapped
     * document.
     */
    private static final String OVERRIDE_PREFIX = "override_";

    /**
     * May be DummyDocument when the stored class cannot be loaded, or DocumentFromFutureVersion
     * when the XML came from a newer build; such documents are treated as unsupported and are
     * never re-serialized from fields.
     */
    private Class<? extends PluginDocument> documentClass;

    /**
     * Keeps the real, normalized class name even when documentClass is a placeholder, so
     * reloadIfClassChanged can test whether that class has since become available.
     */
    private String documentClassName;

    /**
     * Maximum number of characters kept for a field value.
     */
    private static final int MAX_FIELD_VALUE_LENGTH = 500;

    /**
     * A counter rather than a flag: setLocked(true) adds one and setLocked(false) subtracts one,
     * and isLocked is true while the count is above zero, so nested lock and unlock pairs balance
     * out.
     */
    private int lockCount = 0;

    /**
     * Stays null until addAdditionalDocuments receives a non-empty list; updateReferencedDocuments
     * adds strongly referenced documents that are not in a local repository.
     */
    private List<AnnotatedPluginDocument> additionalDocuments = null;

    /**
     * For summary documents, holds the name of the summarised class so getInnermostClass can load
     * it for icons and field registration.
     */
    private static final String INNERMOST_CLASS_NAME_KEY = "INNERMOST_CLASS_NAME";

    /**
     * Incremented on each user edit in notifyListeners, written as an attribute by buildXml and
     * read back in loadFromXml; copyFrom requires the source's number to be strictly greater.
     */
    private int revisionNumber = 0;

    /**
     * The annotated XML last loaded or last saved, without the plugin document; buildXml clones it
     * for unsupported documents, and reloadIfClassChanged and getGeneiousVersion read it.
     */
    private Element savedXml = null;

    /**
     * Wrapper element that toXmlWithOriginal puts around a copy of the plugin document XML;
     * getOriginalElementChild requires it to contain exactly one child.
     */
    public static final String ORIGINAL_ELEMENT_KEY = "originalElement";

    /**
     * Resolves the class from the argument or else from the element's class attribute, normalizes
     * and loads it, then requires a PluginDocument with a public no-argument constructor.
     * getConstructor throws NoSuchMethodException rather than returning null, so a missing
     * constructor reaches the RuntimeException after the catch. Unlike loadFromXml, a class that
     * cannot be loaded is not replaced with DummyDocument: the ClassNotFoundException from
     * loadClass propagates.
     */
    static AnnotatedDocumentImplementation createDocument(Element element, String className, ElementProvider pluginDocumentElementProvider, URN forTrulyUniqueFoundryOverrideURN) throws XMLSerializationException, ClassNotFoundException {
        // The provider is mandatory here because loadXml fetches the plugin document XML through
        // it whenever no cached copy exists.
        if(pluginDocumentElementProvider == null) {
            throw new NullPointerException("pluginDocumentElementProvider must not be null");
        }
        if(className == null) {
            className = element.getAttributeValue("class");
        }
        if(className == null) {
            throw new ClassNotFoundException("null className");
        }
        className = FieldXmlSerializer.normalizeClassName(className);
        Class<?> documentClass = FieldXmlSerializer.loadClass(className);

        if(!PluginDocument.class.isAssignableFrom(documentClass)) {
            throw new RuntimeException("class "+className+" must be a PluginDocument");
        }
        try {
            if(documentClass.getConstructor(new Class[0]) != null) {
                return new AnnotatedDocumentImplementation((Class<PluginDocument>)documentClass, element, pluginDocumentElementProvider, forTrulyUniqueFoundryOverrideURN);
            }
        } catch (NoSuchMethodException e) {
        }
        throw new RuntimeException("Class " + className + " must have a public empty constructor");
    }

    /**
     * Uses findClass rather than loadClass; a ClassNotFoundException is turned into false.
     */
    private static boolean classExists(String className) {
        try {
            return FieldXmlSerializer.findClass(className) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Drops the weak caches, then reloads from savedXml only when the class's availability has
     * flipped. Example: documentClass is DummyDocument, so instantiate is false; if the named
     * class is now found, exists is true, the two differ and loadFromXml runs with the real class.
     * Documents without a provider or without saved XML are left as they are.
     */
    public void reloadIfClassChanged() {
        clearCachedReferences();
        if(elementProvider == null || savedXml == null) {
            return;
        }

        boolean instantiate = !DummyDocument.class.equals(documentClass);
        boolean exists = classExists(documentClassName);
        if(exists != instantiate) {
            try {
                // Passing a null override URN keeps the stored URN and re-registers the instance
                // under it.
                loadFromXml(savedXml, elementProvider, null);
            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sets the class and its name first; loadFromXml then resolves both again from the element's
     * class attribute.
     */
    private AnnotatedDocumentImplementation(Class<? extends PluginDocument> documentClass, Element element, ElementProvider pluginDocumentElementProvider, URN forTrulyUniqueFoundryOverrideURN) throws XMLSerializationException {
        this();
        this.documentClass = documentClass;
        this.documentClassName = documentClass.getName();
        loadFromXml(element, pluginDocumentElementProvider, forTrulyUniqueFoundryOverrideURN);
    }

    /**
     * The summary document and its XML are cached up front, so loadFromXml gets no element
     * provider and later loads are served from cachedXml. The innermost class name is stored
     * before loading because loadFromXml calls getInnermostClass for summary documents when it
     * registers displayable fields.
     */
    private AnnotatedDocumentImplementation(Element xml, GeneratedSummaryDocument summaryDocument, URN forTrulyUniqueFoundryOverrideURN) throws XMLSerializationException {
        this();
        this.cachedXml = summaryDocument.toXML();
        this.cachedDocument = summaryDocument;
        this.documentClass = GeneratedSummaryDocument.class;
        this.documentClassName = documentClass.getName();
        putHiddenValue(INNERMOST_CLASS_NAME_KEY, summaryDocument.getInnermostClassName());
        loadFromXml(xml, null, forTrulyUniqueFoundryOverrideURN);
    }

    /**
     * Leaves every field at its default; the instance is filled later through fromXML or
     * loadXmlWithUrn.
     */
    public AnnotatedDocumentImplementation() {
    }

    /**
     * Type definitions handed to FieldXmlSerializer for the hidden-fields element, so the unread
     * flag reads back as a Boolean and annotations as a list of Note.
     */
    private static final List<Field> hiddenFieldDefinitions = new ArrayList<Field>();

    static {
        hiddenFieldDefinitions.add(new Field("Unread", "The document has never been read",
                DocumentField.UNREAD_FIELD.getCode(), Boolean.class, false));
        hiddenFieldDefinitions.add(new Field("Annotations", "The document's annotations",
                ANNOTATIONS_KEY, Note.class, 0, Integer.MAX_VALUE));
    }

    /**
     * Mutable suffix of getVersionString; appendVersionSuffix appends "a", so "1.3-11" becomes
     * "1.3-11a" and loadFromXml then marks documents written with the old string as needing an
     * upgrade.
     */
    private static String versionSuffix = "11";

    /**
     * Immutable sequences are replaced by editable copies first, and the copy is kept as
     * originalDocument so loadXml can serialize it on demand. initialize uses an empty listener
     * and turns any Canceled into a RuntimeException.
     */
    public AnnotatedDocumentImplementation(PluginDocument document) {
        this();
        document = copyIfImmutable(document);
        this.originalDocument = document;
        initialize(document, true, true);
    }

    /**
     * Same as the one-argument form, but a cancelled listener aborts initialization with
     * DocumentOperationException.Canceled.
     */
    public AnnotatedDocumentImplementation(PluginDocument document, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        this();
        document = copyIfImmutable(document);
        this.originalDocument = document;
        initializeFromDocument(document, true, true, progressListener);
    }

    private static PluginDocument copyIfImmutable(PluginDocument document) {
        if(document instanceof ImmutableSequence) {
            return SequenceUtilities.createSequenceCopyEditable((ImmutableSequence)document);
        } else {
            return document;
        }
    }

    /**
     * Runs only for new documents: rejects a null name, and rejects sequence documents that are
     * also sequence lists or that are neither amino-acid nor nucleotide sequences.
     */
    private void validateDocument(PluginDocument document) {
        if(document.getName() == null) {
            throw new RuntimeException(document.getClass().getName() + ".getName() should not be null");
        }
        if(DocumentType.isSequence(document)) {
            if(DocumentType.isSequenceList(document)) {
                throw new IllegalArgumentException("PluginDocuments may not be both SequenceDocuments and SequenceListDocuments");
            }
            if(!(document instanceof AminoAcidSequenceDocument) && !(document instanceof NucleotideSequenceDocument) ) {
                throw new IllegalArgumentException("SequenceDocuments must be either AminoAcidSequenceDocument or NucleotideSequenceDocument.");
            }
        }
    }

    /**
     * Wraps initializeFromDocument with an empty progress listener, so Canceled is not expected
     * and is rethrown unchecked.
     */
    private void initialize(PluginDocument document, boolean includeOriginalXml, boolean notify) {
        try {
            initializeFromDocument(document, includeOriginalXml, notify, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled);
        }
    }

    /**
     * @param document the plugin document to add.
     * @param updateClass should we update the documentClass and cachedDocument?
     * @param isNew whether the object is new
     * @param progressListener initialization will be canceled if the progress listener is canceled.
     */
    private void initializeFromDocument(PluginDocument document, boolean updateClass, boolean isNew, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        // Progress is split into two equal parts: serializing the document into cachedXml, then
        // collecting export field values in updateFields.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        if(document == null) {
            throw new RuntimeException("document can not be null");
        }
        if(document instanceof GeneratedSummaryDocument) {
            documentClass = GeneratedSummaryDocument.class;
            this.documentClassName = documentClass.getName();
            this.cachedDocument = document;
            cachedXml = document.toXML();
            if(isNew) {
                if(SettingsFlusher.isEnabled()) {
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
            return;
        }
        if(isNew) {
            validateDocument(document);    
        }

        // updateClass is false when saveInternal re-reads a freshly parsed copy, so the class, the
        // cached object and the cached XML are not replaced then.
        if(updateClass) {
            this.documentClass = documentClassOf(document);
            this.documentClassName = documentClass.getName();
            validateDocumentClass(documentClass);

            this.cachedDocument = document;
            try {
                // A serialization failure is recorded in loadException rather than thrown;
                // afterwards loadXml throws it, updateFields and updateReferencedDocuments skip
                // their work, and getDocumentOrThrow reports "Cannot save".
                cachedXml = DocumentXmlIo.writeDocument(document, progress);
            } catch (XMLSerializationException e) {
                loadException = e;
            }
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            progress.beginNextSubtask();
        }
        // The list is replaced outright, then filled under the lock from the document's
        // displayable fields; a null list from the document leaves it empty.
        this.displayedFields = new ArrayList<Field>();
        final List<DocumentField> displayableFields = document.getDisplayableFields();
        if(displayableFields != null) {
            synchronized (lock) {
                for(DocumentField displayedField : displayableFields) {
                    displayedFields.add(new Field(displayedField));
                }
            }
        }
        // The document's own override wins. Otherwise a nucleotide graph sequence for which
        // hasChromatogramValues(0) is false is recorded as a plain nucleotide sequence, and
        // getIcon later uses this class name to choose the icon.
        final Object documentTypeOverrideValue = document.getFieldValue("overrideDocumentType");
        Object overrideValue = documentTypeOverrideValue;
        if(overrideValue == null && document instanceof NucleotideGraphSequenceDocument) {
            if(!((NucleotideGraphSequenceDocument) document).hasChromatogramValues(0)) {
                overrideValue = NucleotideSequenceDocument.class.getName();
            }
        }
        putHiddenValue("overrideDocumentType", overrideValue);

        // Iterates over a copy taken under the lock; each value is type-checked against its field
        // before putFieldValue stores it, truncating long strings.
        List<Field> copy = copyDisplayedFields();
        for(Field displayableField : copy) {
            String code = displayableField.getCode();
            Object value = document.getFieldValue(code);
            DocumentFieldHelper.checkFieldValueType(value, displayableField.asDocumentField(), document);
            putFieldValue(code, value);
        }
        updateFields(document, progress, false);
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // Headless builds end with an empty displayed list; otherwise the collected fields pass
        // through DisplayableFieldRegistry and the result replaces displayedFields under the lock.
        final List<Field> finalFieldList = BuildInfo.isHeadless() ? Collections.<Field>emptyList() : new ArrayList<Field>(DisplayableFieldRegistry.registerDisplayableFields(documentClass, copyDisplayedFields()));
        synchronized(lock) {
            this.displayedFields = finalFieldList;
        }

        // A fresh local URN is generated on every call but only applied to new documents;
        // re-initialization keeps the existing URN and registration.
        URN urn = URN.generateUniqueLocalURN();

        if(isNew) {
            setUrn(urn);
        }

        URN documentURN = document.getURN();
        updateReferencedDocuments(documentURN);
        Date creationDate = document.getCreationDate();
        // A document without its own creation date gets the current time only when new; on
        // re-initialization the stored date is left as it is.
        if(creationDate == null && isNew) {
            creationDate = new Date();
        }
        if(creationDate!=null) {
            setHiddenFieldValue(DocumentField.CREATED_FIELD, creationDate);
        }
        setHiddenFieldValue(DocumentField.NAME_FIELD, document.getName());
        String documentDescription = document.getDescription();
        // A null description is stored as an empty string.
        if (documentDescription == null) {
            documentDescription = "";
        }
        setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, documentDescription);
        if(documentURN != null) {
            putHiddenValue(PLUGIN_DOCUMENT_URN_KEY, documentURN.toString());
        } else {
            putHiddenValue(PLUGIN_DOCUMENT_URN_KEY, "");
        }
        // Runs after all values are stored so that every stored code that has a registered field
        // is added to displayedFields.
        refreshFieldCodes();
        if(isNew) {
            if(SettingsFlusher.isEnabled()) {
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
    }

    /**
     * Rebuilds the reference list from the plugin XML while keeping operation-record links:
     * descendants and parent are read before the lists are cleared and re-added afterwards, so
     * they get new positions after the strong and weak references. Strong references are collected
     * before weak ones, so a URN present in both keeps only its strong position.
     */
    private void updateReferencedDocuments(URN documentURN) {
        String documentURNString = documentURN == null ? null : documentURN.toString();
        List<URN> descendantOperationRecords = getDescendantOperationRecords();
        URN parentMarker = getParentOperationRecord();
        // While a load exception is recorded the XML is unavailable, so both lists are empty and
        // every earlier reference is dropped except the re-added operation records.
        List<String> strongDescendantOperationRecords = loadException != null ? Collections.<String>emptyList() : ReferencedDocumentUtilities.getReferencedDocuments(documentURNString, getXmlOrNull(), false);
        List<String> weakDescendantOperationRecords = loadException != null ? Collections.<String>emptyList() : ReferencedDocumentUtilities.getReferencedDocuments(documentURNString, getXmlOrNull(), true);

        LinkedHashSet<String> referencedDocuments = new LinkedHashSet<String>();
        List<AnnotatedPluginDocument> additionalPluginDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<Integer> strongIndexes = collectReferences(strongDescendantOperationRecords, referencedDocuments, additionalPluginDocuments);
        // Passing null means weakly referenced documents are never added to additionalDocuments;
        // only strong ones outside the local repository are.
        List<Integer> weakIndexes = collectReferences(weakDescendantOperationRecords, referencedDocuments, null);
        addAdditionalDocuments(additionalPluginDocuments);
        // Empty results are stored as null, which removes the key instead of keeping an empty
        // list.
        putHiddenValue(REFERENCED_DOCUMENTS_KEY, referencedDocuments.isEmpty() ? null : new ArrayList<String>(referencedDocuments));
        putHiddenValue(WEAK_REFERENCED_DOCUMENTS_KEY, weakIndexes.isEmpty() ? null : weakIndexes);
        putHiddenValue(STRONG_REFERENCED_DOCUMENTS_KEY, strongIndexes.isEmpty() ? null : strongIndexes);
        putHiddenValue(DESCENDANT_OPERATION_RECORDS_KEY, null);
        putHiddenValue(PARENT_OPERATION_RECORD_KEY, null);
        for(URN descendantOperationRecord : descendantOperationRecords) {
            addDescendantOperationRecord(descendantOperationRecord);
        }
        if(parentMarker != null) {
            setParentOperationRecord(parentMarker);
        }
    }

    /**
     * Resolves each URN string to a live document and records a "URN plus revision" key in the
     * shared ordered set, returning the positions of the keys it newly added. Malformed URNs are
     * printed and skipped, documents that cannot be found are dropped, and a key already in the
     * set produces no position. Example: with two keys already in the set, a third new key gets
     * position 2.
     */
    private List<Integer> collectReferences(List<String> referenceDocuments, LinkedHashSet<String> referencedDocuments, List<AnnotatedPluginDocument> additionalPluginDocuments) {
        List<Integer> indexes = new ArrayList<Integer>();
        for(String refURN : referenceDocuments) {
            try {
                URN urn = new URN(refURN);
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                if(doc != null) {
                    int revisionNumber = doc.getRevisionNumber();
                    ReferencedDocumentRef ref = new ReferencedDocumentRef(urn, revisionNumber);
                    String key = ref.toString();
                    if(!referencedDocuments.contains(key)) {
                        int index = referencedDocuments.size();
                        referencedDocuments.add(key);
                        indexes.add(index);
                        if(additionalPluginDocuments != null && !doc.isInLocalRepository()) {
                            additionalPluginDocuments.add(doc);
                        }
                    }
                }
            } catch (MalformedURNException e) {
                e.printStackTrace();
            }
        }
        return indexes;
    }


    /**
     * Rejects names without a package, member, local, anonymous and final classes, and classes
     * without an accessible public no-argument constructor; each failure is a RuntimeException
     * naming the class.
     */
    private static void validateDocumentClass(Class<? extends PluginDocument> documentClass) {
        String className = documentClass.getName();
        if(className.indexOf(".") < 0) {
            throw new RuntimeException("Class "+className+" is not a valid document class name. It should be a fully qualified name, for example com.nordedex.SomeDocumentClass");
        }
        if(documentClass.isMemberClass()) {
            throw new RuntimeException("Class "+className+" is an inner class (member class). PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if(documentClass.isLocalClass()) {
            throw new RuntimeException("Class "+className+" is a local class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if(documentClass.isAnonymousClass()) {
            throw new RuntimeException("Class "+className+" is an anonymous class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if(Modifier.isFinal(documentClass.getModifiers())) {
            throw new RuntimeException("Class "+className+" is a final class. PluginDocuments must be non-final classes so that Geneious can sub-class them for the purpose of overriding the getName() implementation.");
        }
        try {
            //noinspection unused
            PluginDocument check = documentClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Class "+className+" must be public and must have a public empty constructor", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Class "+className+" must have a public empty constructor", e);
        }
    }

    /**
     * For a class whose name starts with "DynGeneratedClass_" the superclass is recorded instead
     * when it is a PluginDocument, so the stored class name is the named superclass rather than
     * the generated one.
     */
    private Class<? extends PluginDocument> documentClassOf(PluginDocument document) {
        Class<? extends PluginDocument> documentClass = document.getClass();
        if(documentClass.getName().startsWith("DynGeneratedClass_")) {
            Class<? extends PluginDocument> superClass = (Class<? extends PluginDocument>) documentClass.getSuperclass();
            if(PluginDocument.class.isAssignableFrom(superClass)) {
                return superClass;
            }
        }
        return documentClass;
    }

    /**
     * Returns the stored list itself when present, so a caller that modifies it, as
     * indexOfDescendant does, changes the hidden value directly; an absent value gives an
     * immutable empty list.
     */
    private List<String> getReferencedDocumentKeys() {
        List<String> references = (List<String>) getHiddenValue(REFERENCED_DOCUMENTS_KEY);
        if(references == null) {
            references = Collections.emptyList();
        }
        return references;
    }

    /**
     * Keeps the stored order and collapses refs that share a URN but differ in revision into one
     * entry.
     */
    @Override
    public Set<URN> getReferencedDocuments() {
        List<ReferencedDocumentRef> referenceDocuments = getReferencedDocumentRefs();
        if((referenceDocuments.isEmpty())) {
            return Collections.emptySet();
        }
        Set<URN> urnSet = new LinkedHashSet<URN>();
        for(ReferencedDocumentRef doc : referenceDocuments) {
            urnSet.add(doc.getUrn());
        }
        return urnSet;
    }

    @Override
    public Set<URN> getStronglyReferencedDocuments() {
        return getUrnSet(STRONG_REFERENCED_DOCUMENTS_KEY);
    }

    public List<ReferencedDocumentRef> getStronglyReferencedDocumentRefs() {
        return getRefList(STRONG_REFERENCED_DOCUMENTS_KEY);
    }

    public Set<URN> getWeaklyReferencedDocuments() {
        return getUrnSet(WEAK_REFERENCED_DOCUMENTS_KEY);
    }

    /**
     * Parses every stored "URN plus revision" string back into a ReferencedDocumentRef, in stored
     * order.
     */
    public List<ReferencedDocumentRef> getReferencedDocumentRefs() {
        List<String> keys = getReferencedDocumentKeys();
        if(keys.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReferencedDocumentRef> references = new ArrayList<ReferencedDocumentRef>();
        for(String key : keys) {
            references.add(new ReferencedDocumentRef(key));
        }
        return references;
    }

    /**
     * Update all the references to other documents based on the map of urns. (keys are old, values are new).
     *
     * @param urnReplacementMap - a map of URNs to replace
     */
    public void changeReferencedDocumentURNs(Map<URN, URN> urnReplacementMap) {
        // An empty map returns at once without touching the XML or the caches.
        if(urnReplacementMap.size() == 0) {
            return;
        }
        Set<URN> urnSet = new HashSet<URN>(getReferencedDocuments());
        urnSet.removeAll(urnReplacementMap.keySet());
        urnSet.addAll(urnReplacementMap.values());
        Set<ReferencedDocumentRef> newReferencedDocumentRefs = new LinkedHashSet<ReferencedDocumentRef>();
        List<ReferencedDocumentRef> references = getReferencedDocumentRefs();
        // Refs are rebuilt in stored order and keep their revision numbers; only the URN of a
        // mapped ref is swapped.
        for(ReferencedDocumentRef oldRef : references) {
            URN newURN = urnReplacementMap.get(oldRef.getUrn());
            if(newURN != null) {
                ReferencedDocumentRef newRef = new ReferencedDocumentRef(newURN, oldRef.getRevisionNumber());
                newReferencedDocumentRefs.add(newRef);
            } else {
                newReferencedDocumentRefs.add(oldRef);
            }
        }
        setReferencedDocumentRefs(newReferencedDocumentRefs);

        // The URNs inside the plugin document's XML are remapped too, and the cached objects are
        // dropped so the next load rebuilds the document from that XML.
        DocumentXmlIo.remapUrns(getXmlOrNull(), urnReplacementMap);
        this.clearCachedReferences();
        this.cachedDocument = null;
    }

    @Override
    public void addAdditionalDocuments(List<AnnotatedPluginDocument> additionalDocuments) {
        if(additionalDocuments.isEmpty()) {
            return;
        }
        if(this.additionalDocuments == null) {
            this.additionalDocuments = new ArrayList<AnnotatedPluginDocument>();    
        }
        this.additionalDocuments.addAll(additionalDocuments);
    }

    @Override
    public void setReferencedDocumentRefs(Set<ReferencedDocumentRef> referenceDocuments) {
        List<String> references;
        if(referenceDocuments.isEmpty()) {
            references = null;
        } else {
            references = new ArrayList<String>();
            for(ReferencedDocumentRef doc : referenceDocuments) {
                references.add(doc.toString());
            }
        }
        putHiddenValue(REFERENCED_DOCUMENTS_KEY, references);
    }

    /**
     * Copies export field values, truncated at MAX_FIELD_VALUE_LENGTH, and hidden field values
     * from the document. With deleterNotEdit true it removes those same fields instead, which
     * replaceDocument uses to strip the old document's fields before the new one is read in. Does
     * nothing while a load exception is recorded.
     */
    private void updateFields(PluginDocument document, ProgressListener progressListener, boolean deleterNotEdit) {
        if(loadException != null) {
            return;
        }
        List<DocumentFieldAndValue> fieldValuesNew = DocumentFieldHelper.getExportFieldValues(this, document, MAX_FIELD_VALUE_LENGTH, getXmlOrNull(), progressListener);
        for(DocumentFieldAndValue fieldAndValue : fieldValuesNew) {
            synchronized(lock) {
                if(deleterNotEdit) {
                    displayedFields.remove(new Field(fieldAndValue.getField()));
                } else {
                    displayedFields.add(new Field(fieldAndValue.getField()));
                }   
            }
            if(deleterNotEdit) {
                fieldValues.remove(fieldAndValue.getField().getCode());
            } else {
                putFieldValue(fieldAndValue.getField().getCode(), fieldAndValue.getValue());
            }

        }
        List<DocumentFieldAndValue> hiddenFieldValues = DocumentFieldHelper.getFieldValues(document);
        for(DocumentFieldAndValue fieldAndValue : hiddenFieldValues) {
            if(deleterNotEdit) {
                this.hiddenFieldValues.remove(fieldAndValue.getField().getCode());
            } else {
                setHiddenFieldValue(fieldAndValue.getField(), fieldAndValue.getValue());
            }
        }
    }

    @Override
    public void assignNewUrn() {
        setUrn(URN.generateUniqueLocalURN());
    }

    /**
     * Stores the URN without notifying listeners and registers the instance with DocumentRegistry
     * under it.
     */
    @Override
    public void setUrn(URN urn) {
        putHiddenValue(URN_KEY, urn);
        DocumentRegistry.register(this);
    }

    public Date getCreationDate() {
        return getCreatedDate();
    }

    /**
     * Holds cached field values or overridden values.
     */
    private Map<String, Object> fieldValues = new HashMap<String, Object>(0);
    /**
     * Values not held as ordinary fields: URN, name, description, creation date, reference lists
     * and every "override_" value; buildXml writes them into the hidden-fields element.
     */
    private Map<String, Object> hiddenFieldValues = new HashMap<String, Object>(0);

    /**
     * Shared immutable empty list until notes are written; the code compares by identity with
     * Collections.emptyList() to swap in an ArrayList before adding, so an empty list must be this
     * same instance.
     */
    private List<Note> notes = Collections.emptyList();

    /**
     * Holds a copy of the original XML
     */
    private Element cachedXml;
    /**
     * XML fetched from the element provider or published during a save, held weakly so it can be
     * reclaimed and fetched again.
     */
    private WeakReference<Element> weakXmlRef = null;

    /**
     * Set when serializing the wrapped document fails during initialization; while set, loadXml
     * always throws.
     */
    private XMLSerializationException loadException;

    /**
     * Source of the plugin XML for documents loaded from storage; null for documents built from a
     * PluginDocument or from XML with an embedded original.
     */
    private ElementProvider elementProvider;
    /**
     * Strong reference set at construction; loadedDocumentRef weakly holds a plain instance made
     * by parseDocument.
     */
    private PluginDocument cachedDocument = null;
    private WeakReference<PluginDocument> loadedDocumentRef = null;
    /**
     * Created on demand by getDocumentHistory, and reset to null by loadFromXml so it is rebuilt
     * after a reload.
     */
    private DocumentHistoryImplementation documentHistory;

    public static final String ORIGINAL_ELEMENT_MISSING_MESSAGE = "original element does not exist";

    /**
     * Set when an upgrade happens before any database is attached; setDatabase performs the save
     * once a writable database arrives.
     */
    private boolean pendingDatabaseSave = false;
    static final String GENEIOUS_VERSION_ATTRIBUTE = "geneiousVersion";

    public static final Field SUMMARY_FIELD = new Field("Summary", "A brief summary of this document (this field is no longer used on new documents)", SUMMARY_SELECTED_KEY, String.class, false, true);

    /**
     * Counts, across all instances, how often cacheDocument stored a new document object.
     */
    static int documentSetCount = 0;

    /**
     * Guarded by lock, and replaced outright in several places rather than edited, so readers copy
     * it under the lock.
     */
    private List<Field> displayedFields = new ArrayList<Field>();

    /**
     * Locks access to:
     * - fieldValues
     * - hiddenFieldValues
     * - displayedFields
     * - notes
     */
    private final Object lock = new Object();

    /**
     * Memo for confirmDocumentValid; reportInvalidDocument clears it to force a fresh check.
     */
    private boolean validated = false;
    private String validationError = null;

    /**
     * Listeners are held weakly, so a listener that nobody else references stops receiving events.
     */
    private WeakReferenceList<DocumentListener> documentListeners = new WeakReferenceList<DocumentListener>();

    /**
     * Wraps an already built element so it can be stored where an ElementProvider is expected.
     */
    private static class ElementValueProvider implements ElementProvider {
        private Element element;

        private ElementValueProvider(Element element) {
            this.element = element;
        }

        public Element getElement(ProgressListener progressListener) throws IOException {
            return element;
        }
    }

    /**
     * String representing the last data directory on which a local XML has been opened
     */
    private String dataDirectory = "";

    /**
     * Placeholder stored in the additional-XML maps for keys the database reported absent, so
     * later lookups skip the database; getAdditionalXml never returns it to callers.
     */
    private static ElementValueProvider NULL_PROVIDER = new ElementValueProvider(null);
    /**
     * The document object given to a constructor or to replaceDocument; loadXml serializes it when
     * no cached XML exists, and cacheDocument replaces it with the newest cached object.
     */
    private PluginDocument originalDocument = null;

    /**
     * Appends the document class name to the message and throws it unchecked.
     */
    private void throwLoadError(String message) throws RuntimeException {
        String s = message + " for " + documentClass.getName();
        throw new RuntimeException(s);
    }

    /**
     * Order is name, summary when present, unread only while unread, description, created date,
     * the displayed fields, and finally one field per note field.
     */
    @Override
    public List<DocumentField> getExtendedDisplayableFields() {
        List<DocumentField> fields = new ArrayList<DocumentField>();
        fields.add(DocumentField.NAME_FIELD);
        String summary = getSummary();
        if (summary != null) {
            fields.add(SUMMARY_FIELD.asDocumentField());
        }
        if(isUnread()) {
            fields.add(DocumentField.UNREAD_FIELD);
        }
        fields.add(DocumentField.DESCRIPTION_FIELD);
        fields.add(DocumentField.CREATED_FIELD);
        fields.addAll(getDisplayableFields());
        final List<Field> fieldDefinitions = getFieldDefinitions();
        for(Field fieldDef : fieldDefinitions) {
            fields.add(fieldDef.asDocumentField());
        }
        return fields;
    }

    @Override
    public Map<DocumentField,List<Object>> getSearchableFieldsAndValues() throws IOException {
        return DocumentIndexer.collectFieldValues(this, false);
    }

    public Map<DocumentField,List<Object>> getSearchableFieldsAndValuesForAnnotatedDocumentOnly() throws IOException {
        return DocumentIndexer.collectFieldValues(this, true);
    }

    /**
     * Builds one Field per field of each note, coded "noteTypeCode.fieldCode". The name gets the
     * note type's name in parentheses when the two differ, e.g. field "Gene" in note type "Primer"
     * becomes "Gene (Primer)". Fields show in the table only when the note type is known and
     * visible by default.
     */
    @Override
    public List<Field> getFieldDefinitions() {
        List<Field> fields = new ArrayList<Field>();
        for(DocumentNote note : getDocumentNotes(false).getAllNotes()) {
            final NoteType noteType = NoteTypeStorage.getNoteTypeStorage().getNoteType(note.getNoteTypeCode());
            final boolean noteTypeIsShownInTable = noteType != null && noteType.isDefaultVisibleInTable();
            for(DocumentNoteField noteField : note.getFields()) {
                String fieldCode = note.getNoteTypeCode() + "." + noteField.getCode();
                String name = noteField.getName();
                if(noteType != null && !name.equalsIgnoreCase(noteType.getName())) {
                    name += " ("+noteType.getName()+")";
                }
                Field docField = new Field(name, noteField.getDescription(), fieldCode, noteField.getValueType(), noteTypeIsShownInTable, true);
                if(noteField.isEnumeratedField()) {
                    docField.setEnumeratedType(true, noteField.getEnumerationValues());
                }
                docField.setConstraints(noteField.getConstraints().toArray(new Constraint[noteField.getConstraints().size()]));
                fields.add(docField);
            }
        }
        return fields;
    }

    /**
     * Finds the note type by longest dotted prefix, then strips leading segments one at a time
     * until the remainder is a field of that type. Example: for "a.b.c" with type "a" it tries
     * field "b.c" first, then "c". Returns null when no type matches or the segments run out.
     */
    public static Field findDocumentField(String code) {
        NoteType type = findNoteType(code);
        if(type == null) {
            return null;
        }
        DocumentNoteField field = null;
        while(field == null) {
            if(!code.contains(".")) {
                return null;
            }
            code = code.substring(code.indexOf(".")+1, code.length());
            field = type.getField(code);
        }
        return new Field(field);
    }

    /**
     * Trims from the last dot repeatedly, so the longest prefix naming a registered note type
     * wins; "x.y.z" tries "x.y" then "x", and a code without a dot returns null without any
     * lookup.
     */
    public static NoteType findNoteType(String code) {
        NoteType type = null;
        while(type == null && code.contains(".")) {
            code = code.substring(0, code.lastIndexOf("."));
            type = (NoteType) DocumentNoteUtilities.getNoteType(code);
        }
        return type;
    }

    /**
     * Returns the value from the first note whose type prefix and field code both match; notes of
     * other types are skipped by the prefix test before their fields are scanned.
     */
    private Object getNoteFieldValue(String code) {
        synchronized(lock) {
            for(Note note : notes) {
                String type = note.getNoteTypeCode();
                if(!code.startsWith(type + ".")) {
                    continue;
                }
                for(DocumentNoteField field : note.getFields()) {
                    if(!code.equals(type + "." + field.getCode())) {
                        continue;
                    }
                    return note.getFieldValue(field.getCode());
                }
            }
            return null;
        }
    }

    /**
     * Updates the first note of the matching type that has the field; only when none has it is a
     * new note of the type found from the code created and appended, after the empty-list sentinel
     * is replaced by an ArrayList.
     */
    private void setNoteFieldValue(String code, Object o) {
        synchronized(lock) {
            for(Note note : notes) {
                String type = note.getNoteTypeCode();
                if(!code.startsWith(type + ".")) {
                    continue;
                }
                for(DocumentNoteField field : note.getFields()) {
                    if(!code.equals(type + "." + field.getCode())) {
                        continue;
                    }
                    note.setFieldValue(field.getCode(), o);
                    return;
                }
            }
            DocumentNote createdNote = findNoteType(code).createDocumentNote();
            createdNote.setFieldValue(findDocumentField(code).getCode(), o);
            if(notes == (List) Collections.emptyList()) {
                notes = new ArrayList<Note>();
            }
            notes.add(((Note) createdNote));
        }
    }

    @Override
    public Class<? extends PluginDocument> getDocumentClass() {
        return documentClass;
    }

    /**
     * Returns documentClass except in the case of it being a GeneratedSummaryDocument, in which
     * case the class of the document summarised is returned.
     */
    public Class<? extends PluginDocument> getInnermostClass() {
        // A summary without a stored inner class name, or whose class cannot be loaded, falls back
        // to PluginDocument.class instead of failing.
        if(GeneratedSummaryDocument.class.isAssignableFrom(getDocumentClass())) {
            String name = (String)getHiddenValue(INNERMOST_CLASS_NAME_KEY);
            if(name == null) {
                Log.warn("inner class name is null. Should only happen when collaborating with older version of Geneious.");
                return PluginDocument.class;
            }
            try {
                return FieldXmlSerializer.loadClass(name);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return PluginDocument.class;
            }
        }
        return getDocumentClass();
    }

    public PluginDocument loadDocument(ProgressListener progressListener) throws DocumentLoadException {
        return loadWithListener(progressListener);
    }

    /**
     * Accepts "#rrggbb" strings, decoded by Color.decode after the "#" is replaced with "0x", or a
     * plain decimal RGB integer; any other value or an unparseable string gives null. Example:
     * "#ff0000" decodes to red.
     */
    public Color getColor() {
        Object color = getFieldValue(DocumentField.COLOR);
        if(color instanceof String) {
            String colorString = (String)color;
            try {
                if(colorString.startsWith("#")) {
                    String hexRGB = "0x"+colorString.substring(1);
                    return Color.decode(hexRGB);
                } else {
                    return new Color(Integer.parseInt(colorString));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Color.getRGB puts alpha in the top byte, so an opaque colour yields eight hex digits and the
     * first two are dropped; opaque red gives "ffff0000" and is stored as "#ff0000". The change is
     * announced as a user edit, so it is saved.
     */
    public void setColor(Color color) {
        String colorString;
        if(color == null) {
            colorString = null;
        } else {
            String hexString = Integer.toHexString(color.getRGB());
            colorString = "#"+hexString.substring(2, hexString.length());
        }
        setFieldValue(DocumentField.COLOR, colorString);
        updateAndNotify(false, true, false);
    }

    @Override
    public PluginDocument getDocument() throws DocumentOperationException {
        return getDocumentOrThrow(DocumentOperationException.class);
    }

    /**
     * Asks for the private MySpecialException and converts it to null, so load failures still go
     * through the reporting path in getDocumentOrThrow.
     */
    @Override
    public PluginDocument getDocumentOrNull() {
        try {
            return getDocumentOrThrow(MySpecialException.class);
        } catch (MySpecialException e) {
            return null;
        }
    }

    @Override
    public PluginDocument getDocumentOrCrash() throws RuntimeException {
        return getDocumentOrThrow(RuntimeException.class);
    }

    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> exceptionToThrow) throws T {
        return getDocumentOrThrow(true, ProgressListener.EMPTY, exceptionToThrow);
    }

    private static class MySpecialException extends Exception {
        public MySpecialException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Unsupported exception classes end in a RuntimeException before any load. A load failure is
     * reported only for documents in a writable database, when asked to and when not cancelled,
     * and is then rethrown as the requested type with "Cannot save" when a serialization error was
     * recorded at initialization, or "Cannot load" otherwise.
     */
    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(boolean saveErrorReport, ProgressListener progressListener, Class<T> exceptionToThrow) throws T {
        if(!ExceptionFactory.isSupported(exceptionToThrow)) {
            ExceptionFactory.create(exceptionToThrow, "", new Throwable());
            throw new RuntimeException("Shouldn't happen");
        }

        try {
            return loadWithListener(progressListener);
        } catch (DocumentLoadException e) {
            if(isInLocalRepository() && saveErrorReport && !progressListener.isCanceled()) {
                e.printStackTrace();
                reportLoadFailure(e);
            }
            throw (T) ExceptionFactory.create(exceptionToThrow,
                    "Cannot "+(loadException != null ? "save" : "load") + " document: "+(e.getMessage() != null ? e.getMessage() : ""), e);
        }
    }

    private PluginDocument loadWithListener(ProgressListener progress) throws DocumentLoadException {
        return getOrParseDocument(progress);
    }

    /**
     * Returns an already loaded document if there is one, otherwise loads it.
     */
    public <T extends Exception> PluginDocument resolveDocument(boolean saveErrorReport, ProgressListener progressListener, Class<T> exceptionToThrow) throws T {
        // Checks the weakly cached document, then cachedDocument and loadedDocumentRef, before
        // loading; unlike getOrParseDocument this also returns a document held strongly since
        // construction.
        PluginDocument doc = cacheDocument(null);

        if(doc != null) {
            return doc;
        }
        doc = getCachedDocument();
        if(doc != null) {
            return doc;
        }
        return getDocumentOrThrow(saveErrorReport, progressListener, exceptionToThrow);
    }


    /**
     * The strong reference wins over the weakly held parsed instance; null when neither holds a
     * live object.
     */
    private PluginDocument getCachedDocument() {
        if(cachedDocument != null) {
            return cachedDocument;
        }
        if(loadedDocumentRef != null) {
            PluginDocument plugin = loadedDocumentRef.get();
            if(plugin != null) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * Can return null.
     */
    private PluginDocument getOrParseDocumentOrNull() {
        // Parses a plain instance without a proxy or progress; a null element or a parse failure
        // yields null, which upgradeDocumentVersion treats as a document that could not be loaded.
        PluginDocument doc = getCachedDocument();
        if(doc != null) {
            return doc;
        }

        Element element = getXmlOrNull();

        try {
            doc = parseDocument(element);
            return doc;
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a plain instance of documentClass, fills it via fromXML, passes the timing to
     * Log.logSlow and holds the result only weakly in loadedDocumentRef. A null element gives
     * null; instantiation failures become RuntimeException.
     */
    private PluginDocument parseDocument(Element element) throws XMLSerializationException {
        PluginDocument doc;
        if(element != null) {
            try {
                doc = documentClass.newInstance();
                long start = Log.startTiming();
                doc.fromXML(element);
                Log.logSlow(start, 100, "fromXML for " +documentClass.getName());
                loadedDocumentRef = new WeakReference<PluginDocument>(doc);
                return doc;
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Drops the three weak caches (proxy document, parsed document, provider XML) so the next
     * access reloads; cachedDocument, cachedXml, originalDocument and pendingXml are left as they
     * are.
     */
    public synchronized void clearCachedReferences() {
        synchronized (this) {
            if(weakDocumentRef != null) {
                weakDocumentRef.clear();
                weakDocumentRef = null;
            }
        }
        if(loadedDocumentRef != null) {
            loadedDocumentRef.clear();
            loadedDocumentRef = null;
        }
        if(weakXmlRef != null) {
            weakXmlRef.clear();
            weakXmlRef = null;
        }
    }

    /**
     * Weakly holds the document most recently stored through cacheDocument, usually the proxy
     * created in getOrParseDocument.
     */
    private WeakReference<PluginDocument> weakDocumentRef = null;

    /**
     * Acts as get-or-set under the instance monitor; a null argument only reads. When a live
     * document is already cached it is returned and the argument ignored, so concurrent loaders
     * end up with one object. Storing a new document also makes it originalDocument and drops
     * cachedXml when either was set, so later XML is serialized from the newest object.
     */
    public PluginDocument cacheDocument(PluginDocument document) {

        synchronized (this) {
            if(weakDocumentRef != null) {
                PluginDocument plugin = weakDocumentRef.get();
                if(plugin != null) {
                    return plugin;
                }
            }

            if(document != null) {
                documentSetCount++;
                weakDocumentRef = new WeakReference<PluginDocument>(document);
                if(originalDocument != null || cachedXml != null) {
                    originalDocument = document;
                    cachedXml = null;
                }
            }
            return document;
        }
    }

    /**
     * Listed among the methods routed to this wrapper by the proxy, so code holding the plugin
     * document can reach its annotated wrapper.
     */
    public AnnotatedPluginDocument getAnnotatedPluginDocument() {
        return this;
    }

    /**
     * Loads the plugin document from XML; outside headless mode it is created as a proxy
     * that forwards getName and similar methods to this document.
     */
    @SuppressWarnings({"unchecked"})
    private PluginDocument getOrParseDocument(ProgressListener progressListener) throws DocumentLoadException {
        // Fast path: a document already cached weakly is returned without touching the XML.
        PluginDocument doc = cacheDocument(null);
        if(doc != null) {
            return doc;
        }
        // Progress is split in two: fetching the XML, then creating and filling the document.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        Element element = loadXml(progress);
        progress.beginNextSubtask();

        // Checked again after the possibly slow XML fetch, since another thread may have cached a
        // document meanwhile.
        doc = cacheDocument(null);
        if(doc != null) {
            return doc;
        }
        if(element != null) {
            try {
                // Methods the proxy routes to this wrapper: getName always, setName only for
                // Renamable classes, getDescription only for sequence documents, and
                // getAnnotatedPluginDocument always; they are looked up on this class.
                List<Method> methodsToOverride = new ArrayList<Method>();
                try {
                    methodsToOverride.add(getClass().getMethod("getName", (Class[]) null));
                    if(Renamable.class.isAssignableFrom(documentClass)) {
                        methodsToOverride.add(getClass().getMethod("setName", String.class));
                    }
                    if(SequenceDocument.class.isAssignableFrom(documentClass)) {
                        methodsToOverride.add(getClass().getMethod("getDescription", (Class[]) null));
                    }
                    methodsToOverride.add(getClass().getMethod("getAnnotatedPluginDocument", (Class[]) null));
                } catch (NoSuchMethodException e) {
                    //noinspection ThrowableInstanceNeverThrown
                    throw new RuntimeException(e);
                }

                PluginDocument pluginDoc;
                if(BuildInfo.isHeadless()) {
                    try {
                        pluginDoc = documentClass.newInstance();
                    } catch (InstantiationException e) {
                        throw new DocumentLoadException(e);
                    } catch (IllegalAccessException e) {
                        throw new DocumentLoadException(e);
                    }
                } else {
                    pluginDoc = (PluginDocument)DocumentProxyFactory.createProxy(documentClass, methodsToOverride.toArray(new Method[methodsToOverride.size()]), this);
                    // Confirms that the new proxy maps back to this wrapper before any data is
                    // loaded into it.
                    if(DocumentUtilities.getAnnotatedPluginDocumentThatContains(pluginDoc) != this) {
                        throw new RuntimeException("getAnnotatedPluginDocumentThatContains didn't work!");
                    }
                }
                // A low-memory check runs after the XML is in hand and before the costly parse.
                if(SystemUtilities.isAvailableMemoryLessThan(20)) {
                    throw new DocumentLoadException("out of memory");
                }
                long start = Log.startTiming();
                invokeFromXml(pluginDoc, element, progress);
                Log.logSlow(start, 100, "fromXML for " +documentClass.getName());
                // Stored through cacheDocument, which returns the document another thread cached
                // first if there is one.
                return cacheDocument(pluginDoc);
            } catch (XMLSerializationException e) {
                throw new DocumentLoadException(ErrorReporter.formatMessage(e.getMessage()), e);
            }
        } else {
            return null;
        }
    }

    /**
     * Walks up the class hierarchy for a declared fromXML(Element, ProgressListener). When a class
     * declares only fromXML(Element), the search stops with null so the plain overload is called
     * and a superclass's progress-aware version is not used instead. Returns null when neither
     * form is found.
     */
    private static Method findFromXmlMethod(Class<?> clazz) {
        while(clazz != null) {
            try {
                Method m = clazz.getDeclaredMethod("fromXML", Element.class, ProgressListener.class);
                // Lets the reflective call reach a non-public declaration.
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                try {
                    clazz.getDeclaredMethod("fromXML", Element.class);
                    return null;
                } catch (NoSuchMethodException e1) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Prefers the progress-aware fromXML for XMLSerializableWithProgress documents; reflection
     * wraps thrown exceptions, so an XMLSerializationException cause is unwrapped and rethrown and
     * anything else becomes RuntimeException. Otherwise it falls back to fromXML(Element), where
     * UnsupportedOperationException is rejected and a RuntimeException wrapping an
     * XMLSerializationException is unwrapped.
     */
    private static void invokeFromXml(PluginDocument pluginDoc, Element element, ProgressListener progressListener) throws XMLSerializationException {
        if(pluginDoc instanceof XMLSerializableWithProgress) {
            final Method fromXmlWithProgress = findFromXmlMethod(pluginDoc.getClass());
            if(fromXmlWithProgress != null) {
                try {
                    fromXmlWithProgress.invoke(pluginDoc, element, progressListener);
                    return;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    if(e.getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException)e.getCause();
                    } else {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        try {
            pluginDoc.fromXML(element);
        } catch(UnsupportedOperationException ex) {
            throw new RuntimeException("PluginDocuments cannot throw an UnsupportedOperationException from fromXML(), " +
                     "the constructor form of deserialization is not supported for PluginDocuments. Class="+pluginDoc.getClass());
        } catch(RuntimeException e) {
            if(e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException)e.getCause();
            } else {
                throw e;
            }
        }
    }

    /**
     * For summary documents the icon comes from the summarised class and is greyed out, as it is
     * for SummaryDocument classes; an "overrideDocumentType" class name that can be loaded
     * replaces the class used for the icon.
     */
    @Override
    public Icons getIcon() {
        Class<? extends PluginDocument> documentClass = getDocumentClass();
        boolean isSummary = GeneratedSummaryDocument.class.isAssignableFrom(documentClass);
        if(isSummary) {
            documentClass = getInnermostClass();
        }
        Class<?> iconClass = documentClass;
        try {
            String overrideDocumentType = (String) getHiddenValue("overrideDocumentType");
            if(overrideDocumentType != null) {
                iconClass = PluginUtilities.getClass(overrideDocumentType);
            }
        } catch (ClassNotFoundException e) {
            // keep the document's own class
        }
        if(!SummaryDocument.class.isAssignableFrom(documentClass) && !isSummary) {
            assert iconClass != null;
            return DocumentIconProvider.getIcon(iconClass);
        } else {
            return IconUtilities.createGrayedOutIcons(DocumentIconProvider.getIcon(iconClass), 1, 0.5f);
        }
    }

    @Override
    public String getUrnString() {
        URN urn = getURN();
        assert urn != null;
        return urn.toString();
    }

    /**
     * A user-set override of the created date wins over the date copied from the document.
     */
    @Override
    public Date getCreatedDate() {
        Date date = (Date)getHiddenValue(OVERRIDE_PREFIX+DocumentField.CREATED_FIELD.getCode());
        if(date == null) {
            date = (Date)getHiddenValue(DocumentField.CREATED_FIELD.getCode());
        }
        return date;
    }

    @Override
    public URN getURN() {
        // The value is a URN when set in memory and may be a String after deserialization; a
        // malformed string is printed and gives null.
        Object value = getHiddenValue(URN_KEY);
        if(value == null) {
            return null;
        }
        if(value instanceof URN) {
            return (URN)value;
        }
        try {
            return new URN((String)value);
        } catch (MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getSummary() {
        // Only the override value is returned; there is no fallback, so documents without a set
        // summary report null.
        String summary = (String)getHiddenValue(OVERRIDE_PREFIX + SUMMARY_KEY);
        if(summary != null) {
            return summary;
        }
        return null;
    }

    @Override
    public boolean isUnread() {
        // A missing value means read.
        Boolean unread = (Boolean)getHiddenValue(DocumentField.UNREAD_FIELD.getCode());
        return unread != null && unread;
    }

    /**
     * @param unread
     * @return true if the value was changed
     */
    @Override
    public boolean setUnread(boolean unread) {
        // Returns early when unchanged, so nothing is saved. Otherwise listeners are notified, and
        // the change counts as a user edit (revision bump and database save) only when the
        // database is not read-only, so marking a document read in a read-only folder updates
        // listeners without saving.
        if(isUnread() == unread) {
            return false;
        }
        setHiddenValue(DocumentField.UNREAD_FIELD.getCode(), unread, true, false, !isDatabaseReadOnly());
        return true;
    }

    private boolean isDatabaseReadOnly() {
        return database instanceof WritableDatabaseService && ((WritableDatabaseService)database).isReadOnly();
    }

    @Override
    public Object lookupFieldValue(String fieldCode) {
        // Built-in codes go to their getters. For other codes the order under the lock is
        // "override_" value, note field, cached field value, then hidden value, and the first
        // non-null wins. Example: after setFieldValue(F, 5), 5 is returned even though fieldValues
        // still holds the value copied from the document.
        if(fieldCode.equals(DocumentField.CREATED_FIELD.getCode())) {
            return getCreatedDate();
        }
        if(fieldCode.equals(DocumentField.NAME_FIELD.getCode())) {
            return getName();
        }
        if(fieldCode.equals(SUMMARY_SELECTED_KEY) || fieldCode.equals(SUMMARY_FIELD.getCode())) {
            return getSummary();
        }
        if(fieldCode.equals(DocumentField.UNREAD_FIELD.getCode())) {
            return isUnread();
        }
        synchronized(lock) {
            Object overriddenValue = getHiddenValue(OVERRIDE_PREFIX + fieldCode);
            if(overriddenValue != null) {
                return overriddenValue;
            }

            Object noteValue = getNoteFieldValue(fieldCode);
            if(noteValue != null) {
                return noteValue;
            }

            Object prevValue = fieldValues.get(fieldCode);
            if(prevValue != null) {
                return prevValue;
            }

            Object hiddenFieldValue = getHiddenValue(fieldCode);
            if(hiddenFieldValue != null) {
                return hiddenFieldValue;
            }
            return null;
        }
    }

    private Object getHiddenValue(String code) {
        // Java monitors are reentrant, so callers already holding lock, such as lookupFieldValue,
        // can call this.
        synchronized (lock) {
            Object value = hiddenFieldValues.get(code);
            if (value == null &&
                    isSequenceCollection() &&
                    (DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode().equals(code) ||
                            DocumentField.PROTEIN_SEQUENCE_COUNT.getCode().equals(code) ||
                            DocumentField.SEQUENCE_COUNT.getCode().equals(code))) {
                // sequence lists and alignments report 0 for unset sequence counts
                return 0;
            }
            return value;
        }
    }

    private boolean isSequenceCollection() {
        return SequenceListDocument.class.isAssignableFrom(getDocumentClass()) || SequenceAlignmentDocument.class.isAssignableFrom(getDocumentClass());
    }

    /**
     * A String longer than 500 characters is cut to its first 500; null removes the key so lookups
     * fall through to the hidden value.
     */
    private void putFieldValue(String code, Object value) {
        if(value instanceof String) {
            String stringValue = (String)value;
            if(stringValue.length() > MAX_FIELD_VALUE_LENGTH) {
                value = stringValue.substring(0, MAX_FIELD_VALUE_LENGTH);
            }
        }
        synchronized (lock) {
            if(value == null) {
                fieldValues.remove(code);
            } else {
                fieldValues.put(code, value);
            }
        }
    }

    public String getStringField(String code) {
        return (String) getFieldValue(code);
    }

    /**
     * Gives package code the lock that guards fields, values and notes, so it can hold it across
     * several operations.
     */
    Object getLock() {
        return lock;
    }

    /**
     * The map changes under the lock, but listeners are notified after it is released, so listener
     * code and saving never run while lock is held.
     */
    private void setHiddenValue(String code, Object value, boolean notifyListeners, boolean extendedDueToDisplayedFieldsChanging, boolean isUserEdit) {
        synchronized(lock) {
            if(value == null) {
                hiddenFieldValues.remove(code);
            } else {
                hiddenFieldValues.put(code, value);
            }
        }
        if(notifyListeners) {
            updateAndNotify(false, isUserEdit, extendedDueToDisplayedFieldsChanging);
        }
    }

    /**
     * Stores or removes a hidden value without notifying listeners or saving.
     */
    private void putHiddenValue(String code, Object value) {
        setHiddenValue(code, value, false, true, false);
    }

    @Override
    public void setHiddenFieldValue(DocumentField displayableField,
                                     Object value) {
        // A value whose class does not fit the field's type throws, e.g. a String for a Date
        // field; null is always accepted and removes the value.
        if(value != null &&  !displayableField.getValueType().isAssignableFrom(value.getClass())) {
            throw new IllegalArgumentException("Type of field does not match class of value");
        }
        String code = displayableField.getCode();
        putHiddenValue(code, value);
    }

    /**
     * Stored as an override without notifying or saving.
     */
    public void setSummary(String summary) {
        putHiddenValue(OVERRIDE_PREFIX + SUMMARY_KEY, summary);
    }


    @Override
    public void setName(String newName) {
        // Stored as an override without notifying or saving; getName returns it ahead of the
        // document's own name.
        putHiddenValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode(), newName);
    }

    private void removeFieldOverride(final String code) {
        synchronized(lock) {
            hiddenFieldValues.remove(code);
        }
    }

    @Override
    public String getName() {
        // The override from setName or setFieldValue wins over the name copied from the document.
        String overrideName = (String)getHiddenValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode());
        if(overrideName != null) {
            return overrideName;
        }
        String name = (String)getHiddenValue(DocumentField.NAME_FIELD.getCode());
        if(name != null) {
            return name;
        }
        return null;
    }

    /**
     * Serializes the whole wrapper to pretty-printed XML, so it is costly; compareTo relies on it.
     */
    @Override
    public String toString() {
        Element elementOfThisDocument = FieldXmlSerializer.toElement(this);

        Document document = new Document(elementOfThisDocument);
        XMLOutputter xmlOutputter = new XMLOutputter();
        xmlOutputter.setFormat(Format.getPrettyFormat());

        return xmlOutputter.outputString(document);
    }

    /**
     * Adds the string form of every non-null value among the extended displayable fields.
     */
    public final void getFilterStrings(List strings) {
        for(DocumentField displayableField : getExtendedDisplayableFields()) {
            final Object value = lookupFieldValue(displayableField.getCode());
            if(value == null) {
                continue;
            }
            //noinspection unchecked
            strings.add(value.toString());
        }
    }

    private Object self() {
        return this;
    }

    /**
     * Goes through lookupFieldValue, so a user-set description override wins over the stored one.
     */
    public String getDescription() {
        return (String)getFieldValue(DocumentField.DESCRIPTION_FIELD);
    }

    @Override
    public boolean isLocked() {
        return lockCount > 0;
    }

    @Override
    public void setLocked(boolean lock) {
        // Each call notifies listeners but is not a user edit, so nothing is saved.
        lockCount += lock ? 1 : -1;
        updateAndNotify(false, false, false);
    }

    /**
     * Fields whose asDocumentField returns null are left out.
     */
    @Override
    public List<DocumentField> getDisplayableFields() {
        synchronized(lock) {
            List<DocumentField> documentFields = new ArrayList<DocumentField>(displayedFields.size());
            for(Field displayableField : displayedFields) {
                final DocumentField documentField = displayableField.asDocumentField();
                if(documentField != null) {
                    documentFields.add(documentField);
                }
            }
            return documentFields;
        }
    }

    private List<Field> copyDisplayedFields() {
        synchronized(lock) {
            return new ArrayList<Field>(displayedFields);
        }
    }

    /**
     * Orders documents by their full serialized XML text.
     */
    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return lookupFieldValue(fieldCode);
    }

    @Override
    public Object getFieldValue(DocumentField field) {
        return lookupFieldValue(field.getCode());
    }

    @Override
    public AnnotatedPluginDocument.DocumentNotes getDocumentNotes(boolean editable) {
        if(editable && notes == (List) Collections.emptyList()) {
            notes = new ArrayList<Note>();
        }
        return new DocumentNotesImplementation(notes, editable, this);
    }

    @Override
    public DocumentHistory getDocumentHistory() throws IOException {
        DocumentHistoryImplementation history = this.documentHistory;
        if(history == null) {
            history = new DocumentHistoryImplementation(this);
        }
        synchronized (this) {
            if(this.documentHistory == null) {
                this.documentHistory = history;
            }
        }
        return this.documentHistory;
    }

    /**
     * Appends a clone of the plugin document XML inside the ORIGINAL_ELEMENT_KEY wrapper, the
     * layout getOriginalElementChild reads back in fromXML. A JDOM element can belong to only one
     * parent, so the cached element is copied instead of moved.
     */
    public Element toXmlWithOriginal(ProgressListener progress, boolean includeFieldDefinitions) throws XMLSerializationException {
        Element element = toXml(includeFieldDefinitions);
        Element original;
        try {
            original = loadXml(progress);
        } catch (DocumentLoadException e) {
            throw new XMLSerializationException(e.getMessage(), e);
        }
        Element originalCopy = (Element) original.clone();
        Element originalElement = new Element(ORIGINAL_ELEMENT_KEY);
        originalElement.addContent(originalCopy);
        element.addContent(originalElement);
        return element;
    }

    /**
     * Writes without field definitions; any serialization failure becomes RuntimeException.
     */
    public Element toXML() {
        try {
            return toXmlWithOriginal(ProgressListener.EMPTY, false);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element toXMLExcludingInternalPluginDocument() {
        return getXmlWithoutDocument();
    }

    /**
     * Does not notify or save; save() or another notifying call persists the change.
     */
    @Override
    public void setFieldValue(DocumentField field, Object value) {
        setFieldValueInternal(field, value, false);
    }

    /**
     * Unread is handled separately and stays a hidden value. Codes that resolve to a note type go
     * to the notes; all others become "override_" hidden values, and the field is added to
     * displayedFields, and to the registry when unknown, so it is shown. Null clears the override,
     * except for name and description, which store an empty string so they do not fall back to the
     * document's own value.
     */
    private void setFieldValueInternal(DocumentField field, Object value, boolean updatingFieldValueForSearch) {
        if(field.getCode().equals(DocumentField.UNREAD_FIELD.getCode())) {
            boolean newValue = (Boolean)value;
            if(isUnread() == newValue) {
                return;
            }
            // Returns early, so the notification at the end of the method is not reached;
            // notification here depends on the same flag.
            setHiddenValue(DocumentField.UNREAD_FIELD.getCode(), newValue, updatingFieldValueForSearch, false, !isDatabaseReadOnly());
            return;
        }
        if(findNoteType(field.getCode()) != null) {
             setNoteFieldValue(field.getCode(), value);
        } else {
            Field databaseField = new Field(field);
            synchronized(lock) {
                if(!displayedFields.contains(databaseField)) {
                    if(DisplayableFieldRegistry.getFieldByCode(field.getCode()) == null) {
                        DisplayableFieldRegistry.registerField(new Field(field));
                    }
                    displayedFields.add(databaseField);
                }
            }

            final String code = OVERRIDE_PREFIX +field.getCode();

            if(value == null && (field.getCode().equals(DocumentField.DESCRIPTION_FIELD.getCode()) || field.getCode().equals(DocumentField.NAME_FIELD.getCode()))) {
                value = "";
            }

            if(value == null) {
                removeFieldOverride(code);
            } else {
                putHiddenValue(code, value);
            }
        }
        // Only save() passes true; setFieldValue and saveInternal update silently.
        if(updatingFieldValueForSearch) {
            updateAndNotify(false, true, true);
        }
    }

    @Override
    public void addWeakReferenceDocumentListener(DocumentListener listener) {
        documentListeners.add(listener);
    }

    @Override
    public void removeWeakReferenceDocumentListener(DocumentListener listener) {
        documentListeners.remove(listener);
    }

    private void updateAndNotify(boolean suppressSave, boolean isUserEdit, boolean fieldsChanged) {
        notifyListeners(suppressSave, isUserEdit, fieldsChanged, ProgressListener.EMPTY);
    }

    /**
     * For user edits: unsupported documents are refused with a later dialog and nothing is saved
     * or announced; suppressSave triggers a validity check; the revision is increased before
     * saving; a failed or cancelled save stops listeners from being told. Edits that are not user
     * edits go straight to the listeners. Returns true when listeners were notified.
     */
    private boolean notifyListeners(boolean suppressSave, boolean isUserEdit, boolean fieldsChanged, ProgressListener progress) {
        if(isUserEdit) {
            if(isUnsupportedDocument()) {
                SettingsFlusher.runLater(new Runnable() {
                    public void run() {
                        Dialogs.showMessageDialog("You cannot make changes to documents created or modified in newer " +
                                "versions of Geneious than you are using or documents that require plugins you do not have " +
                                "installed. The changes you have made have not been saved!");
                    }
                    });
                return false;
            }
            if(suppressSave) {
                reportInvalidDocument();
            }
            revisionNumber++;
            if(!saveWithDialog(suppressSave, fieldsChanged, progress)) {
                return false;
            }
            if(progress.isCanceled()) {
                return false;
            }

        }

        for(DocumentListener documentListener : documentListeners.toList()) {
            documentListener.documentChanged(this, fieldsChanged);
        }
        return true;
    }
    
    /**
     * Clears the memo so confirmDocumentValid really re-checks, and shows any error on the Swing
     * event thread.
     */
    private void reportInvalidDocument() {
        validated = false;

        String error = confirmDocumentValid();
        if (error != null) {
            final String message = "The document called '" + getName() + "' is invalid. Please report this bug to " +
                    "us by selecting 'Report Bug' from the help menu and tick the option to attach the document " +
                    "to your bug report. Please also describe what you did to cause the error. Error message: "+error;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog(message, "Invalid Document");
                }
            });
        }    
    }

    @Override
    public String confirmDocumentValid() {
        try {
            // The memo is also set by loadFromXml, so validation runs only after
            // reportInvalidDocument clears it.
            if(validated) {
                return validationError;
            }
            PluginDocument doc = resolveDocument(false, ProgressListener.EMPTY, DocumentOperationException.class);

            validated = true;
            validationError = DocumentFieldHelper.validateDocument(doc);
            return validationError;
        } catch (DocumentOperationException e) {
            return "Can't load document :" + e.getMessage();
        }
    }

    private boolean isUnsupportedDocument() {
        return (documentClass == DocumentFromFutureVersion.class ||
                documentClass == DummyDocument.class);
    }

    private boolean isDummyDocument() {
        return (documentClass == DummyDocument.class);
    }

    /**
     * Runs the save inside DelayDialog and passes the result out through an AtomicBoolean, since a
     * Runnable cannot return a value. After a successful save it optionally adds a "Saved" history
     * entry, then saves any existing history.
     */
    private boolean saveWithDialog(final boolean suppressSave, final boolean addHistoryEntry, final ProgressListener listener) {
        final AtomicBoolean saved = new AtomicBoolean(false);
        DelayDialog.executeTask(null, "Saving ...", new Runnable(){
            public void run() {
                saved.set(saveToDatabase(suppressSave, listener));
                if(!saved.get()) {
                    return;
                }
                if(addHistoryEntry) {
                    if(SettingsFlusher.isEnabled()) {
                        try {
                            DocumentHistoryEntryImplementation entry = new DocumentHistoryEntryImplementation("Saved");
                            entry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                            getDocumentHistory().addHistoryEntry(entry);
                        } catch (IOException e) {
                            e.printStackTrace();
                            if(!BuildInfo.isDevelopmentBuild()) {
                                Dialogs.showMessageDialog("Failed to load history for adding auto-generated entry for document save");
                            }
                        }
                    }
                }
                if(documentHistory != null) {
                    documentHistory.save();
                }
            }
        });
        return saved.get();
    }

    /**
     * Only writable databases are written; without one the save counts as successful and only
     * refreshes savedXml. A read-only folder shows a dialog and fails. Note types are recorded
     * against the database root before the document is saved. Cancellation returns false without
     * refreshing savedXml, so savedXml always matches the last completed save.
     */
    private boolean saveToDatabase(boolean suppressSave, ProgressListener listener) {
        if(isUnsupportedDocument()) {
            throw new IllegalStateException("Should not have called saveToPersistentStorage on future version documents");
        }
        boolean error = false;
        if(database instanceof WritableDatabaseService) {
            WritableDatabaseService dbService = (WritableDatabaseService)database;

            try {
                if(dbService.isReadOnly()) {
                    error = true;
                    Dialogs.showMessageDialog("Can't save document. You don't have permission to modify documents in this folder");
                    return false;
                }

                NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(this, dbService.getDatabaseRoot());

                if(listener.isCanceled()) {
                    return false;
                }

                dbService.saveDocument(this, !suppressSave, listener);

                if(listener.isCanceled()) {
                    return false;
                }
            } catch (DatabaseServiceException ex) {
                error = true;
                if(!listener.isCanceled()) {
                    ErrorReporter.report("Failed to save document", ex);
                }
            }
        }
        if(!error) {
            savedXml = toXMLExcludingInternalPluginDocument();
        }
        return !error;
    }

    public static void appendVersionSuffix() {
        versionSuffix += "a";
    }

    @Override
    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setSourceService(DatabaseService dbService) {
        DocumentSourceBinder.bind(this, dbService);
    }

    /**
     * With the default suffix this yields "1.3-11".
     */
    public static String getVersionString() {
        return "1.3-"+versionSuffix;
    }

    private Element getXmlWithoutDocument() {
        Element element = toXml(false);
        return element;
    }

    @Override
    public final Element toXml(boolean includeFieldDefinitions) {
        return buildXml(includeFieldDefinitions, (String) null);
    }

    /**
     * Replaces the referenced-documents child only when it already exists and a new list is given;
     * a missing child or a null list leaves the XML unchanged.
     */
    public static void updateXmlReferences(Element element, List<String> references) {
        Element hiddenFields = element.getChild(HIDDEN_FIELDS_KEY);
        if(hiddenFields != null && hiddenFields.getChild(REFERENCED_DOCUMENTS_KEY) != null && references != null) {
            hiddenFields.removeChild(REFERENCED_DOCUMENTS_KEY);
            hiddenFields.addContent(FieldXmlSerializer.serialize(REFERENCED_DOCUMENTS_KEY, null, references));
        }
    }


    /**
     * @param includeFieldDefinitions - display field definitions
     * @param fullyQualifiedClassName - class name written instead of the document class, or null
     */
    private Element buildXml(boolean includeFieldDefinitions, String fullyQualifiedClassName) {
        // Unsupported documents are written back from a clone of the saved XML, so content this
        // build cannot interpret is kept; only the class attribute and reference list are updated.
        if(isUnsupportedDocument()) {
            Element element = (Element) savedXml.clone();
            if(fullyQualifiedClassName != null) {
                element.setAttribute("class", fullyQualifiedClassName);
            }
            synchronized (lock) {
                List<String> references = (List<String>)getHiddenValue(REFERENCED_DOCUMENTS_KEY);
                updateXmlReferences(element, references);
            }
            return element;
        }
        // createSummaryDocument passes the summary class name here, so the same field data is
        // written under a different class.
        String className = fullyQualifiedClassName == null ? documentClass.getName() : fullyQualifiedClassName;
        Element element = new Element("document");
        if(documentClass != null) {
            element.setAttribute("class", className);
            // The format version, revision and build version written here are what loadFromXml
            // compares to detect upgrades and documents from newer builds.
            element.setAttribute("version", getVersionString());
            element.setAttribute("revisionNumber", ""+getRevisionNumber());
            element.setAttribute(GENEIOUS_VERSION_ATTRIBUTE, BuildInfo.getVersion());
        } else {
            assert false : "old-style document not supported";
            element.setAttribute("class", getClass().getName());
        }
        // Hidden values, fields, notes and displayable fields are written under one hold of the
        // lock, so they form a consistent snapshot.
        synchronized(lock) {
            Element hiddenFields = FieldXmlSerializer.serialize(HIDDEN_FIELDS_KEY, hiddenFieldDefinitions, hiddenFieldValues);
            if(hiddenFields != null) {
                element.addContent(hiddenFields);
            }
            Element fields = FieldXmlSerializer.serialize("fields", null, fieldValues);
            if(fields != null) {
                element.addContent(fields);
            }
            Element notesXml = DocumentXmlIo.writeList(NOTES_KEY, "note", notes);
            if(notesXml != null) {
                element.addContent(notesXml);
            }

            if(includeFieldDefinitions) {
                List<Field> nonStandardDisplayableFields = getNonStandardDisplayedFields();
                if(!nonStandardDisplayableFields.isEmpty()) {
                    Element displayableFields = FieldXmlSerializer.serializeDisplayable("displayableFields", nonStandardDisplayableFields);
                    if(displayableFields != null) {
                        element.addContent(displayableFields);
                    }
                }
            }
        }
        return element;
    }

    /**
     * Called from buildXml while lock is held; standard fields are omitted because they are not
     * written to the XML.
     */
    private List<Field> getNonStandardDisplayedFields() {
        List<Field> result = new ArrayList<Field>();
        if(displayedFields != null) {
            for(Field displayedField : displayedFields) {
                if(!displayedField.isStandardField()) {
                    result.add(displayedField);
                }
            }
        }
        return result;
    }

    /**
     * Returns the current build's version when nothing was loaded, and a fixed default when the
     * stored attribute is missing or empty.
     */
    public String getGeneiousVersion() {
        if(savedXml == null) {
            return BuildInfo.getVersion();
        } else {
            String version = savedXml.getAttributeValue(GENEIOUS_VERSION_ATTRIBUTE);
            if(version == null || version.length()==0) {
                version = "3.5.2";
            }
            return version;
        }
    }

    /**
     * The class is resolved first, with newer-version and unloadable classes replaced by
     * placeholder classes; then notes, hidden fields and fields are read and displayable fields
     * registered, and only then is the URN checked, the references validated and any upgrade run,
     * because those steps read the values just loaded.
     */
    private void loadFromXml(Element element, ElementProvider elementProvider, URN forTrulyUniqueFoundryOverrideURN) throws XMLSerializationException {
        this.elementProvider = elementProvider;
        boolean upgradeNeeded = false;

        // Set only when the stored build version compares strictly newer than the running build.
        boolean forward = false;
        String geneiousVersion = element.getAttributeValue(GENEIOUS_VERSION_ATTRIBUTE);
        if(geneiousVersion != null && geneiousVersion.length() > 0) {
            int compare = VersionComparator.compare(geneiousVersion, BuildInfo.getVersion());
            if(compare > 0) {
                forward = true;
            }
        }

        // Stored before parsing so unsupported documents can later be written back verbatim and
        // reloaded by reloadIfClassChanged.
        savedXml = element;
        String className = element.getAttributeValue("class");
        if(className == null) {
            throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
        }
        documentClassName = FieldXmlSerializer.normalizeClassName(className);
        if(documentClassName == null) {
            documentClassName = DummyDocument.class.getName();
        }
        if(forward) {
            this.documentClass = DocumentFromFutureVersion.class;
        } else {
            try {
                this.documentClass = FieldXmlSerializer.loadClass(documentClassName);
            } catch (ClassNotFoundException e) {
                Log.warn("Can't find class "+documentClassName);
                this.documentClass = DummyDocument.class;
            }
        }
        String version = element.getAttributeValue("version");
        // A missing version always marks an upgrade; a differing version does so only for
        // supported classes. Example: stored "1.3-11" against current "1.3-11a" needs an upgrade.
        if(version == null || !version.equals(getVersionString()) && !isUnsupportedDocument()) {
            upgradeNeeded = true;
        }

        String revision = element.getAttributeValue("revisionNumber");
        // An unparseable revision is printed and the previous number is kept.
        if(revision != null) {
            try {
                this.revisionNumber = Integer.parseInt(revision);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Element notesElement = element.getChild(NOTES_KEY);
        //noinspection unchecked
        try {
            // A failure to read notes is reported but loading continues with the previous notes;
            // an empty result is replaced by the shared sentinel.
            this.notes = DocumentXmlIo.readList(notesElement, Note.class);
            if(notes.isEmpty()) {
                notes = Collections.emptyList();
            }
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            ErrorReporter.report("failed to load notes", e);
        }

        Element hiddenFieldsElement = element.getChild(HIDDEN_FIELDS_KEY);
        if(hiddenFieldsElement != null) {
            FieldXmlSerializer.deserialize(hiddenFieldsElement, hiddenFieldDefinitions, hiddenFieldValues);
            // Notes stored under the annotations key in the hidden fields replace those read
            // above, and the key is removed.
            Object annotations = hiddenFieldValues.get(ANNOTATIONS_KEY);
            if(annotations != null) {
                this.notes = (List)annotations;
                if(notes.isEmpty()) {
                    notes = Collections.emptyList();
                }
                hiddenFieldValues.remove(ANNOTATIONS_KEY);
            }
        }


        Element fieldsElement = element.getChild("fields");
        if(fieldsElement!=null) {
            FieldXmlSerializer.deserialize(fieldsElement, null, fieldValues);
            // Name and created are dropped from the plain fields because they are kept as hidden
            // values.
            if(documentClass != null) {
                fieldValues.remove("name");
                fieldValues.remove("created");
            }
        }

        Element displayableElement = element.getChild("displayableFields");
        if(displayableElement != null) {
            this.displayedFields = FieldXmlSerializer.deserializeDisplayable(displayableElement);
            if(documentClass != null) {

                ArrayList<Field> toRemove = new ArrayList<Field>();
                    for(Field loopField: displayedFields) {
                    String code = loopField.getCode();
                    if(code.equals("name") || code.equals("created")) {
                        toRemove.add(loopField);
                        break;
                    }
                }
                displayedFields.removeAll(toRemove);
            }
        }
        // Summary documents register fields for the summarised class, so they show the same
        // columns as the original.
        if(documentClass.equals(GeneratedSummaryDocument.class)) {
            displayedFields = new ArrayList<Field>(DisplayableFieldRegistry.registerDisplayableFields(getInnermostClass(), displayedFields));
        } else {
            displayedFields = new ArrayList<Field>(DisplayableFieldRegistry.registerDisplayableFields(documentClass, displayedFields));
        }
        refreshFieldCodes();
        // Loaded field values are pushed into a cached AbstractPluginDocument so the live object
        // matches the stored values.
        if(cachedDocument instanceof AbstractPluginDocument) {
            AbstractPluginDocument abstractDocument = (AbstractPluginDocument) cachedDocument;
            for(String code : fieldValues.keySet()) {
                abstractDocument.setFieldValue(code, fieldValues.get(code));
            }
        }
        // Every stored document must carry a URN; without one loading fails here.
        if(getURN() == null) {
            throwLoadError("after loading document, cached URN is null");
        }

        validateReferenceIndexes();

        if(upgradeNeeded) {
            upgradeDocumentVersion();
        }

        // With an override URN: when the stored URN is a summary URN and the override is not, a
        // new summary URN is derived by appending ".summary" until unused, e.g. "u.summary"
        // becomes "u.summary.summary"; otherwise the override is taken. savedXml is cloned before
        // its URN is rewritten so the caller's element is not modified.
        if(forTrulyUniqueFoundryOverrideURN != null) {
            URN newURN;
            if(getUrnString().endsWith(".summary") && !forTrulyUniqueFoundryOverrideURN.toString().endsWith(".summary")) {
                newURN = summaryUrnOf(getURN());
                while(DocumentUtilities.getDocumentByURN(newURN) != null) {
                    newURN = summaryUrnOf(newURN);
                }
            } else {
                newURN = forTrulyUniqueFoundryOverrideURN;
            }
            setUrn(newURN);
            savedXml = (Element)savedXml.clone();
            rewriteUrn(savedXml, newURN);
        } else {
            DocumentRegistry.register(this);
        }
        // Dropped so the history is rebuilt lazily for the reloaded state.
        documentHistory = null;
        if(upgradeNeeded) {
            // Without a database the upgrade save waits until setDatabase attaches a writable one.
            if(database == null) {
                pendingDatabaseSave = true;
            } else {
                saveWithDialog(false, false, ProgressListener.EMPTY);
            }
        }
        validated = true;
    }

    private void validateReferenceIndexes() {
        List<String> referenceKeys = (List<String>) getHiddenValue(REFERENCED_DOCUMENTS_KEY);
        if(referenceKeys == null || referenceKeys.isEmpty()) {
            return;
        }
        List<Integer> strongRefs = (List<Integer>)getHiddenValue(STRONG_REFERENCED_DOCUMENTS_KEY);
        List<Integer> weakRefs = (List<Integer>)getHiddenValue(WEAK_REFERENCED_DOCUMENTS_KEY);
        // Example: three references with neither index list become strong list [0, 1, 2].
        if(strongRefs == null && weakRefs==null) {
            // no strong/weak split recorded: treat every reference as strong
            strongRefs = new ArrayList<Integer>();
            for(int i=0;i<referenceKeys.size(); i++) {
                strongRefs.add(i);
            }
            putHiddenValue(STRONG_REFERENCED_DOCUMENTS_KEY, strongRefs);
        }

        int strongSize = strongRefs != null ? strongRefs.size() : 0;
        int weakSize = weakRefs != null ? weakRefs.size() : 0;
        assert strongSize + weakSize == referenceKeys.size();
    }

    /**
     * Re-runs initialization from the parsed document with isNew false, so no new URN or history
     * entry is made, refreshing fields to the current format; the strong caches set during that
     * step are then dropped so the document is not kept in memory.
     */
    public void upgradeDocumentVersion() {
        final PluginDocument doc = getOrParseDocumentOrNull();
        if(doc != null) {
            initialize(doc, true, false);
        } else {
            Log.warn("failed to load OriginalDocument for "+getUrnString()+" when updating version");
        }
        cachedDocument = null;
        cachedXml = null;

    }

    /**
     * Failures are reported through reportLoadFailure and turned into null.
     */
    private Element getXmlOrNull() {
        try {
            return loadXml(ProgressListener.EMPTY);
        } catch (DocumentLoadException e) {
            reportLoadFailure(e);
            return null;
        }
    }

    /**
     * Failures while the database is shutting down are only logged, not reported.
     */
    private void reportLoadFailure(DocumentLoadException e) {
        if(database != null && database.hasShutdownOrStartedShuttingDown()) {
            Log.warn("Ignoring failure to load document "+getName()+" because database is shutting down");
            return;
        }
        ErrorReporter.report("Failed to load document contents of "+getName(), e, null, describeLocation(), Dialogs.DialogIcon.INFORMATION, false);
    }

    /**
     * Returns text only when both location values are present as strings.
     */
    private String describeLocation() {
        Object locationForApplicationException = getTemporaryFieldValue("annotatedDocumentLocation");
        Object locationForPluginException = getTemporaryFieldValue("pluginDocumentLocation");
        if(locationForPluginException instanceof String && locationForApplicationException instanceof String) {
            return "Document Location: "+locationForApplicationException+" and "+locationForPluginException;
        }
        return null;
    }

    /**
     * Falls back to freshly built XML when nothing has been loaded or saved yet.
     */
    public Element getStoredXml() {
        if(savedXml != null) {
            return savedXml;
        } else {
            return toXMLExcludingInternalPluginDocument();
        }
    }

    @Override
    public Element getPluginDocumentXml(ProgressListener progress) throws IOException {
        try {
            return loadXml(progress);
        } catch (DocumentLoadException e) {
            IOException ex = new IOException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Lookup order: recorded load exception, pendingXml from an ongoing save or copy, cachedXml, a
     * serialization of originalDocument, weakly cached XML, then the element provider. Before the
     * provider is used, the estimated size rounded up to whole MB plus the margin must be
     * available; a 15.2 MB estimate checks isAvailableMemoryLessThan(36).
     */
    private Element loadXml(ProgressListener progressListener) throws DocumentLoadException {
        if(loadException != null) {
            throw new DocumentLoadException(loadException);
        }
        if(pendingXml != null) {
            return pendingXml;
        }
        if(cachedXml != null) {
            return cachedXml;
        }
        if(originalDocument != null) {
            try {
                // Serialized afresh on every call; the result is not cached.
                return DocumentXmlIo.writeDocument(originalDocument, ProgressListener.EMPTY);
            } catch (XMLSerializationException e) {
                throw new DocumentLoadException(e);
            }
        }
        if(weakXmlRef != null) {
            Element element = weakXmlRef.get();
            if(element != null) {
                return element;
            }
        }
        if(elementProvider == null) {
           throw new RuntimeException("Element provider should not be null!");
        }
        long estimatedSizeMB = (long)Math.ceil(getEstimatedSize() / (1024.0 * 1024.0));
        if (estimatedSizeMB > 10) {
            Log.debug("We require at least " + estimatedSizeMB  +" MB to load document " + getName() + " into memory.");
        }
        long margin = 20;
        if (SystemUtilities.isAvailableMemoryLessThan(estimatedSizeMB + margin)) {
            throw new DocumentLoadException("Insufficient free memory to load document. Required memory = " + estimatedSizeMB + " MB. " + ErrorReporter.MEMORY_HINT);
        }
        long start = System.currentTimeMillis();
        Element element;
        try {
            element = elementProvider.getElement(progressListener);
        } catch (IOException e) {
            throw new DocumentLoadException(e);
        }
        // Checked again after the fetch, because the loaded element itself may have used up the
        // memory.
        if(SystemUtilities.isAvailableMemoryLessThan(margin)) {
            element = null;
            throw new DocumentLoadException("out of memory");
        }
        if(AnnotatedDocumentImplementation.injectFailures) {
            if(Math.random() < AnnotatedDocumentImplementation.failureRate) {
                throw new DocumentLoadException("test failure");
            }
        }
        long duration = System.currentTimeMillis() - start;
        if(duration > 1000) {
            Log.info("Took "+duration+" milliseconds to load original document");
        }
        // Held weakly, so later calls reuse it until it is reclaimed.
        weakXmlRef = new WeakReference<Element>(element);
        return element;
    }


    /**
     * A stored in-memory size estimate is preferred; otherwise the stored size is used, and 0 when
     * neither is known.
     */
    public long getEstimatedSize() {
        Object sizeEstimate = getHiddenValue(DocumentFieldHelper.SIZE_IN_MEMORY_FIELD.getCode());
        if(sizeEstimate instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes)sizeEstimate).longValue();
        }
        return getSize();
    }

    @Override
    public boolean isInLocalRepository() {
        return database instanceof WritableDatabaseService;
    }

    public boolean isSavedLocally() {
        return isInLocalRepository();
    }


    /**
     * Attaching a writable database sets hasDatabase and performs any deferred upgrade save.
     * Clearing it after a writable one was set is treated as deletion: active links are cleaned up
     * and the additional-XML caches dropped.
     */
    public void setDatabase(DatabaseService database) {
        this.database = database;
        if(database instanceof WritableDatabaseService) {
            hasDatabase = true;
            if(pendingDatabaseSave) {
                pendingDatabaseSave = false;
                saveWithDialog(false, false, ProgressListener.EMPTY);
            }
        }
        if(database == null && hasDatabase) {
            ActiveLinkHandler.cleanUpOnDelete(this);
            clearAdditionalXmlCaches();
        }
    }

    public void additionalXmlChanged() {
        clearAdditionalXmlCaches();
    }

    private void clearAdditionalXmlCaches() {
        synchronized (xmlLock) {
            additionalXmlCache = null;
            additionalXmlCacheSecondary = null;
        }
    }

    /**
     * Never reset to false, so isDeletedFromWritableDatabaseService can tell a removed document
     * from one never stored.
     */
    private boolean hasDatabase = false;

    private DatabaseService database = null;
    /**
     * Temporary plugin XML published by saveInternal and copyFrom so loadXml serves it first;
     * cleared again when they finish.
     */
    private Element pendingXml = null;
    /**
     * Kept in memory only; buildXml never writes these values.
     */
    private Map<String, Object> temporaryFields = new HashMap<String, Object>(0);

    @Override
    public boolean wasDatabaseSet() {
        return hasDatabase;
    }

    /**
     * True only when a writable database was once set and the current one is no longer writable or
     * is null.
     */
    @Override
    public boolean isDeletedFromWritableDatabaseService() {
        return !isInLocalRepository() && wasDatabaseSet();
    }

    @Override
    public DatabaseService getDatabase() {
        return database;
    }

    /**
     * Reads the size field through lookupFieldValue; values of any other type give 0.
     */
    @Override
    public long getSize() {
        Object value = getFieldValue(DocumentFieldHelper.SIZE_FIELD);
        if(value instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes)value).longValue();
        }
        return 0;
    }

    /**
     * Runs the save with active-link handling set to prompt the user.
     */
    @Override
    public void saveDocument() {
        DelayDialog.executeTask(null, "Saving...", new CancellableTask<Object>() {
            public Object call(ProgressListener progressListener) {
                return saveDocument(ActiveLinkSaveBehaviour.PromptUser, progressListener);
            }
        }, false);
    }

    @Override
    public boolean saveDocument(final ActiveLinkSaveBehaviour saveBehaviour, final ProgressListener progress) {
        final AtomicBoolean saved = new AtomicBoolean(false);
        DelayDialog.executeTask(null, "Saving ...", new Runnable(){
            public void run() {
                saved.set(saveInternal(saveBehaviour, progress));
            }
        });
        return saved.get();
    }


    /**
     * Stamps the modified date silently, loads the document, serializes it and publishes the XML,
     * re-parses it and re-reads fields without replacing the class or caches, notifies as a user
     * edit that saves, then clears pendingXml and handles active links. Progress weights are 1, 1,
     * 2 and 1 for these stages.
     */
    private boolean saveInternal(final ActiveLinkSaveBehaviour saveBehaviour, final ProgressListener progress) {
        setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), false);
        
        // A document that cannot be loaded is not saved, and the user is told.
        PluginDocument resolvedDocument = getDocumentOrNull();
        if(resolvedDocument == null) {
            Dialogs.showMessageDialog("Document "+getName()+" wasn't saved because it couldn't be loaded.");
            return false;
        }
        CompositeProgressListener multiListener = new CompositeProgressListener(progress, new double[]{1.0, 1.0, 2.0, 1.0});
        Element xml;
        try {
            xml = DocumentXmlIo.writeDocument(resolvedDocument, multiListener);
            multiListener.beginNextSubtask();
            if(multiListener.isCanceled()) {
                return false;
            }
        } catch (XMLSerializationException e) {
            ErrorReporter.report("Failed to save document", e);
            return false;
        }
        if(xml == null) {
            throw new IllegalStateException("Document class="+resolvedDocument.getClass()+" returned null from toXML()");
        }


        // Without cachedXml the new XML is published through pendingXml, and the weak reference,
        // so loadXml returns it during the save; with cachedXml that copy is simply replaced.
        if(cachedXml==null) {
            pendingXml = xml;
            weakXmlRef = new WeakReference<Element>(pendingXml);
        } else {
            cachedXml = xml;
        }

        PluginDocument parsedDocument;
        try {
            // Parsing the new XML confirms it reads back; failure is reported with the XML
            // attached and stops the save.
            parsedDocument = parseDocument(xml);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            ErrorReporter.report("Your document appears to be invalid.  Please email the details below to " +
                    "bug-reports@vendor.example and we will do our best to fix the problem", e, null, StringUtilities.formatElement(xml),
                    Dialogs.DialogIcon.INFORMATION, false);
            return false;
        }
        if(parsedDocument != null) {
            try {
                initializeFromDocument(parsedDocument, false, false, multiListener);
                if (multiListener.isCanceled()) {
                    return false;
                }
            } catch (DocumentOperationException.Canceled e) {
                return false;
            }
        }
        multiListener.beginNextSubtask();
        // suppressSave true runs the validity check in notifyListeners, which then passes
        // suppressSave to the database save.
        boolean saved = notifyListeners(true, true, true, multiListener);

        // Cleared whether or not the save succeeded, so later loads go back to the provider.
        pendingXml = null;
        if(weakXmlRef != null) {
            weakXmlRef.clear();
            weakXmlRef = null;
        }

        if(saved) {
            multiListener.beginNextSubtask();
            return ActiveLinkHandler.handleActiveLinksOnSave(this, saveBehaviour, multiListener);
        }
        return saved;
    }

    /**
     * Stamps the modified date and notifies as a user edit, which saves the document.
     */
    @Override
    public void save() {
        setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), true);
    }

    private boolean isLocationField(String key) {
        return "annotatedDocumentLocation".equals(key) || "pluginDocumentLocation".equals(key);
    }

    /**
     * Location values are stored relative to the data directory: with data directory "/d",
     * "/d/x/y" is stored as "/x/y", and getTemporaryFieldValue adds "/d" back. A location outside
     * it is stored unchanged.
     */
    public void setTemporaryFieldValue(String key, Object value) {
        if(isLocationField(key) && value instanceof String) {
            String dataDirectory = DataDirectories.getDataDirectory().toString();
            if(value.toString().startsWith(dataDirectory)) {
                this.dataDirectory = dataDirectory;
                value = new String(((String)value).substring(dataDirectory.length()));
            } else {
                assert false : "value="+value.toString()+ " dataDirectory="+ dataDirectory;
            }
        }
        temporaryFields.put(key, value);
    }

    public Object getTemporaryFieldValue(String key) {
        Object value = temporaryFields.get(key);
        if(value instanceof String && isLocationField(key)) {
            value = dataDirectory+value.toString();
        }
        return value;
    }


    /**
     * Reloads from the given XML and notifies listeners without counting a user edit, so no save
     * or revision bump happens.
     */
    public void documentChanged(Element xml) {
        clearAdditionalXmlCaches();
        if(elementProvider == null) {
            throw new IllegalStateException("documentChanged may only be called on documents previously created using DocumentUtilities.createAnnotatedPluginDocument(Element, ElementProvider, boolean)");
        }
        clearCachedReferences();
        try {
            loadFromXml(xml, elementProvider, null);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        updateAndNotify(true, false, true);

    }

    /**
     * Requires a strictly newer revision, e.g. revision 5 onto 4 works but 4 onto 4 throws. The
     * annotated XML is loaded under this document's URN so its identity is kept; the plugin XML is
     * served through pendingXml during notification when a provider exists, or stored as cachedXml
     * otherwise. The notification counts as a user edit and saves.
     */
    public void copyFrom(AnnotatedPluginDocument changedDoc) throws DocumentOperationException {
        if(changedDoc.getRevisionNumber() <= getRevisionNumber()) {
            throw new IllegalArgumentException("Should be copying data from a later revision of this document "+changedDoc.getRevisionNumber()+ "/"+getRevisionNumber());
        }
        clearCachedReferences();
        try {
            Element annotatedDocumentXml = changedDoc.toXMLExcludingInternalPluginDocument();
            loadFromXml(annotatedDocumentXml, elementProvider, getURN());

            Element pluginDocumentXml = changedDoc.getPluginDocumentXml(ProgressListener.EMPTY);
            if(elementProvider != null) {
                pendingXml = pluginDocumentXml;
                updateAndNotify(true, true, true);
                pendingXml = null;
            } else {
                cachedXml = pluginDocumentXml;
                updateAndNotify(true, true, true);
            }

        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to load document", e);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to load document", e);
        }

    }

    /**
     * Returns the URN previously stored in the element; a null urn only reads it. Missing
     * hidden-field or URN elements, or a malformed old URN, give null.
     */
    public static URN rewriteUrn(Element element, URN urn) {
        Element hiddenFields = element.getChild(HIDDEN_FIELDS_KEY);
        if(hiddenFields==null) {
            return null;
        }
        Element xmlUrn = hiddenFields.getChild(URN_KEY);
        if(xmlUrn == null) {
            return null;
        }
        String oldUrn = xmlUrn.getText();
        if(urn != null) {
            xmlUrn.setText(urn.toString());
        }
        try {
            return new URN(oldUrn);
        } catch (MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns an immutable empty map only when no reference exists and canCreate is false;
     * otherwise a missing or reclaimed map is replaced by a new one, wrapped according to whether
     * the document is saved locally.
     */
    private Map<String, ElementProvider> getAdditionalXmlMap(boolean secondary, boolean canCreate) {
        synchronized(xmlLock) {
            Reference<Map<String, ElementProvider>> cacheReference = secondary ? additionalXmlCacheSecondary : additionalXmlCache;
            if(cacheReference == null && !canCreate) {
                return (Collections.<String, ElementProvider>emptyMap());
            }
            Map<String, ElementProvider> xmlMap = null;
            if(cacheReference != null) {
                xmlMap = cacheReference.get();
            }
            if(xmlMap==null) {
                xmlMap = new HashMap<String, ElementProvider>();
                cacheReference = wrapCacheReference(!isSavedLocally(), xmlMap);
                if(secondary) {
                    additionalXmlCacheSecondary = cacheReference;
                } else {
                    additionalXmlCache = cacheReference;
                }
            }
            return xmlMap;
        }
    }

    /**
     * Wraps the map in a strong reference when the flag is set, otherwise in a soft reference
     * that is dropped from the caches once the map has been collected.
     */
    private Reference<Map<String, ElementProvider>> wrapCacheReference(boolean isSavedLocally, Map<String, ElementProvider> xmlMap) {
        // The flag passed in is true for documents not saved locally, so their maps are held
        // strongly; locally saved ones can be reloaded from the database and are held softly.
        Reference<Map<String, ElementProvider>> cacheReference;
        cacheReference = isSavedLocally ?
                new StrongMapReference<String, ElementProvider>(xmlMap)
                :
                new SoftReference<Map<String, ElementProvider>>(xmlMap)
        ;
        // Once a softly held map is reclaimed, both cache references are set to null if their maps
        // are gone, so later lookups start clean.
        if(!isSavedLocally) {
            GarbageCollectionNotifier.add(xmlMap, new Runnable(){
                public void run() {
                    synchronized(xmlLock) {
                        if(additionalXmlCache != null) {
                            Map<String, ElementProvider> map = additionalXmlCache.get();
                            if(map == null) {
                                additionalXmlCache = null;
                            }
                        }
                        if(additionalXmlCacheSecondary != null) {
                            Map<String, ElementProvider> map = additionalXmlCacheSecondary.get();
                            if(map == null) {
                                additionalXmlCacheSecondary = null;
                            }
                        }
                    }
                }
            });
        }
        return cacheReference;
    }

    /**
     * Separate from lock, so additional-XML access never waits on field updates.
     */
    private final Object xmlLock = new Object();

    /**
     * Caches of additional XML. While the document isn't saved locally they are strong references,
     * otherwise soft references.
     */
    private Reference<Map<String, ElementProvider>> additionalXmlCache = null;
    private Reference<Map<String, ElementProvider>> additionalXmlCacheSecondary = null;

    /**
     * Returns at once for documents not saved locally; otherwise live maps are wrapped again with
     * the given flag.
     */
    public void switchCacheReferenceType(boolean isSavedLocally) {
        if(!isSavedLocally()) {
            return;
        }
        synchronized (xmlLock) {
            if(additionalXmlCache != null) {
                Map<String, ElementProvider> map = additionalXmlCache.get();
                if(map != null) {
                    Reference<Map<String, ElementProvider>> reference = wrapCacheReference(isSavedLocally, map);
                    additionalXmlCache = reference;
                }
            }
            if(additionalXmlCacheSecondary != null) {
                Map<String, ElementProvider> map = additionalXmlCacheSecondary.get();
                if(map != null) {
                    Reference<Map<String, ElementProvider>> reference = wrapCacheReference(isSavedLocally, map);
                    additionalXmlCacheSecondary = reference;
                }
            }
        }
    }

    @Override
    public List<String> getPotentialAdditionalXmlKeys(boolean secondary) throws IOException {
        // A writable database lists every stored key; otherwise only keys cached in memory are
        // known.
        if(database != null && database instanceof WritableDatabaseService) {
            try {
                return ((WritableDatabaseService)database).getAdditionalPerDocumentXmlKeys(secondary, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
        synchronized(xmlLock) {
            Map<String, ElementProvider> map = getAdditionalXmlMap(secondary, false);
            return new ArrayList<String>(map.keySet());
        }
    }

    @Override
    public Element getAdditionalXml(String key, boolean secondary) throws IOException {
        final Map<String, ElementProvider> map = getAdditionalXml(Collections.singletonList(key), secondary, ProgressListener.EMPTY);
        ElementProvider provider = map.get(key);
        return provider == null ? null : provider.getElement(ProgressListener.EMPTY);
    }

    @Override
    public Map<String, ElementProvider> getAdditionalXml(List<String> keys, boolean secondary, ProgressListener progress) throws IOException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, keys.size());
        Map<String, ElementProvider> returned = new HashMap<String, ElementProvider>();

        Set<String> keyset = new HashSet<String>(keys);
        synchronized(xmlLock) {
            for(String key : keys) {
                compositeProgress.beginSubtask();
                Map<String, ElementProvider> map = getAdditionalXmlMap(secondary, false);
                ElementProvider elementProvider = map.get(key);
                if(elementProvider != null) {
                    if(elementProvider != NULL_PROVIDER) {
                        returned.put(key, elementProvider);
                    }
                    keyset.remove(key);
                }
            }
        }
        if(isSavedLocally()) {
            try {
                final WritableDatabaseService writableDatabaseService = (WritableDatabaseService) database;
                if(!keyset.isEmpty()) {
                    Map<String, ElementProvider> toStore = writableDatabaseService.getAdditionalPerDocumentXml(this, new ArrayList<String>(keyset), secondary, progress);
                    synchronized (xmlLock) {
                        Map<String, ElementProvider> map = getAdditionalXmlMap(secondary, true);
                        for(Map.Entry<String, ElementProvider> entry : toStore.entrySet()) {
                            map.put(entry.getKey(), entry.getValue());
                            keyset.remove(entry.getKey());
                        }
                        for(String key : keyset) {
                            map.put(key, NULL_PROVIDER);
                        }
                    }
                    for(Map.Entry<String, ElementProvider> entry : toStore.entrySet()) {
                        returned.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (DatabaseServiceException e) {
                IOException returned2 = new IOException(e.getMessage());
                returned2.initCause(e);
                throw returned2;
            }

        }
        return returned;
    }

    public void setAdditionalXml(String key, boolean secondary, Element xml) throws IOException {
        // A null element becomes a null provider, which removes the key.
        setAdditionalXml(Collections.<String, ElementProvider>singletonMap(key, xml == null ? null : new ElementValueProvider(xml)), secondary, ProgressListener.EMPTY);
    }

    @Override
    public void setAdditionalXml(Map<String, ElementProvider> keyValuePairs, boolean secondary, ProgressListener progress) throws IOException {
        if(keyValuePairs.containsKey("DocumentHistory")) {
            ElementProvider elementProvider = keyValuePairs.get("DocumentHistory");
            if(elementProvider == null) {
                throw new IllegalArgumentException("Key DocumentHistory is reserved for document history, cannot set to null");
            }
            // Copied because the incoming map may be immutable, as the singletonMap from the
            // one-key overload is.
            keyValuePairs = new HashMap<String, ElementProvider>(keyValuePairs);
            keyValuePairs.put("DocumentHistory", wrapHistoryProvider(elementProvider));
        }
        if(isSavedLocally()) {
            try {
                ((WritableDatabaseService)database).saveAdditionalPerDocumentXml(this, secondary, keyValuePairs, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                IOException returned = new IOException(e.getMessage());
                returned.initCause(e);
                throw returned;
            }
        }
        synchronized(xmlLock) {
            Map<String, ElementProvider> map = getAdditionalXmlMap(secondary, true);
            for(Map.Entry<String, ElementProvider> entry : keyValuePairs.entrySet()) {
                ElementProvider element = entry.getValue();
                if(element == null) {
                     map.remove(entry.getKey());
                } else {
                    map.put(entry.getKey(), element);
                }
            }
        }
    }

    /**
     * The check runs only when the element is fetched, so a wrong root fails at read time rather
     * than when set.
     */
    private ElementProvider wrapHistoryProvider(final ElementProvider elementProvider) {
        return new ElementProvider() {
            public Element getElement(ProgressListener progress) throws IOException {
                Element element = elementProvider.getElement(progress);
                if(!element.getName().equals("DocumentHistory")) {
                    throw new IllegalArgumentException("Key DocumentHistory is reserved for document history");
                }
                return element;
            }
        };
    }

    public Preferences getPreferences(boolean secondary) throws IOException {
        throw new UnsupportedOperationException("not implemented yet");
    }
    
    /**
     * Codes never added to displayedFields by registerFieldKey, checked both as given and after
     * removing the "override_" prefix.
     */
    private static String[] RESERVED_KEYS = new String[]{
            PLUGIN_DOCUMENT_URN_KEY,
            URN_KEY,
            DocumentField.DESCRIPTION_FIELD.getCode(),
            DocumentField.UNREAD_FIELD.getCode(),
            DocumentField.NAME_FIELD.getCode(),
            DocumentField.CREATED_FIELD.getCode(),
            DocumentField.PROTEIN_SEQUENCE_COUNT.getCode(),
            DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode(),
    };
    private static boolean isReservedKey(String key) {
        for(String s : RESERVED_KEYS) {
            if(s.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds registered field definitions for the codes of all stored values that aren't displayed yet.
     */
    private void refreshFieldCodes() {
        // Runs under lock because registerFieldKey adds to displayedFields.
        synchronized(lock) {
            for(String code : hiddenFieldValues.keySet()) {
                registerFieldKey(code);
            }
            for(String code : fieldValues.keySet()) {
                registerFieldKey(code);
            }
        }
    }

    /**
     * Example: "override_name" loses its prefix, becomes the reserved name code and is skipped.
     * Codes unknown to DisplayableFieldRegistry are ignored, and fields already displayed are not
     * added twice.
     */
    private void registerFieldKey(String code) {
        if(isReservedKey(code)) {
            return;
        }
        if(code.startsWith(OVERRIDE_PREFIX)) {
            code = code.substring(OVERRIDE_PREFIX.length());
        }
        if(isReservedKey(code)) {
            return;
        }
        Field displayedField = findDisplayedField(code);
        if(displayedField == null) {
            displayedField = DisplayableFieldRegistry.getFieldByCode(code);
            if(displayedField != null) {
                displayedFields.add(displayedField);
            }
        }
    }

    private Field findDisplayedField(String code) {
        synchronized(lock) {
            for(Field field : displayedFields) {
                if(field.getCode().equals(code)) {
                    return field;
                }
            }
        }
        return null;
    }


    /**
     * Strips the fields contributed by the current document first, so getDocument throwing leaves
     * everything unchanged. Then newDoc becomes the original and is read in without a new URN or
     * history entry, and the weak caches are cleared so the old proxy is not returned.
     */
    public void replaceDocument(PluginDocument newDoc) throws DocumentOperationException {
        updateFields(getDocument(), ProgressListener.EMPTY, true);
        this.originalDocument = newDoc;
        initialize(newDoc, true, false);
        clearCachedReferences();
    }

    @Override
    public void addDescendantOperationRecord(URN descendantURN) {
        // Appended at the end of the reference list with revision 0 and listed as both weak and
        // descendant.
        int index = addReference(new ReferencedDocumentRef(descendantURN, 0));
        addIndexToList(WEAK_REFERENCED_DOCUMENTS_KEY, index);
        addIndexToList(DESCENDANT_OPERATION_RECORDS_KEY, index);
    }

    /**
     * Also removes the found key from the stored list, which is the live hidden value, so callers
     * must renumber the index lists afterwards.
     */
    private int indexOfDescendant(URN descendantURN) {
        List<String> references = getReferencedDocumentKeys();
        int size = references.size();
        for(int i=0;i<size;i++) {
            String doc = references.get(i);
            URN urn = new ReferencedDocumentRef(doc).getUrn();
            if(urn.equals(descendantURN)) {
                references.remove(i);
                return i;
            }
        }
        return -1;
    }

    public boolean removeDescendantOperationRecord(URN descendantURN) {
        // Returns false without changes when the URN is not a descendant record.
        if(!getDescendantOperationRecords().contains(descendantURN)){
            return false;
        }
        removeReferenceAt(descendantURN);
        return true;
    }

    /**
     * Removes the reference, then renumbers each index list: the removed position is dropped and
     * later ones shift down, e.g. removing 1 from [0, 1, 3] gives [0, 2]; lists left empty are
     * stored as null. The parent position is cleared when it was removed and shifted down when it
     * came after.
     */
    private void removeReferenceAt(URN descendantURN) {
        int index = indexOfDescendant(descendantURN);
        if(index < 0) {
            throw new IllegalStateException("Can't find "+descendantURN+" but it was in getDescendantOperationRecords!");
        }
        for(String key : Arrays.asList(
                STRONG_REFERENCED_DOCUMENTS_KEY,
                WEAK_REFERENCED_DOCUMENTS_KEY,
                DESCENDANT_OPERATION_RECORDS_KEY)) {
            List<Integer> list = (List<Integer>) getHiddenValue(key);
            if(list == null || list.isEmpty()) {
                continue;
            }
            List<Integer> copy = new ArrayList<Integer>();
            for(Integer existing : list) {
                if(existing == index) {
                    // remove this one
                } else {
                    if(existing > index) {
                        existing--; // drop the index of items that follow
                    }
                    copy.add(existing);
                }
            }
            if(copy.isEmpty()) {
                copy = null;
            }
            putHiddenValue(key, copy);
        }
        Integer parentIndex = (Integer)getFieldValue(PARENT_OPERATION_RECORD_KEY);
        if(parentIndex != null) {
            if(parentIndex == index) {
                parentIndex = null;
            } else if(parentIndex > index) {
                parentIndex--;
            }
            putHiddenValue(PARENT_OPERATION_RECORD_KEY, parentIndex);
        }
    }

    @Override
    public void setParentOperationRecord(URN parent) {
        // A null parent removes any existing parent reference; a second non-null parent throws
        // instead of replacing the first.
        if(parent == null) {
            URN oldParentMarker = getParentOperationRecord();
            if(oldParentMarker != null) {
                removeReferenceAt(oldParentMarker);
            }
            return;
        }
        Integer parentIndex = (Integer)getHiddenValue(PARENT_OPERATION_RECORD_KEY);
        if(parentIndex != null) {
            throw new IllegalStateException("parent already set");
        }
        int newParentIndex = addReference(new ReferencedDocumentRef(parent, 0));
        addIndexToList(STRONG_REFERENCED_DOCUMENTS_KEY, newParentIndex);
        putHiddenValue(PARENT_OPERATION_RECORD_KEY, newParentIndex);
    }

    /**
     * The new list is stored before the index is added, so the stored list itself is what gets the
     * new entry.
     */
    private void addIndexToList(String key, int index) {
        List<Integer> list = (List<Integer>)getHiddenValue(key);
        if(list == null) {
            list = new ArrayList<Integer>();
            putHiddenValue(key, list);
        }
        list.add(index);
    }

    /**
     * The new reference's position is the list size before appending, e.g. 0 for the first.
     */
    private int addReference(ReferencedDocumentRef ref) {
        List<String> list = (List<String>) getHiddenValue(REFERENCED_DOCUMENTS_KEY);
        if(list == null) {
            list = new ArrayList<String>();
            putHiddenValue(REFERENCED_DOCUMENTS_KEY, list);
        }
        int index = list.size();
        list.add(ref.toString());
        return index;
    }


    @Override
    public List<URN> getDescendantOperationRecords() {
        return getUrnList(DESCENDANT_OPERATION_RECORDS_KEY);
    }

    /**
     * One URN gives a singleton set, several a LinkedHashSet that keeps order and merges
     * duplicates.
     */
    private Set<URN> getUrnSet(String key) {
        List<URN> urns = getUrnList(key);
        if(urns.isEmpty()) {
            return Collections.emptySet();
        } else if(urns.size() == 1) {
            return Collections.singleton(urns.get(0));
        } else {
            return new LinkedHashSet<URN>(urns);
        }
    }

    private List<URN> getUrnList(String key) {
        List<ReferencedDocumentRef> refList = getRefList(key);
        if(refList == null || refList.isEmpty()) {
            return Collections.emptyList();
        }
        List<URN> list = new ArrayList<URN>();
        for(ReferencedDocumentRef ref : refList) {
            list.add(ref.getUrn());
        }
        return list;
    }

    /**
     * Each stored index is looked up in the reference list and parsed; an absent or empty index
     * list gives an empty list.
     */
    private List<ReferencedDocumentRef> getRefList(String key) {
        List<Integer> references = (List<Integer>) getHiddenValue(key);
        if(references == null ||references.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReferencedDocumentRef> list = new ArrayList<ReferencedDocumentRef>();
        List<String> all = getReferencedDocumentKeys();
        for(Integer index : references) {
            String query = all.get(index);
            ReferencedDocumentRef ref = new ReferencedDocumentRef(query);
            list.add(ref);
        }
        return list;
    }


    @Override
    public URN getParentOperationRecord() {
        Integer index = (Integer)getHiddenValue(PARENT_OPERATION_RECORD_KEY);
        if(index == null) {
            return null;
        }
        List<String> all = getReferencedDocumentKeys();
        ReferencedDocumentRef query = new ReferencedDocumentRef(all.get(index));
        return query.getUrn();
    }

    /**
     * "u" becomes "u.summary".
     */
    private static URN summaryUrnOf(URN urn) {
        return parseUrn(urn.toString() + ".summary");
    }

    /**
     * Writes this document's annotated XML under the summary class name with field definitions,
     * then wraps it around a GeneratedSummaryDocument built from the real class name, using this
     * URN plus ".summary".
     */
    public AnnotatedDocumentImplementation createSummaryDocument() {
        URN urn = summaryUrnOf(getURN());
        String documentClass = this.documentClassName;
        GeneratedSummaryDocument summaryDoc = new GeneratedSummaryDocument(documentClass);
        Element xml = buildXml(true, GeneratedSummaryDocument.class.getName());
        try {
            AnnotatedDocumentImplementation annotatedDoc = new AnnotatedDocumentImplementation(xml, summaryDoc, urn);
            return annotatedDoc;
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Requires the wrapper element and exactly one child inside it, the layout written by
     * toXmlWithOriginal.
     */
    private static Element getOriginalElementChild(Element xml) throws XMLSerializationException {
        Element originalElement = xml.getChild(ORIGINAL_ELEMENT_KEY);
        if(originalElement == null) {
            throw new XMLSerializationException(ORIGINAL_ELEMENT_MISSING_MESSAGE);
        }
        List children = originalElement.getChildren();
        if(children.size() != 1) {
            throw new XMLSerializationException("original element should have exactly 1 child");
        }
        return (Element) children.get(0);
    }

    @Override
    public void fromXML(Element xml) throws XMLSerializationException {
        loadXmlWithUrn(xml, (URN) null);
    }

    /**
     * cachedXml is set before loadFromXml so an upgrade during loading can read the plugin XML,
     * and set again afterwards because upgradeDocumentVersion clears it.
     */
    public void loadXmlWithUrn(Element xml, URN urn) throws XMLSerializationException {
        cachedXml = getOriginalElementChild(xml);

        loadFromXml(xml, null, urn);

        cachedXml = getOriginalElementChild(xml);
    }

    public AnnotatedPluginDocument toSummaryDocument() {
        return createSummaryDocument();
    }

    /**
     * Malformed URNs become RuntimeException.
     */
    private static URN parseUrn(String stringUrn) {
        try {
            return new URN(stringUrn);
        } catch (MalformedURNException e) {
            throw new RuntimeException(e);
        }
    }
}
