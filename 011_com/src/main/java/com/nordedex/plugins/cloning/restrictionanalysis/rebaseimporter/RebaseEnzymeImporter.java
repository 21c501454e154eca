package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.utilities.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import jebl.evolution.io.ImportException;

/**
 * Reads restriction enzyme files in REBASE formats.
 */
public final class RebaseEnzymeImporter {

    /**
     * Suppress default constructor to ensure non-instantiability.
     */
    private RebaseEnzymeImporter() {

    }
    private static final URL withRefmUrl = Utils.makeUrl("http://rebase.neb.com/rebase/link_withrefm");
    private static final URL protoUrl = Utils.makeUrl("http://rebase.neb.com/rebase/link_proto");
    public static final RebaseParser<RestrictionEnzyme> commercialParser = new WithrefmFormatParser();
    public static final RebaseParser<RestrictionEnzyme> protoParser = new ProtoFormatParser();
    /**
     * Loaded once when the class initialises, after both parsers above exist. If loading fails
     * this is null, and the document built from it and getEnzymeSet() then depend on how they
     * handle a null set.
     */
    private static final EnzymeSet enzymeSet = loadEnzymeSet();
    private static final EnzymeSetDocument enzymeSetDocument = new EnzymeSetDocument(enzymeSet);
    
    /**
     * Reads the bundled commercial and prototype resources. An ImportException is printed and
     * turned into a null result rather than thrown, so class initialisation does not fail.
     */
    private static EnzymeSet loadEnzymeSet() {
        try {
            return RebaseEnzymeImporter.loadEnzymeSets("restrictionAnalysis/withrefm_commercial", "restrictionAnalysis/proto");
        } catch (ImportException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The REBASE enzymes as an {@link EnzymeSetDocument}.
     *
     * @return the REBASE {@link EnzymeSetDocument}
     */
    public static EnzymeSetDocument getEnzymeSetDocument() {
        return enzymeSetDocument;
    }
    
    /**
     * The REBASE enzymes as an {@link EnzymeSet}.
     *
     * @return the REBASE enzymes as an unmodifiable {@link EnzymeSet}
     */
    public static EnzymeSet getEnzymeSet() {
        // Wraps the shared set in an unmodifiable view under the same name, so callers cannot
        // change the cached enzymes.
        return new EnzymeSet(enzymeSet.name(), Collections.unmodifiableSet(enzymeSet));
    }

    /**
     * Parse a resource with only commercially available enzymes in the
     * "withrefm_commercial" format and another with the prototype enzymes.
     * 
     * @param commercialFilePath path to the "withrefm_commercial" format file.
     * @param prototypeFilePath path to the "proto" format file.
     * @return the EnzymeSet containing the commercially available enzymes that are also prototypes.
     */
    public static EnzymeSet loadEnzymeSets(String commercialFilePath, String prototypeFilePath) throws ImportException {
        // Read Prototype file
        InputStream protoFile = RebaseEnzymeImporter.class.getResourceAsStream("/"+prototypeFilePath);
        InputStreamReader protoReader = new InputStreamReader(protoFile);
        // Prototypes must be fully parsed before the commercial file is read, because the filter
        // below looks enzymes up in this set.
        final EnzymeSet prototypes = new EnzymeSet("Prototypes", RebaseEnzymeImporter.parseEnzymes(protoReader));
        // a filter that returns only those enzymes that are also in the prototypes set
        WithrefmFormatParser.NameFilter prototypeFilter = new WithrefmFormatParser.NameFilter() {
            public boolean accept(String enzymeName, String capitalizedNameAndMethylation) {
                // Builds a lookup enzyme from the name and REBASE descriptor, then tests
                // membership in the prototype set. Matching depends on how RestrictionEnzyme
                // defines equality.
                return prototypes.contains(RestrictionEnzyme.forNameAndRebaseDescriptor(enzymeName, capitalizedNameAndMethylation, true));
            }
        };
        // Read Commercially available file, filtering ensures that all the enzymes
        // in this new set are also present in the prototypes set.
        WithrefmFormatParser commercialParser = new WithrefmFormatParser(prototypeFilter);
        // Read commercially available enzymes
        InputStream commercialFile = RebaseEnzymeImporter.class.getResourceAsStream("/"+commercialFilePath);
        InputStreamReader commercialReader = new InputStreamReader(commercialFile);
        // Only commercial enzymes that pass the prototype filter end up in the returned set.
        return new EnzymeSet("Commercially Available Enzymes", commercialParser.parse(commercialReader));
    }
    
    /**
     * Parse a Reader with enzymes in the "proto" format
     *
     * @param in the reader to read the enzymes from
     * @return the list of enzymes
     */
    public static List<RestrictionEnzyme> parseEnzymes(Reader in) throws ImportException {
        // Delegates to the shared proto-format parser, so it accepts only the "proto" layout.
        return protoParser.parse(in);
    }
}
