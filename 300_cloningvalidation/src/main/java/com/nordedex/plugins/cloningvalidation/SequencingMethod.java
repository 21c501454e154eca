/*
 * The sequencing technologies that the options dialog can set.
 */
package com.nordedex.plugins.cloningvalidation;

public enum SequencingMethod {
    NGS,
    Sanger
}
