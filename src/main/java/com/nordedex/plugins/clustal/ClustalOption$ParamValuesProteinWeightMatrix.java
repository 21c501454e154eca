/*
 * Protein weight matrix choices given as a parameter value; no scores are attached to them here.
 */
package com.nordedex.plugins.clustal;

public enum ClustalOption$ParamValuesProteinWeightMatrix {
  BLOSUM, PAM, GONNET,ID
}
