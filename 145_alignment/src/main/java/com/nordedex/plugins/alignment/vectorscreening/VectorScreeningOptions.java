/*
 * Defines the Vector Screening options: the database choice, the length limit for segments of
 * suspect origin, the terminal region length, and a terminal and an internal minimum score for
 * each MatchClassification grade. MatchClassification reads the region length and minimums through
 * the package-level getters. Construction throws unless requireSetUp passes. Per-grade change
 * listeners keep each grade's terminal minimum no greater than its internal one, whichever side is
 * edited.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.HashMap;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

@SuppressWarnings({"UnusedDeclaration"})
public final class VectorScreeningOptions extends Options {
    private final RadioOption<VectorDatabaseOptionValue> databaseOption;
    private final IntegerOption suspectOriginMaxLength;
    // The constructor fills both maps with one entry per MatchClassification, so the score getters
    // find every grade.
    private final Map<MatchClassification, IntegerOption> terminalScoreOptions = new HashMap<MatchClassification, IntegerOption>();
    private final Map<MatchClassification, IntegerOption> internalScoreOptions = new HashMap<MatchClassification, IntegerOption>();
    private final IntegerOption terminalRegionLength;

    @SuppressWarnings("unchecked")
    public VectorScreeningOptions() throws DocumentOperationException {
        BlastServiceLocator.getInstance().requireSetUp();
        addLabel("Vector Screening works like NCBI's VecScreen tool.", false, true);
        // listOptionValues runs twice, and each run rebuilds the list and checks every database's
        // setup. The default is the first entry, UniVec, because listDatabases puts the enum
        // values first in declaration order.
        databaseOption = addRadioOption("database", "Optimize for:", VectorDatabaseOptionValue.listOptionValues(), VectorDatabaseOptionValue.listOptionValues().get(0), Alignment.VERTICAL_ALIGN);
        addLabel("<html><b>Warning: Change these values only if you know what you are doing!</b></html>").setAdvanced(true);
        beginAlignHorizontally(null, false);
        BooleanOption annotateSuspectSegments = addBooleanOption("annotate_segments_of_suspect_origin", "", true);
        // Default 50, minimum 1; when disabled the value is 1, which makes getSuspectOriginIndex
        // return 0.
        suspectOriginMaxLength = addIntegerOption("suspect_origin_max_length", "Mark between-vector segments as of suspect origin if length < ", 50, 1, Integer.MAX_VALUE);
        suspectOriginMaxLength.setDisabledValue(1);
        annotateSuspectSegments.addDependent(suspectOriginMaxLength, true);
        annotateSuspectSegments.setAdvanced(true);
        suspectOriginMaxLength.setAdvanced(true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        // Default 25, minimum 0. With 0, forBlastHit never finds a hit terminal, because neither
        // the begin index nor the bases left after the end can be below 0 for a hit inside the
        // sequence.
        terminalRegionLength = addIntegerOption("terminal_region_length", "Consider hit terminal if within", 25, 0, Integer.MAX_VALUE);
        terminalRegionLength.setAdvanced(true);
        addLabel("bases of either sequence end.").setAdvanced(true);
        endAlignHorizontally();
        addLabel("Minimum raw BLAST alignment score required for classification as:", false, true).setAdvanced(true);
        for (final MatchClassification classification : MatchClassification.values()) {
            // Option names come from the lowercased constant name, e.g.
            // "strong_min_score_terminal", so renaming a grade changes its option names.
            String prefix = classification.name().toLowerCase();
            beginAlignHorizontally(prefix + " hit", false);
            final IntegerOption terminalOption = addIntegerOption(prefix + "_min_score_terminal", "terminal:", classification.getDefaultMinTerminalScore(), 0, Integer.MAX_VALUE);
            terminalOption.setAdvanced(true);
            final IntegerOption internalOption = addIntegerOption(prefix + "_min_score_internal", "internal:", classification.getDefaultMinInternalScore(), 0, Integer.MAX_VALUE);
            internalOption.setAdvanced(true);
            terminalScoreOptions.put(classification, terminalOption);
            internalScoreOptions.put(classification, internalOption);
            // Keep the terminal minimum no greater than the internal minimum
            terminalOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    if(terminalOption.getValue() > internalOption.getValue()) {
                        internalOption.setValue(terminalOption.getValue());
                    }
                }
            });
            // Lowering the internal minimum below the terminal one pulls the terminal one down,
            // e.g. internal 15 with terminal 19 makes terminal 15.
            internalOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    if(terminalOption.getValue() > internalOption.getValue()) {
                        terminalOption.setValue(internalOption.getValue());
                    }
                }
            });
            endAlignHorizontally();
        }
    }

    @Override
    public String verifyOptionsAreValid() {
        // Null when a database option exists; otherwise the message asking the user to set up the
        // service.
        return databaseOption != null ? null : "You must set up " + BlastServiceLocator.getInstance().getServiceName() + " first.";
    }

    // The length limit minus one, e.g. 50 gives 49, and the disabled value 1 gives 0.
    int getSuspectOriginIndex() {
        return suspectOriginMaxLength.getValue() - 1;
    }

    public VectorDatabase getSelectedDatabase() {
        // Resolves the stored key through findByName, so a database that is no longer listed
        // yields null.
        return databaseOption == null ? null : VectorDatabaseOptionValue.findByName(databaseOption.getValue().getName());
    }

    // Matches on getName against a freshly built list. The method throws IllegalArgumentException
    // when no current choice has that name, such as a service that is no longer registered or one
    // filtered out as a UniVec setup.
    public void setSelectedDatabase(VectorDatabase vectorDatabase) {
        for (VectorDatabaseOptionValue optionValue : VectorDatabaseOptionValue.listOptionValues()) {
            if (vectorDatabase.getName().equals(optionValue.getName())) {
                databaseOption.setValue(optionValue);
                return;
            }
        }
        throw new IllegalArgumentException("Could not find corresponding option value for " + vectorDatabase.getName());
    }

    int getTerminalRegionLength() {
        return terminalRegionLength.getValue();
    }

    int getInternalMinScore(MatchClassification classification) {
        return internalScoreOptions.get(classification).getValue();
    }

    public int getTerminalMinScore(MatchClassification classification) {
        return terminalScoreOptions.get(classification).getValue();
    }

    void setTerminalRegionLength(int value) {
        terminalRegionLength.setValue(value);
    }

    // Setting a value fires the change listeners, so a terminal minimum above the internal one
    // also raises the internal one.
    public void setTerminalMinScore(MatchClassification classification, int minimumScore) {
        terminalScoreOptions.get(classification).setValue(minimumScore);
    }

    // Setting an internal minimum below the terminal one lowers the terminal one through the
    // listener.
    public void setInternalMinScore(MatchClassification classification, int minimumScore) {
        internalScoreOptions.get(classification).setValue(minimumScore);
    }
}
