package com.nordedex.geneious.publicapi;

/**
 * <p/> These classes are for the Geneious API.
 *
 */
class pacakgeinfo {
	// this class just used for the package documentation
}
