package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

/**
 * Creates and disposes of {@link RelevanceCalculator}s, using the smart folders of {@link SmartFolderFactory}.
 */
public final class RelevanceCalculators {
    private RelevanceCalculators() {
    }

    /**
     * @return a calculator adding documents to the destination as a smart folder, or null if smart folders are not available
     */
    public static RelevanceCalculator create(WritableDatabaseService destination) {
        SmartFolder smartFolder = SmartFolderFactory.getSmartFolderFor(destination);
        return smartFolder == null ? null : new RelevanceCalculator(smartFolder);
    }

    public static void dispose(RelevanceCalculator calculator) {
        SmartFolderFactory.removeSmartFolder(calculator.smartFolder);
    }
}
