/*
 * Lets the user choose which document note types go into the Comments section of an exported
 * GenBank file, through a two-list chooser labelled Include and Exclude. The offered notes come
 * either from every registered note type or from the notes found on the given documents, with one
 * note kept per type code. The initial selection comes from include and exclude lists saved in
 * Java user preferences, plus a fixed set of note types left out by default. Reading the selection
 * through getSelectedNotes writes those lists back.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.components.FieldChooserPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

public class GenBankMetadataOptions extends Options {

    /**
     * Every note offered in the chooser; hasNotes and the preference update both work from this
     * list.
     */
    private final ArrayList<DocumentNote> sections;
    private final FieldChooserPanel<DocumentNote> fieldChooser;
    private final String includePreferenceKey = "fieldsToIncludeInGenbankExport";
    private final String excludePreferenceKey = "fieldsToExcludeInGenbankExport";

    public GenBankMetadataOptions(){
        // Offers one newly created note per registered note type, so the chooser is filled even
        // without documents.
        this(DocumentNoteUtilities.getAllNoteTypes().stream().map(DocumentNoteType::createDocumentNote).collect(Collectors.toCollection(ArrayList::new)));
    }

    public GenBankMetadataOptions(AnnotatedPluginDocument[] documents){
        this(collectNotes(documents));
    }

    private GenBankMetadataOptions(final ArrayList<DocumentNote> sections){
        this.sections = sections;

        // Computed once and reused when defaults are restored. A restore therefore brings back the
        // selection derived at construction, not one rebuilt from preferences saved since then.
        ArrayList<DocumentNote> defaultSelected = defaultSelectedNotes();

        fieldChooser = new FieldChooserPanel<DocumentNote>(this.sections, defaultSelected, false) {
            @Override
            protected String getSelectedLabel() {
                return "Include";
            }

            @Override
            protected String getAvailableLabel() {
                return "Exclude";
            }
        };

        fieldChooser.setPreferredSize(new Dimension(400, 100));
        addCustomComponent(fieldChooser);

        addDefaultsRestoredListener(() -> {
            fieldChooser.setSelectedFields(defaultSelected);
        });
    }

    /**
     * Decides each note in this order: a saved include wins, then a saved exclude. Otherwise the
     * note is left out if its code contains any listed substring or equals a listed code, and
     * every other note is included. Example: a code containing "CommandAndOutput" is included only
     * if the user included it before.
     */
    private ArrayList<DocumentNote> defaultSelectedNotes(){
        //We get the values of the keys from the user preferences
        //...to remember what the user previously decided to include/exclude
        //...and then we exclude other "Unfortunate" types
        List<String> userPreferencesIncludes = getIncludedCodes();
        List<String> userPreferencesExcludes = getExcludedCodes();

        ArrayList<DocumentNote> includedNotes = new ArrayList<>();

        List<String> unfortunateNoteTypes= Arrays.asList("importedFrom",
                "COGSNote",
                "gcgHeader",
                "snapGeneNotes",
                "sequencingPrimer",
                "genbankSubmission",
                "primerInfo",
                "trimParams",
                "previousBinning",
                "Output",
                "chromatogramData");

        List<String> unfortunateNoteTypeSubstrings = Arrays.asList("CommandAndOutput", "OperatingConditions", "vNTOAUTHOR", "vNTAUTHOR", "_vnti_");

        for(DocumentNote note : sections) {
            if(userPreferencesIncludes.contains(note.getNoteTypeCode())) {
                //User has opted to include this note in the past
                includedNotes.add(note);
                continue;
            }
            if(userPreferencesExcludes.contains(note.getNoteTypeCode())) {
                //User has opted to exclude this note in the past
                continue;
            }
            if(unfortunateNoteTypeSubstrings.stream().noneMatch((text) -> note.getNoteTypeCode().contains(text))) {
                //Note type codes containing any of the unfortunate substrings are not selected by default
                if(unfortunateNoteTypes.contains(note.getNoteTypeCode())) {
                    //The note type is one of the "unfortunate" types we dont want to select by default
                    continue;
                }
                includedNotes.add(note);
            }
        }
        return includedNotes;
    }

    private static ArrayList<DocumentNote> collectNotes(AnnotatedPluginDocument[] documents){
        ArrayList<DocumentNote> uniqueNotes = new ArrayList<>();

        for(AnnotatedPluginDocument docOfUnknownType : documents) {
            PluginDocument plugDoc = docOfUnknownType.getDocumentOrNull();
            // Sequence list documents are skipped. A document that fails to load gives null, which
            // is not a list, so it still contributes the notes read from its annotated wrapper.
            if(!(plugDoc instanceof SequenceListDocument)) {
                addUniqueNotes(docOfUnknownType, uniqueNotes);
            }
        }
        return uniqueNotes;
    }

    private static void addUniqueNotes(AnnotatedPluginDocument doc, ArrayList<DocumentNote> uniqueNotes){
        if (doc == null) return;

        List<DocumentNote> theseNotes = doc.getDocumentNotes(false).getAllNotes();
        // The type codes already collected, taken before this document is scanned; the first
        // document that carries a type supplies the note used for it.
        Set<String> uniqueNoteTypes = uniqueNotes.stream().map(DocumentNote::getNoteTypeCode).collect(Collectors.toSet());
        for(DocumentNote note : theseNotes){
            if(!uniqueNoteTypes.contains(note.getNoteTypeCode())){
                uniqueNotes.add(note);
            }
        }
    }

    public boolean hasNotes() {
        return sections.size() > 0;
    }

    /**
     * Also saves the current choice as preferences, which then shape the default selection of the
     * next panel.
     */
    public List<DocumentNote> getSelectedNotes() {
        List<DocumentNote> selected = fieldChooser.getSelectedFields();
        savePreferences(selected);
        return selected;
    }

    private void savePreferences(List<DocumentNote> selected) {
        //Save include and exclude preferences to user preferences
        ArrayList<String> currentIncludes = getIncludedCodes();
        ArrayList<String> currentExcludes = getExcludedCodes();
        // The notes that were offered but left unselected; their codes move to the exclude list.
        ArrayList<DocumentNote> newSelected = new ArrayList<>(sections);
        newSelected.removeAll(selected);

        // Selected codes join the include list and leave the exclude list. Codes of notes not
        // offered this time keep their saved state.
        for(DocumentNote note : selected) {
            if(!currentIncludes.contains(note.getNoteTypeCode())) {
                currentIncludes.add(note.getNoteTypeCode());
            }
            currentExcludes.remove(note.getNoteTypeCode()); //we don't care if its not there
        }

        for(DocumentNote note : newSelected) {            currentIncludes.remove(note.getNoteTypeCode()); //we don't care if its not there
            if(!currentExcludes.contains(note.getNoteTypeCode())) {
                currentExcludes.add(note.getNoteTypeCode());
            }
        }
        //Save updated lists back to the user preferences
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // Stored as comma-joined codes under two fixed keys in this class's package node;
        // loadCodes splits them back.
        prefs.put(includePreferenceKey, String.join(",", currentIncludes));
        prefs.put(excludePreferenceKey, String.join(",", currentExcludes));
    }

    private ArrayList<String> getIncludedCodes() {
        return loadCodes(includePreferenceKey);
    }
    private ArrayList<String> getExcludedCodes() {
        return loadCodes(excludePreferenceKey);
    }
    private ArrayList<String> loadCodes(String key) {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        // Returns a mutable copy so that savePreferences can add and remove codes.
        String noteCodesCsv = prefs.get(key, "");
        return new ArrayList<>(Arrays.asList(noteCodesCsv.split(",")));
    }
}
