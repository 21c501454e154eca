/*
 * Declares an amino-acid sequence document that also lists its domain entries and supplies actions
 * for any given subset of those entries.
 */
package com.nordedex.plugins.pfam.domain;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.List;

/**
 * Role interface for Domain Sequences.
 */
public interface DomainSequenceDocument extends AminoAcidSequenceDocument {

    List<DomainEntry> getDomainEntries();

    List<GeneiousAction> getActions(List<DomainEntry> domainEntries);
}
