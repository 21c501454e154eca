/*
 * Choice of sequence type given as a parameter value, either protein or DNA.
 */
package com.nordedex.plugins.clustal;

public enum ClustalOption$ParamValuesType {
  PROTEIN,
  DNA
}
