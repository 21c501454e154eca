/*
 * Verbosity of JDomURLRetriever's request logging: none, delays only, or all.
 */
package com.nordedex.geneious.plugins.JDomRetriever;

public enum JDomURLRetriever$LoggingType {NONE, DELAYED_ONLY, ALL}
