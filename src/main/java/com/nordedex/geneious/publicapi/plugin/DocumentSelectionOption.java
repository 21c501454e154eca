/*
 * Provides a plugin option whose value is either a list of chosen documents or a writable database
 * folder, together with the Swing panel used to pick that value. Each constructor stores its
 * settings and then calls initChoosers. That method builds either a single-document or a
 * multi-document chooser over the search cache for the option's document type, and registers a
 * listener that copies the chooser's value back into the option. Values are converted to and from
 * strings as a folder ID or as "|"-joined URNs. toXML and the private XML constructor round-trip
 * the type, the flags, the extra documents and the fields.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Options.Option parameterised by the selection value and the JPanel chooser. Both the value and
 * the component come from the same chooser instance.
 */
public final class DocumentSelectionOption extends Options.Option<DocumentSelectionOption.FolderOrDocuments, JPanel> {
    /**
     * Extra columns shown beside the name in the search dialog; null when there are none, and
     * toXML then omits the Fields element.
     */
    private List<DocumentField> fields;
    private boolean allowMultipleSelection;
    /**
     * Copied into the chooser by initChoosers and by setAllDocumentsUsedWhenNothingSelected, and
     * written to XML by toXML.
     */
    private boolean allDocumentsUsedWhenNothingSelected = false;
    /**
     * Documents offered alongside the search cache. generateValidValue appends selected documents
     * that the cache lacks, and the chooser shares this same list instance.
     */
    private List<AnnotatedPluginDocument> extraDocuments;
    /**
     * Created once by initChoosers and returned by every createComponent call.
     */
    private DocumentChooser chooser;
    /**
     * Cache for documentType. It feeds the chooser's dialog and is used by getDocuments to resolve
     * a folder value into documents.
     */
    private DocumentSearchCache searchCache;

    private DocumentType documentType;

    /**
     * Used to represent the value of {@link DocumentSelectionOption}s.  A selection of documents is represented by a non-null List of AnnotatedPluginDocuments, and  a folder selection is
     * represented by a non-null {@link WritableDatabaseService}
     */
    public static class FolderOrDocuments {

        /**
         * Exactly one of folder and documents is non-null: each constructor sets one and leaves
         * the other null, and EMPTY is an empty document list.
         */
        private final WritableDatabaseService folder;
        private final List<AnnotatedPluginDocument> documents;

        /**
         * Shared empty document selection: getFolder returns null and getDocuments returns an
         * empty list.
         */
        @SuppressWarnings({"ConstantConditions"})
        public static final FolderOrDocuments EMPTY = new FolderOrDocuments(Collections.<AnnotatedPluginDocument>emptyList());
                
