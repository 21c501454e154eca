/*
 * Wraps a plugin document with the metadata stored around it, and converts that metadata to and
 * from a JDOM "document" element. The metadata is held in three places: displayable field values
 * taken from the plugin document, hidden values (URN, name, creation date, "override_" values set
 * by the user, referenced URNs), and a list of notes. The plugin document itself is kept as XML,
 * either held strongly, cached weakly or fetched through an ElementProvider, and is only turned
 * into an instance when asked for. Every annotation change goes through fireDocumentChanged, which
 * bumps the revision, saves to a writable database and tells weakly held listeners. fieldLock
 * guards the field maps and lists, while the monitor of this guards the instance caches. When
 * loading, fromElement picks the real class, DummyDocument when the class cannot be found, or
 * DocumentFromFutureVersion when a newer release wrote the document; the last two kinds refuse
 * changes.
 */
package com.nordedex.core.documents;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.io.XmlSerializationHelper;
import com.nordedex.core.services.SourceServiceLookup;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Constraint;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.ElementProvider;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializableWithProgress;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.ExceptionUtilities;
import com.nordedex.utilities.IntegerDisplayedAsBytes;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionNumberUtilities;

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
import java.util.Iterator;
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

/**
 * this class holds meta data for any PluginDocument and has provisions for serialization etc..
 */
public final class AnnotatedDocumentImplementation extends AnnotatedDocument {

    /**
     * When true, getInternalDocumentElement throws a DocumentLoadException after reading the
     * element, for a share of loads set by the probability below. With 0.1, about one load in ten
     * fails.
     */
    static boolean TEST_LOAD_FAILURE = false;
    static double TEST_LOAD_FAILURE_PROBABILITY = 0.1;

    public static final String KEY_SUMMARY = "summarykey";
    private static final String KEY_ANNOTATIONS_OLD = "annotations";
    private static final String KEY_NOTES = "notes";
    private static final String KEY_HIDDEN_FIELDS = "hiddenFields";
    private static final String KEY_CACHE_SUMMARY = "cache_summary_selected";
    private static final String KEY_CACHE_URN = "cache_urn";
    private static final String KEY_CACHE_PLUGINDOC_URN = "cache_plugin_document_urn";
    private static final String KEY_REFERENCED_DOCUMENTS = "referenced_documents";
    /**
     * Values the user sets through setFieldValue, setName or setSummary are stored in the hidden
     * map under this prefix plus the field code. Readers check the prefixed key first, so a user
     * edit wins over the value taken from the plugin document. Removing the prefixed key makes the
     * original value show again.
     */
    private static final String OVERRIDE_PREFIX = "override_";

    /**
     * Strong reference to a plugin document instance, set when this wrapper was built from an
     * instance or from a generated summary. getRealInternalDocument returns it first.
     * rebuildFieldCacheFromPluginDocument and changeReferencedDocumentURNs set it back to null, so
     * later reads are rebuilt from XML.
     */
    private PluginDocument internalDocument = null;

    /**
     * May hold the placeholder classes DummyDocument or DocumentFromFutureVersion instead of the
     * stored class. documentClassName keeps the stored name, after mapping through getNewName, so
     * pluginChanged can try the lookup again.
     */
    private Class<? extends PluginDocument> documentClass;
    private String documentClassName;
    /**
     * Source of the plugin document XML when that XML is not held in memory. It is null for
     * wrappers built from an instance or from full XML. getInternalDocumentElement throws when it
     * has no element and this is null.
     */
    private ElementProvider pluginDocumentElementProvider;

    /**
     * Any string field value longer than this is cut to its first 500 characters by
     * setInternalFieldValue. The same limit is passed to DefaultDocumentFields.getFields.
     */
    private static final int MAXIMUM_DISPLAYABLE_FIELD_SIZE = 500;

    /**
     * Takes the class name from the argument or from the element's "class" attribute and maps it
     * through DocumentSerializer.getNewName. The class must be a PluginDocument subtype with a
     * public no-argument constructor. getConstructor throws NoSuchMethodException rather than
     * returning null, so a class without that constructor reaches the RuntimeException at the end.
     * Reading the element is left to the private constructor, which calls fromElement.
     */
    static AnnotatedDocumentImplementation createDocument(Element e, String className, ElementProvider pluginDocumentElementProvider, URN documentURN) throws XMLSerializationException, ClassNotFoundException {{
        if (pluginDocumentElementProvider == null)  {
            throw new NullPointerException("pluginDocumentElementProvider must not be null");
        }
        if(className == null) {
            className = e.getAttributeValue("class");
        }
        if(className == null) {
            throw new ClassNotFoundException("null className");
        }
        className = DocumentSerializer.getNewName(className);
        Class<?> clazz = DocumentSerializer.getClassFromName(className);
        if(!PluginDocument.class.isAssignableFrom(clazz)) {
            throw new RuntimeException("class " + className + " must be a PluginDocument");
        }
        try {
            Constructor constructor = clazz.getConstructor();
            if(constructor != null) {
                return new AnnotatedDocumentImplementation((Class<? extends PluginDocument>)clazz, e, pluginDocumentElementProvider, documentURN);
            }
        } catch(NoSuchMethodException e2) {

        }
        throw new RuntimeException("Class " + className + " must have a public empty constructor");
    }}

    /**
     * Leaves the wrapper empty, with no class, URN, fields or notes; fromXML fills it. The other
     * constructors chain here before setting their own state.
     */
    public AnnotatedDocumentImplementation() {

    }

    /**
     * Turns a ClassNotFoundException from DocumentSerializer.forName into false, so callers get a
     * plain yes or no.
     */
    private static boolean canFindClass(String className) {
        try {
            return DocumentSerializer.forName(className) != null;
        } catch(ClassNotFoundException ex) {
            return false;
        }
        
    }

