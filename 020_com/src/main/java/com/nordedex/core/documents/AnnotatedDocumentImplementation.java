/*
 * Wraps a plugin document with stored field values, notes, document references and cached XML, and
 * rebuilds the plugin document from XML only when asked. State comes in two ways: from a live
 * PluginDocument, which setDocumentWithProgress serializes and copies fields from, or from stored
 * XML, which loadFromElement parses while choosing a document class or a placeholder class.
 * lookupFieldValue reads overrides first, then notes, then plugin fields, then hidden fields.
 * Edits pass through storeField or setFieldValueInternal to fireChange, which bumps the revision,
 * saves through a DelayDialog task and notifies weak listeners. Most access to the field maps and
 * lists is synchronized on lock; additional XML uses xmlLock.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.io.IoHelper;
import com.nordedex.core.services.DocumentServiceBinder;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.common.documents.DocumentIcons;
import com.nordedex.geneious.common.documents.DocumentReferences;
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
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.AppDataFiles;
import com.nordedex.utilities.EdtUtilities;
import com.nordedex.utilities.ExceptionFactory;
import com.nordedex.utilities.LongDisplayedAsBytes;
import com.nordedex.utilities.VersionComparator;

import java.awt.Color;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.DebugLog;

/**
 * Keeps two tiers of values: hiddenFieldValues holds system keys and "override_" values and is
 * written as the hiddenFields XML section, while fieldValues holds values copied from the plugin
 * document's displayable fields and is written as the fields section.
 */
public final class AnnotatedDocumentImplementation extends AnnotatedDocument {
    /**
     * When enabled, loadElement throws a DocumentLoadException at random after the provider has
     * already returned XML; with failureRate 0.1 about one load in ten fails.
     */
    static boolean failureInjectionEnabled = false;
    static double failureRate = 0.1;

    /** the "unwrapped" class of the document. */
    private Class<? extends PluginDocument> documentClass;
    /**
     * Can differ from documentClass: when the stored class cannot be loaded, documentClass becomes
     * DummyDocument but this keeps the resolved stored name, so refreshElement can later test
     * whether that class now exists.
     */
    private String documentClassName;

    /**
     * A counter, not a flag: each setEditLocked(true) must be balanced by a setEditLocked(false),
     * and the document counts as locked while the count is above zero.
     */
    private int editLockCount;
    // this list is null until it's used for the first time
    private List<AnnotatedPluginDocument> dependentDocuments = null;

    /**
     * Read from the revisionNumber attribute on load, incremented by every saving fireChange, and
     * compared by copyFromRevision, which only accepts a strictly higher revision.
     */
    private int revisionNumber = 0;
    /**
     * Last annotated XML loaded or saved, without the plugin XML; refreshElement reloads from it
     * and buildXml clones it verbatim for read-only placeholder documents.
     */
    private Element storedXml = null;
    private DocumentHistoryImplementation history;
    /**
     * Set only when serializing a live document fails; once set, every loadElement call throws it,
     * so the document can no longer be loaded.
     */
    private XMLSerializationException loadError;
    /** a document that is serialized on demand when no XML is cached */
    private PluginDocument pendingDocument = null;
    /** the XML of the plugin document */
    private Element documentXml;
    /**
     * Weak caches that garbage collection may clear at any time; clearCaches also drops them, and
     * loadElement falls back to the provider when weakXml is empty.
     */
    private WeakReference<Element> weakXml = null;
    private WeakReference<PluginDocument> weakDocument = null;
    /**
     * Source of the plugin XML when none is held in memory; it is null for instances built from a
     * live PluginDocument or as a summary, which must then always hold their XML some other way or
     * loadElement throws.
     */
    private ElementProvider elementProvider;

    // non-null only if the object was loaded from PluginDocument
    private PluginDocument document = null;
    /**
     * Filled by parseDocument with a plain, non-proxied instance, and read by getCachedDocument
     * after the strong document field.
     */
    private WeakReference<PluginDocument> weakLoadedDocument = null;
    /**
     * Set when loading required a format upgrade but no database was bound yet; setDatabase runs
     * the save once a writable database is attached and clears the flag.
     */
    private boolean savePending = false;

    /**
     * Lookups of this code, or of "cache_summary_selected", return getSummary rather than a stored
     * value.
     */
    public static final Field summaryField = new Field("Summary", // NOI18N
            "A brief summary of this document (this field is no longer used on new documents)", // NOI18N
            "cache_summary_selected", String.class, false, true); // NOI18N

    /**
     * Shared by all instances and incremented each time cacheDocument caches a new plugin
     * document.
     */
    static int modificationCount = 0;

    /**
     * Passed to the hiddenFields XML reader and writer so these two keys are read and written with
     * known types.
     */
    private static final List<Field> defaultFields = new ArrayList<Field>();

    static {
        defaultFields.add(new Field("Unread", "The document has never been read", com.nordedex.geneious.publicapi.documents.DocumentField.UNREAD_FIELD.getCode(), Boolean.class, false));
        // The annotations field allows from zero up to Integer.MAX_VALUE notes; loadFromElement
        // moves any value stored under it into notes and removes it from the hidden map.
        defaultFields.add(new Field("Annotations", "The document's annotations", "annotations", Note.class, 0, Integer.MAX_VALUE));
    }

    /**
     * Fields shown for this document; readers take copies under lock, and setters add to it as new
     * field codes are written.
     */
    private List<Field> displayableFields = new ArrayList<Field>();
    private final Object lock = new Object();
    private boolean validationDone = false;
    private String validationResult = null;
    private WeakReferenceList<DocumentListener> documentListeners = new WeakReferenceList<DocumentListener>();
    /**
     * Keyed by field code; putFieldValue truncates long strings before storing them here.
     */
    private Map<String, Object> fieldValues = new HashMap<String, Object>(0);
    private Map<String, Object> hiddenFieldValues= new HashMap<String, Object>(0);
    /**
     * Starts as the shared immutable empty list; code that adds notes checks identity against
     * Collections.emptyList() and swaps in an ArrayList first, and loadFromElement resets empty
     * results to that shared instance so the check keeps working.
     */
    private List<Note> notes = Collections.emptyList();

    /**
     * Combined by getVersionString into "1.3-11"; a stored document whose version attribute
     * differs is upgraded when loaded.
     */
    private static String formatVersion = "11"; // NOI18N

    /**
     * Takes the class name from the argument or from the element's class attribute, resolves and
     * loads it, and requires a PluginDocument subclass with a public no-argument constructor;
     * getConstructor throws NoSuchMethodException when none exists, which is swallowed so the
     * RuntimeException at the end reports it.
     */
    static AnnotatedDocumentImplementation fromElement(Element documentElement, String className, ElementProvider pluginDocumentElementProvider, URN cacheURN) throws XMLSerializationException, ClassNotFoundException {
        if (pluginDocumentElementProvider == null) {
            throw new NullPointerException("pluginDocumentElementProvider must not be null");
        }
        if (className == null) {
            className = documentElement.getAttributeValue("class"); // NOI18N
        }
        if (className == null) {
            throw new ClassNotFoundException("null className");
        }
        className = DocumentXml.resolveClassName(className);
        Class<?> aClass = DocumentXml.loadDocumentClass(className);
        if (!PluginDocument.class.isAssignableFrom(aClass)) {
            throw new RuntimeException("class " + className + " must be a PluginDocument");
        }

        try {
            Constructor constructor = aClass.getConstructor();
            if (constructor != null) {
                return new AnnotatedDocumentImplementation((Class<? extends PluginDocument>) aClass, documentElement, pluginDocumentElementProvider, cacheURN);
            }
        } catch (NoSuchMethodException e) {
            // no-op
        }
        throw new RuntimeException("Class " + className + " must have a public empty constructor");
    }

    private boolean hasBeenInWritableDatabase = false;
    private DatabaseService database = null;

    public AnnotatedDocumentImplementation() {
    }