        public FolderOrDocuments(WritableDatabaseService folder) {
            if(folder == null) {
                throw new IllegalArgumentException("folder cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = folder;
            this.documents = null;
        }

        public FolderOrDocuments(List<AnnotatedPluginDocument> documents) {
            if(documents == null) {
                throw new IllegalArgumentException("documents cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = null;
            // Copies the caller's list, so later changes to it do not alter this value or its
            // equality.
            this.documents = new ArrayList<AnnotatedPluginDocument>(documents);
        }

        public FolderOrDocuments(AnnotatedPluginDocument document){
            if(document == null) {
                throw new IllegalArgumentException("document cannot be null, use FolderOrDocument.EMPTY for an empty selection");
            }
            this.folder = null;
            this.documents = Collections.singletonList(document);
        }

        /**
         * @return null if this is an empty selection or a selection of documents.
         */
        public WritableDatabaseService getFolder() {
            return folder;
        }

        /**
         * @return null if the selection is a folder.
         */
        public List<AnnotatedPluginDocument> getDocuments() {
            // Hands out a copy so callers cannot change the held selection.
            return documents == null ? null : new ArrayList<AnnotatedPluginDocument>(documents);
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            FolderOrDocuments that = (FolderOrDocuments) o;

            //noinspection RedundantIfStatement
            if(documents != null ? !documents.equals(that.documents) : that.documents != null) return false;
            // Folders compare by unique ID rather than by object identity; hashCode below uses the
            // same ID so the two stay consistent.
            String thisFolderID = folder != null ? folder.getUniqueID() : null;
            String thatFolderID = that.folder != null ? that.folder.getUniqueID() : null;
            if(thisFolderID != null ? !thisFolderID.equals(thatFolderID) : thatFolderID != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = folder != null ? folder.getUniqueID().hashCode() : 0;
            result = 31 * result + (documents != null ? documents.hashCode() : 0);
            return result;
        }
    }

    /**
     * Rebuilds an option from the elements written by toXML. The document type's icon is always
     * taken from OLIGO_DOC_TYPE, whatever class is named.
     */
    private DocumentSelectionOption(Element e) throws XMLSerializationException {
        super(e);
        Element documentTypeElement = e.getChild("DocumentType");
        try {
            // Class.forName resolves the class name stored by toXML; a ClassNotFoundException is
            // rethrown as an XMLSerializationException naming the class.
            this.documentType = new DocumentType(documentTypeElement.getChildText("Description"), Class.forName(documentTypeElement.getChildText("Class")), DocumentType.OLIGO_DOC_TYPE.documentIcon);
        } catch (ClassNotFoundException e1) {
            throw new XMLSerializationException("Class not found: " + documentTypeElement.getChildText("Class"));
        }
        // Boolean.parseBoolean yields false for a missing element, because getChildText then
        // returns null.
        this.allowMultipleSelection = Boolean.parseBoolean(e.getChildText("allowMultipleSelection"));
        this.allDocumentsUsedWhenNothingSelected = Boolean.parseBoolean(e.getChildText("allDocumentsUsedWhenNothingSelected"));
        this.extraDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<Element> pluginDocElements = e.getChildren("Document");
        for(Element pluginDoc : pluginDocElements){
            // Each Document child is deserialised and wrapped in a new annotated document before
            // it is added to the extra list.
            PluginDocument document = XMLSerializer.classFromXML(pluginDoc, PluginDocument.class);
            extraDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(document));
        }
        Element fieldsElement = e.getChild("Fields");
        // Without a Fields element, fields stays null, matching what toXML omits.
        if(fieldsElement != null) {
            fields = new ArrayList<DocumentField>();
            for(Element fieldElement : (List<Element>) fieldsElement.getChildren("Field")) {
                fields.add(XMLSerializer.classFromXML(fieldElement, DocumentField.class));
            }
        }

        // initChoosers must run before generateValidValue, which reads searchCache and chooser.
        // The returned value is discarded; the call is made for its side effect on extraDocuments
        // and the chooser.
        initChoosers();
        generateValidValue(getValue());
    }

    @Override
    protected FolderOrDocuments generateValidValue(FolderOrDocuments currentValue) {
        // List.equals is true for any empty list, so an immutable empty list is also replaced by a
        // fresh ArrayList before add is called below.
        if (extraDocuments == null || extraDocuments.equals(Collections.EMPTY_LIST)) {
            this.extraDocuments = new ArrayList<AnnotatedPluginDocument>();
        }
        // Folder values add nothing, and currentValue must be non-null because its documents field
        // is read directly.
        if (currentValue.documents != null) {
            for (AnnotatedPluginDocument doc : currentValue.documents) {
                // Example: with document D selected, if D is in neither the cache nor
                // extraDocuments it is appended once; a later call finds it and adds nothing.
                if (!searchCache.getDocuments().contains(doc) && !extraDocuments.contains(doc)) {
                    extraDocuments.add(doc);
                }
            }
        }
        // Gives the chooser the current list so its next dialog offers these documents.
        chooser.setAdditionalDocuments(extraDocuments);
        return currentValue;
    }

    /**
     * Create a new DocumentSelectionOption.
     *
     * @param name The name of this option.
     * @param label The label for this option.
     * @param defaultValue The default value for this option.
     * @param documentType the type of documents.
     * @param fields Any {@link com.nordedex.geneious.publicapi.documents.DocumentField}s that should be shown to
     * the user in addition to the name when selecting an input document of that type.
     * @param allowMultipleSelection whether or not the user is allowed to select more than one document.
     * @param extraDocuments Any {@link AnnotatedPluginDocument}s that should be shown in the document selector in addition
     * to the documents in the search cache.
     */
    DocumentSelectionOption(String name, String label, FolderOrDocuments defaultValue, DocumentType documentType, List<DocumentField> fields, boolean allowMultipleSelection, List<AnnotatedPluginDocument> extraDocuments) {
        // extraDocuments is stored as given and may be null; generateValidValue later swaps a null
        // or empty list for an ArrayList.
        super(name, label, defaultValue);
        this.fields = fields;
        this.allowMultipleSelection = allowMultipleSelection;
        this.extraDocuments = extraDocuments;
        this.documentType = documentType;
        initChoosers();
    }

    /**
     * Marks a {@link PluginDocument} offered as a choice (for example a stand-in for "the selected documents")
     * that must not be stored in preferences: while the value holds such a document the option is neither
     * written to nor restored from preferences.
     */
    public interface DoNotRememberInPreferences {
    }

    /**
     * A selected document whose underlying PluginDocument implements DoNotRememberInPreferences
     * turns preference restoring off. A document with no loaded PluginDocument fails the
     * instanceof test and does not block restoring.
     */
    @Override
    public boolean isRestorePreferenceApplies() {
        FolderOrDocuments value = getValue();
        if (value != null && value.documents != null) {
            for (AnnotatedPluginDocument document : value.documents) {
                if (document.getDocumentOrNull() instanceof DoNotRememberInPreferences) {
                    return false;
                }
            }
        }
        return super.isRestorePreferenceApplies();
    }

    /** Whether "nothing selected" is an acceptable value; true unless set otherwise. */
    private boolean canChooseNone = true;

    /**
     * Create a DocumentSelectionOption offering documents of several types.
     *
     * @param documentTypes the types of documents offered; the chooser searches the first, and documents of the
     *                      others already known to the application are offered in addition
     * @param filter        further limits the documents offered; null for no limit
     * @param typesDescription what the documents are called in the chooser (e.g. "Nucleotide Sequences"); null for
     *                      the first type's name
     */
    DocumentSelectionOption(String name, String label, FolderOrDocuments defaultValue, java.util.Collection<DocumentType> documentTypes, DocumentFilter filter,
                            String typesDescription, List<DocumentField> fields, boolean allowMultipleSelection, List<AnnotatedPluginDocument> extraDocuments) {
        // documentTypes must hold at least one type, since get(0) on an empty list throws
        // IndexOutOfBoundsException. extraDocuments must be non-null here because it is copied.
        super(name, label, defaultValue);
        this.fields = fields;
        this.allowMultipleSelection = allowMultipleSelection;
        List<DocumentType> types = new ArrayList<DocumentType>(documentTypes);
        DocumentType first = types.get(0);
        // The description replaces only the name; the class and icon still come from the first
        // type.
        this.documentType = typesDescription == null ? first : new DocumentType(typesDescription, first.classOfDocument, first.documentIcon);
        List<AnnotatedPluginDocument> offered = new ArrayList<AnnotatedPluginDocument>(extraDocuments);
        // Only types after the first contribute, and the filter screens only these documents, not
        // extraDocuments. Example: for types [A, B, C], the chooser searches A's cache, while the
        // documents currently in B's and C's caches that pass the filter are added once each.
        for (DocumentType type : types.subList(1, types.size())) {
            List<AnnotatedPluginDocument> known = DocumentSearchCache.getDocumentSearchCacheFor(type).getDocuments();
            for (AnnotatedPluginDocument document : known) {
                if ((filter == null || filter.accepts(document)) && !offered.contains(document)) {
                    offered.add(document);
                }
            }
        }
        // The added documents are captured now, so documents that reach the B and C caches later
        // are not offered.
        this.extraDocuments = offered;
        initChoosers();
    }

    /**
     * @param canChooseNone false if a document (or folder) must stay selected; read by the options holding this one
     */
    public void setCanChooseNone(boolean canChooseNone) {
        // Only stores the flag; nothing in this class consults it.
        this.canChooseNone = canChooseNone;
    }

    public boolean canChooseNone() {
        return canChooseNone;
    }

    private void initChoosers() {
        // The cache is looked up from documentType, which the constructors set before calling this
        // method.
        searchCache = DocumentSearchCache.getDocumentSearchCacheFor(documentType);
        if(allowMultipleSelection) {
            chooser = new MultiDocumentChooser(getValue(), extraDocuments, fields, searchCache);
        }
        else {
            // A single chooser holds at most one document: the first of the current value, or null
            // when there is no value or it is empty.
            AnnotatedPluginDocument defaultValue = getValue() == null ? null : getValue().documents.size() == 0 ? null : getValue().documents.get(0);
            chooser = new SingleDocumentChooser(defaultValue, extraDocuments, fields, searchCache);
        }

        // The listener fires only when the user confirms a dialog selection, pushing the chooser's
        // value into the option.
        chooser.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                //noinspection unchecked
                setValue(chooser.getValue());
            }
        });

        // A newly built chooser starts with the flag false, so the stored setting is applied here.
        chooser.setAllDocumentsUsedWhenNothingSelected(allDocumentsUsedWhenNothingSelected);
    }