    /**
     * Runs when the set of plugins changes. The caches are dropped first so that no stale instance
     * of an old class survives. The stored element is read again only when the class has become
     * available or unavailable. If it was DummyDocument before and the class now resolves, both
     * sides are true and the real class is loaded. If a real class no longer resolves, both sides
     * are false and the document becomes DummyDocument. Wrappers with no provider or no source
     * element are skipped, because there is nothing to read again.
     */
    public void pluginChanged() {
        clearInternalDocumentCache();
        if(pluginDocumentElementProvider == null || sourceAnnotatedDocumentElement == null) {
            return;
        }
        boolean classNameWasNull = DummyDocument.class.equals(documentClass);
        if(canFindClass(documentClassName) == classNameWasNull) { //we can find the class now where before we couldn't, or we couldn't find the class but now we can.
            try {
                fromElement(sourceAnnotatedDocumentElement, pluginDocumentElementProvider, null);
            } catch(XMLSerializationException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Used by createDocument once the class has been checked. The class is recorded before
     * fromElement, but fromElement works it out again from the element.
     */
    private AnnotatedDocumentImplementation(Class<? extends PluginDocument> documentClass,
                           Element annotatedDocumentElement, ElementProvider pluginDocumentElementProvider,
                           URN documentURN) throws XMLSerializationException {
        this();
        this.documentClass = documentClass;
        this.documentClassName = documentClass.getName();
        fromElement(annotatedDocumentElement, pluginDocumentElementProvider, documentURN);

    }

    /**
     * Builds the wrapper that toSummaryDocument returns. The generated summary is held in memory
     * and its XML is kept as the internal element, so no provider is needed. The original class
     * name is stored in the hidden fields before fromElement runs, because fromElement passes
     * getInnerrmostClass to DisplayableFieldsManager for generated summaries.
     */
    private AnnotatedDocumentImplementation(Element annotatedDocumentElement, GeneratedSummaryDocument summaryDoc, URN documentURN)
            throws XMLSerializationException {
        this();
        this.internalDocumentElement = summaryDoc.toXML();
        this.internalDocument = summaryDoc;
        this.documentClass = GeneratedSummaryDocument.class;
        this.documentClassName = this.documentClass.getName();
        setHiddenFieldValue(KEY_INNERMOST_CLASS_NAME, summaryDoc.getOriginalClassName());
        fromElement(annotatedDocumentElement, null, documentURN);
    }

    /**
     * this will have the side effect of assigning a newly generated LocalURN to this document
     * @param document
     */
    public AnnotatedDocumentImplementation(PluginDocument document) {
        this();
        initFromPluginDocument(document, true, true);
    }

    /**
     * Same as the single-argument constructor, but reports serialization progress and passes on
     * cancellation as DocumentOperationException.Canceled.
     */
    public AnnotatedDocumentImplementation(PluginDocument document, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        this();
        initFromPluginDocument(document, true, true, progressListener);
    }


    /**
     * Rejects a null name, and rejects a sequence document that is also a sequence list or is
     * neither an amino acid nor a nucleotide sequence. Both checks throw an unchecked exception
     * instead of returning a flag.
     */
    private void checkPluginDocumentValid(PluginDocument doc) {
        if(doc.getName() == null) {
            throw new RuntimeException(doc.getClass().getName() + ".getName() should not be null");
        }
        if(doc instanceof SequenceDocument) {
            if(doc instanceof SequenceListDocument) {
                throw new IllegalArgumentException("PluginDocuments may not be both SequenceDocuments and SequenceListDocuments");                
            }
            if(!(doc instanceof AminoAcidSequenceDocument) && !(doc instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("SequenceDocuments must be either AminoAcidSequenceDocument or NucleotideSequenceDocument.");
            }
        }
    }

    /**
     * Runs the full initialisation with ProgressListener.EMPTY; any Canceled is rethrown wrapped
     * in a RuntimeException.
     */
    private void initFromPluginDocument(PluginDocument document, boolean updateInternalXML, boolean checkName) {
        try {
            initFromPluginDocument(document, updateInternalXML, checkName, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled);
        }
    }

    /**
     * Progress is split into two subtasks: serialising the plugin document, then extracting fields
     * from it. The flag updateInternalXML controls whether the stored class and XML are replaced.
     * checkName controls the validity check and whether a new URN is assigned, so the rebuild
     * paths that pass false keep their stored URN.
     */
    private void initFromPluginDocument(PluginDocument document, boolean updateInternalXML, boolean checkName, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        CompositeProgressListener listener = new CompositeProgressListener(progressListener, 2);
        if (document == null) {
            throw new RuntimeException("document can not be null");
        }
        // A generated summary only records its class, its instance and its XML. Its field values
        // come from the element passed to fromElement in the summary constructor.
        if(document instanceof GeneratedSummaryDocument) {
            documentClass = GeneratedSummaryDocument.class;
            documentClassName = documentClass.getName();
            internalDocument = document;
            internalDocumentElement = document.toXML();
            return;
        }
        if(checkName) {
            checkPluginDocumentValid(document);
        }
        if (updateInternalXML) {
            // A generated proxy subclass (name starting "DynGeneratedClass_") is replaced by its
            // PluginDocument superclass. This keeps the stored class name one that can be
            // instantiated again on load.
            documentClass = getClassOrSuperClassIfIsAGeneratedClass(document);
            documentClassName = documentClass.getName();
            ensureValidPluginDocumentClass(documentClass);
            internalDocument = document;
            internalDocumentElement =
                    XmlSerializationHelper.serializeToElement(document, listener);
            // Cancellation is checked only after serialising finishes, so a cancelled call still
            // leaves class, instance and XML assigned.
            if (listener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            listener.beginNextSubtask();
        }
        // The field list is rebuilt from scratch: each field the document declares is added, and
        // its value goes through setInternalFieldValue, which truncates long strings.
        displayableFields = new ArrayList<Field>();
        List<DocumentField> interfaces = document.getDisplayableFields();
        if (interfaces != null) {
            synchronized (fieldLock) {
                for (DocumentField interf : interfaces)  {
                    displayableFields.add(new Field(interf));
                }
            }
        }
        // Copies the plugin document's overrideDocumentType value into the hidden fields; getIcons
        // reads it to pick the icon class.
        setHiddenFieldValue("overrideDocumentType", document.getFieldValue("overrideDocumentType"));
        for (Field f : getDisplayableFieldsCopy())
        {
            String code = f.getCode();
            Object object = document.getFieldValue(code);
            DefaultDocumentFields.assertValueIsCorrectType(object, f.asDocumentField(), document);
            setInternalFieldValue(code, object);
        }
        addInterfaceDependentFields(document, listener);

        // The finished list is swapped in whole under fieldLock, so readers that copy under the
        // lock see either the old list or the new one. When running as an applet the list is
        // replaced by an empty list.
        List<Field> displayableFields = Program.isRunningFromAnApplet() ? Collections.<Field>emptyList() : new ArrayList<Field>(DisplayableFieldsManager.addDisplayableFields(documentClass, getDisplayableFieldsCopy()));

        synchronized (fieldLock) {
            this.displayableFields = displayableFields;
        }
        // A fresh local URN is generated on every call but assigned only when checkName is true,
        // that is, for newly wrapped documents.
        URN myURN = LocalURN.generateUniqueLocalURN();
        if(checkName) {
            setURN(myURN);
        }
        URN urn = document.getURN();

        // Scans the plugin XML for elements typed as URN, leaving out the plugin document's own
        // URN. Only URNs that resolve through DocumentUtilities.getDocumentByURN are recorded. The
        // resolved ones that are not in the local repository are held strongly by
        // keepDocumentsInMemory. Malformed URNs are printed and skipped.
        List<String> referenced = getReferencedDocuments(urn == null ? null : urn.toString(), getInternalDocumentElement());
        List<String> referencedLocal = new ArrayList<String>();
        List<AnnotatedPluginDocument> referencedLocalDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(String url : referenced) {
            try {
                AnnotatedPluginDocument referencedDocument = DocumentUtilities.getDocumentByURN(new URN(url));
                if (referencedDocument != null)
                {
                    referencedLocal.add(url);
                    if (!referencedDocument.isInLocalRepository())
                        referencedLocalDocuments.add(referencedDocument);
                }
            } catch(MalformedURNException e1) {
                e1.printStackTrace();
            }
        }

        keepDocumentsInMemory(referencedLocalDocuments);

        // An empty list is stored as null, as setReferencedDocuments also does;
        // getReferencedDocumentsAsStrings turns null back into an empty list.
        if(referencedLocal.size() == 0) {
            referencedLocal = null;
        }
        setHiddenFieldValue(KEY_REFERENCED_DOCUMENTS, referencedLocal);

        Date created = document.getCreationDate();
        setHiddenFieldValue(DocumentField.CREATED_FIELD, created);
        setHiddenFieldValue(DocumentField.NAME_FIELD, document.getName());
        // A null description is stored as an empty string, so reading the description after
        // initialisation never returns null for that reason.
        String newDescription =  document.getDescription();
        if(newDescription == null) {
            newDescription = "";
        }
        setHiddenFieldValue(DocumentField.DESCRIPTION_FIELD, newDescription);

        // The plugin document's own URN is cached as text, or as an empty string when it has none.
        if(urn != null) {
            setHiddenFieldValue(KEY_CACHE_PLUGINDOC_URN, urn.toString());
        } else {
            setHiddenFieldValue(KEY_CACHE_PLUGINDOC_URN, "");
        }
    }

    /**
     * A plugin document class must have a package-qualified name, be top level, be non-final, and
     * be instantiable through newInstance. It must be non-final because getProxyInternalDocument
     * builds a subclass of it through MethodOverriderProxyClass. newInstance also runs the
     * constructor, so an exception thrown there propagates instead of the messages below.
     */
    private static void ensureValidPluginDocumentClass(Class<? extends PluginDocument> clazz) {
        String name = clazz.getName();
        if(name.indexOf(".") < 0) {
            throw new RuntimeException("Class " + name + " is not a valid document class name. It should be a fully qualified name, for example com.nordedex.SomeDocumentClass");
        }
        if(clazz.isMemberClass()) {
            throw new RuntimeException("Class " + name + " is an inner class (member class). PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if(clazz.isLocalClass()) {
            throw new RuntimeException("Class " + name + " is a local class. PluginDocuments must be public stand-alone classes declared in their own file");
        }
        if(clazz.isAnonymousClass()) {
            throw new RuntimeException("Class " + name + " is an anonymous class. PluginDocuments must be public stand-alone classes declared in their own file");
            
        }
        if(Modifier.isFinal(clazz.getModifiers())) {
            throw new RuntimeException("Class " + name + " is a final class. PluginDocuments must be non-final classes so that Geneious can sub-class them for the purpose of overriding the getName() implementation.");
        }
        try {
            clazz.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Class " + name + " must have a public empty constructor", e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Class " + name + " must have a public empty constructor", e);
        }

    }

    /**
     * Climbs only one level, and only when the superclass is itself a PluginDocument; any other
     * class is returned unchanged.
     */
    private Class<? extends PluginDocument> getClassOrSuperClassIfIsAGeneratedClass(PluginDocument document) {
        Class cls = document.getClass();
        if(cls.getName().startsWith("DynGeneratedClass_")) {
            Class superCls = cls.getSuperclass();
            if(PluginDocument.class.isAssignableFrom(superCls)) {
                cls = superCls;
            }
        }
        return cls;
    }

    private List<String> getReferencedDocumentsAsStrings() {
        List<String> referenced = (List<String>)getHiddenFieldValue(KEY_REFERENCED_DOCUMENTS);
        if(referenced == null) {
            referenced = Collections.emptyList();
        }
        return referenced;
    }

    /**
     * Each stored string is parsed into a URN. A malformed entry throws IllegalStateException
     * instead of being skipped. With no references, an immutable empty set is returned.
     */
    @Override
    public Set<URN> getReferencedDocuments() {
        List<String> referencedDocumentsAsStrings = getReferencedDocumentsAsStrings();
        if(referencedDocumentsAsStrings.size() == 0) {
            return Collections.emptySet();
        } else {
            Set<URN> referenced = new HashSet<URN>();
            for(String s : referencedDocumentsAsStrings) {
                try {
                    referenced.add(new URN(s));
                } catch(MalformedURNException e) {
                    throw new IllegalStateException("Document " + getURN() + " references invalid URN: " + s);
                }
            }
            return referenced;
        }
    }

    /**
     * Example: with references {A, B} and map {A→A2, C→C2}, the keys are removed to give {B}, then
     * all values are added to give {B, A2, C2}. The URN texts inside the plugin XML are rewritten
     * the same way. The caches and the held instance are then dropped, so the next read builds the
     * document from the rewritten XML.
     */
    public void changeReferencedDocumentURNs(Map</*old urn=*/URN, /*new urn=*/URN> urnMap) {
        if(urnMap.size() == 0) {
            return;
        }
        Set<URN> oldReferencedUrns = new HashSet<URN>(getReferencedDocuments());
        oldReferencedUrns.removeAll(urnMap.keySet());
        oldReferencedUrns.addAll(urnMap.values());
        setReferencedDocuments(oldReferencedUrns);
        XmlSerializationHelper.replaceUrns(getInternalDocumentElement(), urnMap);
        clearInternalDocumentCache();
        internalDocument = null;
    }

    /**
     * Strong references that tie other documents' lifetime to this wrapper. The list stays null
     * until the first non-empty call and only ever grows.
     */
    private List<AnnotatedPluginDocument> keepDocumentsInMemory = null;

    /**
     * Keeps strong references to the given AnnotatedPluginDocuments so that they stay in memory
     * as long as this annotated document does.
     */
    @Override
    public void keepDocumentsInMemory(List<AnnotatedPluginDocument> referencedDocuments) {
        if(referencedDocuments.isEmpty()) {
            return;
        }
        if(keepDocumentsInMemory == null) {
            keepDocumentsInMemory = new ArrayList<AnnotatedPluginDocument>();
        }
        keepDocumentsInMemory.addAll(referencedDocuments);
    }

    /**
     * Stores the URNs as strings, or null when the set is empty. It goes through the two-argument
     * setHiddenFieldValue, so no change event fires and nothing is saved.
     */
    @Override
    public void setReferencedDocuments(Set<URN> referencedDocuments) {
        List<String> referencedUrnStrings;
        if(referencedDocuments.isEmpty()) {
            //don't bother storing empty lists
            referencedUrnStrings = null;
        } else {
            referencedUrnStrings = new ArrayList<String>();
            for(URN u : referencedDocuments) {
                referencedUrnStrings.add(u.toString());
            }
        }
        setHiddenFieldValue(KEY_REFERENCED_DOCUMENTS, referencedUrnStrings);
    }

    /**
     * Depth-first walk over the element tree. An element counts as a reference when its "class"
     * attribute (or else its "type" attribute) contains "URN" or "urn" and resolves to URN itself.
     * Its text is then added unless it equals selfURN. Results keep document order, duplicates
     * included. Class names that do not resolve are treated as non-references.
     */
    private static void getReferencedDocuments(String selfURN, Element documentElement, List<String> referencedDocumentsURN) {
        if(documentElement == null) {
            return;
        }
        String clazz = documentElement.getAttributeValue("class");
        if(clazz == null) {
            clazz = documentElement.getAttributeValue("type");
        }
        if(clazz != null) {
            if(clazz.indexOf("URN") >= 0 || clazz.indexOf("urn") >= 0) {
                try {
                    Class urnClass = PluginUtilities.getClass(clazz);
                    if(urnClass == URN.class) {
                        String urnText = documentElement.getText();
                        if(!urnText.equals(selfURN)) {
                            referencedDocumentsURN.add(urnText);
                        }
                    }
                } catch(ClassNotFoundException e) {
                    //unknown class, so not a URN reference
                }
            }
        }
        List children = documentElement.getChildren();
        for(Object o : children) {
            if(o instanceof Element) {
                getReferencedDocuments(selfURN, (Element)o, referencedDocumentsURN);    
            }
        }
    }

    private static List<String> getReferencedDocuments(String selfURN, Element documentElement) {
        List<String> referenced = new ArrayList<String>();
        getReferencedDocuments(selfURN, documentElement, referenced);
        return referenced;
    }

    /**
     * Each extra field from DefaultDocumentFields is added to the displayable list and its value
     * stored, truncated if needed. The hidden extras go through the public setHiddenFieldValue,
     * which checks each value's type against its field.
     */
    private void addInterfaceDependentFields(PluginDocument doc, ProgressListener progressListener) {
        List<DocumentFieldAndValue> fields = DefaultDocumentFields.getFields(doc, MAXIMUM_DISPLAYABLE_FIELD_SIZE, getInternalDocumentElement(), progressListener);
        for (DocumentFieldAndValue fieldAndValue : fields) {
            synchronized (fieldLock) {
                displayableFields.add(new Field(fieldAndValue.getField()));
            }
            setInternalFieldValue(fieldAndValue.getField().getCode(), fieldAndValue.getValue());
        }
        List<DocumentFieldAndValue> notFields = DefaultDocumentFields.getHiddenFields(doc);
        for(DocumentFieldAndValue f : notFields) {
            setHiddenFieldValue(f.getField(), f.getValue());
        }
    }

    @Override
    public void setToUniqueURN() {
        URN myUrn = LocalURN.generateUniqueLocalURN();
        setURN(myUrn);
    }

    /**
     * Stores the URN object itself, not its text, and registers this wrapper in InMemoryDocuments
     * under it. No change event fires.
     */
    @Override
    public void setURN(URN urn) {
        setHiddenFieldValue(KEY_CACHE_URN, urn);
        InMemoryDocuments.addDocumentByURN(this);
    }

    /**
     * @return the creation date of this annotated document
     */
    @Override
    public Date getCreationDate() {
        return getCreated();
    }

    /**
     * Always throws; the message gets the document class name appended.
     */
    private void documentError(String errorMessage) throws RuntimeException {
        throw new RuntimeException(errorMessage + " for " + documentClass.getName());
    }
    
    /**
     * Uses KEY_CACHE_SUMMARY as its code, so getExtendedFieldValue maps either that key or this
     * field's code to getSummary.
     */
    public static final Field SUMMARY_FIELD = new Field("Summary", "A brief summary of this document (this field is no longer used on new documents)", KEY_CACHE_SUMMARY, String.class, false, true);
    
    /**
     * Fields come in a fixed order: name, then summary only when an override summary exists,
     * unread only while the document is unread, description, created, the displayable fields, and
     * finally one field for each note field.
     */
    @Override
    public List<DocumentField> getExtendedDisplayableFields() {
        List<DocumentField> interfaces = new ArrayList<DocumentField>();
        interfaces.add(DocumentField.NAME_FIELD);
        if(getSummary() != null) {
            interfaces.add(SUMMARY_FIELD.asDocumentField());
        }
        if ( isUnread() ) {
        	interfaces.add(DocumentField.UNREAD_FIELD);
        }
        interfaces.add(DocumentField.DESCRIPTION_FIELD);
        interfaces.add(DocumentField.CREATED_FIELD);
        interfaces.addAll(getDisplayableFields());
        for(Field f : getNoteFields()) {
            interfaces.add(f.asDocumentField());
        }
        return interfaces;
    }

    @Override
    public Map<DocumentField, List<Object>> getSearchableFieldsAndValues() throws IOException {
        return DocumentSearching.getSearchableFieldsAndValues(this);
    }

    /**
     * Gives one Field per field of each note, with code "<noteTypeCode>.<fieldCode>". The name
     * gets the note type name appended when the two differ, so field "Length" in type "Primer"
     * becomes "Length (Primer)". Notes whose type is not registered get hidden-by-default fields
     * and no suffix. Two notes of the same type yield two identical entries.
     */
    @Override
    public List<Field> getNoteFields() {
        List<Field> noteFields = new ArrayList<Field>();
        List<DocumentNote> notes = (List<DocumentNote>)getDocumentNotes(false).getAllNotes();
        for(DocumentNote note : notes) {
            NoteType type = (NoteType)NoteTypeStorage.getNoteTypeStorage().getNoteType(note.getNoteTypeCode());
            boolean defaultVisible = false;
            if(type != null) {
                defaultVisible = type.isDefaultVisibleInTable();
            }
            for(DocumentNoteField field : (List<DocumentNoteField>)note.getFields()) {
                String code = note.getNoteTypeCode() + "." + field.getCode();
                String name = field.getName();
                if(type != null && !name.equalsIgnoreCase(type.getName())) {
                    name += " (" + type.getName() + ")";
                }
                Field f = new Field(name, field.getDescription(), code, field.getValueType(), defaultVisible, true);
                if(field.isEnumeratedField()) {
                    f.setEnumeratedType(true, field.getEnumerationValues());
                }
                f.setConstraints((Constraint[])field.getConstraints().toArray(new Constraint[field.getConstraints().size()]));
                noteFields.add(f);
            }
        }
        return noteFields;
    }

    /**
     * Once the note type is found, leading segments are stripped until the rest names a field of
     * that type. For "a.b.c" with type "a" it tries "b.c" and then "c", and returns null once no
     * dot is left.
     */
    public static Field getNoteTypeFieldBySpecialCode(String code) {
        NoteType note = getNoteTypeBySpecialCode(code);
        if(note == null) {
            return null;
        }
        String referredCode = code;
        DocumentNoteField field = null;
        while(field == null) {
            if(referredCode.indexOf(".") < 0) {
                return null;
            }
            referredCode = referredCode.substring(referredCode.indexOf(".")+1, referredCode.length());
            field = (DocumentNoteField)note.getField(referredCode);
        }
        return new Field(field);
    }

    /**
     * Strips trailing segments until a registered note type matches. "a.b.c" tries "a.b" and then
     * "a". A code with no dot, or one where no prefix matches, gives null.
     */
    public static NoteType getNoteTypeBySpecialCode(String code) {
        String referredCode = code;
        NoteType note = null;
        while(note == null && referredCode.indexOf(".") >= 0) {
            int index = referredCode.lastIndexOf(".");
            referredCode = referredCode.substring(0, index);
            note = (NoteType)DocumentNoteUtilities.getNoteType(referredCode);
        }
        return note;
    }

    /**
     * The first note whose type and field code together equal the given code supplies the value.
     * The result is null when no note matches, and getExtendedFieldValue then moves on to the next
     * source.
     */
    private Object getNoteFieldValue(String code) {
        synchronized (fieldLock) {
            for (Note note : notes) {
                String noteTypeCode = note.getNoteTypeCode();
                if (code.startsWith(noteTypeCode + ".")) {
                    for (DocumentNoteField field : note.getFields()) {
                        if (code.equals(noteTypeCode + "." + field.getCode())) {
                            return note.getFieldValue(field.getCode());
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Updates the first matching note. If none matches, a new note of the type named by the code
     * is created, set and appended. The shared immutable empty list is swapped for a mutable one
     * before appending. setFieldValue only calls this after getNoteTypeBySpecialCode has found a
     * type.
     */
    private void setNoteFieldValue(String code, Object value) {
        synchronized (fieldLock) {
            for(Note note : notes) {
                String noteTypeCode = note.getNoteTypeCode();
                if(code.startsWith(noteTypeCode + ".")) {
                    for(DocumentNoteField field : note.getFields()) {
                        if(code.equals(noteTypeCode + "." + field.getCode())) {
                            note.setFieldValue(field.getCode(), value);
                            return;
                        }
                    }
                }
            }
            NoteType type = getNoteTypeBySpecialCode(code);
            DocumentNote note = type.createDocumentNote();
            note.setFieldValue(getNoteTypeFieldBySpecialCode(code).getCode(), value);
            if(notes == (List)Collections.emptyList()) {
                notes = new ArrayList<Note>();
            }
            notes.add((Note)note);
        }
    }

    @Override
    public Class<? extends PluginDocument> getDocumentClass() {
        return documentClass;
    }

    /**
     * For generated summaries, returns the original class recorded under KEY_INNERMOST_CLASS_NAME.
     * It falls back to PluginDocument.class when that name is missing or cannot be resolved. Other
     * wrappers return their own class.
     */
    public Class<? extends PluginDocument> getInnerrmostClass() {
        if(GeneratedSummaryDocument.class.isAssignableFrom(getDocumentClass())) {
            String innerClassName = (String)getHiddenFieldValue(KEY_INNERMOST_CLASS_NAME);
            if(innerClassName == null) {
                Logs.warning("inner class name is null. Should only happen when collaborating with older version of Geneious.");
                return PluginDocument.class;
            }
            try {
                return DocumentSerializer.getClassFromName(innerClassName);
            } catch(ClassNotFoundException ex) {
                ex.printStackTrace();
                return PluginDocument.class;
            }
        } else {
            return getDocumentClass();
        }

    }

    /**
     * Both caches are weak, so garbage collection may empty them and the document is then rebuilt
     * from XML. The first holds plain instances made by createInternalDocumentFromElement. The
     * second holds the instance handed out by getDocument and its variants.
     */
    WeakReference<PluginDocument> internalDocumentCache = null;
    WeakReference<PluginDocument> proxyInternalDocumentCache = null;
    
    /**
     * use {@link #getDocument()}
     * @return the PluginDocument within this AnnotatedDocument
     * @throws DocumentLoadException if the document fails to load
     */
    public PluginDocument getInternalDocumentAndThrowRepositoryExceptionOnFailure(ProgressListener progressListener) throws DocumentLoadException {
        return getInternalDocument(progressListener);
    }

    /**
     * Checked exception private to this class, so getDocumentOrNull can catch load failures and
     * map them to null without also swallowing unrelated exceptions.
     */
    private static class MySpecialException extends Exception {
        public MySpecialException(String s, Throwable e) {
            super(s, e);
        }
    }

    @Override
    public PluginDocument getDocument() throws DocumentOperationException {
        return getDocumentOrThrow(DocumentOperationException.class);
    }

    /**
     * Returns the plugin document, or null if it fails to load
     */
    @Override
    public PluginDocument getDocumentOrNull() {
        try {
            return getDocumentOrThrow(MySpecialException.class);
        } catch (MySpecialException e) {
            return null;
        }
    }

    /**
     * Load failures surface as RuntimeException, so callers need no checked exception handling.
     */
    public PluginDocument getDocumentOrCrash() throws RuntimeException {
        return getDocumentOrThrow(RuntimeException.class);
    }

    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> exceptionClass) throws T {
        return getDocumentOrThrow(true, ProgressListener.EMPTY, exceptionClass);
    }

    /**
     * Gets the document contained in this {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument}
     * @param progressListener used to track progress of loading the document from disk
     * @param exceptionClass the type of exception to throw if the document fails to load
     * @param displayDialog If the document fails to load and this parameter is true, a dialog will be shown indicating the error
     *
     * @return the plugin document contained in this AnnotatedPluginDocument
     * @throws T The same type as exceptionClass if the underlying document fails to load
     */
    @Override
    public <T extends Exception> PluginDocument getDocumentOrThrow(boolean displayDialog, ProgressListener progressListener, Class<T> exceptionClass) throws T {
        if(!ExceptionUtilities.canCreateException(exceptionClass)) {
            ExceptionUtilities.createException(exceptionClass, "", new Throwable());
            throw new RuntimeException("Shouldn't happen");
        }
        try {
            return getInternalDocument(progressListener);
        } catch (DocumentLoadException e) {
            if(isInLocalRepository() && displayDialog && !progressListener.isCanceled()) {
                e.printStackTrace();
                displayRepositoryExceptionDialog(e);
            }
            throw (T)ExceptionUtilities.createException(exceptionClass, "Cannot load document: " + (e.getMessage() != null ? e.getMessage() : ""), e);
        }
    }

    /**
     * Every public getter goes through the proxy path. The plain path in getRealInternalDocument
     * serves only rebuildFieldCacheFromPluginDocument.
     */
    private PluginDocument getInternalDocument(ProgressListener progressListener) throws DocumentLoadException {
        return getProxyInternalDocument(progressListener);
    }

    /**
     * Looks first for the held instance, then the weak cache, then parses the internal element. A
     * parse failure is printed and gives null instead of an exception.
     */
    private PluginDocument getRealInternalDocument() {
        if(internalDocument != null) {
            return internalDocument;
        }
        if(internalDocumentCache != null) {
            PluginDocument d = internalDocumentCache.get();
            if(d != null) {
                return d;
            }
        }
        Element e = getInternalDocumentElement();
        try {
            return createInternalDocumentFromElement(e);
        } catch(XMLSerializationException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Instantiates documentClass itself rather than a proxy and calls fromXML directly. The result
     * is remembered in internalDocumentCache, and a null element gives null.
     */
    private PluginDocument createInternalDocumentFromElement(Element e) throws XMLSerializationException {
        
        if(e != null) {
            try {
                PluginDocument document = documentClass.newInstance();
                long start = Logs.start();
                document.fromXML(e);
                Logs.duration(start, 100, "fromXML for " + documentClass.getName());
                internalDocumentCache = new WeakReference<PluginDocument>(document);
                return document;
            } catch(InstantiationException ex) {
                throw new RuntimeException(ex);
            } catch(IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        } else {
            return null;
        }
    }

    /**
     * The method is already synchronized on this, so the inner block re-enters the same monitor.
     * All three weak caches are cleared, but the strong internalDocument and
     * internalDocumentElement are left alone.
     */
    public synchronized void clearInternalDocumentCache() {
        synchronized(this) {
            if(proxyInternalDocumentCache != null) {
                proxyInternalDocumentCache.clear();
                proxyInternalDocumentCache = null;
            }   
        }
        if (internalDocumentCache != null) {
            internalDocumentCache.clear();
            internalDocumentCache = null;
        }
        if (internalDocumentElementCache != null) {
            internalDocumentElementCache.clear();
            internalDocumentElementCache = null;
        }
    }

    /**
     * Acts as an atomic get-or-put on the monitor of this. A null argument only peeks. When two
     * threads load together, the first to store wins and the second gets the first one's instance
     * back, so callers share one object.
     */
    public PluginDocument getProxyInternalDocumentFromCache(PluginDocument document) {
        synchronized(this) {
            if(proxyInternalDocumentCache != null) {
                PluginDocument doc = proxyInternalDocumentCache.get();
                if(doc != null) {
                    return doc;
                }
            }
            if(document != null) {
                proxyInternalDocumentCache = new WeakReference<PluginDocument>(document);
            }
            return document;
        }
    }

    /**
     * Checks the cache, loads the element (first half of progress), then checks the cache again,
     * because another thread may have finished while the element was loading. The method names
     * passed to MethodOverriderProxyClass together with this wrapper are getName, plus
     * getDescription for sequence documents. When running as an applet a plain instance is made
     * instead.
     */
    private PluginDocument getProxyInternalDocument(ProgressListener progressListener) throws DocumentLoadException {
        PluginDocument cachedDoc = getProxyInternalDocumentFromCache(null);
        if(cachedDoc != null) {
            return cachedDoc;
        }
        CompositeProgressListener listener = new CompositeProgressListener(progressListener, 2);

        Element e = getInternalDocumentElement(listener);
        listener.beginNextSubtask();

        cachedDoc = getProxyInternalDocumentFromCache(null);
        if(cachedDoc != null) {
            return cachedDoc;
        }

        if(e != null) {
            try {
                String[] commonMethods;
                if(SequenceDocument.class.isAssignableFrom(documentClass)) {
                    commonMethods = new String[]{"getName", "getDescription"};
                } else {
                    commonMethods = new String[] {"getName"};
                }

                PluginDocument document;
                if(Program.isRunningFromAnApplet()){
                    try {
                        document = documentClass.newInstance();
                    } catch (InstantiationException e2) {
                        throw new DocumentLoadException(e2);
                    } catch (IllegalAccessException e2) {
                        throw new DocumentLoadException(e2);
                    }
                } else {
                    document = (PluginDocument)MethodOverriderProxyClass.newInstanceNew(documentClass,
                                                        commonMethods, this);
                }
                // Gives up before parsing when less than 20 of free memory remains, the same
                // margin used after fetching the element.
                if (SystemUtilities.isAvailableMemoryLessThan(20))
                    throw new DocumentLoadException("out of memory");
                long start = Logs.start();

                callFromXML(document, e, listener);

                Logs.duration(start, 100, "fromXML for " + documentClass.getName());
                return getProxyInternalDocumentFromCache(document);
            } catch(XMLSerializationException ex) {
                throw new DocumentLoadException(ex.getMessage(), ex);
            }
        } else {
            return null;
        }
    }

    /**
     * Walks up the class hierarchy. At each level a declared fromXML(Element, ProgressListener) is
     * made accessible and returned. A declared fromXML(Element) stops the walk with null, because
     * the nearest override does not take progress. A proxy subclass declaring neither passes on to
     * the document class.
     */
    private static Method getFromXmlWithProgressMethod(Class cls) {
        // walks up the class hierarchy until a class declares one of the fromXML variants
        while(cls != null) {
            try {
                Method m = cls.getDeclaredMethod("fromXML", Element.class, ProgressListener.class);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
            }
            try {
                cls.getDeclaredMethod("fromXML", Element.class);
                return null;
            } catch (NoSuchMethodException e4) {
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    /**
     * Checked XML errors wrapped by reflection or by a RuntimeException are unwrapped, so callers
     * see XMLSerializationException. An UnsupportedOperationException from fromXML is turned into
     * a message explaining that plugin documents must support fromXML.
     */
    private static void callFromXML(PluginDocument doc, Element xml, ProgressListener progressListener) throws XMLSerializationException {
        if (doc instanceof XMLSerializableWithProgress) {
            Method method = getFromXmlWithProgressMethod(doc.getClass());
            if (method != null) {
                try {
                    method.invoke(doc, xml, progressListener);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof XMLSerializationException)
                        throw((XMLSerializationException)e.getCause());
                    throw new RuntimeException(e);
                }
            }
        }
        try {
            doc.fromXML(xml);
        } catch (UnsupportedOperationException e) {
            throw new RuntimeException("PluginDocuments cannot throw an UnsupportedOperationException from fromXML(), the constructor form of deserialization is not supported for PluginDocuments.");
        } catch (RuntimeException e) {
            if (e.getCause() instanceof XMLSerializationException)
                throw((XMLSerializationException)e.getCause());
            throw e;
        }
    }

    /**
     * Generated summaries use their innermost class. A resolvable overrideDocumentType replaces
     * the class used for the icon lookup. Summary documents and generated ones get grayed-out
     * icons; the decision to gray uses the class before any override.
     */
    @Override
    public Icons getIcons() {
        Class klass = getDocumentClass();
        boolean wasGeneratedDocument = false;
        if(GeneratedSummaryDocument.class.isAssignableFrom(klass)) {
            klass = getInnerrmostClass();
            wasGeneratedDocument = true;
        }
        Class generalClass = klass;
        
        Class overrideClass = null;
        String overrideClassName = (String)getHiddenFieldValue("overrideDocumentType");
        if(overrideClassName != null) {
            try {
                overrideClass = PluginUtilities.getClass(overrideClassName);
            } catch(ClassNotFoundException ex) {
                //unknown class, fall back to the document class
            }
        }
        Class documentClass = generalClass;
        if(overrideClass != null) {
            documentClass = overrideClass;
        }
        if(SummaryDocument.class.isAssignableFrom(generalClass) || wasGeneratedDocument) {
            return IconUtilities.createGrayedOutIcons(DocumentTypeManager.getIcons(documentClass), 1.0, 0.5f);
        } else {
            assert documentClass != null;
            return DocumentTypeManager.getIcons(documentClass);
        }
    }

    // all of these are fields that are defined by the AnnotatedDocument rather than the PluginDocument
    private static final List<Field> hiddenFields;
    /**
     * Guarded by fieldLock; initFromPluginDocument and fromElement replace it whole instead of
     * changing it in place.
     */
    private List<Field> displayableFields = new ArrayList<Field>();

    @Override
    public String getURNAsText() {
        URN myURN = getURN();
        assert(myURN != null);
        return myURN.toString();
    }

    /**
     * A user-set creation date (override key) wins over the date taken from the plugin document.
     */
    @Override
    public Date getCreated() {
        Date date = (Date)getHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.CREATED_FIELD.getCode());
        if(date == null) {
            date = (Date)getHiddenFieldValue(DocumentField.CREATED_FIELD.getCode());
        }
        return date;
    }

    /**
     * The stored value is a URN when set through setURN and otherwise text, which is parsed here.
     * A malformed string is printed and gives null; fromElement treats null as a fatal load error.
     */
    @Override
    public URN getURN() {
        Object urn = getHiddenFieldValue(KEY_CACHE_URN);
        if(urn instanceof URN) {
            return (URN)urn;
        }
        try {
            return new URN((String)urn);
        } catch(MalformedURNException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only a summary set through setSummary is returned; there is no fallback, so other documents
     * give null.
     */
    @Override
    public String getSummary() {
        String summary = (String)getHiddenFieldValue(OVERRIDE_PREFIX + KEY_SUMMARY);
        if(summary != null) {
            return summary;
        }
        return null;
    }

	/**
	 * A missing unread flag reads as false.
	 */
	@Override
	public boolean isUnread() {
        Boolean b = (Boolean)getHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode());
		return (b==null) ? false : b;
	}

	/**
	 * Returns whether the flag changed. A change fires an event with isVisibleFieldChanges false,
	 * which still bumps the revision and saves.
	 */
	@Override
	public boolean setUnread(boolean unread) {
		boolean oldUnread = isUnread();
		if(oldUnread == unread) {
			return false;
		}
		setHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode(), unread, true, false);
		return true;
	}

    /**
     * Name, created, summary and unread come from their own getters. Any other code is looked up,
     * under fieldLock, in this order: override value, note field (codes like "type.field"),
     * plugin-derived field value, then plain hidden value. The first non-null value wins.
     */
    @Override
    public Object getExtendedFieldValue(String fieldCode) {
        if(fieldCode.equals(DocumentField.CREATED_FIELD.getCode())) {
            return getCreated();
        }
        if(fieldCode.equals(DocumentField.NAME_FIELD.getCode())) {
            return getName();
        }
        if(fieldCode.equals(KEY_CACHE_SUMMARY) || fieldCode.equals(SUMMARY_FIELD.getCode())) {
            return getSummary();
        }
        if(fieldCode.equals(DocumentField.UNREAD_FIELD.getCode())) {
        	return isUnread();
        }
        synchronized (fieldLock) {
            Object value;
            value = getHiddenFieldValue(OVERRIDE_PREFIX + fieldCode);
            if(value != null) {
                return value;
            }
            value = getNoteFieldValue(fieldCode);
            if(value != null) {
                return value;
            }
            value = fieldValues.get(fieldCode);
            if(value != null) {
                return value;
            }
            value = getHiddenFieldValue(fieldCode);
            return value;
        }
    }

    private Object getHiddenFieldValue(String fieldCode) {
        synchronized (fieldLock) {
            return hiddenFieldValues.get(fieldCode);
        }

    }

    /**
     * Example: a 1200-character string is stored as its first 500 characters. The remaining 700
     * are kept under "<code>_restof" only when storeTruncated is set, and the static block sets it
     * to false.
     */
    private void setInternalFieldValue(String fieldCode, Object value) {
        if (value instanceof String) {
            String stringValue = (String)value;
            if (stringValue.length() > MAXIMUM_DISPLAYABLE_FIELD_SIZE) {
                value = stringValue.substring(0, MAXIMUM_DISPLAYABLE_FIELD_SIZE);
                if (storeTruncated)
                    setHiddenFieldValue(fieldCode + "_restof", stringValue.substring(MAXIMUM_DISPLAYABLE_FIELD_SIZE));
            }
        }
        synchronized (fieldLock) {
            fieldValues.put(fieldCode,value);
        }
    }

    /**
     * Joins the truncated value with its stored remainder when storeTruncated is on; otherwise
     * returns the field value as is.
     */
    public String getFullStringField(String key) {
        String value = (String)getFieldValue(key);
        if (!storeTruncated || value == null) {
            return value;
        }
        else {
            String other = (String)getHiddenFieldValue(key + "_restof");
            return other != null ? value + other : value;
        }
    }

    /**
     * Guards fieldValues, hiddenFieldValues, notes and displayableFields. It is separate from the
     * monitor of this, which guards the instance caches.
     */
    private final Object fieldLock = new Object();

    /**
     * Lets other code in the package hold the same lock across several reads or writes.
     */
    Object getFieldLock() {
        return fieldLock;
    }

    /**
     * The event fires after the lock is released, so saving and listeners never run while holding
     * fieldLock.
     */
    private void setHiddenFieldValue(String fieldCode, Object value, boolean performEvent, boolean isVisibleFieldChanges) {
        synchronized (fieldLock) {
            hiddenFieldValues.put(fieldCode,value);
        }
        if(performEvent) {
            fireDocumentChanged(false, true, isVisibleFieldChanges);
        }

    }

    /**
     * Stores without firing an event, so the revision stays the same and nothing is saved until
     * some later event.
     */
    private void setHiddenFieldValue(String fieldCode, Object value) {
        setHiddenFieldValue(fieldCode, value, false, true);
    }

    /**
     * A null value is always accepted; a non-null value must be assignable to the field's value
     * type. No event fires.
     */
    @Override
    public void setHiddenFieldValue(DocumentField documentField, Object value) {
        if(value != null && !(documentField.getValueType().isAssignableFrom(value.getClass()))) {
            throw new IllegalArgumentException("Type of field does not match class of value");
        }
        setHiddenFieldValue(documentField.getCode(), value);
    }

    public void setSummary(String summary) {
        setHiddenFieldValue(OVERRIDE_PREFIX + KEY_SUMMARY, summary);
    }

    @Override
    public void setName(String name) {
        setHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode(), name);
    }

    private void removeHiddenField(String key) {
        synchronized (fieldLock) {
            hiddenFieldValues.remove(key);
        }
    }

    /**
     * Pretty-printed XML of the whole wrapper from DocumentSerializer.convertToXML. compareTo
     * relies on it, so each comparison serialises both sides.
     */
    @Override
    public String toString() {
        Element element = DocumentSerializer.convertToXML(this);
        Document doc = new Document(element);
        XMLOutputter outputter = new XMLOutputter();
        outputter.setFormat(Format.getPrettyFormat());
        return outputter.outputString(doc);
    }

    /**
     * Adds the text of every non-null extended field value, in the order given by
     * getExtendedDisplayableFields.
     */
    public final void getFilterStrings(List results) {
        for(DocumentField key : getExtendedDisplayableFields()) {
            Object value = getExtendedFieldValue(key.getCode());
            if(value== null) {
                continue;
            }
            results.add(value.toString());
        }
    }

    private Object getLock() {
        return this;
    }
    @Override
    public void setFieldValue(DocumentField documentField, Object value) {
        setFieldValue(documentField, value, true);
    }

    /**
     * Unread is stored directly and skipped when unchanged. Codes that name a note type are
     * written into notes. Any other field is added to the displayable list if absent and stored as
     * an override; a null value removes the override, so the plugin-derived value shows again.
     * With performEvent true, the event marks an extended field as changed.
     */
    private void setFieldValue(DocumentField documentField, Object value, boolean performEvent) {
        String code = documentField.getCode();
        if(code.equals(DocumentField.UNREAD_FIELD.getCode())) {
            boolean unread = (Boolean)value;
            if(isUnread() == unread) {
                return;
            }
            setHiddenFieldValue(DocumentField.UNREAD_FIELD.getCode(), unread, performEvent, false);
            return;
        }

        String key = code;
        if(getNoteTypeBySpecialCode(key) != null) {
            setNoteFieldValue(key, value);
        } else {
            Field field = new Field(documentField);
            if(!displayableFields.contains(field)) {
                displayableFields.add(field);
            }
            String overrideKey = OVERRIDE_PREFIX + code;
            if(value == null) {
                removeHiddenField(overrideKey);
            } else {
                setHiddenFieldValue(overrideKey, value);
            }
        }
        if(performEvent) {
            fireDocumentChanged(false, true, true);
        }
    }

    @Override
    public void addWeakReferenceDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeWeakReferenceDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }

    /**
     * A change to annotations on a future-version or dummy document shows a message later on the
     * event thread and returns without notifying listeners. Otherwise the document is validated if
     * the plugin content changed, the revision goes up and the change is saved. Listeners are
     * called on a snapshot list, so they may add or remove themselves while being notified.
     */
    private void fireDocumentChanged(boolean internalChanged, boolean annotationsChanged, boolean changedAnExtendedField) {
        if(annotationsChanged) {
            if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
                Utils.invokeLaterReal(new Runnable(){
                    public void run() {
                        Dialogs.showMessageDialog("You cannot make changes to documents created or modified in newer versions of Geneious than you are using or documents that require plugins you do not have installed. " +
                                "The changes you have made have not been saved!");
                    }
                });
                return;
            }
            if(internalChanged) {
                checkDocumentValid();
            }
            revisionNumber++;
            saveToPersistentStorage(internalChanged);
        }
        List<DocumentListener> listeners = this.listeners.toList();
        for(DocumentListener l : listeners) {
            l.documentChanged(this, changedAnExtendedField);
        }
    }

    /**
     * The warning dialog is queued on the Swing thread, so a change made from a worker thread is
     * not blocked by the dialog.
     */
    private void checkDocumentValid() {
        PluginDocument doc = getDocumentOrNull();
        if(doc != null) {
            String warning = DefaultDocumentFields.confirmDocumentValid(doc);
            if(warning != null) {
                final String warningMessage = "The document called '" + getName() + "' is invalid. " +
                        "Please report this bug to us by selecting 'Report Bug' from the help menu " +
                        "and tick the option to attach the document to your bug report. Please also describe what you did to cause the error. " +
                        "Error message: " + warning;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Dialogs.showMessageDialog(warningMessage, "Invalid Document");
                    }
                });
            }
        }
    }


    private boolean isDocumentFromFutureVersionOrFromUnavailablePlugin() {
        return documentClass == DocumentFromFutureVersion.class || documentClass == DummyDocument.class;
    }

    private boolean isDocumentFromUnavailablePlugin() {
        return documentClass == DummyDocument.class;
    }

    /**
     * Runs the save through DelayDialog.executeTask labelled "Saving ...".
     */
    private void saveToPersistentStorage(final boolean internalDocumentChanged) {
        DelayDialog.executeTask("Saving ...", new Runnable() {
            public void run() {
                saveToPersistentStorageImplementation(internalDocumentChanged);
            }
        });
    }

    /**
     * Writes only to a writable database that is not read-only, passing whether only the
     * annotations changed. Unless that save failed, sourceAnnotatedDocumentElement is refreshed
     * from the current state without the plugin XML. That element is what future-version and dummy
     * documents clone in toElement, and what getAnnotatedDocumentSourceElement returns.
     */
    private void saveToPersistentStorageImplementation(boolean internalDocumentChanged) {
        if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
            throw new IllegalStateException("Should not have called saveToPersistentStorage on future version documents");
        }


        boolean failedToSaveToDatabase = false;
        if (this.location instanceof WritableDatabaseService) {
            WritableDatabaseService repository = (WritableDatabaseService)this.location;
            try {
                if (!repository.isReadOnly())
                    repository.saveDocument(this, !internalDocumentChanged, ProgressListener.EMPTY);
                
            } catch (DatabaseServiceException e) {
                failedToSaveToDatabase = true;
                ErrorUtilities.displayExceptionMessage("Failed to save document",e );
            }
        }
        //update the cached element
        if (!failedToSaveToDatabase) {
            sourceAnnotatedDocumentElement = toXMLExcludingInternalPluginDocument();
        }
    }

    /**
     * Listeners are held weakly, so registering does not keep a listener alive.
     */
    private WeakReferenceList<DocumentListener> listeners = new WeakReferenceList<DocumentListener>();
    /**
     * Displayable field values taken from the plugin document, with strings truncated to 500
     * characters.
     */
    private Map<String, Object> fieldValues = new HashMap<String,Object>(0);
    /**
     * Values kept by the wrapper itself: URN, name, creation date, description, unread, referenced
     * URNs, overrides and cached summary data.
     */
    private Map<String, Object> hiddenFieldValues = new HashMap<String,Object>(0);
    /**
     * The shared Collections.emptyList() stands for "no notes". setNoteFieldValue and
     * getDocumentNotes compare against it by identity and swap in a mutable list before adding.
     */
    private List<Note> notes = Collections.emptyList();

    /**
     * A counter rather than a flag. Each mark adds one and each unmark subtracts one, so two marks
     * and one unmark leave 1, which still counts as marked.
     */
    private int isMarkedForDeletion;

    private static boolean storeTruncated;
    private static String documentVersion;
    /**
     * Plugin XML held strongly when this wrapper was built from an instance or from full XML.
     * getInternalDocumentElement prefers it over the weak cache and the provider.
     */
    private Element internalDocumentElement;
    static {
        hiddenFields = new ArrayList<Field>();
        hiddenFields.add(new Field("Unread", "The document has never been read", DocumentField.UNREAD_FIELD.getCode(), Boolean.class, false));
        hiddenFields.add(new Field("Annotations", "The document's annotations", KEY_ANNOTATIONS_OLD, Note.class, 0, Integer.MAX_VALUE));
        storeTruncated = false;
        documentVersion = "11" + (storeTruncated ? "t" : "");
    }

    /**
     * Appending "a" makes every stored document's version differ from the current one, so the next
     * load of each goes down the rebuild path.
     */
    public static void testChangingDocumentVersion() {
        documentVersion = documentVersion + "a";
    }

    /**
     * Read from the "revisionNumber" attribute, raised on each annotation change, and written back
     * out by toElement.
     */
    private int revisionNumber = 0;

    /**
     * The annotated element this wrapper was last loaded from or saved as, without the plugin XML.
     */
    private Element sourceAnnotatedDocumentElement = null;

    @Override
    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setSourceService(DatabaseService source) {
        SourceServiceLookup.tagDocumentWithSource(this, source);
    }

    public static String documentVersion() {
        return "1.3-" + documentVersion;
    }

    private Element toElement() {
        return toElement(false);
    }

    @Override
    public final Element toElement(boolean serializeDisplayableFieldsAsWell) {
        return toElement(serializeDisplayableFieldsAsWell, null);
    }

    /**
     * This is the backbone of the serialization system
     * @param className if not null, this will override the class name
     * @return an Element that can be passed to DocumentSerializer.convertFromXML() to recreate this object
     */
    private Element toElement(boolean serializeDisplayableFieldsAsWell, String className) {
        if(isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
            Element clone = (Element)sourceAnnotatedDocumentElement.clone();
            if(className != null) {
                clone.setAttribute("class", className);
            }
            if(isDocumentFromUnavailablePlugin() && clone.getChild(KEY_HIDDEN_FIELDS) != null) {
                // we need to persist any new hidden fields in case the user changes trashes
                // a document that a dummy document does not know about
                clone.removeChild(KEY_HIDDEN_FIELDS);
                synchronized (fieldLock) {
                    Element newHiddenFields = DocumentSerializer.fieldValuesToElement(KEY_HIDDEN_FIELDS, hiddenFields, hiddenFieldValues);
                    if (newHiddenFields != null)
                        clone.addContent(newHiddenFields);
                }
            }
            return clone;
        }
        if(className == null) {
            className = documentClass.getName();
        }

        Element documentElement = new Element("document");
        if(documentClass != null) {
            documentElement.setAttribute("class",className);
            documentElement.setAttribute("version", documentVersion());
            documentElement.setAttribute("revisionNumber", "" + getRevisionNumber());
            documentElement.setAttribute(GENEIOUS_VERSION_TAG, Geneious.getVersion());
        }
        else {
            assert(false) : "old-style document not supported";
            documentElement.setAttribute("class",this.getClass().getName());
        }

        synchronized (fieldLock) {
            Element element = DocumentSerializer.fieldValuesToElement(KEY_HIDDEN_FIELDS, hiddenFields, hiddenFieldValues);
            if(element != null) {
                documentElement.addContent(element);
            }
            element = DocumentSerializer.fieldValuesToElement("fields", null, fieldValues);
            if(element != null) {
                documentElement.addContent(element);
            }

            Element e = XmlSerializationHelper.listToElement(KEY_NOTES, "note", notes);
            if(e != null) {
                documentElement.addContent(e);
            }
            if(serializeDisplayableFieldsAsWell) {
                Element displayableFields = DocumentSerializer.fieldDefinitionsToElement("displayableFields", this.displayableFields);
                if(displayableFields != null) {
                    documentElement.addContent(displayableFields);
                }
            }
        }
        return documentElement;
    }

    static final String GENEIOUS_VERSION_TAG = "geneiousVersion";

    private static final String KEY_INNERMOST_CLASS_NAME = "INNERMOST_CLASS_NAME";

    /**
     * Set only during saveDocumentImplementation, so the newly written XML is served while fields
     * are rebuilt; it is cleared at the end of that method.
     */
    private Element temporaryInternalElement = null;

    /**
     * A wrapper never loaded from an element reports the running version. A missing or empty
     * attribute falls back to a fixed version string.
     */
    public String getGeneiousVersionThatLastModifiedThisDocument() {
        if(sourceAnnotatedDocumentElement == null) {
            // for the moment this is a brand new document so we don't know the version
            return Geneious.getVersion();
        }
        String from = sourceAnnotatedDocumentElement.getAttributeValue(GENEIOUS_VERSION_TAG);
        if (from != null && from.length() > 0)
            return from;
        return "3.5.2";
    }

    /**
     * Version strings are compared ignoring minor version numbers; a newer one marks the document
     * as a future version. A class name that maps to null or cannot be found makes the document a
     * DummyDocument.
     */
    private void fromElement(Element documentElement, ElementProvider elementProvider, URN fixedURN) throws XMLSerializationException {
        this.pluginDocumentElementProvider = elementProvider;
        boolean isFutureVersion = false;
        String geneiousVersion = documentElement.getAttributeValue(GENEIOUS_VERSION_TAG);
        if (geneiousVersion != null && geneiousVersion.length() > 0)
            if (VersionNumberUtilities.compareIgnoringMinorVersionNumbers(geneiousVersion, Geneious.getVersion()) > 0)
                isFutureVersion = true;

        this.sourceAnnotatedDocumentElement = documentElement;

        String className = documentElement.getAttributeValue("class");
        if(className == null) {
            throw new XMLSerializationException("Document appears to be invalid. No class attribute found");
        }
        documentClassName = DocumentSerializer.getNewName(className);
        if(documentClassName == null) {
            documentClassName = DummyDocument.class.getName();
        }

        Class _clazz;
        if (isFutureVersion) {
            _clazz = DocumentFromFutureVersion.class;
        } else {
            try {
                _clazz = DocumentSerializer.getClassFromName(documentClassName);

            } catch (ClassNotFoundException e) {
                Logs.warning("Can't find class " + documentClassName);
                _clazz = DummyDocument.class;
            }
        }
        documentClass = _clazz;

        String version = documentElement.getAttributeValue("version");
        // Example: a stored "1.3-10" against the current "1.3-11" sets updateVersion. The fields
        // are then rebuilt from the plugin document, and the result is saved at once or once a
        // database is set. A missing version attribute also sets it; future-version and dummy
        // documents never do.
        boolean updateVersion = !(version != null && (version.equals(documentVersion()) || isDocumentFromFutureVersionOrFromUnavailablePlugin()));

        String revisionNumberText = documentElement.getAttributeValue("revisionNumber");
        if(revisionNumberText != null) {
            try {
                // An unparsable revision is printed and the previous value kept.
                this.revisionNumber = Integer.parseInt(revisionNumberText);
            } catch(NumberFormatException ex) {
                ex.printStackTrace();
            }
            
        }

        Element notesElement = documentElement.getChild(KEY_NOTES);
        // When the notes fail to load, the previous notes stay and the user sees an error.
        try {
            notes = XmlSerializationHelper.elementToList(notesElement, Note.class);
            if(notes.isEmpty()) {
                notes = Collections.emptyList();
            }
        } catch(XMLSerializationException ex) {
            ex.printStackTrace();
            ErrorUtilities.displayExceptionMessage("failed to load notes", ex);
        }

        Element hiddenElement = documentElement.getChild(KEY_HIDDEN_FIELDS);
        if(hiddenElement != null) {

            DocumentSerializer.fieldsFromElement(hiddenElement, (List)hiddenFields, (Map)hiddenFieldValues);
            // notes stored under the old annotations key are moved into the notes list
            Object value = hiddenFieldValues.get(KEY_ANNOTATIONS_OLD);
            if(value != null) {
                notes = (List<Note>)value;
                if(notes.isEmpty()) {
                    notes = Collections.emptyList();
                }
                hiddenFieldValues.remove(KEY_ANNOTATIONS_OLD);
            }
        }

        Element fieldsElement = documentElement.getChild("fields");
        if(fieldsElement != null) {
            DocumentSerializer.fieldsFromElement(fieldsElement, null, (Map)fieldValues);
            if(documentClass != null) {
                // Name and created are held in the hidden fields, so copies in the plugin-derived
                // values are dropped.
                fieldValues.remove("name");
                fieldValues.remove("created");
            }
        }

        Element interfacesEelement = documentElement.getChild("displayableFields");
        if(interfacesEelement != null) {
            this.displayableFields = DocumentSerializer.fieldDefinitionsFromElement(interfacesEelement);
            if(documentClass != null) {
                //the name and created fields are held by the annotated document itself
                List<Field> toRemove = new ArrayList<Field>();
                for(Field f : this.displayableFields) {
                    String code = f.getCode();
                    if(code.equals("name") || code.equals("created")) {
                        toRemove.add(f);
                        break;
                    }
                }
                this.displayableFields.removeAll(toRemove);
            }
        }

        // Generated summaries get their default field definitions from the original class rather
        // than from GeneratedSummaryDocument.
        if(documentClass.equals(GeneratedSummaryDocument.class)) {
            this.displayableFields = new ArrayList(DisplayableFieldsManager.addDisplayableFields(getInnerrmostClass(), displayableFields));
        } else {
            this.displayableFields = new ArrayList(DisplayableFieldsManager.addDisplayableFields(documentClass, displayableFields));
        }

        // When an in-memory AbstractPluginDocument is held, as for generated summaries, the loaded
        // values are pushed into it so it matches the stored fields.
        if(internalDocument instanceof AbstractPluginDocument) {
            AbstractPluginDocument myDoc = (AbstractPluginDocument) internalDocument;
            for (String fieldCode : fieldValues.keySet()) {
                myDoc.setFieldValue(fieldCode, fieldValues.get(fieldCode));
            }
        }

        if(getURN() == null) {
            documentError("after loading document, cached URN is null");
        }

        // The rebuild runs before the URN is replaced below, because it reads the stored URN and
        // registers nothing new.
        if(updateVersion) {
            //the stored version differs, so regenerate the cached fields from the internal document
            rebuildFieldCacheFromPluginDocument();
        }
        
        // When the stored URN ends in ".summary" and the requested one does not, a summary URN is
        // made from the stored one instead, with ".summary" appended until no loaded document uses
        // it. For example, "X.summary" becomes "X.summary.summary" when that is free.
        if(fixedURN != null) {
            if (getURNAsText().endsWith(".summary")) {
                if (!(fixedURN.toString().endsWith(".summary"))) {
                    fixedURN = toSummaryURN(getURN());
                    while (DocumentUtilities.getDocumentByURN(fixedURN) != null) {
                        fixedURN = toSummaryURN(fixedURN);
                    }
                }
            }
            setURN(fixedURN);
            // The source element is cloned before its URN text is rewritten, so the caller's
            // element is left as it was while the clone saved later carries the new URN.
            if (isDocumentFromFutureVersionOrFromUnavailablePlugin()) {
                // we need to make sure we have the correct URN so that we
                // can correctly write the data to the database (otherwise
                // we're saving the wrong URN)
                this.sourceAnnotatedDocumentElement = (Element)this.sourceAnnotatedDocumentElement.clone();
                assignNewUrnAndGetOriginalUrn(this.sourceAnnotatedDocumentElement, fixedURN);
            }
        } else {
            // Without a requested URN, the wrapper is registered under its stored URN.
            InMemoryDocuments.addDocumentByURN(this);
        }

        if(updateVersion) {
            if(location != null) {
                saveToPersistentStorage(false);
            } else {
                // With no database yet, the save waits until setDatabase gives this wrapper a
                // writable database.
                saveAnnotatedDocumentOnlyWhenDatabaseIsSet = true;
            }
        }
    }

    /**
     * Looks up hiddenFields then cache_urn, and returns null without changes when either is
     * missing. A malformed original is printed and gives null even though the text has already
     * been replaced.
     */
    public static URN assignNewUrnAndGetOriginalUrn(Element sourceAnnotatedDocument, URN newUrn) {
        // first update the stored fields so that when saved,
        // the original URN does not change
        Element e2 = sourceAnnotatedDocument.getChild(KEY_HIDDEN_FIELDS);
        if (e2 == null)
            return null;
        e2 = e2.getChild(KEY_CACHE_URN);
        if (e2 == null)
            return null;
        String originalURNString = e2.getText();
        e2.setText(newUrn.toString());
        try {
            return new URN(originalURNString);
        } catch (MalformedURNException e4) {
            e4.printStackTrace();
        }
        return null;
    }

    private boolean saveAnnotatedDocumentOnlyWhenDatabaseIsSet = false;


    /**
     * Loads the plugin document and rebuilds the cached field values of this annotated document from it.
     */
    public void rebuildFieldCacheFromPluginDocument() {
        PluginDocument temporaryDocument = getRealInternalDocument();
        if(temporaryDocument != null) {
            initFromPluginDocument(temporaryDocument, true, false);
        } else  {
            Logs.warning("failed to load OriginalDocument for " + getURNAsText() + " when updating version");
        }
        this.internalDocument = null;
        this.internalDocumentElement = null;
    }

    private WeakReference<Element> internalDocumentElementCache = null;

    /**
     * A load failure is shown to the user, and the caller gets null instead of an exception.
     */
    private Element getInternalDocumentElement() {
        try {
            return getInternalDocumentElement(ProgressListener.EMPTY);
        } catch (DocumentLoadException e) {
            displayRepositoryExceptionDialog(e);
            return null;
        }
    }

    /**
     * Load failures while the database is shutting down are only logged, so closing the
     * application does not produce error dialogs.
     */
    private void displayRepositoryExceptionDialog(final DocumentLoadException e) {
        if(location != null && location.hasShutdownOrStartedShuttingDown()) {
            Logs.warning("Ignoring failure to load document " + getName() + " because database is shutting down");
        } else {
            ErrorUtilities.displayExceptionMessage("Failed to load document contents of " + getName(), e);
        }
    }

    /**
     * Provider-backed wrappers return the stored element as loaded; other wrappers serialise their
     * current instance.
     */
    public Element getInternalDocumentSourceElement() throws DocumentLoadException {
        if(pluginDocumentElementProvider != null) {
            return getInternalDocumentElement(ProgressListener.EMPTY);
        } else {
            PluginDocument doc = getInternalDocument(ProgressListener.EMPTY);
            if(doc == null) {
                throw new DocumentLoadException("Can't load document");
            } else {
                return doc.toXML();
            }
        }
    }

    public Element getAnnotatedDocumentSourceElement() {
        if(sourceAnnotatedDocumentElement != null) {
            return sourceAnnotatedDocumentElement;
        }
        return toXMLExcludingInternalPluginDocument();
    }

    /**
     * Looks in the temporary element, the held element, the weak cache and then the provider. Free
     * memory of twice the size in MB plus 20 is needed. For example, a size of 3,000,000 bytes is
     * about 2.86 MB, rounded up to 3, so 6 is required and the check is against 26 MB. After the
     * fetch at least 20 MB must still be free. Loads slower than one second are logged, and the
     * result is cached weakly.
     */
    private Element getInternalDocumentElement(ProgressListener progressListener) throws DocumentLoadException {
        if(temporaryInternalElement != null) {
            return temporaryInternalElement;
        }
        if(internalDocumentElement != null) {
            return internalDocumentElement;
        } else {
            if(internalDocumentElementCache != null) {
                Element element = internalDocumentElementCache.get();
                if(element != null) {
                    return element;
                }
            }
            if(pluginDocumentElementProvider == null) {
                throw new RuntimeException("Element provider should not be null!");
            }
            long documentSizeInMB = (long)Math.ceil((double)getSize() / (1024 * 1024));
            
            long requiredMemory = 2*documentSizeInMB;
            if(requiredMemory > 10) {
                Logs.temp("We require at least " + requiredMemory + " MB to load document " + getName() + " into memory.");
            }
            if(SystemUtilities.isAvailableMemoryLessThan(requiredMemory + 20)) {
                throw new DocumentLoadException("Insufficient free memory to load document. Required memory = " + (requiredMemory) + " MB. " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION);
            }

            long start = System.currentTimeMillis();
            Element result;
            try {
                result = pluginDocumentElementProvider.getElement(progressListener);
            } catch (IOException e) {
                throw new DocumentLoadException(e);
            }
            if(SystemUtilities.isAvailableMemoryLessThan(20)) {
                result = null;
                throw new DocumentLoadException("out of memory");
            }

            if (TEST_LOAD_FAILURE && Math.random() < TEST_LOAD_FAILURE_PROBABILITY)
                throw new DocumentLoadException("test failure");

            long end = System.currentTimeMillis();
            long took = (end - start);
            if(took > 1000) {
                Logs.info("Took " + took + " milliseconds to load original document");
            }
            internalDocumentElementCache = new WeakReference<Element>(result);
            return result;
        }
    }

    /**
     * The override name wins, then the name from the plugin document. A non-local URN falls back
     * to its element part; a local URN gives null.
     */
    @Override
    public String getName() {
        String name = (String)getHiddenFieldValue(OVERRIDE_PREFIX + DocumentField.NAME_FIELD.getCode());
        if(name != null) {
            return name;
        }
        name = (String)getHiddenFieldValue(DocumentField.NAME_FIELD.getCode());
        if(name != null) {
            return name;
        }
        URN urn = getURN();
        if(!LocalURN.isLocal(urn)) {
            return urn.element;
        } else {
            return null;
        }
    }

    /**
     * Goes through getExtendedFieldValue, so an override description is returned before the one
     * copied from the plugin document.
     */
    public String getDescription() {
		return (String)getFieldValue(DocumentField.DESCRIPTION_FIELD);
    }

    @Override
    public boolean isMarkedForDeletion() {
        return isMarkedForDeletion > 0;
    }

    /**
     * Fires with annotationsChanged false, so listeners are told but nothing is saved and the
     * revision stays the same.
     */
    @Override
    public void setMarkedForDeletion(boolean marked) {
        isMarkedForDeletion = isMarkedForDeletion + (marked ? 1 : -1);
        fireDocumentChanged(false, false, false);
    }

    /**
     * Fields whose asDocumentField returns null are left out, so the result can be shorter than
     * the stored list.
     */
    public List<DocumentField> getDisplayableFields() {
        List<DocumentField> interfaces;
        synchronized (fieldLock) {
            interfaces = new ArrayList<DocumentField>(displayableFields.size());
            for(Field field : displayableFields) {
                DocumentField i = field.asDocumentField();
                if(i != null) {
                    interfaces.add(i);
                }
            }
        }
        return interfaces;
    }

    private List<Field> getDisplayableFieldsCopy() {
        synchronized (fieldLock) {
            return new ArrayList<Field>(displayableFields);
        }
    }

    public int compareTo(Object o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        return getExtendedFieldValue(fieldCode);
    }

	@Override
	public Object getFieldValue(DocumentField field) {
		return getExtendedFieldValue(field.getCode());
	}

    /**
     * When a column may be added, the shared empty list is swapped for a mutable one first, so the
     * notes wrapper adds to the same list this wrapper holds.
     */
    @Override
    public AnnotatedPluginDocument.DocumentNotes getDocumentNotes(boolean addTableColumnIfNecessary) {
        if(addTableColumnIfNecessary && notes == (List)Collections.emptyList()) {
            notes = new ArrayList<Note>();
        }
        return new DocumentNotesImplementation(notes, addTableColumnIfNecessary, this);
    }

    @Override
    public Element toXML() {
        // The plugin element is cloned because a JDOM element can have only one parent, and the
        // original may be the held element or the cached one. If it cannot be loaded, the result
        // has no originalElement child.
        Element documentElement = toElement(false);
        Element originalElement = getInternalDocumentElement();
        if(originalElement != null) {
            originalElement = (Element)originalElement.clone();
            Element originalElementElement = new Element(ORIGINAL_ELEMENT_NAME);
            originalElementElement.addContent(originalElement);
            documentElement.addContent(originalElementElement);
        } else {
            Logs.warning("Can't load original document in toXML() - not including it (have already notified user, so should be okay)");
        }
        return documentElement;
    }

    /**
     * For internal API use only.  API implementers should use toXML();
     * @return toXMLExcludingInternalPluginDocument
     */
    public Element toXMLExcludingInternalPluginDocument() {
        return toElement();
    }


    /**
     * Appends ".summary" to the URN text.
     */
    private static URN toSummaryURN(URN constantURN) {
        try {
            return new URN(constantURN.toString() + ".summary");
        } catch(MalformedURNException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public AnnotatedDocumentImplementation toSummaryDocument() {
        URN constantURN = getURN();
        URN doc2URN = toSummaryURN(constantURN);

        String docClass = documentClassName;
        GeneratedSummaryDocument genDoc = new GeneratedSummaryDocument(docClass);
        Element e2 = toElement(true, GeneratedSummaryDocument.class.getName());
        try {
            return new AnnotatedDocumentImplementation(e2, genDoc, doc2URN);
        } catch(XMLSerializationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The originalElement child must hold exactly one element; anything else is treated as invalid
     * XML.
     */
    private static Element getOriginalDocumentElement(Element annotatedDocumentElement) throws XMLSerializationException {
        Element e2 = annotatedDocumentElement.getChild(ORIGINAL_ELEMENT_NAME);

        if(e2 == null) {
            throw new XMLSerializationException(ORIGINAL_ELEMENT_DOES_NOT_EXIST_MESSAGE);
        }
        List children = e2.getChildren();
        if(children.size() != 1) {
            throw new XMLSerializationException("original element should have exactly 1 child");
        }
        return (Element)children.get(0);
    }

    /**
     * used to create a new document
     * @param annotatedDocumentElement
     * @throws com.nordedex.geneious.publicapi.documents.XMLSerializationException
     */
    @Override
    public void fromXML(Element annotatedDocumentElement) throws XMLSerializationException {
        fromXML(annotatedDocumentElement, null);
    }

    public void fromXML(Element annotatedDocumentElement, URN originalURN) throws XMLSerializationException {
        // The internal element is set before fromElement, which may rebuild fields from it. It is
        // read again afterwards because that rebuild sets internalDocumentElement back to null.
        Element docElement = getOriginalDocumentElement(annotatedDocumentElement);
        this.internalDocumentElement = docElement;
        fromElement(annotatedDocumentElement, null, originalURN);
        this.internalDocumentElement = getOriginalDocumentElement(annotatedDocumentElement);
    }

    public static final String ORIGINAL_ELEMENT_NAME ="originalElement";

    public static final String ORIGINAL_ELEMENT_DOES_NOT_EXIST_MESSAGE = "original element does not exist";

    /**
     * Only a writable database counts as the local repository; a read-only service returns false.
     */
    @Override
    public boolean isInLocalRepository() {
        return location instanceof WritableDatabaseService;
    }

    private boolean hasEverBeenInLocalRepository = false;

    private DatabaseService location = null;

    /**
     * Setting a writable database also records that the document has been local and runs any save
     * that fromElement postponed.
     */
    public void setDatabase(DatabaseService databaseService) {
        location = databaseService;
        if(location instanceof WritableDatabaseService) {
            hasEverBeenInLocalRepository = true;
            if(saveAnnotatedDocumentOnlyWhenDatabaseIsSet) {
                saveAnnotatedDocumentOnlyWhenDatabaseIsSet = false;
                saveToPersistentStorage(false);
            }
        }
    }

    @Override
    public DatabaseService getDatabase() {
        return location;       
    }
    
    @Override
    public boolean hasEverBeenInLocalRepository() {
        return hasEverBeenInLocalRepository;
    }
    
    /**
     * Reads the DOCUMENT_SIZE field and gives 0 when it is missing or another type. In that case
     * the memory check in getInternalDocumentElement asks only for the 20 MB margin.
     */
    @Override
    public long getSize() {
        Object v = getFieldValue(DefaultDocumentFields.DOCUMENT_SIZE);
        return (v instanceof IntegerDisplayedAsBytes) ? ((IntegerDisplayedAsBytes)v).intValue() : 0;
    }

    //copy the data from the new plugin document into this annotated document. then save the result.
    // will cause this document to become a wrapper around the new plugin document
    public void saveDocument() {
        DelayDialog.executeTask("Saving ...", new Runnable() {
            public void run() {
                saveDocumentImplementation();
            }
        });

    }

    /**
     * Sets the modified date without an event, loads the current instance and serialises it. When
     * there is no held element, the new XML goes into temporaryInternalElement, so reads during
     * the rebuild see it instead of the provider's old XML. The XML is then parsed into a fresh
     * plain instance, and the fields are recomputed from it without serialising again. The event
     * that follows validates, bumps the revision and saves.
     */
    private void saveDocumentImplementation() {
        setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date(), false);
        PluginDocument newDoc = getDocumentOrNull();
        if(newDoc == null) {
            Dialogs.showMessageDialog("Document " + getName() + " wasn't saved because it couldn't be loaded.");
            return;
        }
        Element newDocXML = newDoc.toXML();
        if(newDocXML == null) {
            throw new IllegalStateException("Document class=" + newDoc.getClass() + " returned null from toXML()");    
        }
        if(internalDocumentElement == null) {

            temporaryInternalElement = newDocXML;
            internalDocumentElementCache = new WeakReference<Element>(temporaryInternalElement);
        } else {
            internalDocumentElement = newDocXML;
        }

        PluginDocument doc2 = null;
        try {
            doc2 = createInternalDocumentFromElement(newDocXML);
        } catch (XMLSerializationException ex) {
            ex.printStackTrace(); // Make sure there's a log-file entry for this

            // Display a message with the XML so the user can send it in
            ErrorUtilities.displayExceptionMessage(
                "Your document appears to be invalid.  Please email the details below to support@vendor.example and we will do our best to fix the problem"
                , ex
                , StringUtilities.formatElement(newDocXML)); 
        }

        if(doc2 != null) {
            initFromPluginDocument(doc2, false, false);
        }
        fireDocumentChanged(true, true, true);
        temporaryInternalElement = null;
    }

    /**
     * Only stamps the modified date; the resulting event does the saving.
     */
    @Override
    public void save() {
        setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date());
    }

    /**
     * Kept in memory only and never serialised, so these values are lost on reload.
     */
    private Map<String, Object> temporaryFields = new HashMap<String, Object>(0);

    public void setTemporaryFieldValue(String key, Object value) {
        temporaryFields.put(key, value);
    }

    public Object getTemporaryFieldValue(String key) {
        return temporaryFields.get(key);
    }

    /**
     * Requires a provider-backed wrapper. The given element is read as the annotated element with
     * the caches cleared, then listeners are told. annotationsChanged is false, so nothing is
     * saved.
     */
    public void documentChanged(Element internalDocument) {
        if(pluginDocumentElementProvider == null) {
            throw new IllegalStateException("documentChanged may only be called on documents previously created using DocumentUtilities.createAnnotatedPluginDocument(Element, ElementProvider, boolean)");
        }
        clearInternalDocumentCache();
        try {
            fromElement(internalDocument, pluginDocumentElementProvider, null);
        } catch(XMLSerializationException ex) {
            throw new RuntimeException(ex);
        }
        fireDocumentChanged(true, false, true);
    }

}
