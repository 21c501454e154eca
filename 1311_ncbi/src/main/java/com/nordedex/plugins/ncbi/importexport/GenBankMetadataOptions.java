/*
 * GenBankMetadataOptions builds the option that lets the user pick which document notes go into a
 * GenBank export, and it remembers those picks between exports in Java user preferences. The
 * candidate notes come either from every registered note type or from the notes found on the
 * documents being exported. getDefaultSelectedNotes decides the starting selection from the stored
 * include and exclude lists and a built-in block list. The nested FieldChooserOption shows the
 * candidates in an Include/Exclude panel and converts a selection to and from a comma-joined list
 * of note codes. Each call to getSelectedNotes also writes the current choice back to the two
 * preference lists, so the next dialog opens with it.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.components.FieldChooserPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JComponent;

public class GenBankMetadataOptions extends Options {

    /**
     * The candidate notes for this dialog; saveSelection treats any of them that are not selected
     * as excluded.
     */
    private final ArrayList<DocumentNote> documentNotes;
    final private FieldChooserOption fieldChooserOption;

    /**
     * Preference keys under this class's package node, holding comma-joined note codes.
     */
    private final String includeKey = "fieldsToIncludeInGenbankExport";
    private final String excludeKey = "fieldsToExcludeInGenbankExport";

    public GenBankMetadataOptions() {
        this(DocumentNoteUtilities.getAllNoteTypes().stream().map(DocumentNoteType::createDocumentNote).collect(Collectors.toCollection(ArrayList::new)));
    }

    /**
     * Candidates are limited to notes that actually occur on the given documents, with duplicate
     * codes removed by collectNotes.
     */
    public GenBankMetadataOptions(AnnotatedPluginDocument[] documents) {
        this(collectNotes(documents));
    }

    /**
     * Create option with a list of available fields
     */
    private GenBankMetadataOptions(ArrayList<DocumentNote> sections) {
        this.documentNotes = sections;
        // The defaults depend on documentNotes, so that field has to be set before this call.
        final ArrayList<DocumentNote> preSelectedDocumentNotes = getDefaultSelectedNotes();
        fieldChooserOption = new FieldChooserOption("fieldChooser", "", preSelectedDocumentNotes, documentNotes);
        addCustomOption(fieldChooserOption);
    }

    /**
     * Precedence is: a code in the stored include list is selected, otherwise a code in the stored
     * exclude list is left out, otherwise a code blocked by the built-in rules is left out, and
     * everything else is selected. For example, a code containing "vNTAUTHOR" starts unselected on
     * first use, but once the user has included it, the stored include list selects it on later
     * exports.
     */
    private ArrayList<DocumentNote> getDefaultSelectedNotes() {
        final List<String> preSelectedNoteIds = getIncludedCodes();
        final List<String> deselectedNoteIds = getExcludedCodes();
        final ArrayList<DocumentNote> preSelectedDocumentNotes = new ArrayList<>();

        final List<String> documentNotesToExclude = Arrays.asList(new String[]{"importedFrom", "COGSNote", "gcgHeader", "snapGeneNotes", "sequencingPrimer", "genbankSubmission", "primerInfo", "trimParams", "previousBinning", "Output", "chromatogramData"});
        final List<String> excludedPrefixes = Arrays.asList("CommandAndOutput", "OperatingConditions", "vNTOAUTHOR", "vNTAUTHOR", "_vnti_");

        for (final DocumentNote documentNote : documentNotes) {
            if (preSelectedNoteIds.contains(documentNote.getNoteTypeCode())) {
                preSelectedDocumentNotes.add(documentNote);
            } else if (deselectedNoteIds.contains(documentNote.getNoteTypeCode())) {
                //skip
            } else if (!excludedPrefixes.stream().noneMatch((prefix -> documentNote.getNoteTypeCode().contains(prefix))) || documentNotesToExclude.contains(documentNote.getNoteTypeCode()))  {
                //skip
            } else {
                preSelectedDocumentNotes.add(documentNote);
            }
        }
        return preSelectedDocumentNotes;

    }

    /**
     * The loaded document of a sequence list is skipped, so only notes on other documents are
     * offered; a document that is not loaded yet still goes on to addUniqueNotes.
     */
    private static ArrayList<DocumentNote> collectNotes(AnnotatedPluginDocument[] documents) {
        ArrayList<DocumentNote> result = new ArrayList<>();

        for (AnnotatedPluginDocument document : documents) {
            if(document.getDocumentOrNull() instanceof SequenceListDocument) continue;
            addUniqueNotes(document, result);
        }
        return result;
    }

    private static void addUniqueNotes(AnnotatedPluginDocument document, ArrayList<DocumentNote> result) {
        if (document == null) return;

        List<DocumentNote> notes = document.getDocumentNotes(false).getAllNotes();
        // The known codes are gathered once per document, so a code already collected from an
        // earlier document is skipped, and the note that arrived first is the one kept.
        Set<String> existingCodes = result.stream().map(DocumentNote::getNoteTypeCode).collect(Collectors.toSet());
        for (DocumentNote note : notes) {
            if (!existingCodes.contains(note.getNoteTypeCode())) {
                result.add(note);
            }
        }
    }

    public boolean hasNotes() {
        return documentNotes.size() > 0;
    }

    /**
     * The value is the list of selected notes. Its string form is the codes joined by commas,
     * which parseNotes maps back through noteByCode.
     */
    private static class FieldChooserOption extends Option<List<DocumentNote>, FieldChooserPanel<DocumentNote>> {

        private final Map<String, DocumentNote> noteByCode;
        private final List<DocumentNote> preSelectedNotes;
        private FieldChooserPanel<DocumentNote> chooserPanel = null;

        public FieldChooserOption(String name, String label, List<DocumentNote> preSelectedFields, List<DocumentNote> metaDataSections) {
            super(name, label, preSelectedFields);
            // Collectors.toMap throws IllegalStateException if two candidates share a code.
            noteByCode = metaDataSections.stream().collect(Collectors.toMap(DocumentNote::getNoteTypeCode, Function.identity()));
            preSelectedNotes = preSelectedFields;
        }

        /**
         * Codes that are not among the candidates are dropped without error; with candidates a and
         * b, the string "a,zz,b" parses to [a, b].
         */
        public List<DocumentNote> parseNotes(String str){
            List<DocumentNote> parsedNotes = new ArrayList<>();
            String[] fields = str.split(",");
            for(String field : fields){
                DocumentNote documentField = noteByCode.get(field);
                if(documentField != null){
                    parsedNotes.add(documentField);
                }
            }
            return parsedNotes;
        }

        public String joinNoteCodes(List<DocumentNote> list){
            return list.stream().map(DocumentNote::getNoteTypeCode).collect(Collectors.joining(","));
        }

        /**
         * Until createPanel has run there is no panel, so the stored option value is used.
         */
        private List<DocumentNote> getCurrentSelection() {
            return chooserPanel == null ? getValue() : new ArrayList<>(chooserPanel.getSelectedFields());
        }

        protected void updatePanelSelection(FieldChooserPanel<DocumentNote> panel, List<DocumentNote> selectedFields) {
            // This is a reference comparison: the panel is only updated when the given list is a
            // different object from the one the panel returns.
            if(panel.getSelectedFields() != selectedFields){
                panel.setSelectedFields(selectedFields);
            }
        }

        protected FieldChooserPanel<DocumentNote> createPanel() {
            // The available list follows the map's iteration order rather than the order of the
            // input list.
            chooserPanel = new FieldChooserPanel<DocumentNote>(new ArrayList<>(noteByCode.values()), preSelectedNotes, false) {
                @Override
                protected String getSelectedLabel() {
                    return "Include";
                }

                @Override
                protected String getAvailableLabel() {
                    return "Exclude";
                }
            };
            chooserPanel.setPreferredSize(new Dimension(400, 100));
            // Each change in the panel is copied into the option value, and getSelectedNotes reads
            // that value.
            chooserPanel.addSelectionChangedListener(() ->  {
                setValue(getCurrentSelection());});
            return chooserPanel;
        }

        @Override
        protected JComponent createComponent() {
            return createPanel();
        }

        @Override
        protected void setValueOnComponent(JComponent component, Object value) {
            updatePanelSelection((FieldChooserPanel<DocumentNote>) component, (List<DocumentNote>) value);
        }

        @Override
        public String getValueAsString(Object value) {
            return joinNoteCodes((List<DocumentNote>) value);
        }

        @Override
        public Object getValueFromString(String value){
            return parseNotes(value);
        }

    }

    /**
     * Calling this has a side effect: the selection is saved to preferences every time.
     */
    public List<DocumentNote> getSelectedNotes() {
        final List<DocumentNote> selectedNotes = fieldChooserOption.getValue();
        saveSelection(selectedNotes);
        return selectedNotes;
    }

    /**
     * The stored lists are merged, not replaced, so codes of notes not offered in this dialog keep
     * their earlier state. For example, with include [x], exclude [y], candidates x and y, and y
     * selected, the include list becomes [y] and the exclude list becomes [x].
     */
    private void saveSelection(List<DocumentNote> selectedNotes){
        //append selected/unselected options to relevant preferences
        final ArrayList<String> includeNoteCodes = getIncludedCodes();
        final ArrayList<String> excludeNoteCodes = getExcludedCodes();
        final ArrayList<DocumentNote> notesToExclude = new ArrayList<>(documentNotes);
        // This relies on DocumentNote equality to leave out the selected notes.
        notesToExclude.removeAll(selectedNotes);
        for(final DocumentNote selectedNote : selectedNotes){
            if (!includeNoteCodes.contains(selectedNote.getNoteTypeCode())) {
                includeNoteCodes.add(selectedNote.getNoteTypeCode());
            }
            excludeNoteCodes.remove(selectedNote.getNoteTypeCode());
        }
        for(final DocumentNote note : notesToExclude){
            includeNoteCodes.remove(note.getNoteTypeCode());
            if(!excludeNoteCodes.contains(note.getNoteTypeCode())){
                excludeNoteCodes.add(note.getNoteTypeCode());
            }
        }

        final Preferences options = Preferences.userNodeForPackage(getClass());
        options.put(includeKey, String.join(",", includeNoteCodes));
        options.put(excludeKey, String.join(",", excludeNoteCodes));

    }

    private ArrayList<String> getIncludedCodes(){
        return loadCodes(includeKey);
    }

    private ArrayList<String> getExcludedCodes(){
        return loadCodes(excludeKey);
    }
    /**
     * A code list is read fresh from preferences on each call, and the returned list is a
     * modifiable copy that callers may change.
     */
    private ArrayList<String> loadCodes(String key){
        final Preferences options = Preferences.userNodeForPackage(getClass());
        final String codesString = options.get(key, "");
        final ArrayList<String> documentNoteCodes = new ArrayList<>(Arrays.asList(codesString.split(",")));
        return documentNoteCodes;
    }
}
