/*
 * Builds the settings form for vector screening and gives typed access to its values. The
 * constructor fails at once if local BLAST is not set up. It then adds a database choice, an
 * advanced checkbox with a length limit for between-vector segments of suspect origin, the
 * terminal region length, and two minimum BLAST scores (terminal and internal) for each match
 * classification. The per-classification options sit in two maps keyed by classification. The
 * getters and setters read and write these options through those maps and fields.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.HashMap;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

public final class VectorScreeningOptions extends Options {
  private final RadioOption<VectorDatabaseOptionValue> dbOption;
  private final IntegerOption suspectOriginSegmentMaxLengthOption;
  /**
   * Filled in the constructor loop with one entry for each MatchClassification constant, so
   * lookups by any constant find an option.
   */
  private final Map<MatchClassification, IntegerOption> minTerminalScore =
      new HashMap<MatchClassification, IntegerOption>();
  private final Map<MatchClassification, IntegerOption> minInternalScore =
      new HashMap<MatchClassification, IntegerOption>();
  private final IntegerOption terminalRegionLengthOption;

  public VectorScreeningOptions() throws DocumentOperationException {
    // Runs before any option is added, so no form is built when local BLAST is missing.
    LocalBlastAccess.getInstance().throwExceptionIfLocalBlastNotSetUp();

    addLabel("Vector Screening works like NCBI's VecScreen tool.", false, true);

    this.dbOption = addRadioOption(
        "database",
        "Optimize for:",
        VectorDatabaseOptionValue.values,
        VectorDatabaseOptionValue.values.get(0),
        Alignment.VERTICAL_ALIGN
    );

    addLabel("<html><b>Warning: Change these values only if you know what you are doing!</b></html>").setAdvanced(true);

    beginAlignHorizontally(null, false);
    {
      final BooleanOption annotateSuspectsOption = addBooleanOption(
          "annotate_segments_of_suspect_origin",
          "",
          true
      );
      // The label reads as a strict "less than", so the stored value is one more than the longest
      // length that gets marked.
      this.suspectOriginSegmentMaxLengthOption = addIntegerOption(
          "suspect_origin_max_length",
          "Mark between-vector segments as of suspect origin if length < ",
          50,
          1,
          Integer.MAX_VALUE
      );
      // This 1 is the value meant for when the checkbox is off. getSegmentOfSuspectOriginMaxLength
      // turns it into 0.
      this.suspectOriginSegmentMaxLengthOption.setDisabledValue(1);
      // Makes the length field depend on the checkbox, so it is editable only while annotation is
      // on.
      annotateSuspectsOption.addDependent(suspectOriginSegmentMaxLengthOption, true);

      annotateSuspectsOption.setAdvanced(true);
      this.suspectOriginSegmentMaxLengthOption.setAdvanced(true);
    }
    endAlignHorizontally();

    beginAlignHorizontally(null, false);
    {
      this.terminalRegionLengthOption = addIntegerOption(
          "terminal_region_length",
          "Consider hit terminal if within",
          25,
          0,
          Integer.MAX_VALUE
      );
      terminalRegionLengthOption.setAdvanced(true);
      addLabel("bases of either sequence end.").setAdvanced(true);
    }
    endAlignHorizontally();

    addLabel(
        "Minimum raw BLAST alignment score required for classification as:",
        false,
        true
    ).setAdvanced(true);

    for (final MatchClassification matchClassification : MatchClassification.values()) {
      // Option names come from the lower-cased constant name, so a constant named X gives keys
      // such as "x_min_score_terminal". Renaming a constant changes these keys.
      final String strength = matchClassification.name().toLowerCase();
      beginAlignHorizontally(strength + " hit", false);
      {
        final IntegerOption terminalScoreOption = addIntegerOption(
            strength + "_min_score_terminal",
            "terminal:",
            matchClassification.getDefaultMinTerminalScore(),
            0,
            Integer.MAX_VALUE
        );
        terminalScoreOption.setAdvanced(true);
        final IntegerOption internalScoreOption = addIntegerOption(
            strength + "_min_score_internal",
            "internal:",
            matchClassification.getDefaultMinInternalScore(),
            0,
            Integer.MAX_VALUE
        );
        internalScoreOption.setAdvanced(true);

        minTerminalScore.put(matchClassification, terminalScoreOption);
        minInternalScore.put(matchClassification, internalScoreOption);

        // keep the terminal minimum score from exceeding the internal minimum score
        terminalScoreOption.addChangeListener(new SimpleListener() {
          @Override
          public void objectChanged() {
            // For example, raising terminal to 30 while internal is 20 sets internal to 30. After
            // that the two are equal, so the other listener changes nothing.
            if (terminalScoreOption.getValue() > internalScoreOption.getValue()) {
              internalScoreOption.setValue(terminalScoreOption.getValue());
            }
          }
        });
        internalScoreOption.addChangeListener(new SimpleListener() {
          @Override
          public void objectChanged() {
            // This mirrors the rule above: lowering internal below terminal pulls terminal down to
            // match.
            if (terminalScoreOption.getValue() > internalScoreOption.getValue()) {
              terminalScoreOption.setValue(internalScoreOption.getValue());
            }
          }
        });
      }
      endAlignHorizontally();
    }
  }

  public String verifyOptionsAreValid() {
    // Returns null when valid. Otherwise it returns a message naming the local BLAST tool.
    return dbOption != null ? null :
      "You must set up " + LocalBlastAccess.getInstance().getLocalBlastName() + " first."
    ;
  }

  int getSegmentOfSuspectOriginMaxLength() {
    // Turns the "less than" limit into an inclusive maximum. The default 50 gives 49, and the
    // disabled value 1 gives 0.
    return suspectOriginSegmentMaxLengthOption.getValue() - 1;
  }

  public VectorDatabase getDatabase() {
    return dbOption == null ? null : dbOption.getValue().getDatabase();
  }

  public void setDatabase(VectorDatabase database) {
    // Compares by identity and keeps the current selection if no value matches. If several values
    // match, the last one wins.
    for (final VectorDatabaseOptionValue value : VectorDatabaseOptionValue.values) {
      if (database == value.getDatabase()) {
        dbOption.setValue(value);
      }
    }
  }

  int getTerminalRegionLength() {
    return terminalRegionLengthOption.getValue();
  }

  int getMinInternalScore(MatchClassification matchClassification) {
    // Looks up the option in the map filled by the constructor and returns its current value.
    return minInternalScore.get(matchClassification).getValue();
  }
  public int getMinTerminalScore(MatchClassification matchClassification) {
    return minTerminalScore.get(matchClassification).getValue();
  }

  void setTerminalRegionLength(int terminalRegionLength) {
    terminalRegionLengthOption.setValue(terminalRegionLength);
  }

  public void setMinTerminalScore(MatchClassification classification, int score) {
    // Setting the value fires the change listeners, so the internal score for this classification
    // may be raised to match.
    minTerminalScore.get(classification).setValue(score);
  }

  public void setMinInternalScore(MatchClassification classification, int score) {
    minInternalScore.get(classification).setValue(score);
  }
}