    /**
     * Sets whether or not to use all documents in the search cache when no documents are explicitly selected.
     *
     * @param allDocumentsUsedWhenNothingSelected whether the documents are used in this case or not
     */
    public void setAllDocumentsUsedWhenNothingSelected(boolean allDocumentsUsedWhenNothingSelected) {
        this.allDocumentsUsedWhenNothingSelected = allDocumentsUsedWhenNothingSelected;
        // Both copies are updated: the field for toXML and the chooser for the dialog and the
        // placeholder text.
        chooser.setAllDocumentsUsedWhenNothingSelected(allDocumentsUsedWhenNothingSelected);
    }

    /**
     * The component is always the chooser returned by createComponent, so the cast holds.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    protected void handleSetEnabled(JPanel component, boolean value) {
        ((DocumentChooser)component).setEnabled(value);
    }

    @Override
    public String getValueAsString(FolderOrDocuments value) {
        // Folder values become "folder-" plus the service's unique ID. Document values become URNs
        // joined by "|", for example two documents give "urnA|urnB", and an empty list gives "".
        if(value.folder != null) {
            return "folder-" + value.folder.getUniqueID();
        }

        List<String> urns = new ArrayList<String>();
        for(AnnotatedPluginDocument document : value.documents) {
            urns.add(document.getURN().toString());
        }
        return StringUtilities.join("|", urns);
    }

    @Override
    public FolderOrDocuments getValueFromString(String valueString) {
        // The empty string from an empty document list maps back to EMPTY.
        if("".equals(valueString)) {
            return FolderOrDocuments.EMPTY;
        }
        if(valueString.startsWith("folder-")) {
            // The ID after the prefix is looked up as a service; a missing service or one that is
            // not a WritableDatabaseService yields EMPTY.
            GeneiousService service = PluginUtilities.getGeneiousService(valueString.substring("folder-".length()));
            if(service instanceof WritableDatabaseService) {
                return new FolderOrDocuments((WritableDatabaseService)service);
            }
            else {
                return FolderOrDocuments.EMPTY;
            }
        }
        else {
            try {
                // The bar is escaped because split takes a regular expression.
                String[] urnStrings = valueString.split("\\|");
                List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
                for(String urnString : urnStrings) {
                    URN urn = new URN(urnString);
                    AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.getDocumentByURN(urn);
                    // URNs that no longer resolve are dropped silently, so the result can be
                    // shorter than the stored list.
                    if(annotatedPluginDocument != null) {
                        documents.add(annotatedPluginDocument);
                    }
                }
                return new FolderOrDocuments(documents);
            } catch (MalformedURNException e) {
                // One malformed URN discards the whole selection.
                return FolderOrDocuments.EMPTY;
            }
        }
    }

    /**
     * Gets the documents corresponding to whatever has been selected for this option.
     *
     * @return the list of selected documents.
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        // A document selection is returned as the value's own list rather than a copy; a folder is
        // resolved against the search cache.
        if(getValue().documents != null) {
            return getValue().documents;
        }
        return DocumentSelectionOption.getDocumentsInService(getValue().folder, searchCache);
    }

    @SuppressWarnings("UseOfSystemOutOrSystemErr")
    private static List<AnnotatedPluginDocument> getDocumentsInService(final WritableDatabaseService service, DocumentSearchCache searchCache){
        // Only documents already in the search cache can be found. Each one is kept when its
        // database is the service itself or lies somewhere below it.
        List<AnnotatedPluginDocument> docsInService = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> docsInCache = searchCache.getDocuments();
        // Indexed loop over the cache snapshot, with its size read once.
        for(int i = 0, length = docsInCache.size(); i < length; i++){
            AnnotatedPluginDocument document = docsInCache.get(i);
            if(isInService(service, document.getDatabase())){
                docsInService.add(document);
            }
        }

        for(AnnotatedPluginDocument doc : docsInService){
            System.out.print(doc.getName()+", ");
        }
        System.out.println("");

        return docsInService;
    }

    /**
     * Walks up the parent chain by object identity, not by unique ID. Example: a document in
     * subfolder S of folder F gives S, which is not F, then F, which matches and returns true.
     * Reaching a null parent at the root returns false.
     */
    private static boolean isInService(final WritableDatabaseService parent, GeneiousService current) {
        if(current == null) {
            return false;
        }
        if(current == parent) {
            return true;
        }
        return isInService(parent, current.getParentService());
    }

