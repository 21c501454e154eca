package com.nordedex.geneious.common.talkback.client;

/**
 * When an incident (a crash or hang) happened, relative to when it is handled.
 */
public enum IncidentAge {
    /** It just happened. */
    Current,
    /** It happened earlier while the program has been running. */
    EarlierDuringThisRunOfGeneious,
    /** It happened the last time the program ran and was saved until now. */
    DuringAPreviousRunOfGeneious
}