    /**
     * Any ClassNotFoundException from the class lookup is turned into false.
     */
    private static boolean classExists(String className) {
        try {
            return DocumentXml.loadClass(className) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * If this document is now using a dummy class, but the document class now exists,
     * reload from XML.
     */
    public void refreshElement() {
        // Only documents with both a provider and stored XML can reload; caches are cleared first
        // in every case.
        clearCaches();
        if (elementProvider != null && storedXml != null) {
            // Reloads when existence has flipped: for example a DummyDocument (classShouldExist
            // false) whose class can now be found (true) is reloaded as the real class, and a real
            // class that has vanished is reloaded, falling back to DummyDocument.
            final boolean classShouldExist = !DummyDocument.class.equals(documentClass);
            if (classExists(documentClassName) != classShouldExist) {
                try {
                    loadFromElement(storedXml, elementProvider, null);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * documentClass is set before loading so the name is recorded, though loadFromElement resolves
     * the class again from the element's class attribute.
     */
    private AnnotatedDocumentImplementation(Class<? extends PluginDocument> documentClass, Element documentElement, ElementProvider elementProvider, URN cacheURN) throws XMLSerializationException {
        this();
        this.documentClass = documentClass;
        this.documentClassName = this.documentClass.getName();
        loadFromElement(documentElement, elementProvider, cacheURN);
    }

    /**
     * documentXml is set before loadFromElement so that, with no element provider, loadElement can
     * still return the summary's XML; the original class name is stored as a hidden field for
     * getInnermostDocumentClass.
     */
    private AnnotatedDocumentImplementation(Element documentElement, GeneratedSummaryDocument summaryDocument, URN cacheURN) throws XMLSerializationException {
        this();
        this.documentXml = summaryDocument.toXML();
        this.document = summaryDocument;
        this.documentClass = GeneratedSummaryDocument.class;
        this.documentClassName = this.documentClass.getName();
        storeHiddenField("INNERMOST_CLASS_NAME", summaryDocument.getOriginalClass());
        loadFromElement(documentElement, null, cacheURN);
    }

    /**
     * pendingDocument is set first so loadElement can fall back to serializing it; setDocument
     * then serializes eagerly, copies fields, assigns a new local cache URN, registers the
     * document and starts its history.
     */
    public AnnotatedDocumentImplementation(PluginDocument document) {
        this();
        PluginDocument editableDocument;
        editableDocument = makeEditableCopy(document);
        this.pendingDocument = editableDocument;
        setDocument(editableDocument, true, true);
    }

    /**
     * Same as the one-argument constructor but reports progress and throws Canceled if the
     * listener is cancelled partway through.
     */
    public AnnotatedDocumentImplementation(PluginDocument document, ProgressListener progress) throws DocumentOperationException.Canceled {
        this();
        PluginDocument editableDocument;
        editableDocument = makeEditableCopy(document);
        this.pendingDocument = editableDocument;
        setDocumentWithProgress(editableDocument, true, true, progress);
    }

    /**
     * An ImmutableSequence is replaced by an editable copy; any other document is stored as given.
     */
    private static PluginDocument makeEditableCopy(PluginDocument document) {
        if (document instanceof ImmutableSequence) {
            return SequenceUtilities.createSequenceCopyEditable((ImmutableSequence) document);
        }
        return document;
    }

    /**
     * A document must have a name, and a sequence document may not also be a sequence list and
     * must be either an amino acid or a nucleotide sequence.
     */
    private void checkDocumentType(PluginDocument document) {
        if (document.getName() == null) {
            throw new RuntimeException(document.getClass().getName() + ".getName() should not be null");
        }
        if (DocumentType.isSequence(document)) {
            if (DocumentType.isSequenceList(document)) {
                throw new IllegalArgumentException("PluginDocuments may not be both SequenceDocuments and SequenceListDocuments");
            }
            if (!(document instanceof AminoAcidSequenceDocument) && !(document instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("SequenceDocuments must be either AminoAcidSequenceDocument or NucleotideSequenceDocument.");
            }
        }
    }

    /**
     * Uses an empty progress listener and rethrows any Canceled as an unchecked exception.
     */
    private void setDocument(final PluginDocument document, final boolean reloadingFromDocument,
                             final boolean updateUrnAndRegister) {
        try {
            setDocumentWithProgress(document, reloadingFromDocument, updateUrnAndRegister, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled);
        }
    }

    /**
     * reloadingFromDocument makes it re-derive the document class and serialize the document;
     * updateUrnAndRegister makes it check the document type, assign and register a new local cache
     * URN, default a missing creation date to now, and start the history. Progress is split into
     * two subtasks, serialization and field collection.
     */
    private void setDocumentWithProgress(final PluginDocument document, final boolean reloadingFromDocument, final boolean updateUrnAndRegister, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        if (document == null) {
            throw new RuntimeException("document can not be null");
        }

        // Summary documents skip all field harvesting: only the class, the document and its XML
        // are recorded, plus a history when registering.
        if (document instanceof GeneratedSummaryDocument) {
            documentClass = GeneratedSummaryDocument.class;
            documentClassName = documentClass.getName();
            this.document = document;
            documentXml = document.toXML();
            if (updateUrnAndRegister) {
                if (EdtUtilities.isHistoryEnabled()) {
                    // History is created only once per newly registered document; a non-null
                    // history here means the method was called twice with updateUrnAndRegister.
                    assert history == null;
                    try {
                        history = new DocumentHistoryImplementation(this);
                        DocumentHistoryEntryImplementation newEntry = history.createDocumentHistoryEntry();
                        newEntry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                        history.addHistoryEntry(newEntry, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return;
        }
        if (updateUrnAndRegister) {
            checkDocumentType(document);
        }

        if (reloadingFromDocument) {
            // A generated subclass is recorded under its plugin superclass before the class
            // checks.
            documentClass = unwrapGeneratedClass(document);
            documentClassName = documentClass.getName();

            validateDocumentClass(documentClass);
            this.document = document;
            try {
                // A serialization failure is kept in loadError instead of being thrown, so the
                // constructor still completes but every later load fails.
                documentXml = IoHelper.toXml(document, progress);
            } catch (XMLSerializationException e) {
                loadError = e;
            }
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            progress.beginNextSubtask();
        }

        // The list is rebuilt from the document's own displayable fields, then extended by
        // syncFieldValues and finally replaced by the index's field list.
        displayableFields = new ArrayList<Field>();
        List<DocumentField> documentFields = document.getDisplayableFields();
        if (documentFields != null) {
            synchronized (lock) {
                for (DocumentField field : documentFields) {
                    displayableFields.add(new Field(field));
                }
            }
        }


        // For example, a NucleotideGraphSequenceDocument with no chromatogram values at index 0 is
        // recorded as a plain nucleotide sequence type, which getIcons then uses to choose its
        // icon.
        Object overrideName = document.getFieldValue("overrideDocumentType");
        if (overrideName == null && document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument s = (NucleotideGraphSequenceDocument) document;
            if (!s.hasChromatogramValues(0)) {
                overrideName = NucleotideSequenceDocument.class.getName();
            }
        }
        storeHiddenField("overrideDocumentType", overrideName);

        // Make sure the document specifies correct types for displayable fields
        for (Field displayableField : getDisplayableFieldsCopy()) {
            String code = displayableField.getCode();
            Object value = document.getFieldValue(code);
            // If this fails, it means the document specified an incorrect type.
            DocumentFieldHelper.checkFieldValue(value, displayableField.asDocumentField(), document);
            putFieldValue(code, value);
        }

        // With clear false, every collected field is added to displayableFields and its value
        // stored, and collected hidden values go through setHiddenFieldValue.
        syncFieldValues(document, progress, false);

        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        // In headless mode the list becomes empty; otherwise DocumentIndexes.fieldsFor derives it
        // from the document class and the fields gathered above.
        final List<Field> indexedFields = ApplicationInfo.isHeadless() ? Collections
                .<Field>emptyList() : new ArrayList<Field>(
                DocumentIndexes.fieldsFor(documentClass, getDisplayableFieldsCopy()));
        synchronized (lock) {
            displayableFields = indexedFields;
        }

        // A new local URN is always created but only applied when registering; reloads keep the
        // existing cache_urn.
        URN cacheURN = LocalUrns.createLocalUrn();
        if (updateUrnAndRegister) {
            setCacheUrn(cacheURN);
        }

        URN pluginURN = document.getURN();
        // Each reference found in the plugin XML that resolves to a known document is stored with
        // that document's current revision; unresolved ones are skipped, malformed ones are
        // printed, and resolved ones outside the local repository become dependent documents.
        List<String> referencedDocumentRefs = DocumentReferences.findReferences(pluginURN == null ? null : pluginURN.toString(), loadXmlOrNull());
        List<String> revisionedUrns = new ArrayList<String>();
        List<AnnotatedPluginDocument> refDocs = new ArrayList<AnnotatedPluginDocument>();
        for (String referencedDocumentRef : referencedDocumentRefs) {
            try {
                URN ref = new URN(referencedDocumentRef);
                AnnotatedPluginDocument lookedUpDoc = DocumentUtilities.getDocumentByURN(ref);
                if (lookedUpDoc != null) {
                    int revision = lookedUpDoc.getRevisionNumber();
                    revisionedUrns.add(new RevisionedUrn(ref, revision).toString());
                    if (!lookedUpDoc.isInLocalRepository()) {
                        refDocs.add(lookedUpDoc);
                    }
                }
            } catch (MalformedURNException e) {
                e.printStackTrace();
            }
        }
        addDependentDocuments(refDocs);
        // An empty list is stored as null; getReferencedDocumentStrings turns null back into an
        // empty list.
        if (revisionedUrns.size() == 0) {
            revisionedUrns = null;
        }
        storeHiddenField("referenced_documents", revisionedUrns);

        // A document with no creation date only gets one when it is being registered; on reloads
        // the stored date is left alone.
        Date creationDate = document.getCreationDate();
        if (creationDate == null && updateUrnAndRegister) {
            creationDate = new Date();
        }
        if (creationDate != null) {
            setHiddenFieldValue(DocumentField.CREATED_FIELD, creationDate);
        }
        setHiddenFieldValue(DocumentField.NAME_FIELD, document.getName());
        // A null description is stored as the empty string, so the stored description is never
        // null after this point.
        String description = document.getDescription();
        if (description == null) {
            description = "";
        }
        setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, description);

        // The plugin URN is kept as a string, or the empty string when the document has none.
        if (pluginURN != null) {
            storeHiddenField("cache_plugin_document_urn", pluginURN.toString());
        }
        else {
            storeHiddenField("cache_plugin_document_urn", ""); // NOI18N
        }
        // Adds index fields for every hidden and plain key stored so far, including the values set
        // just above.
        updateDisplayableFields();

        if (updateUrnAndRegister && EdtUtilities.isHistoryEnabled()) {
            assert history == null;
            try {
                history = new DocumentHistoryImplementation(this);
                DocumentHistoryEntryImplementation newEntry = history.createDocumentHistoryEntry();
                newEntry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                history.addHistoryEntry(newEntry, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A document class must be fully qualified (its name contains a dot), top-level, non-final and
     * publicly instantiable with no arguments; the last check builds a throwaway instance on every
     * call.
     */
    private static void validateDocumentClass(Class<? extends PluginDocument> aClass) {
        String name = aClass.getName();
        if (name.indexOf(".") < 0) {
            throw new RuntimeException("Class " + name + " is not a valid document class name. It should be a fully qualified name, for example com.nordedex.SomeDocumentClass");
        }
        if (aClass.isMemberClass()) {
            throw new RuntimeException("Class " + name + " is an inner class (member class). PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if (aClass.isLocalClass()) {
            throw new RuntimeException("Class " + name + " is a local class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if (aClass.isAnonymousClass()) {
            throw new RuntimeException("Class " + name + " is an anonymous class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if (Modifier.isFinal(aClass.getModifiers())) {
            throw new RuntimeException("Class " + name + " is a final class. PluginDocuments must be non-final classes so that Geneious can sub-class them for the purpose of overriding the getName() implementation.");
        }
        try {
            aClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Class " + name + " must be public and must have a public empty constructor", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Class " + name + " must have a public empty constructor", e);
        }
    }

    /**
     * A class whose name starts with "DynGeneratedClass_" and whose superclass is a PluginDocument
     * is replaced by that superclass; any other class is returned unchanged.
     */
    private Class<? extends PluginDocument> unwrapGeneratedClass(PluginDocument document) {
        Class<? extends PluginDocument> aClass = document.getClass();
        if (aClass.getName().startsWith("DynGeneratedClass_")) {
            Class<?> superclass = aClass.getSuperclass();
            if (PluginDocument.class.isAssignableFrom(superclass)) {
                aClass = (Class<? extends PluginDocument>) superclass;
            }
        }
        return aClass;
    }

    /**
     * References are stored as a list of revisioned URN strings under "referenced_documents".
     */
    private List<String> getReferencedDocumentStrings() {
        List<String> result = (List<String>) getStoredFieldValue("referenced_documents");
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Drops revisions and keeps first-seen order; two revisions of the same URN collapse into one
     * entry.
     */
    @Override
    public Set<URN> getReferencedDocuments() {
        List<String> urnList = getReferencedDocumentStrings();
        if (urnList.size() == 0) {
            return Collections.emptySet();
        }
        Set<URN> result = new LinkedHashSet<URN>();
        for (String s : urnList) {
            result.add(new RevisionedUrn(s).getUrn());
        }
        return result;
    }

    /**
     * Unlike getReferencedDocuments, each entry keeps its revision and duplicates are preserved.
     */
    public List<RevisionedUrn> getReferencedDocumentRefs() {
        List<String> urnList = getReferencedDocumentStrings();
        if (urnList.size() == 0) {
            return Collections.emptyList();
        }
        List<RevisionedUrn> result = new ArrayList<RevisionedUrn>();
        for (String s : urnList) {
            result.add(new RevisionedUrn(s));
        }
        return result;
    }

    /**
     * Each stored reference whose URN is a key in urnChanges is rewritten to the mapped URN with
     * its revision kept; then the URNs inside the plugin XML are rewritten in place and cached
     * documents are dropped, so the next load parses the rewritten XML.
     */
    public void changeReferencedDocumentURNs(final Map<URN, URN> urnChanges) {
        if (urnChanges.size() == 0) {
            return;
        }
        Set<URN> oldUrns = new HashSet<URN>(getReferencedDocuments());
        oldUrns.removeAll(urnChanges.keySet());
        oldUrns.addAll(urnChanges.values());

        Set<RevisionedUrn> newrevs = new LinkedHashSet<RevisionedUrn>();
        for (RevisionedUrn urn : getReferencedDocumentRefs()) {
            URN newUrn = urnChanges.get(urn.getUrn());
            if (newUrn != null) {
                newrevs.add(new RevisionedUrn(newUrn, urn.getRevision()));
            }
            else {
                newrevs.add(urn);
            }
        }
        setReferencedDocumentRefs(newrevs);

        // loadXmlOrNull returns the live element rather than a copy, so replaceUrns changes the
        // held plugin XML itself.
        Element storedXml = loadXmlOrNull();
        IoHelper.replaceUrns(storedXml, urnChanges);
        clearCaches();
        this.document = null;
    }

    /**
     * The list is created only on the first non-empty call; duplicates are kept.
     */
    @Override
    public void addDependentDocuments(List<AnnotatedPluginDocument> dependentDocuments) {
        if (dependentDocuments.isEmpty()) {
            return;
        }
        if (this.dependentDocuments == null) {
            this.dependentDocuments = new ArrayList<AnnotatedPluginDocument>();
        }
        this.dependentDocuments.addAll(dependentDocuments);
    }

    /**
     * An empty set stores null rather than an empty list, matching setDocumentWithProgress.
     */
    @Override
    public void setReferencedDocumentRefs(Set<RevisionedUrn> referencedDocuments) {
        List<String> strings;
        if (referencedDocuments.isEmpty()) {
            strings = null;
        }
        else {
            strings = new ArrayList<String>();
            for (RevisionedUrn urn : referencedDocuments) {
                strings.add(urn.toString());
            }
        }
        storeHiddenField("referenced_documents", strings);
    }

    /**
     * clear true removes every collected field and value, clear false adds them; the same
     * collection calls drive both directions, so a clear pass undoes a previous add pass for the
     * same document.
     */
    private void syncFieldValues(PluginDocument document, ProgressListener progress, boolean clear) {
        for (DocumentFieldAndValue fieldAndValue : DocumentFieldHelper.collectFieldValues(this, document, 500, loadXmlOrNull(), progress)) {
            synchronized (lock) {
                if (clear) {
                    displayableFields.remove(new Field(fieldAndValue.getField()));
                } else {
                    displayableFields.add(new Field(fieldAndValue.getField()));
                }
            }
            if (clear) {
                fieldValues.remove(fieldAndValue.getField().getCode());
            } else {
                putFieldValue(fieldAndValue.getField().getCode(), fieldAndValue.getValue());
            }
        }
        for (DocumentFieldAndValue hiddenFieldAndValue : DocumentFieldHelper.collectHiddenValues(document)) {
            if (clear) {
                hiddenFieldValues.remove(hiddenFieldAndValue.getField().getCode());
            } else {
                setHiddenFieldValue(hiddenFieldAndValue.getField(), hiddenFieldAndValue.getValue());
            }
        }
    }

    @Override
    public void assignNewCacheUrn() {
        setCacheUrn(LocalUrns.createLocalUrn());
    }

    /**
     * Stores the URN object itself; getURN accepts either a URN or a string, since values read
     * back from XML may take either form.
     */
    public void setCacheUrn(URN urn) {
        storeHiddenField("cache_urn", urn);
        DocumentCache.register(this);
    }

    public Date getCreationDate() {
        return getCreationDateValue();
    }

    /**
     * @param message an error message about what went wrong
     * @throws RuntimeException always
     */
    private void failForDocumentClass(String message) throws RuntimeException {
        // Always throws; the message is suffixed with " for " and the document class name.
        String title = documentClass.getName();
        throw new RuntimeException(message + " for " + title);
    }

    /**
     * Order is name, summary only when set, unread only when unread, description, created, the
     * displayable fields, then one field per note field.
     */
    @Override
    public List<DocumentField> getExtendedDisplayableFields() {
        List<DocumentField> result = new ArrayList<DocumentField>();
        result.add( DocumentField.NAME_FIELD );
        if (getSummary() != null) {
            result.add(summaryField.asDocumentField());
        }
        if (isUnread()) {
            result.add(DocumentField.UNREAD_FIELD);
        }
        result.add(DocumentField.DESCRIPTION_FIELD);
        result.add(DocumentField.CREATED_FIELD);
        result.addAll(getDisplayableFields());
        for(Field f : getNoteFields()) {
            result.add(f.asDocumentField());
        }
        return result;
    }


    @Override
    public Map<DocumentField, List<Object>> getSearchableFieldsAndValues() throws IOException {
        // A document with exactly this name makes index building throw an IllegalStateException
        // instead of returning values.
        if("documentThatWillMakeTheIndexerCrash".equals(getName())) {
            throw new IllegalStateException("documentThatWillMakeTheIndexerCrash");
        }
        return SearchableFields.indexSearchableFields(this);
    }

    /**
     * Each note field becomes a field coded "noteTypeCode.fieldCode"; its name gets the note type
     * name in parentheses unless the two match ignoring case, so a field "Score" in a note type
     * "Primer" is shown as "Score (Primer)".
     */
    @Override
    public List<Field> getNoteFields() {
        List<Field> result = new ArrayList<Field>();
        for (DocumentNote note : (List<DocumentNote>)getDocumentNotes(false).getAllNotes()) {
            NoteType noteType = NoteTypeStorage.getNoteTypeStorage().getNoteType(note.getNoteTypeCode());
            // Whether the field is shown by default follows the note type; an unknown note type
            // makes it hidden by default.
            boolean displayByDefault = (noteType != null) && noteType.isDefaultVisibleInTable();

            for (DocumentNoteField documentNoteField : (List<DocumentNoteField>)note.getFields()) {
                String code = note.getNoteTypeCode() + "." + documentNoteField.getCode();
                String name = documentNoteField.getName();
                if (noteType != null && !name.equalsIgnoreCase(noteType.getName())) {
                    name += " (" + noteType.getName() + ")";
                }
                Field f = new Field(name, documentNoteField.getDescription(), code, documentNoteField.getValueType(), displayByDefault, true);
                if (documentNoteField.isEnumeratedField()) {
                    f.setEnumeratedType(true, documentNoteField.getEnumerationValues());
                }
                f.setConstraints(documentNoteField.getConstraints().toArray(new Constraint[documentNoteField.getConstraints().size()]));
                result.add(f);
            }
        }
        return result;
    }

    /**
     * Keys that are never registered as displayable fields, whether stored directly or under an
     * "override_" prefix.
     */
    private static String[] cacheKeys = new String[] {
            "cache_plugin_document_urn",
            "cache_urn",
            com.nordedex.geneious.publicapi.documents.DocumentField.DESCRIPTION_FIELD.getCode(),
            DocumentField.UNREAD_FIELD.getCode(),
            DocumentField.NAME_FIELD.getCode(),
            DocumentField.CREATED_FIELD.getCode(),
            DocumentField.PROTEIN_SEQUENCE_COUNT.getCode(),
            DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode()
    };


    /**
     * Finds the note type first, then strips leading segments until that type has a matching
     * field; for "a.b.c" it tries "b.c" and then "c", and returns null once no dot remains.
     */
    public static Field findDocumentNoteField(String selectedField) {
        NoteType noteType = findNoteType(selectedField);
        if (noteType == null) {
            return null;
        }
        DocumentNoteField field = null;
        while (field == null) {
            if (!selectedField.contains(".")) {
                return null;
            }
            selectedField = selectedField.substring(selectedField.indexOf(".") + 1, selectedField.length());
            field = noteType.getField(selectedField);
        }

        return new Field(field);
    }

    /**
     * Strips trailing segments until a note type is registered under the remainder; for "a.b.c" it
     * tries "a.b" and then "a", and a code with no dot gives null.
     */
    public static NoteType findNoteType(String selectedField) {
        NoteType noteType = null;
        while (noteType == null && selectedField.contains(".")) {
            selectedField = selectedField.substring(0, selectedField.lastIndexOf("."));
            noteType = (NoteType) DocumentNoteUtilities.getNoteType(selectedField);
        }
        return noteType;
    }

    /**
     * Returns the value from the first note whose type code plus "." plus field code equals the
     * code exactly; the startsWith test only skips notes that cannot match.
     */
    private Object getNoteFieldValue(String code) {
        synchronized (lock) {
            for (Note note : notes) {
                String noteTypeCode = note.getNoteTypeCode();
                if (!code.startsWith(noteTypeCode + ".")) {
                    continue;
                }
                for (DocumentNoteField field : note.getFields()) {
                    if (code.equals(noteTypeCode + "." + field.getCode())) {
                        return note.getFieldValue(field.getCode());
                    }
                }
            }
        }
        return null;

    }

    /**
     * Updates the first matching note; when no note matches, a new note of the resolved type is
     * created and appended, so callers must pass a code that findNoteType resolves.
     */
    private void setNoteFieldValue(String code, Object value) {
        synchronized (lock) {
            for (Note note : notes) {
                String noteTypeCode = note.getNoteTypeCode();
                if (!code.startsWith(noteTypeCode + ".")) {
                    continue;
                }
                for (DocumentNoteField field : note.getFields()) {
                    if (code.equals(noteTypeCode + "." + field.getCode())) {
                        note.setFieldValue(field.getCode(), value);
                        return;
                    }
                }
            }


            DocumentNote documentNote = findNoteType(code).createDocumentNote();
            documentNote.setFieldValue(findDocumentNoteField(code).getCode(), value);
            // Replaces the shared immutable empty list before adding, since that list cannot be
            // modified.
            if (notes == (List) Collections.emptyList()) {
                notes = new ArrayList<Note>();
            }

            notes.add((Note) documentNote);
        }
    }

    @Override
    public Class<? extends PluginDocument> getDocumentClass() {
        return documentClass;
    }

    /**
     * For summaries, returns the class recorded in INNERMOST_CLASS_NAME, or PluginDocument when it
     * is missing or cannot be loaded; other documents return their own class.
     */
    public Class<? extends PluginDocument> getInnermostDocumentClass() {
        if (GeneratedSummaryDocument.class.isAssignableFrom(getDocumentClass())) {
            final String className = (String) getStoredFieldValue("INNERMOST_CLASS_NAME");
            if (className == null) {
                DebugLog.debug("inner class name is null. Should only happen when collaborating with older version of Geneious.");
                return PluginDocument.class;
            }
            try {
                return DocumentXml.loadDocumentClass(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return PluginDocument.class;
            }
        }
        return getDocumentClass();
    }

    public Color getColor() {
        // Stored as the decimal string of Color.getRGB(); opaque red is stored as "-65536", and
        // new Color(int) reads it back fully opaque.
        Object value = getStoredFieldValue("color");
        if (value instanceof String) {
            return new Color(Integer.parseInt((String)value));
        }
        return null;
    }

    public void setColor(Color color) {
        // Fires a change that saves the document but adds no history entry; a null color stores
        // null.
        storeField("color", color != null ? ("" + color.getRGB()) : null, true, false, true);
    }

    @Override
    public PluginDocument getDocument() throws DocumentOperationException {
        // Load failures surface as DocumentOperationException with the cause attached.
        return (PluginDocument) getDocumentOrThrow(DocumentOperationException.class);
    }

    @Override
    public PluginDocument getDocumentOrNull() {
        // MySpecialException is private, so this catch sees only load failures wrapped by
        // getDocumentOrThrow and turns them into null.
        try {
            return (PluginDocument) getDocumentOrThrow(MySpecialException.class);
        } catch (MySpecialException e) {
            return null;
        }
    }

    @Override
    public PluginDocument getDocumentOrCrash() throws RuntimeException {
        return getDocumentOrThrow(RuntimeException.class);
    }

    /**
     * Loads the plugin document, throwing an exception of the given class if loading fails.
     *
     * @param exceptionClass the class of the exception to throw
     * @return the plugin document
     * @throws T a <code>T</code> type exception
     */
    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> exceptionClass) throws T {
        // Reports missing content as an error and shows no progress.
        return getDocumentOrThrow(true, ProgressListener.EMPTY, exceptionClass);
    }

    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(boolean reportMissingAsError,
                                                      ProgressListener progress, Class<T> exceptionClass) throws T {
        // An exception class ExceptionFactory cannot build is passed to create so it can react; if
        // create returns, a RuntimeException follows.
        if(!ExceptionFactory.isValid(exceptionClass)) {
            ExceptionFactory.create(exceptionClass, "", new Throwable());
            throw new RuntimeException("Shouldn't happen");
        }
        try {
            return loadDocumentWithProgress(progress);
        } catch (DocumentLoadException e) {
            // Failures are reported only for documents in a writable database, when the caller
            // asks for it, and when the load was not cancelled; the exception is thrown either
            // way.
            if (isInLocalRepository() && reportMissingAsError && !progress.isCanceled()) {
                e.printStackTrace();
                reportLoadFailure(e);
            }
            String message = null;
            if(e.getMessage() != null) {
                message = e.getMessage();
            }
            else {
                message = "";
            }
            throw (T) ExceptionFactory.create(exceptionClass, "Cannot load document: " + message, e);
        }
    }

    /**
     * Thin wrapper; loadDocument does the caching and parsing.
     */
    private PluginDocument loadDocumentWithProgress(ProgressListener progress) throws DocumentLoadException {
        return loadDocument(progress);
    }

    /**
     * Tries the weakly cached document, then the strong or weakly loaded document, and only then a
     * full load, which may read from the provider.
     */
    public <T extends Exception> PluginDocument getDocumentFromCacheOrThrow(boolean reportMissingAsError,
			ProgressListener progress, Class<T> exceptionClass) throws T {
        // If there's a cached document, try that first.
        PluginDocument pluginDocument = cacheDocument(null);
        if (pluginDocument != null) {
            return pluginDocument;
        }
        PluginDocument pd2 = getCachedDocument();
        if (pd2 != null) {
            return pd2;
        }
        return getDocumentOrThrow(reportMissingAsError, progress, exceptionClass);
    }

    /**
     * The strong document field wins over the weakly loaded one; null means neither is set or the
     * weak one has been collected.
     */
    private PluginDocument getCachedDocument() {
        if (document != null) {
            return document;
        }
        if (weakLoadedDocument != null) {
            final PluginDocument cachedDoc = weakLoadedDocument.get();
            if (cachedDoc != null) {
                return cachedDoc;
            }
        }
        return null;
    }

    /**
     * Parse failures are printed and give null, as does missing XML.
     */
    private PluginDocument getOrLoadDocument() {
        PluginDocument cachedDoc = getCachedDocument();
        if (cachedDoc != null) {
            return cachedDoc;
        }

        Element element = loadXmlOrNull();
        try {
            return parseDocument(element);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a plain instance of documentClass rather than a proxy and caches it in
     * weakLoadedDocument, not in weakDocument.
     */
    private PluginDocument parseDocument(Element element) throws XMLSerializationException {
        if (element != null) {
            try {
                PluginDocument pluginDocument = documentClass.newInstance();
                long startTime = DebugLog.startTimer();
                pluginDocument.fromXML(element);
                DebugLog.logElapsed(startTime, 100, "fromXML for " + documentClass.getName());
                weakLoadedDocument = new WeakReference<PluginDocument>(pluginDocument);
                return pluginDocument;
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /** clear all cached objects that can be recreated */
    public synchronized void clearCaches() {
        // Only weak references are dropped; storedXml, documentXml, pendingDocument and document
        // stay, so nothing here loses data.
        synchronized (this) {
            if (weakDocument != null) {
                weakDocument.clear();
                weakDocument = null;
            }
        }
        if (weakLoadedDocument != null) {
            weakLoadedDocument.clear();
            weakLoadedDocument = null;
        }
        if (weakXml != null) {
            weakXml.clear();
            weakXml = null;
        }
    }

    /**
     * With null it is a plain lookup; with a document it returns any still-live cached document
     * instead, so the first cached document wins. A newly cached document becomes the pending one
     * when the instance was built from a live document or held plugin XML, and documentXml is
     * dropped so later XML comes from serializing it.
     */
    public PluginDocument cacheDocument(PluginDocument document) {
        synchronized (this) {
            if (weakDocument != null) {
                final PluginDocument cachedDoc = weakDocument.get();
                if (cachedDoc != null) {
                    return cachedDoc;
                }
            }
            if (document != null) {
                modificationCount++;
                weakDocument = new WeakReference<PluginDocument>(document);
                if (pendingDocument != null || documentXml != null) {
                    pendingDocument = document;
                    documentXml = null;
                }
            }
            return document;
        }
    }

    public AnnotatedPluginDocument getAnnotatedPluginDocument() {
        return this;
    }

    private PluginDocument loadDocument(ProgressListener progressListener) throws DocumentLoadException {
        // Checked again after loadElement because another caller may have cached a document while
        // the XML was being read.
        PluginDocument cachedDoc = cacheDocument(null);
        if (cachedDoc != null) {
            return cachedDoc;
        }

        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        final Element originalDocumentXml = loadElement(compositeProgress);
        compositeProgress.beginNextSubtask();

        cachedDoc = cacheDocument(null);
        if (cachedDoc != null) {
            return cachedDoc;
        }

        if (originalDocumentXml == null) {
            return null;
        }
        try {
            List<Method> interfaceMethods = new ArrayList<Method>();
            try {
                // These methods of this class are passed to ProxyDocumentFactory together with
                // this instance: getName always, setName only for Renamable classes,
                // getDescription only for sequences, and getAnnotatedPluginDocument always.
                interfaceMethods.add(getClass().getMethod("getName"));
                if (Renamable.class.isAssignableFrom(documentClass)) {
                    interfaceMethods.add(getClass().getMethod("setName", String.class));
                }
                if (SequenceDocument.class.isAssignableFrom(documentClass)) {
                    interfaceMethods.add(getClass().getMethod("getDescription"));
                }
                interfaceMethods.add(getClass().getMethod("getAnnotatedPluginDocument"));
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
            PluginDocument document;
            // Headless mode builds a plain instance; otherwise the proxy must map back to this
            // instance, and anything else aborts with a RuntimeException.
            if(ApplicationInfo.isHeadless()) {
                try {
                    document = documentClass.newInstance();
                } catch (InstantiationException e) {
                    throw new DocumentLoadException(e);
                } catch (IllegalAccessException e) {
                    throw new DocumentLoadException(e);
                }
            } else {
                document = (PluginDocument) ProxyDocumentFactory.createProxy(documentClass, interfaceMethods.toArray(new Method[interfaceMethods.size()]), this);
                if (DocumentUtilities.getAnnotatedPluginDocumentThatContains(document) != this) {
                    throw new RuntimeException("getAnnotatedPluginDocumentThatContains didn't work!");
                }
            }
            // Refuses to parse when free memory is below the same threshold loadElement adds to
            // its estimate.
            if (SystemUtilities.isAvailableMemoryLessThan(20)) {
                throw new DocumentLoadException("out of memory");
            }
            long startTime = DebugLog.startTimer();
            readFromXml(document, originalDocumentXml, compositeProgress);
            DebugLog.logElapsed(startTime, 100, "fromXML for " + documentClass.getName());
            // Goes through cacheDocument, so if another document was cached first, that one is
            // returned and this parse is discarded.
            return cacheDocument(document);
        } catch (XMLSerializationException e) {
            // Serialization errors become DocumentLoadException with a formatted message and the
            // original cause.
            throw new DocumentLoadException(ErrorReporter.formatMessage(e.getMessage()), e);
        }
    }

    /**
     * Walks up from the concrete class; the first class declaring fromXML(Element,
     * ProgressListener) supplies the method, but a class declaring only fromXML(Element) first
     * stops the search with null, so a subclass overriding only the one-argument form is not
     * bypassed.
     */
    private static Method findFromXmlMethod(Class<?> clazz) {
        while(clazz != null) {
            try {
                Method m = clazz.getDeclaredMethod("fromXML", Element.class, ProgressListener.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                try {
                    clazz.getDeclaredMethod("fromXML", Element.class);
                    return null;
                } catch (NoSuchMethodException e2) {
                    clazz = clazz.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Only XMLSerializableWithProgress documents try the progress variant; everything else, and
     * classes where the search returns null, use fromXML(Element).
     */
    private static void readFromXml(PluginDocument document, Element originalDocumentXml, ProgressListener compositeProgress) throws XMLSerializationException {
        if(document instanceof XMLSerializableWithProgress) {
            Method m = findFromXmlMethod(document.getClass());
            if(m != null) {
                try {
                    m.invoke(document, originalDocumentXml, compositeProgress);
                    return;
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e); // Shouldn't happen because we made the method accessible
                } catch (InvocationTargetException e) {
                    // An XMLSerializationException thrown inside the reflective call is unwrapped
                    // so callers see the same exception as from a direct call.
                    if(e.getCause() instanceof XMLSerializationException) {
                        throw (XMLSerializationException)e.getCause();
                    }
                    throw new RuntimeException(e);
                }
            }
        }
        try {
            document.fromXML(originalDocumentXml);
        } catch(UnsupportedOperationException e) {
            throw new RuntimeException("PluginDocuments cannot throw an UnsupportedOperationException from fromXML(), the constructor form of deserialization is not supported for PluginDocuments. Class=" + document.getClass());
        } catch (RuntimeException e) {
            // A RuntimeException wrapping an XMLSerializationException is unwrapped the same way;
            // any other runtime exception is rethrown unchanged.
            if(e.getCause() instanceof XMLSerializationException) {
                throw (XMLSerializationException)e.getCause();
            }
            throw e;
        }
    }

    @Override
    public Icons getIcons() {
        // Summaries use their innermost class, and a stored overrideDocumentType class, when it
        // can be loaded, picks the icon instead.
        Class<? extends PluginDocument> c = getDocumentClass();
        boolean isSummary = false;
        if (GeneratedSummaryDocument.class.isAssignableFrom(c)) {
            c = getInnermostDocumentClass();
            isSummary = true;
        }
        Class icClass = c;
        String overrideClassName = (String)getStoredFieldValue("overrideDocumentType");
        if (overrideClassName != null) {
            try {
                icClass = PluginUtilities.getClass(overrideClassName);
            } catch (ClassNotFoundException e) {
            }
        }
        // Summary classes and generated summaries get grayed-out versions of the same icons.
        if (!SummaryDocument.class.isAssignableFrom(c) && !isSummary) {
            assert icClass != null;
            return DocumentIcons.iconFor(icClass);
        }
        return IconUtilities.createGrayedOutIcons(DocumentIcons.iconFor(icClass), 1.0, 0.5f);
    }

    @Override
    public String getUrnString() {
        // Requires a cache URN; every instance loaded from XML has one, since loadFromElement
        // fails without it.
        URN urn = getURN();
        assert urn != null;
        return urn.toString();
    }

    public Date getCreationDateValue() {
        // An "override_" creation date, written through setFieldValue, takes precedence over the
        // date stored from the plugin document.
        Date creationDate = (Date) getStoredFieldValue("override_" + DocumentField.CREATED_FIELD.getCode());
        if (creationDate == null) {
            // If date not overridden, get value from document xml
            creationDate = (Date) getStoredFieldValue(DocumentField.CREATED_FIELD.getCode());
        }
        return creationDate;
    }

    @Override
    public URN getURN() {
        // Values may be stored as URN objects or as strings; a malformed string is printed and
        // gives null.
        Object value = getStoredFieldValue("cache_urn");
        if (value == null) {
            return null;
        }
        if (value instanceof URN) {
            return (URN) value;
        }
        try {
            return new URN((String) value);
        } catch (MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getSummary() {
        // Only the "override_summarykey" hidden value counts; with none set the summary is null.
        String docSummary = (String)getStoredFieldValue("override_summarykey");
        if (docSummary != null) {
            return docSummary;
        }
        return null;
    }

    @Override
    public boolean isUnread() {
        // A missing value counts as read.
        Boolean unread = (Boolean) getStoredFieldValue(DocumentField.UNREAD_FIELD.getCode());
        return (unread != null && unread);
    }

    @Override
    public boolean setUnread(final boolean unread) {
        // Returns false and changes nothing when the value already matches; otherwise fires a
        // change that saves unless the database is read-only, without a history entry.
        if (isUnread() == unread) {
            return false;
        }
        storeField(DocumentField.UNREAD_FIELD.getCode(), unread, true, false, !isDatabaseReadOnly());
        return true;
    }

    private boolean isDatabaseReadOnly() {
        // A null or non-writable database counts as not read-only.
        return database instanceof WritableDatabaseService &&
                ((WritableDatabaseService)database).isReadOnly();
    }

    @Override
    public Object lookupFieldValue(String key) {
        // Created, name, summary and unread codes are answered by their own getters before any map
        // is consulted.
        if (key.equals(DocumentField.CREATED_FIELD.getCode())) {
            return getCreationDateValue();
        }
        if (key.equals(DocumentField.NAME_FIELD.getCode())) {
            return getName();
        }
        if (key.equals("cache_summary_selected") || key.equals(summaryField.getCode())) {
            return getSummary();
        }
        if (key.equals(DocumentField.UNREAD_FIELD.getCode())) {
            return isUnread();
        }

        // Order is override, then note field, then plugin field, then hidden field; for example a
        // description set through setFieldValue wins over the plugin document's own description
        // stored as a hidden field.
        synchronized (lock) {
            Object overriddenValue = getStoredFieldValue("override_" + key);
            if (overriddenValue != null) {
                return overriddenValue;
            }
            Object noteValue = getNoteFieldValue(key);
            if (noteValue != null) {
                return noteValue;
            }
            Object fieldValue = fieldValues.get(key);
            if (fieldValue != null) {
                return fieldValue;
            }
            return getStoredFieldValue(key);
        }
    }

    private Object getStoredFieldValue(String key) {
        synchronized (lock) {
            Object result = hiddenFieldValues.get(key);
            if (result == null) {
                // Sequence lists and alignments report 0 for a missing sequence count instead of
                // null.
                if (isSequenceContainer() && (DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode().equals(key) || DocumentField.PROTEIN_SEQUENCE_COUNT.getCode().equals(key) || DocumentField.SEQUENCE_COUNT.getCode().equals(key))) {
                    return 0;
                }
            }
            return result;
        }
    }

    private boolean isSequenceContainer() {
        //noinspection RedundantIfStatement
        if (SequenceListDocument.class.isAssignableFrom(getDocumentClass()) || SequenceAlignmentDocument.class.isAssignableFrom(getDocumentClass())) {
            return true;
        }
        return false;
    }

    /**
     * Strings over 500 characters are cut to their first 500, so an 800-character value is stored
     * as its first 500 characters; other types are stored as given.
     */
    private void putFieldValue(String key, Object value) {
        if (value instanceof String) {
            final String stringValue = (String) value;
            if (stringValue.length() > 500) {
                value = stringValue.substring(0, 500);
            }
        }
        synchronized (lock) {
            fieldValues.put(key, value);
        }
    }

    public String getFieldValueString(String fieldName) {
        return (String) getFieldValue(fieldName);
    }

    /**
     * Package-level access to the same monitor that guards the field maps and lists.
     */
    Object getLock() {
        return lock;
    }

    private void storeField(String name, Object value, boolean fireChange, boolean recordHistory, boolean save) {
        synchronized (lock) {
            // The map is written under lock but fireChange runs outside it, so listeners and saves
            // do not hold the lock.
            hiddenFieldValues.put(name, value);
        }
        if (fireChange) {
            // Arguments map to fireChange(checkForErrors=false, save,
            // reselectAnnotation=recordHistory).
            fireChange(false, save, recordHistory);
        }
    }

    private void storeHiddenField(String name, Object value) {
        // Fires no change and saves nothing; the history flag has no effect because no change is
        // fired.
        storeField(name, value, false, true, false);
    }

    @Override
    public void setHiddenFieldValue(DocumentField field, Object value) {
        if(value != null) {
            // A null value is always accepted; otherwise the value's class must fit the field
            // type, so a String given to a Date field throws.
            if(!field.getValueType().isAssignableFrom(value.getClass())) {
                throw new IllegalArgumentException("Type of field does not match class of value");
            }
        }
        storeHiddenField(field.getCode(), value);
    }

    public void setSummary(String summary) {
        // Stored as a hidden override with no change event or save.
        storeHiddenField("override_summarykey", summary);
    }

    @Override
    public void setName(String name) {
        // getName reads this override first; no change event or save happens here.
        storeHiddenField("override_" + DocumentField.NAME_FIELD.getCode(), name);
    }

    private void removeHiddenField(String name) {
        synchronized (lock) {
            hiddenFieldValues.remove(name);
        }
    }

    @Override
    public String toString() {
        // Serializes the full annotated XML on each call, and compareTo relies on this string.
        Element xml = DocumentXml.documentToXml(this);
        Document doc = new Document(xml);
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getPrettyFormat());
        return outputter.outputString(doc);
    }

    public final void getFilterStrings(List<String> strings) {
        // Appends the string form of each non-null extended field value, in
        // getExtendedDisplayableFields order, to the caller's list.
        List<String> keys = strings;
        for (DocumentField field : getExtendedDisplayableFields()) {
            Object value = lookupFieldValue(field.getCode());
            if (value == null) {
                continue;
            }
            String s = value.toString();
            keys.add(s);
        }
    }

    @Override
    public void setFieldValue(DocumentField field, Object value) {
        // Writes the value without saving; save() and saveNow call the internal method directly
        // with their own save flag.
        setFieldValueInternal(field, value, false);
    }

    private void setFieldValueInternal(DocumentField field, Object value, final boolean save) {
        // The unread value must be a non-null Boolean because it is unboxed; save controls only
        // whether a change fires, while the store itself saves unless the database is read-only.
        if (field.getCode().equals(DocumentField.UNREAD_FIELD.getCode())) {
            boolean unread = (Boolean) value;
            if (isUnread() == unread) {
                return;
            }
            storeField(DocumentField.UNREAD_FIELD.getCode(), unread, save, false, !isDatabaseReadOnly());
            return;
        } else if (findNoteType(field.getCode()) != null) {
            setNoteFieldValue(field.getCode(), value);
        } else {
            Field myField = new Field(field);
            // synchronize to protect displayableFields
            synchronized (lock) {
                // A field code seen for the first time is registered in the index when unknown and
                // added to displayableFields, so the new value shows up as a column.
                if (!displayableFields.contains(myField)) {
                    if (DocumentIndexes.lookupField(field.getCode()) == null) {
                        DocumentIndexes.registerField(new Field(field));
                    }
                    displayableFields.add(myField);
                }
            }
            String name = "override_" + field.getCode();
            // A null value removes the override, so lookups fall back to the plugin document's own
            // value.
            if (value == null) {
                removeHiddenField(name);
            } else {
                storeHiddenField(name, value);
            }
        }
        if (save) {
            fireChange(false, true, true);
        }
    }

    @Override
    public void addWeakReferenceDocumentListener(DocumentListener l) {
        this.documentListeners.add(l);
    }

    @Override
    public void removeWeakReferenceDocumentListener(DocumentListener l) {
        this.documentListeners.remove(l);
    }

    private void fireChange(boolean checkForErrors, boolean save, boolean reselectAnnotation) {
        if (save) {
            // Placeholder documents for future versions or missing classes refuse to save, show a
            // message on the event thread, and return before any listener is notified.
            if (isReadOnlyVersion()) {
                EdtUtilities.runOnEdt(new Runnable() {
                    public void run() {
                        Dialogs.showMessageDialog("You cannot make changes to documents created or modified in newer versions of Geneious than you are using or documents that require plugins you do not have installed. The changes you have made have not been saved!");
                    }
                });
                return;
            }
            if (checkForErrors) {
                reportInvalidDocument();
            }
            // The revision is bumped before the save is queued so the saved XML carries the new
            // number.
            revisionNumber++;
            saveInBackground(checkForErrors, reselectAnnotation);
        }

        // Listeners are notified whether or not a save happened, iterating a snapshot list of the
        // weakly held listeners.
        for(DocumentListener l : documentListeners.toList()) {
            l.documentChanged(this, reselectAnnotation);
        }
    }

    private void reportInvalidDocument() {
        // Resets the cached result so validation really runs again; the dialog is shown later on
        // the event thread.
        validationDone = false;
        String message = confirmDocumentValid();
        if (message != null) {
            message = "The document called '" + getName() + "' is invalid. Please report this bug to us by selecting 'Report Bug' from the help menu and tick the option to attach the document to your bug report. Please also describe what you did to cause the error. Error message: " + message;
            final String messageToDisplay = message;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dialogs.showMessageDialog(messageToDisplay, "Invalid Document");
                }
            });
        }
    }


    /**
     * Confirms that the document is valid - it populates all fields correctly.
     *
     * @return an error message if validation failed, <code>null</code> otherwise
     */
    @Override
    public String confirmDocumentValid() {
        try {
            // Results are memoized; loadFromElement sets validationDone without computing a
            // result, so XML-loaded documents report null until reportInvalidDocument resets the
            // flag. A load failure is returned as a message and not memoized.
            if (validationDone) {
                return validationResult;
            }
            PluginDocument doc = getDocumentFromCacheOrThrow(false, ProgressListener.EMPTY, DocumentOperationException.class);
            validationDone = true;
            validationResult = DocumentFieldHelper.validateDocument(doc);
            return validationResult;
        } catch (DocumentOperationException e) {
            return "Can't load document :" + e.getMessage();
        }
    }


    private boolean isReadOnlyVersion() {
        // Both placeholder classes are used when the real document cannot be handled, and their
        // stored XML is written back unchanged.
        return documentClass == DocumentFromFutureVersion.class || documentClass == DummyDocument.class;
    }

    /**
     * Saves the document using a DelayDialog task.
     *
     * @param validationOnFailure passed on to {@link #saveToPersistentStorage(boolean)}
     * @param reselectAnnotation whether an auto-generated "Saved" history entry is added
     */
    private void saveInBackground(final boolean validationOnFailure, final boolean reselectAnnotation) {
        // After the save, a "Saved" history entry is added only when reselectAnnotation is set and
        // history is enabled; getDocumentHistory may create the history here, and any existing
        // history is then saved.
        DelayDialog.executeTask("Saving ...", // NOI18N
                new Runnable() {
                    public void run() {
                        saveToPersistentStorage(validationOnFailure);
                        if (reselectAnnotation && EdtUtilities.isHistoryEnabled()) {
                            try {
                                DocumentHistoryEntryImplementation newEntry = new DocumentHistoryEntryImplementation("Saved");
                                newEntry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                                getDocumentHistory().addHistoryEntry(newEntry);
                            } catch (IOException e) {
                                e.printStackTrace();
                                if(!ApplicationInfo.isDevelopmentBuild()) {
                                    Dialogs.showMessageDialog("Failed to load history for adding auto-generated entry for document save");
                                }
                            }
                        }
                        if (history != null) {
                            history.save();
                        }
                    }
        });
    }


    /**
     * Saves the document immediately.
     *
     * @param validationOnFailure passed negated to the database service when saving
     */
    private void saveToPersistentStorage(boolean validationOnFailure)  {
        // Only a WritableDatabaseService actually saves, after registering the document's note
        // types with the database root; a read-only service shows a message and marks the save as
        // failed.
        if (isReadOnlyVersion()) {
            throw new IllegalStateException("Should not have called saveToPersistentStorage on future version documents");
        }

        boolean failed = false;
        if (database instanceof WritableDatabaseService) {
            WritableDatabaseService service = (WritableDatabaseService) database;
            try {
                if (!service.isReadOnly()) {
                    NoteTypeStorage.getNoteTypeStorage().documentSavedOrCopiedTo(this, service.getDatabaseRoot());
                    service.saveDocument(this, !validationOnFailure, ProgressListener.EMPTY);
                }
                else {
                    failed = true;
                    Dialogs.showMessageDialog("Can't save document. You don't have permission to modify documents in this folder");
                }
            } catch (DatabaseServiceException e) {
                failed = true;
                ErrorReporter.reportError("Failed to save document", e);
            }
        }

        // storedXml is refreshed unless the save failed, including when no writable database is
        // bound.
        if (!failed) {
            storedXml = toXMLExcludingInternalPluginDocument();
        }
    }

    @Override
    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setSourceService(DatabaseService sourceService) {
        DocumentServiceBinder.bind(this, sourceService);
    }

    public static String getVersionString() {
        // Returns "1.3-" plus formatVersion, compared against the version attribute in
        // loadFromElement.
        return "1.3-" + formatVersion; // NOI18N
    }

    private Element toXmlWithoutDocument() {
        return toXmlElement(false);
    }

    @Override
    public final Element toXmlElement(boolean includeCachedData) {
        return buildXml(includeCachedData, null);
    }

    public static void setReferencedDocumentsXml(Element xml, List<String> referencedDocuments) {
        // Replaces the references only when hiddenFields already has a "referenced_documents"
        // child and the list is non-null; otherwise the XML is left unchanged.
        Element hiddenFields = xml.getChild("hiddenFields");

        if (hiddenFields != null && (hiddenFields.getChild("referenced_documents") != null) && referencedDocuments != null) {
            hiddenFields.removeChild("referenced_documents");
            hiddenFields.addContent(DocumentXml.fieldToXml("referenced_documents", null, referencedDocuments));
        }

    }

    /**
     * Build Geneious XML of this document.
     *
     * @param cacheDisplayable whether displayable fields should be included
     * @param documentClassName The class name to write as an attribute into the xml
     * @return the new Geneious XML
     */
    private Element buildXml(boolean cacheDisplayable, String documentClassName) {
        // Read-only placeholders write a clone of storedXml so unknown content survives, updating
        // only the class attribute and the references.
        if (isReadOnlyVersion()) {
            Element xml = (Element) storedXml.clone();
            if (documentClassName != null) {
                xml.setAttribute("class", documentClassName);
            }

            synchronized (lock) {
                setReferencedDocumentsXml(xml, (List<String>)getStoredFieldValue("referenced_documents"));
            }

            return xml;
        }

        // A passed class name is written instead of the real one, which createSummaryDocument uses
        // to label summaries.
        String cn = documentClassName == null ? this.documentClass.getName() : documentClassName;
        Element documentElement = new Element("document");
        if (documentClass != null) {
            documentElement.setAttribute("class", cn);
            documentElement.setAttribute("version", getVersionString());
            documentElement.setAttribute("revisionNumber", "" + getRevisionNumber());
            documentElement.setAttribute("geneiousVersion", ApplicationInfo.getVersion());
        } else {
            assert false : "old-style document not supported";
            documentElement.setAttribute("class", getClass().getName());
        }
        synchronized (lock) {
            // Each section is added only when its builder returns non-null, and displayable fields
            // only when cacheDisplayable is set.
            Element hiddenFieldsElement = DocumentXml.mapToXml("hiddenFields", defaultFields, hiddenFieldValues);
            if (hiddenFieldsElement != null) {
                documentElement.addContent(hiddenFieldsElement);
            }
            Element fieldsElement = DocumentXml.mapToXml("fields", null, fieldValues);
            if (fieldsElement != null) {
                documentElement.addContent(fieldsElement);
            }
            Element notesElement = IoHelper.listToXml("notes", "note", notes);
            if (notesElement != null) {
                documentElement.addContent(notesElement);
            }

            if (cacheDisplayable) {
                Element displayableElement = DocumentXml.collectionToXml("displayableFields", displayableFields);
                if (displayableElement != null) {
                    documentElement.addContent(displayableElement);
                }
            }
        }
        return documentElement;
    }

    public String getGeneiousVersion() {
        // Without stored XML the running application version is returned; a missing or empty
        // attribute gives a fixed fallback version string.
        if (storedXml == null) {
            return ApplicationInfo.getVersion();
        }
        String versionString = storedXml.getAttributeValue("geneiousVersion");
        if (versionString == null || versionString.length() <= 0) {
            versionString = "3.5.2";
        }
        return versionString;
    }

    /**
     * Rebuilds this instance's metadata from annotated XML; a stored application version newer
     * than the running one selects DocumentFromFutureVersion, and a missing class selects
     * DummyDocument.
     */
    private void loadFromElement(Element documentElement, ElementProvider elementProvider, URN cacheURN) throws XMLSerializationException {
        this.elementProvider = elementProvider;
        String geneiousVersion = documentElement.getAttributeValue("geneiousVersion");
        boolean futureGeneiousVersion = false;
        if (geneiousVersion != null && geneiousVersion.length() > 0) {
            futureGeneiousVersion = VersionComparator.compare(geneiousVersion, ApplicationInfo.getVersion()) > 0;
        }
        this.storedXml = documentElement;
        String className = documentElement.getAttributeValue("class");
        if (className == null) {
            throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
        }
        this.documentClassName = DocumentXml.resolveClassName(className);
        if (this.documentClassName == null) {
            this.documentClassName = DummyDocument.class.getName();
        }
        if (futureGeneiousVersion) {
            documentClass = DocumentFromFutureVersion.class;
        } else {
            try {
                documentClass = DocumentXml.loadDocumentClass(documentClassName);
            } catch (ClassNotFoundException e) {
                DebugLog.debug("Can't find class " + documentClassName);
                documentClass = DummyDocument.class;
            }
        }
        String version = documentElement.getAttributeValue("version");
        // An upgrade runs when the version attribute is missing or differs from getVersionString,
        // except for read-only placeholders; for example "1.3-10" loaded when formatVersion is
        // "11" re-derives fields from the plugin document and then saves.
        boolean upgradeRequired = !(version != null && (version.equals(getVersionString()) || isReadOnlyVersion()));

        // A non-numeric revision is printed and the previous revision number is kept.
        String rn = documentElement.getAttributeValue("revisionNumber");
        if (rn != null) {
            try {
                revisionNumber = Integer.parseInt(rn);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }


        Element notesElement = documentElement.getChild("notes");
        try {
            // A failure is reported and the previous notes are kept.
            notes = IoHelper.fromElement(notesElement, Note.class);
            if (notes.isEmpty()) {
                notes = Collections.emptyList();
            }
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            ErrorReporter.reportError("failed to load notes", e);
        }

        Element ho = documentElement.getChild("hiddenFields");
        if (ho != null) {
            DocumentXml.readMapFromXml(ho, defaultFields, hiddenFieldValues);
            // A notes list stored under the "annotations" hidden key replaces the notes read from
            // the notes element and is removed from the hidden map.
            Object annotations = hiddenFieldValues.get("annotations");
            if (annotations != null) {
                this.notes = (List<Note>) annotations;
                if (notes.isEmpty()) {
                    notes = Collections.emptyList();
                }
                hiddenFieldValues.remove("annotations");
            }
        }
        Element fo = documentElement.getChild("fields");
        if (fo != null) {
            DocumentXml.readMapFromXml(fo, null, fieldValues);
            if (documentClass != null) {
                // Name and creation date are not taken from the stored fields
                fieldValues.remove("name");
                fieldValues.remove("created");
            }
        }
        Element fdo = documentElement.getChild("displayableFields");
        if (fdo != null) {
            displayableFields = DocumentXml.fieldsFromXml(fdo);
            if (documentClass != null) {
                // Name and creation date are not kept as stored displayable fields
                List<Field> found = new ArrayList<Field>();
                for (Field displayableField : displayableFields) {
                    String code = displayableField.getCode();
                    if (code.equals("name") || code.equals("created")) {
                        found.add(displayableField);
                        break;
                    }
                }
                displayableFields.removeAll(found);
            }
        }

        // Summaries derive their fields from the innermost class so they show the same columns as
        // the document they summarize.
        if (documentClass.equals(GeneratedSummaryDocument.class)) {
            displayableFields = new ArrayList<Field>(DocumentIndexes.fieldsFor(getInnermostDocumentClass(), displayableFields));
        } else {
            displayableFields = new ArrayList<Field>(DocumentIndexes.fieldsFor(documentClass, displayableFields));
        }
        updateDisplayableFields();

        // Only when a live document is held, as for summaries, are the loaded field values pushed
        // back into it.
        if ((document instanceof AbstractPluginDocument)) {
            AbstractPluginDocument abstractDocument = (AbstractPluginDocument) document;
            for (String fieldKey : fieldValues.keySet()) {
                abstractDocument.setFieldValue(fieldKey, fieldValues.get(fieldKey));
            }
        }

        URN cachedURN = getURN();
        // Every loaded document must carry a cache URN; without one this throws.
        if (cachedURN == null) {
            failForDocumentClass("after loading document, cached URN is null");
        }

        if (upgradeRequired) {
            updateToCurrentVersion();
        }

        if (cacheURN != null) {
            // handle the situation where we move from a summary urn to a non-summary urn
            if (getUrnString().endsWith(".summary") && !cacheURN.toString().endsWith(".summary")) {
                cacheURN = summaryUrn(getURN());
                while (DocumentUtilities.getDocumentByURN(cacheURN) != null) {
                    cacheURN = summaryUrn(cacheURN);
                }
            }
            setCacheUrn(cacheURN);
            // storedXml is cloned before its cache_urn is rewritten so the caller's element is not
            // modified.
            this.storedXml = (Element) this.storedXml.clone();
            replaceCacheUrn(this.storedXml, cacheURN);
        }
        else {
            // register in the cache map
            DocumentCache.register(this);
        }
        // History is dropped here and reloaded lazily by getDocumentHistory.
        history = null;
        if (upgradeRequired) {
            // Without a database the upgrade save waits for setDatabase.
            if (database == null) {
                savePending = true;
            }
            else {
                saveInBackground(false, false);
            }
        }
        // Marks validation as done with no computed result; see confirmDocumentValid.
        validationDone = true;
    }

    /**
     * A previous version may have been installed. Reload XML from PluginDocument, sync fields & other housekeeping.
     */
    public void updateToCurrentVersion() {
        // Re-harvests fields from the plugin document without a new URN or history, then drops the
        // held document and XML so later loads go through the provider again.
        PluginDocument pluginDocument = getOrLoadDocument();
        if (pluginDocument != null) {
            setDocument(pluginDocument, true, false);
        } else {
            DebugLog.debug("failed to load OriginalDocument for " + getUrnString() + " when updating version");
        }
        document = null;
        documentXml = null;
    }

    /**
     * Load failures are reported and give null rather than an exception.
     */
    private Element loadXmlOrNull() {
        try {
            return loadElement(ProgressListener.EMPTY);
        } catch (DocumentLoadException e) {
            reportLoadFailure(e);
        }
        return null;
    }

    private void reportLoadFailure(final DocumentLoadException e) {
        // Failures during database shutdown are only logged, not reported.
        if (database != null && database.hasShutdownOrStartedShuttingDown()) {
            DebugLog.debug("Ignoring failure to load document " + getName() + " because database is shutting down");
        } else {
            String locationDescription = getLocationDescription();
            ErrorReporter.reportError("Failed to load document contents of " + getName(), e, locationDescription, false);
        }
    }

    private String getLocationDescription() {
        // Both locations must be strings, or no description is given.
        final Object annotatedLocation = getTemporaryFieldValue("annotatedDocumentLocation");
        final Object documentLocation = getTemporaryFieldValue("pluginDocumentLocation");
        if (documentLocation instanceof String && annotatedLocation instanceof String) {
            return "Document Location: " + annotatedLocation + " and " + documentLocation;
        }
        return null;
    }

    public Element getStoredXml() {
        // Falls back to freshly built XML when nothing has been loaded or saved yet.
        if (storedXml != null) {
            return storedXml;
        }
        return toXMLExcludingInternalPluginDocument();
    }

    @Override
    public Element getPluginDocumentXml(ProgressListener progress) throws IOException {
        try {
            return loadElement(progress);
        } catch (DocumentLoadException e) {
            // Converts the load failure into an IOException, keeping it as the cause.
            IOException e1 = new IOException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * use this method to load the actual document Element
     *
     * @return the Original document Element (not a clone)
     * @throws DocumentLoadException if the element can't be loaded
     */
    private Element loadElement(ProgressListener progress) throws DocumentLoadException {
        // Sources are tried in order: stored load error, pendingXml, documentXml, serializing
        // pendingDocument, weakXml, then the provider; the returned element is live, so callers
        // that modify it change the held XML.
        if (loadError != null) {
            throw new DocumentLoadException(loadError);
        }
        if (pendingXml != null) {
            return pendingXml;
        }

        if (documentXml != null) {
            return documentXml;
        }

        if (pendingDocument != null) {
            try {
                return IoHelper.toXml(pendingDocument, ProgressListener.EMPTY);
            } catch (XMLSerializationException e) {
                throw new DocumentLoadException(e);
            }
        }

        if (weakXml != null) {
            Element result = weakXml.get();
            if (result != null) {
                return result;
            }
        }

        if (elementProvider == null) {
            throw new RuntimeException("Element provider should not be null!");
        }

        long estimatedSizeInBytes = getSizeFromFields();
        // The byte size is rounded up to whole megabytes: 15,000,000 bytes is about 14.3 and
        // becomes 15, which is logged because it exceeds 10, and loading then needs 35 free.
        final long estimatedSizeInMB = (long) Math.ceil(estimatedSizeInBytes / (1024.0 * 1024));

        if (estimatedSizeInMB > 10) {
            DebugLog.info("We require at least " + estimatedSizeInMB + " MB to load document " + getName() + " into memory.");
        }

        if (SystemUtilities.isAvailableMemoryLessThan(estimatedSizeInMB + 20)) {
            throw new DocumentLoadException("Insufficient free memory to load document. Required memory = " + estimatedSizeInMB + " MB. " + ErrorReporter.MEMORY_ADVICE);
        }

        long startTime = System.currentTimeMillis();
        Element result;
        try {
            result = elementProvider.getElement(progress);
        } catch (IOException e) {
            throw new DocumentLoadException(e);
        }
        // Memory is checked again after loading, and the result is discarded if it fell too low.
        if (SystemUtilities.isAvailableMemoryLessThan(20)) {
            result = null;
            throw new DocumentLoadException("out of memory");
        }

        if (failureInjectionEnabled && Math.random() < failureRate) {
            throw new DocumentLoadException("test failure");
        }
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed > 1000) {
            DebugLog.warn("Took " + elapsed + " milliseconds to load original document");
        }
        // Only provider results are cached weakly; the in-memory sources above are returned
        // directly.
        weakXml = new WeakReference<Element>(result);
        return result;
    }

    public long getSizeFromFields() {
        // A stored byte-size hidden value wins; otherwise getSize, which gives 0 when no size is
        // stored.
        Object size = getStoredFieldValue(DocumentFieldHelper.SIZE_IN_BYTES_FIELD.getCode());
        if (size instanceof LongDisplayedAsBytes) {
            return ((LongDisplayedAsBytes) size).longValue();
        }
        return getSize();
    }

    /**
     * @return the name of this document
     */
    @Override
    public String getName() {
        // Order is override name, stored name, then the element of a non-local URN; local
        // documents with no name give null.
        String documentAliasName = (String) getStoredFieldValue("override_" + DocumentField.NAME_FIELD.getCode());
        if (documentAliasName != null) {
            return documentAliasName;
        }
        documentAliasName = (String) getStoredFieldValue(DocumentField.NAME_FIELD.getCode());
        if (documentAliasName != null) {
            return documentAliasName;
        }
        final URN urn = getURN();
        if (urn != null && !LocalUrns.isLocal(urn)) {
            return urn.element;
        }
        return null;
    }

    public String getDescription() {
        return (String) getFieldValue(DocumentField.DESCRIPTION_FIELD);
    }

    @Override
    public boolean isEditLocked() {
        // True while more locks have been taken than released.
        return editLockCount > 0;
    }

    @Override
    public void setEditLocked(boolean locked) {
        // Fires a change without saving so listeners can refresh the lock state.
        editLockCount += locked ? 1 : -1;
        fireChange(false, false, false);
    }

    @Override
    public List<DocumentField> getDisplayableFields() {
        synchronized (lock) {
            // Fields whose asDocumentField is null are skipped.
            List<DocumentField> result = new ArrayList<DocumentField>(displayableFields.size());
            for (Field f : displayableFields) {
                DocumentField df = f.asDocumentField();
                if (df != null) {
                    result.add(df);
                }
            }
            return result;
        }
    }

    private List<Field> getDisplayableFieldsCopy() {
        synchronized (lock) {
            // Returns a snapshot, so callers can iterate while the list changes.
            return new ArrayList<Field>(displayableFields);
        }
    }

    public int compareTo(Object o) {
        // Compares full XML strings, serializing both documents on every call.
        return this.toString().compareTo(o.toString());
    }

    @Override
    public Object getFieldValue(String code) {
        // Both overloads go through lookupFieldValue, so overrides and notes apply.
        return lookupFieldValue(code);
    }

    @Override
    public Object getFieldValue(DocumentField field) {
        return lookupFieldValue(field.getCode());
    }

    /**
     * @return the notes
     */
    @Override
    public DocumentNotes getDocumentNotes(boolean potentiallyModify) {
        // When the caller may modify notes, the shared empty list is replaced by a mutable list
        // that the returned wrapper shares with this instance.
        if (potentiallyModify && notes == (List<Note>) Collections.emptyList()) {
            notes = new ArrayList<Note>();
        }
        return new DocumentNotesImpl(notes, potentiallyModify, this);
    }

    @Override
    public DocumentHistory getDocumentHistory() throws IOException {
        // The history is built outside the lock; if two callers race, the one stored first is kept
        // and the other is discarded.
        DocumentHistoryImplementation result = history;
        if (result == null) {
            result = new DocumentHistoryImplementation(this);
        }

        synchronized (this) {
            // pick who wins if two threads race to create the history
            if (history == null) {
                history = result;
            }
        }
        return history;
    }

    /**
     * Get an XML element representing this document including its real 'Plugin document'.
     *
     * @return XML element.
     */
    public Element toXmlWithOriginal(ProgressListener progress) throws XMLSerializationException {
        // Annotated XML without cached displayable fields, plus a clone of the plugin XML under
        // "originalElement", the layout extractOriginalElement reads back.
        Element documentXml = toXmlElement(false);

        // add a copy of the original document
        Element element;
        try {
            element = loadElement(progress);
        } catch (DocumentLoadException e) {
            throw new XMLSerializationException(e.getMessage(), e);
        }
        Element originalElement = (Element) element.clone();

        Element addedElement = new Element("originalElement");
        addedElement.addContent(originalElement);
        documentXml.addContent(addedElement);
        return documentXml;
    }

    public Element toXML() {
        // Serialization failures become unchecked exceptions.
        try {
            return toXmlWithOriginal(ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element toXMLExcludingInternalPluginDocument() {
        // Excludes both the plugin XML and cached displayable fields.
        return toXmlWithoutDocument();
    }

    private static URN summaryUrn(URN srcUrn) {
        try {
            // Appends ".summary" to the URN string.
            return new URN(srcUrn.toString() + ".summary");
        } catch (MalformedURNException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a summary version of this document, backed by a GeneratedSummaryDocument.
     *
     * @return the summary document
     */
    public AnnotatedDocumentImplementation createSummaryDocument() {
        // The summary gets this document's URN plus ".summary", and XML that includes displayable
        // fields under the generated summary class name; the constructor registers it through
        // setCacheUrn.
        final URN summaryUrn = summaryUrn(getURN());
        String className = documentClassName;
        GeneratedSummaryDocument summaryDocument = new GeneratedSummaryDocument(className);
        Element xml = buildXml(true, GeneratedSummaryDocument.class.getName());
        try {
            return new AnnotatedDocumentImplementation(xml, summaryDocument, summaryUrn);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For an XML element representing an Annotated Plugin Document (APD), retrieve
     * the element representing the Inner Plugin Document (IPD).
     *
     * @param element
     * @return XML element representing the Inner Plugin Document (IPD).
     * @throws XMLSerializationException if no single IPD element is found
     */
    private static Element extractOriginalElement(Element element) throws XMLSerializationException {
        // Requires exactly one child under "originalElement".
        Element e = element.getChild("originalElement");
        if (e == null) {
            throw new XMLSerializationException("original element does not exist");
        }
        List<?> children = e.getChildren();
        if (children.size() != 1) {
            throw new XMLSerializationException("original element should have exactly 1 child");
        }
        return (Element) children.get(0);
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        // Reloads without changing the cache URN.
        reloadFromXml(element, (URN) null);
    }

    public void reloadFromXml(Element element, URN cacheURN) throws XMLSerializationException {

        // documentXml is set before loading so field harvesting can read it, and set again
        // afterwards because an upgrade inside loadFromElement sets documentXml to null.
        Element orig = extractOriginalElement(element);
        documentXml = orig;
        loadFromElement(element, null, cacheURN);

        orig = extractOriginalElement(element);
        this.documentXml = orig;
    }

    /**
     * @return true if this AnnotatedDocument is in a writable database service.
     */
    @Override
    public boolean isInLocalRepository() {
        // Membership is decided by the bound database's type alone.
        return database instanceof WritableDatabaseService;
    }

    public void setDatabase(DatabaseService database) {
        this.database = database;
        // Binding a writable database marks it as visited for isDeletedFromWritableDatabaseService
        // and runs any upgrade save deferred by loadFromElement.
        if (database instanceof WritableDatabaseService) {
            hasBeenInWritableDatabase = true;
            if (savePending) {
                savePending = false;
                saveInBackground(false, false);
            }
        }
    }

    @Override
    public DatabaseService getDatabase() {
        return database;
    }

    @Override
    public boolean wasInWritableDatabase() {
        return hasBeenInWritableDatabase;
    }

    @Override
    public boolean isDeletedFromWritableDatabaseService() {
        // True when the document was once in a writable database but is no longer bound to one.
        return !isInLocalRepository() && wasInWritableDatabase();
    }

    @Override
    public long getSize() {
        // Non-byte-size values, including null, give 0.
        Object sizeObj = getFieldValue(DocumentFieldHelper.SIZE_FIELD);
        return sizeObj instanceof LongDisplayedAsBytes ? ((LongDisplayedAsBytes)sizeObj).longValue() : 0;
    }

    @Override
    public void saveDocument() {
        // The save itself runs inside a DelayDialog task.
        DelayDialog.executeTask("Saving ...", new Runnable() {
            public void run() {
                saveNow();
            }
        });
    }

    private void saveNow() {
        // The modified date is set without firing a save, since fireChange later saves everything.
        setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), false);

        PluginDocument pd = getDocumentOrNull();
        if (pd == null) {
            Dialogs.showMessageDialog("Document " + getName() + " wasn't saved because it couldn't be loaded.");
            return;
        }
        Element pluginDoc;
        try {
            pluginDoc = IoHelper.toXml(pd, ProgressListener.EMPTY);
        } catch (XMLSerializationException e) {
            ErrorReporter.reportError("Failed to save document", e);
            return;
        }

        if (pluginDoc == null) {
            throw new IllegalStateException("Document class=" + pd.getClass() + " returned null from toXML()");
        }
        // Without held plugin XML, the new XML is parked in pendingXml and weakXml so any
        // loadElement call during the save returns it; otherwise it replaces documentXml.
        if (documentXml == null) {
            pendingXml = pluginDoc;
            weakXml = new WeakReference<Element>(pendingXml);
        }
        else {
            documentXml = pluginDoc;
        }
        PluginDocument newDoc = null;
        try {
            // A fresh copy is parsed from the new XML and its fields re-harvested, without
            // serializing again or changing the URN.
            newDoc = parseDocument(pluginDoc);
        } catch (XMLSerializationException e) {
            e.printStackTrace();
            ErrorReporter.reportError("Your document appears to be invalid.  "
                    + "Please email the details below to bugs@vendor.example and we will do our best "
                    + "to fix the problem", e, StringUtilities.formatElement(pluginDoc), false);

        }
        if (newDoc != null) {
            setDocument(newDoc, false, false);
        }
        // Validates, saves and records history; pendingXml is cleared only afterwards, since the
        // save may read it.
        fireChange(true, true, true);
        pendingXml = null;
        if (weakXml != null) {
            weakXml.clear();
            weakXml = null;
        }
    }

    @Override
    public void save() {
        // Sets the modified date and saves with a history entry.
        setFieldValueInternal(PluginDocument.MODIFIED_DATE_FIELD, new Date(), true);
    }

    /** plugin document XML set while a change is being saved */
    private Element pendingXml = null;

    /**
     * Data directory prefix that is stripped from location values when they are set
     * and prefixed again when they are read
     */
    private String dataDirectoryPrefix = "";
    /**
     * Not written by buildXml, so these values last only as long as this instance.
     */
    private Map<String, Object> temporaryFieldValues = new HashMap<String, Object>(0);

    private boolean isLocationKey(String key) {
        return "annotatedDocumentLocation".equals(key) || "pluginDocumentLocation".equals(key);
    }

    public void setTemporaryFieldValue(final String key, final Object v) {
        Object value = v;
        // A location under the data directory is stored relative to it: with data directory D,
        // "D/docs/a.xml" is stored as "/docs/a.xml" and D is remembered as the prefix.
        if (isLocationKey(key) && value instanceof String) {
            String dataDirectory = AppDataFiles.getDataDirectory().toString();
            if (value.toString().startsWith(dataDirectory)) {
                dataDirectoryPrefix = dataDirectory;
                value = ((String) value).substring(dataDirectory.length());
            }
            else {
                assert false : "value=" + value.toString() + " dataDirectory=" + dataDirectory;
            }
        }
        temporaryFieldValues.put(key, value);
    }

    public Object getTemporaryFieldValue(String key) {
        Object value = temporaryFieldValues.get(key);
        // Location strings get the remembered prefix back, so callers see the full path.
        if (value instanceof String && isLocationKey(key)) {
            value = dataDirectoryPrefix + value.toString();
        }
        return value;
    }


    public void documentChanged(Element newXml) {
        // Only provider-backed documents can be reloaded from new XML.
        if (elementProvider == null) {
            throw new IllegalStateException("documentChanged may only be called on documents "
                    + "previously created using DocumentUtilities.createAnnotatedPluginDocument(Element, " +
                            "ElementProvider, boolean)");
        }
        clearCaches();
        try {
            loadFromElement(newXml, elementProvider, null);
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
        // Validates and notifies listeners with a history entry, but does not save.
        fireChange(true, false, true);
    }

    public void copyFromRevision(AnnotatedPluginDocument doc) throws DocumentOperationException {
        // Requires a strictly later revision from the other document.
        if (doc.getRevisionNumber() <= getRevisionNumber()) {
            throw new IllegalArgumentException("Should be copying data from a later revision of this document " +
                    doc.getRevisionNumber() + "/" + getRevisionNumber());
        }
        clearCaches();
        try {
            // Metadata is reloaded while keeping this document's URN; the other document's plugin
            // XML is held as pendingXml during the save for provider-backed documents, or kept as
            // documentXml otherwise.
            loadFromElement(doc.toXMLExcludingInternalPluginDocument(), elementProvider, getURN());
            Element pluginDocumentXml = doc.getPluginDocumentXml(ProgressListener.EMPTY);
            if (elementProvider != null) {
                pendingXml = pluginDocumentXml;
                fireChange(true, true, true);
                pendingXml = null;
            }
            else {
                documentXml = pluginDocumentXml;
                fireChange(true, true, true);
            }
        } catch (XMLSerializationException e) {
            throw new DocumentOperationException("Failed to load document", e);
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to load document", e);
        }
    }

    /**
     * Replace URN in XML.
     *
     * @param xml XML of a document to modify
     * @param urn the new URN
     * @return old URN
     */
    public static URN replaceCacheUrn(Element xml, URN urn) {
        // Edits the XML in place and returns the old URN, or null when the element is missing or
        // the old text is malformed.
        Element hiddenFields = xml.getChild("hiddenFields");
        if (hiddenFields == null) {
            return null;
        }

        Element item = hiddenFields.getChild("cache_urn");
        if (item == null) {
            return null;
        }

        String oldText = item.getText();
        item.setText(urn.toString());
        try {
            return new URN(oldText);
        } catch (MalformedURNException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Used only when no writable database is bound; summary and regular XML are kept apart.
     */
    private Map<String, Element> additionalXml = null;
    private Map<String, Element> summaryAdditionalXml = null;
    /**
     * Creates the requested map lazily under xmlLock.
     */
    private Map<String, Element> getAdditionalXmlMap(boolean isSummaryElement) {
        synchronized(xmlLock) {
            if(isSummaryElement && summaryAdditionalXml == null) {
                summaryAdditionalXml = new HashMap<String, Element>();
            }
            else if(!isSummaryElement && additionalXml == null) {
                additionalXml = new HashMap<String, Element>();
            }
        }
        return isSummaryElement ? summaryAdditionalXml : additionalXml;
    }

    @Override
    public List<String> getPotentialAdditionalXmlKeys(boolean isSummaryElement) throws IOException {
        // A writable database answers directly; database errors become IOException carrying only
        // the message.
        if (database != null && database instanceof WritableDatabaseService) {
            try {
                return ((WritableDatabaseService)database).getAdditionalPerDocumentXmlKeys(isSummaryElement, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
        synchronized (xmlLock) {
            return new ArrayList<String>(getAdditionalXmlMap(isSummaryElement).keySet());
        }
    }

    @Override
    public Element getAdditionalXml(String key, boolean isSummaryElement) throws IOException {
        // Reads from the writable database when bound, else from the local map.
        if (database != null && database instanceof WritableDatabaseService) {
            try {
                return ((WritableDatabaseService)database).getAdditionalPerDocumentXml(this, key, isSummaryElement, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }

        synchronized (xmlLock) {
            return getAdditionalXmlMap(isSummaryElement).get(key);
        }
    }

    @Override
    public void setAdditionalXml(String key, boolean isSummaryElement, Element xml) throws IOException {
        // The key "DocumentHistory" only accepts an element of the same name, so null is rejected
        // for it as well.
        if (key.equals("DocumentHistory") && (xml == null || !xml.getName().equals("DocumentHistory"))) {
            throw new IllegalArgumentException("Key " + key + " is reserved for document history");
        }
        if (database != null && database instanceof WritableDatabaseService) {
            try {
                ((WritableDatabaseService)database).saveAdditionalPerDocumentXml(this, key, isSummaryElement, xml, ProgressListener.EMPTY);
                return;
            } catch (DatabaseServiceException e) {
                throw new IOException(e.getMessage());
            }
        }
        synchronized (xmlLock) {
            // A null element removes the key from the local map.
            if (xml == null) {
                getAdditionalXmlMap(isSummaryElement).remove(key);
            }
            else {
                getAdditionalXmlMap(isSummaryElement).put(key, xml);
            }
        }

    }

    /**
     * Guards the additional XML maps, separate from lock.
     */
    private final Object xmlLock = new Object();

    /**
     * A linear scan of cacheKeys.
     */
    private static boolean isCoreKey(String key) {
        for (String cacheKey : cacheKeys) {
            if (cacheKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void updateDisplayableFields() {
        synchronized (lock) {
            // Keys from both maps are registered under lock.
            for (String key : hiddenFieldValues.keySet()) {
                registerDisplayableField(key);
            }
            for (String key : fieldValues.keySet()) {
                registerDisplayableField(key);
            }
        }
    }

    /**
     * "override_X" registers X; core keys, with or without the prefix, and fields the index does
     * not know are skipped.
     */
    private void registerDisplayableField(String key) {
        if (isCoreKey(key)) {
            return;
        }
        if (key.startsWith("override_")) {
            key = key.substring("override_".length());
        }
        if (isCoreKey(key)) {
            return;
        }
        if (findDisplayableField(key) == null) {
            Field f = DocumentIndexes.lookupField(key);
            if (f != null) {
                displayableFields.add(f);
            }
        }
    }

    private Field findDisplayableField(String key) {
        // Matches by field code, returning the first match or null.
        synchronized (lock) {
            for (Field field : displayableFields) {
                if (field.getCode().equals(key)) {
                    return field;
                }
            }
        }
        return null;
    }

    public AnnotatedPluginDocument toSummaryDocument() {
        // Same result as createSummaryDocument.
        return createSummaryDocument();
    }

    /**
     * Private, so no other code can throw it; getDocumentOrNull uses it to tell load failures
     * apart from other exceptions.
     */
    private static class MySpecialException extends Exception {
        public MySpecialException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
}
