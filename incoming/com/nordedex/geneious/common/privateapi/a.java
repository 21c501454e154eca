package com.nordedex.geneious.common.privateapi;

/**
 * An obfuscated switch of the document field chooser. Only the member its callers use is here.
 */
public final class a {
    private a() {
    }

    /**
     * @return whether every displayable field is offered even when documents are selected; false
     */
    public static boolean c() {
        return false;
    }
}
