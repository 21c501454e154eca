/*
 * Holds only a package declaration followed by an empty declaration, and no code.
 */
package com.nordedex.plugins.alignment.assembly.fast;

;
