/*
 * Declares an empty marker interface with no methods.
 */
package com.nordedex.geneious.common.privateapi;

public interface Editable {
}
