package com.nordedex.geneious.usagetracking;

/**
 * Holds what identifies this installation in the usage log.
 */
public final class UsageTracker {
    private static volatile IdentifierProvider identifierProvider;

    private UsageTracker() {
    }

    /**
     * Supplies the anonymous identifier of this installation.
     */
    public interface IdentifierProvider {
        String getIdentifier();
    }

    public static void setIdentifierProvider(IdentifierProvider provider) {
        identifierProvider = provider;
    }
}