    @Override
    @SuppressWarnings({"unchecked"})
    protected void setValueOnComponent(JPanel component, FolderOrDocuments value) {
        ((DocumentChooser)component).setValue(value);
    }

    /**
     * The same chooser instance is returned each time, so the listener added in initChoosers stays
     * attached.
     */
    @Override
    protected JPanel createComponent() {
        return chooser;
    }

    /**
     * Base for the two chooser panels. Each panel keeps its own value, fires its listeners after a
     * confirmed dialog choice, and in both subclasses setValue only redraws, so values set from
     * the option are not echoed back to it.
     */
    private static abstract class DocumentChooser extends JPanel {

        /**
         * Package-private and shared by reference with the option's list; setAdditionalDocuments
         * swaps the reference.
         */
        List<AnnotatedPluginDocument> extraDocuments;

        private List<SimpleListener> changeListeners = new ArrayList<SimpleListener>();
        protected boolean allDocumentsUsedWhenNothingSelected = false;

        protected DocumentChooser(List<AnnotatedPluginDocument> extraDocuments) {
            this.extraDocuments = extraDocuments;
        }

        public abstract FolderOrDocuments getValue();

        public abstract void setValue(FolderOrDocuments value);

        @Override
        public abstract void setEnabled(boolean enabled);

        /**
         * Listeners are notified in the order they were added.
         */
        protected final void fireChangeListeners() {
            for (SimpleListener listener : changeListeners) {
                listener.objectChanged();
            }
        }

