package com.nordedex.plugins.pfam.domain;

/**
 * An entry in a domain search result.
 */
public interface DomainEntry {
	/**
	 * Implementations supply the entry's bounds as start and end indices, and its name.
	 */
	public int getStartIndex();
	public int getEndIndex();
	public String getName();
}
