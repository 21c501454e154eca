/*
 * Nucleotide weight matrix choices, each tied to the matching NucleotideScores constant from the
 * jebl library.
 */
package com.nordedex.plugins.clustal;

import jebl.evolution.align.scores.NucleotideScores;

public enum ClustalOption$ParamValuesNucleotideWeightMatrix {
  IUB(NucleotideScores.IUB),
  CLUSTALW(NucleotideScores.CLUSTALW),
  ;

  /**
   * Scoring scheme for this choice, fixed when the constant is created.
   */
  public final NucleotideScores scores;
  ClustalOption$ParamValuesNucleotideWeightMatrix(NucleotideScores scores) {
      this.scores = scores;
  }
}