        public final void addChangeListener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        public final void removeChangeListener(SimpleListener listener) {
            changeListeners.remove(listener);
        }

        public void setAllDocumentsUsedWhenNothingSelected(boolean allDocumentsUsedWhenNothingSelected) {
            this.allDocumentsUsedWhenNothingSelected = allDocumentsUsedWhenNothingSelected;
        }

        public void setAdditionalDocuments(List<AnnotatedPluginDocument> extraDocuments) {
            this.extraDocuments = extraDocuments;
        }
    }

    /**
     * Shows the selection as a short scrolling list with a Choose button. The value may be a
     * document list or a folder.
     */
    private static class MultiDocumentChooser extends DocumentChooser {

        private FolderOrDocuments value;
        private List<DocumentField> fieldsToDisplay;
        private final DocumentSearchCache searchCache;

        private JList documentListComponent;
        private JButton chooseButton;
        private JScrollPane scroller;

        private MultiDocumentChooser(FolderOrDocuments defaultValue, List<AnnotatedPluginDocument> additionalDocuments, List<DocumentField> fieldsToDisplay, final DocumentSearchCache searchCache) {
            super(additionalDocuments);
            value = defaultValue;
            this.fieldsToDisplay = fieldsToDisplay;
            this.searchCache = searchCache;
            setLayout(new BorderLayout());            
            setOpaque(false);
            documentListComponent = new JList();
            // The list is disabled so rows cannot be selected; the renderer re-enables each cell
            // so names are not drawn greyed out.
            documentListComponent.setEnabled(false);
            documentListComponent.setForeground(Color.black);
            documentListComponent.setCellRenderer(new DefaultListCellRenderer(){

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    c.setEnabled(true);
                    return c;
                }
            });

