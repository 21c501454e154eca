/*
 * Converts between URNs, UUIDs and id strings by delegating to the Nucleus connector and URN
 * utilities.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.nucleus.NucleusGeneiousDataModelConnector;
import com.nordedex.geneious.nucleus.UrnUtilities;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.Optional;
import java.util.UUID;

/**
 * A helper class for moving between {@link URN}, UUID and string representations
 */
public class UrnHelper {
    private UrnHelper() {
    }

    /**
     * Throws NoSuchElementException when the URN carries no document id; findUuid is the
     * non-throwing form.
     */
    public static String toIdString(URN urn) {
        return NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn).map(UUID::toString).orElseThrow();
    }

    /**
     * Same failure rule as toIdString.
     */
    public static UUID toUuid(URN urn) {
        return NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn).orElseThrow();
    }

    public static Optional<UUID> findUuid(URN urn) {
        return NucleusGeneiousDataModelConnector.extractDocumentIdFromUrn(urn);
    }

    public static URN toUrn(UUID uuid) {
        return UrnUtilities.makeFromUuid(uuid);
    }

    /**
     * Each call yields a URN built from a new random UUID.
     */
    public static URN newUrn() {
        return toUrn(UUID.randomUUID());
    }
}
