/*
 * Builds the option panel for vector screening. It holds the database choice, a suspect-origin
 * length, the terminal-region width, and a terminal and an internal minimum score for each
 * MatchClassification. The score options are kept in two maps keyed by classification, so that
 * MatchClassification.forBlastHit and other callers can read and set thresholds by class. Change
 * listeners tie each class's pair of scores together so the terminal score never ends up above the
 * internal one. Every control after the database choice is marked advanced.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.HashMap;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public final class VectorScreeningOptions extends Options {
    private final RadioOption<VectorDatabaseOptionValue> databaseOption;
    private final IntegerOption suspectOriginMaxLength;
    private final Map<MatchClassification, IntegerOption> minTerminalScores = new HashMap<MatchClassification, IntegerOption>();
    private final Map<MatchClassification, IntegerOption> minInternalScores = new HashMap<MatchClassification, IntegerOption>();
    private final IntegerOption terminalRegionLength;

    public VectorScreeningOptions() throws DocumentOperationException {
        f.a().a_5();
        addLabel("Vector Screening works like NCBI's VecScreen tool.", false, true);
        // The default is the first entry of ALL, UniVec.
        databaseOption = addRadioOption("database", "Optimize for:", VectorDatabaseOptionValue.ALL, VectorDatabaseOptionValue.ALL.get(0), Alignment.VERTICAL_ALIGN);

        addLabel("<html><b>Warning: Change these values only if you know what you are doing!</b></html>").setAdvanced(true);

        beginAlignHorizontally(null, false);
        BooleanOption annotateSuspectOrigin = addBooleanOption("annotate_segments_of_suspect_origin", "", true);
        // The option accepts values from 1 up and defaults to 50. It depends on the checkbox, with
        // 1 set as its disabled value.
        suspectOriginMaxLength = addIntegerOption("suspect_origin_max_length", "Mark between-vector segments as of suspect origin if length < ", 50, 1, Integer.MAX_VALUE);
        suspectOriginMaxLength.setDisabledValue(1);
        annotateSuspectOrigin.addDependent(suspectOriginMaxLength, true);
        annotateSuspectOrigin.setAdvanced(true);
        suspectOriginMaxLength.setAdvanced(true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Hits within this many bases of either end count as terminal. With 0, no hit is terminal,
        // because neither a start nor an end distance can be below zero.
        terminalRegionLength = addIntegerOption("terminal_region_length", "Consider hit terminal if within", 25, 0, Integer.MAX_VALUE);
        terminalRegionLength.setAdvanced(true);
        addLabel("bases of either sequence end.").setAdvanced(true);
        endAlignHorizontally();

        addLabel("Minimum raw BLAST alignment score required for classification as:", false, true).setAdvanced(true);

        // Option keys come from lowercase class names, e.g. strong_min_score_terminal, so renaming
        // a constant changes the stored key.
        for (final MatchClassification classification : MatchClassification.values()) {
            final String classificationName = classification.name().toLowerCase();
            beginAlignHorizontally(classificationName + " hit", false);
            final IntegerOption terminalOption = addIntegerOption(classificationName + "_min_score_terminal", "terminal:",
                    classification.getDefaultMinTerminalScore(), 0, Integer.MAX_VALUE);
            terminalOption.setAdvanced(true);
            
            final IntegerOption internalOption = addIntegerOption(classificationName + "_min_score_internal", "internal:",
                    classification.getDefaultMinInternalScore(), 0, Integer.MAX_VALUE);
            internalOption.setAdvanced(true);
            
            minTerminalScores.put(classification, terminalOption);
            minInternalScores.put(classification, internalOption);
            
            // Raising terminal above internal pulls internal up to match; for example, Strong
            // terminal set to 35 with internal 30 makes internal 35. The reverse listener lowers
            // terminal when internal drops below it, so terminal ≤ internal holds after either
            // edit.
            terminalOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    final int newTerminalValue = terminalOption.getValue();
                    if(newTerminalValue > internalOption.getValue()) {
                        internalOption.setValue(terminalOption.getValue());
                    }
                }
            });
            
            internalOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    final int newInternalValue = internalOption.getValue();
                    if(terminalOption.getValue() > newInternalValue) {
                        terminalOption.setValue(internalOption.getValue());
                    }
                }
            });

            endAlignHorizontally();
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        return databaseOption != null ? null : "You must set up " + f.a().a_4() + " first.";
    }

    int getSuspectOriginOffset() {
        // The offset is one less than the maximum length, so the default of 50 gives 49.
        return suspectOriginMaxLength.getValue() - 1;
    }

    public VectorDatabase getVectorDatabase() {
        return databaseOption == null ? null : databaseOption.getValue().getDatabase();
    }

    public void setVectorDatabase(VectorDatabase database) {
        // Only values in ALL can be chosen; a database with no matching value, or null, leaves the
        // selection unchanged.
        for (VectorDatabaseOptionValue value : VectorDatabaseOptionValue.ALL) {
            if(database == value.getDatabase()) {
                databaseOption.setValue(value);
            }
        }
    }

    int getTerminalRegionLength() {
        return terminalRegionLength.getValue();
    }

    int getMinInternalScore(MatchClassification classification) {
        // Both maps have an entry for every constant, because the constructor loops over all
        // values().
        return minInternalScores.get(classification).getValue();
    }

    public int getMinTerminalScore(MatchClassification classification) {
        return minTerminalScores.get(classification).getValue();
    }
    
    public void setMinTerminalScore(MatchClassification classification, int score) {
        minTerminalScores.get(classification).setValue(score);
    }

    public void setMinInternalScore(MatchClassification classification, int score) {
        minInternalScores.get(classification).setValue(score);
    }
}
