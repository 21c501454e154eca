package com.nordedex.iseek.gui;

/**
 * Why the documents in a viewer are about to stop being viewed.
 */
public enum NoLongerViewedReason {
    /** No reason that needs special handling (the user chose other documents, closed a window...). */
    NO_SPECIFIC_REASON,
    /** An operation generated new documents from the viewed ones, and those will be shown instead. */
    DOCUMENT_GENERATED
}