            scroller = new JScrollPane(documentListComponent);

            // Keeps the natural width but fixes the height at 60 pixels, so long selections
            // scroll.
            scroller.setPreferredSize(new Dimension(scroller.getPreferredSize().width, 60));

            add(scroller, BorderLayout.CENTER);

            chooseButton = new JButton("Choose...");
            chooseButton.setOpaque(false);
            chooseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog allows multiple selection and receives the all-documents flag. A
                    // null result means no change was confirmed, yet the list is redrawn either
                    // way.
                    FolderOrDocuments selection = PluginUtilities.displayDocumentSearchDialog(searchCache, extraDocuments, value, fieldsToDisplay, true, allDocumentsUsedWhenNothingSelected,  chooseButton);
                    if (selection != null) {
                        value = selection;
                        // Notify any document change listeners
                        fireChangeListeners();
                    }
                    updateDocumentListComponent();
                }
            });
            JPanel panel = new GPanel(new FlowLayout());
            panel.add(chooseButton);
            add(panel, BorderLayout.EAST);
        }

        @Override
        public void setEnabled(boolean value) {
            chooseButton.setEnabled(value);
            scroller.setEnabled(value);
        }

        @Override
        public FolderOrDocuments getValue() {
            return value;
        }

        @Override
        public void setValue(final FolderOrDocuments value) {
            this.value = value;
            // Redraws only; listeners are not fired.
            updateDocumentListComponent();
        }

        @SuppressWarnings("unchecked")
        public void updateDocumentListComponent() {
            Vector<String> documentNames = new Vector<String>();

            // Type names starting with "Oligo" are shortened, so the placeholder reads "All Oligos
            // in Database".
            String typeName = searchCache.getDocumentType().humanReadableName;
            if(typeName.startsWith("Oligo")) {
                typeName = "Oligo";
            }


            if(value.documents != null){
                // Three displays: an empty list with the flag set shows a grey placeholder, a
                // document list shows one name per row, and a folder shows "All <type>s in <folder
                // name>". An empty list without the flag shows nothing.
                if(value.documents.isEmpty() && allDocumentsUsedWhenNothingSelected) {
                    documentNames.add("<html><i><font color=\"gray\">All " + typeName + "s in Database</font></i></html>");
                } else {
                    for(AnnotatedPluginDocument document : value.documents) {
                        documentNames.add(document.getName());
                    }
                }
            }
            else{
                documentNames.add("<html><i><font color=\"gray\">All " + typeName + "s in " + value.folder.getFolderName() + "</font></i></html>");
            }
            documentListComponent.setListData(documentNames);
            // Marks the panel for layout again after the list contents change.
            invalidate();           
        }
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();

        Element dType = new Element("DocumentType");
        dType.addContent(new Element("Description").setText(documentType.humanReadableName));
        // The class is stored by its canonical name, which the XML constructor resolves with
        // Class.forName.
        dType.addContent(new Element("Class").setText(documentType.classOfDocument.getCanonicalName()));
        e.addContent(dType);

        e.addContent(new Element("allowMultipleSelection").setText(""+allowMultipleSelection));
        e.addContent(new Element("allDocumentsUsedWhenNothingSelected").setText(""+allDocumentsUsedWhenNothingSelected));
        if(extraDocuments != null){
            for(AnnotatedPluginDocument annotatedDoc : extraDocuments){
                PluginDocument pDoc = annotatedDoc.getDocumentOrNull();
                // Extra documents whose PluginDocument is not loaded are skipped, so they do not
                // return after a round trip.
                if(pDoc != null){
                    e.addContent(XMLSerializer.classToXML("Document", pDoc));
                }
            }
        }

        if(fields != null) {
            Element fieldsElement = new Element("Fields");
            for(DocumentField field : fields) {
                fieldsElement.addContent(XMLSerializer.classToXML("Field", field));
            }
            e.addContent(fieldsElement);
        }

        return e;
    }

    /**
     * Shows one document name in a fixed-width label beside a Choose button. The document is null
     * when nothing is chosen.
     */
    private static class SingleDocumentChooser extends DocumentChooser {

        private AnnotatedPluginDocument document;
        private List<DocumentField> fieldsToDisplay;
        private JLabel documentLabel;
        private JButton chooseButton;

        public SingleDocumentChooser(AnnotatedPluginDocument defaultValue, List<AnnotatedPluginDocument> additionalDocuments, List<DocumentField> fieldsToDisplay, final DocumentSearchCache searchCache) {
            super(additionalDocuments);

            document = defaultValue;
            this.fieldsToDisplay = fieldsToDisplay;
            setLayout(new BorderLayout());
            setOpaque(false);
            chooseButton = new JButton("Choose...");
            chooseButton.setOpaque(false);
            chooseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog opens with the current document preselected. Multiple selection
                    // and the all-documents flag are always off here.
                    FolderOrDocuments oldValue = document == null ? FolderOrDocuments.EMPTY : new FolderOrDocuments(document);
                    FolderOrDocuments selection = PluginUtilities.displayDocumentSearchDialog(searchCache, extraDocuments, oldValue, fieldsToDisplay, false, false, chooseButton);
                    if (selection != null) {
                        // A confirmed but empty selection leaves the current document in place,
                        // yet listeners still fire.
                        if (selection.documents.size() > 0) {
                            document = selection.documents.get(0);
                        }
                        fireChangeListeners();
                    }
                    documentLabel.setText(getDocumentName());
                }
            });
            add(chooseButton, BorderLayout.EAST);
            documentLabel = new JLabel(getDocumentName()) {
                @Override
                @SuppressWarnings({"SuspiciousNameCombination"})
                public Dimension getPreferredSize() {
                    //Fixed width so that long document names don't make the label grow.
                    return new Dimension(180, super.getPreferredSize().height);
                }
            };
            documentLabel.setOpaque(false);
            add(documentLabel, BorderLayout.CENTER);
        }

        @Override
        public void setEnabled(boolean enabled) {
            documentLabel.setEnabled(enabled);
            chooseButton.setEnabled(enabled);
        }

        private String getDocumentName() {
            // Shown as "None" when no document is held.
            return document == null ? "None" : document.getName();
        }

        @Override
        public FolderOrDocuments getValue() {
            if (document == null) {
                return FolderOrDocuments.EMPTY;
            }else{
                // Wraps the single document; the FolderOrDocuments constructor copies the list.
                return new FolderOrDocuments(Arrays.asList(document));
            }
        }

        @Override
        public void setValue(final FolderOrDocuments value) {
            // Folder values are rejected. An empty list clears the document, and for longer lists
            // only the first document is kept. Listeners are not fired.
            if(value.documents == null) {
                throw new IllegalArgumentException("Cannot set a folder value on a single document chooser");
            }
            if (value.documents.size() == 0) {
                document = null;
            } else {
                document = value.documents.get(0);
            }
            documentLabel.setText(getDocumentName());
        }
    }
}
