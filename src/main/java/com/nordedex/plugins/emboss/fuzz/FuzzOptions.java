/*
 * Holds the settings for a motif search: repeatable motif entries, strand choices, an optional
 * output track name and a citation panel. The alphabet given to the constructor decides what is
 * built. Null builds protein and nucleotide motif lists plus strand boxes, nucleotide builds one
 * list with strand boxes, and protein builds one list without them. Callers read the motifs
 * through getMotifIndex, and the strand and track choices through the package-level getters.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

class FuzzOptions extends Options{

    /**
     * Built for the given alphabet's program, or nucleotide when the alphabet is null, so with
     * protein input this list holds the protein motifs.
     */
    private final MultipleOptions nucleotideMotifs;
    /**
     * Set only when no alphabet is given. It stays null otherwise, and createPanel uses that to
     * choose the single-list layout.
     */
    private MultipleOptions proteinMotifs;
    private final CitationOption citation;
    /**
     * Null when the alphabet is protein; isForwardEnabled and isReverseEnabled treat null as
     * forward only.
     */
    private final BooleanOption forwardStrand;

    private final BooleanOption reverseStrand;
    private final SequenceDocument.Alphabet alphabet;
    private final BooleanOption addToTrackOption;
    private final EditableComboBoxOption trackNameOption;
    FuzzOptions(SequenceDocument.Alphabet alphabet) {
        super(FuzzAnnotationGenerator.class);
        this.alphabet = alphabet;
        // The same program name keys the first motif list and selects the citation, so the
        // citation always matches that list's tool.
        String nucletoideApplicationName = FuzzUtilities.programName(alphabet == null ? SequenceDocument.Alphabet.NUCLEOTIDE : alphabet);
        nucleotideMotifs = addMotifOptions(nucletoideApplicationName);

        if(alphabet == null) {
            proteinMotifs = addMotifOptions(FuzzUtilities.programName(SequenceDocument.Alphabet.PROTEIN));
        }

        citation = addCustomOption(new CitationOption(nucletoideApplicationName));

        boolean showStrandOption = SequenceDocument.Alphabet.NUCLEOTIDE == alphabet || alphabet == null;
        forwardStrand = addStrandOption(showStrandOption, "forward");
        reverseStrand = addStrandOption(showStrandOption, "reverse");

        // The track name combo depends on this box for its true value, and getTrackName ignores
        // the name unless the box is ticked. The default name is Motifs.
        addToTrackOption = addBooleanOption("addToTrack", "Add results to track:", false);
        trackNameOption = addEditableComboBoxOption("track", "", "Motifs", new String[]{}, 10);
        addToTrackOption.addDependent(trackNameOption, true);
    }

    private BooleanOption addStrandOption(boolean includeStrandOption, String labelSuffix) {
        // Returns null instead of adding an option when strands do not apply, which leaves the
        // field null for the getters.
        return includeStrandOption ? addBooleanOption(labelSuffix, labelSuffix + " strand", true) : null;
    }

    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(true, false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Two labelled lists appear only in the null-alphabet case; otherwise the single list is
        // added without a label.
        if(proteinMotifs != null) {
            panel.addTwoComponents(new JLabel("Protein Options:"), wrapInScrollPane(proteinMotifs.getComponent()), false, true);
            panel.addTwoComponents(new JLabel("Nucleotide Options:"), wrapInScrollPane(nucleotideMotifs.getComponent()), false, true);
        }else {
            panel.add(wrapInScrollPane(nucleotideMotifs.getComponent()));
        }
        // Both strand options are created or skipped together, so checking forward alone is enough
        // before using reverse.
        if(forwardStrand != null) {
            JPanel forwardReverse = new JPanel(new FlowLayout());
            forwardReverse.add(new JLabel("Search in: "));
            forwardReverse.add(forwardStrand.getComponent());
            forwardReverse.add(reverseStrand.getComponent());
            panel.add(forwardReverse);
        }
        JPanel trackOptions = new JPanel(new FlowLayout());
        trackOptions.add(addToTrackOption.getComponent());
        trackOptions.add(trackNameOption.getComponent());
        panel.add(trackOptions);
        panel.add(citation.getComponent());
        return panel;
    }

    private JScrollPane wrapInScrollPane(final JComponent themesComponent) {
        // Border and opacity are removed so the scroll pane blends into the options panel while
        // long motif lists can still scroll.
        JScrollPane result = new JScrollPane(themesComponent);
        result.setBorder(new EmptyBorder(0, 0, 0, 0));
        result.setOpaque(false);
        result.getViewport().setOpaque(false);
        return result;
    }

    boolean isForwardEnabled() {
        return forwardStrand == null || forwardStrand.getValue();
    }

    boolean isReverseEnabled() {
        return reverseStrand != null && reverseStrand.getValue();
    }

    private MultipleOptions addMotifOptions(String applicationName) {
        return addMultipleOptions("motifs_" + applicationName, new PrositeMotifOptions(), false);
    }

    /**
     * Repeated pattern texts get the suffix appended until the key is unique. Two entries with
     * pattern ABC become ABC and ABC_DU_DU_DUPLICATE!!!, so every entry stays in the map.
     */
    MotifFile getMotifIndex() throws DocumentOperationException {
        Map<String, MotifPattern> map = new HashMap<String, MotifPattern>();
        List<MotifPattern> motifs = getMotifs();
        for (MotifPattern motif : motifs) {
            String key = motif.patternText;
            while (map.containsKey(key)) {
                key += "_DU_DU_DUPLICATE!!!";
            }
            map.put(key, motif);
        }
        return new MotifFile(map);
    }

    private List<MotifPattern> getMotifs() throws DocumentOperationException {
        List<MotifPattern> patterns = new ArrayList<MotifPattern>();
        // Each entry is converted using this object's alphabet, which is null for the general
        // options.
        for (Options options : nucleotideMotifs.getValues()) {
            patterns.add(new MotifPattern((PrositeMotifOptions) options, alphabet));
        }
        return patterns;
    }

    int resolveIndex(int annotationId) {
        return annotationId;
    }

    String getMotifString(int index, boolean isNucleotide){
        List<Options> values = nucleotideMotifs.getValues();
        // Looks up the entry by its position in the motif list and returns its annotation type.
        return ((PrositeMotifOptions)values.get(index)).getAnnotationType();
    }

    String getTrackName() {
        // Returns null when results should be added straight to the sequence instead of to a named
        // track.
        if(!((Boolean)addToTrackOption.getValue())){
            return null;
        }
        return (String)trackNameOption.getValue();
    }

    @Override
    public String verifyOptionsAreValid() {
        // Reachable only for nucleotide or general options, where both boxes exist and the user
        // can clear both.
        if (!isForwardEnabled() && !isReverseEnabled()) {
            return "Please select at least one of \"forward strand\" and \"reverse strand\"";
        }
        return null;
    }
}
