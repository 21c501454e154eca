/*
 * Declares an empty interface with no methods, usable only as a type.
 */
package com.nordedex.core.documents;

public interface Alignment {
}
