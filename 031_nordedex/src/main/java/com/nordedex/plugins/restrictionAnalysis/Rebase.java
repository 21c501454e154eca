package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.utilities.Utils;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import jebl.evolution.io.ImportException;

/**
 * A helper class for working with files downloaded from Rebase (http://rebase.neb.com/rebase).
 * This class contains the logic for Geneious to load the files that we ship with our package of this plugin.
 */
@SuppressWarnings({"UtilityClass"})
public final class Rebase {
    private Rebase() { }

    private static final URL withrefmUrl = Utils.makeUrl("http://rebase.neb.com/rebase/link_withrefm");
    private static final URL protoUrl = Utils.makeUrl("http://rebase.neb.com/rebase/link_proto");

    // A relative path, so it resolves against the working directory.
    private static final String resourcesPath = "resources" + File.separator + "standardPlugins" +
            File.separator + "restrictionAnalysis" + File.separator;

    private static final File withrefmCommercialFile = new File(resourcesPath + "withrefm_commercial");

    private static final File protoFile = new File(resourcesPath + "proto");

    public static final ImmediateImporter withrefmImporter = new RebaseWithrefmImporter();

    public static final ImmediateImporter protoImporter = new RebaseProtoImporter();

    // Must stay below both importers. loadCommercialEnzymes reads protoImporter during class
    // initialisation and would see null if this field came first.
    private static final EnzymeSet defaultEnzymeSet = loadDefaultEnzymes();
    // Must stay below defaultEnzymeSet, which it wraps.
    private static final EnzymeSetDocument defaultEnzymeSetDocument = new EnzymeSetDocument(defaultEnzymeSet);

    private static EnzymeSet loadDefaultEnzymes() {
        try {
            return loadCommercialEnzymes(withrefmCommercialFile, protoFile);
        } catch(ImportException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static EnzymeSetDocument getDefaultEnzymeSetDocument() {
        return defaultEnzymeSetDocument;
    }

    /**
     * @return A copy of the default EnzymeSet.
     */
    public static EnzymeSet copyDefaultEnzymeSet() {
        // Gives the caller a separate EnzymeSet, so changing it leaves the default set untouched.
        return new EnzymeSet(defaultEnzymeSet.getName(), Collections.unmodifiableSet(defaultEnzymeSet));
    }

    /**
     * Returns a collection of enzymes read from {@code commercialEnzymesFile}.
     *
     * @param commercialEnzymesFile A file conforming to Rebase's withrefm_commercial format
     * @param prototypesFile A file conforming to Rebase's proto format
     * @return the enzymes read from {@code commercialEnzymesFile} and {@code prototypesFile}
     * @throws ImportException If {@code commercialEnzymesFile} or {@code prototypesFile}
     * contains malformed information.
     */
    public static EnzymeSet loadCommercialEnzymes(File commercialEnzymesFile, File prototypesFile) throws ImportException {
        // Prototypes must be loaded first because the decider below checks against them.
        final EnzymeSet prototypes = new EnzymeSet("Prototypes", importPrototypes(prototypesFile));
        final RebaseWithrefmImporter wr = new RebaseWithrefmImporter(new RebaseWithrefmImporter.PrototypeDecider(){
            public boolean decide(String name, String enzymeRecSeq) {
                final RestrictionEnzyme enzyme = RestrictionEnzyme.parse(name, enzymeRecSeq, true);
                // Set membership follows the TreeSet's ordering, not equals.
                return prototypes.contains(enzyme);
            }
        });
        return new EnzymeSet("Commercially Available Enzymes", wr.importFile(commercialEnzymesFile));
    }

    public static List importPrototypes(File prototypesFile) throws ImportException {
        return protoImporter.importFile(prototypesFile);
    }
}
