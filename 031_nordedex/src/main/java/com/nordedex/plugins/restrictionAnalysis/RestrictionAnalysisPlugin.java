/*
 * Registers the restriction analysis features with the host: a document type for enzyme
 * collections, a restriction site annotation generator, three table viewers and a digest
 * operation. Every menu entry is a submenu of the shared static menuOptions, whose toolbar name is
 * set in the static block. Static fields initialize in textual order. As a result, icon exists
 * before menuOptions uses it, and the toolbar name is set before digestOperation builds its
 * submenu from menuOptions.
 */
package com.nordedex.plugins.restrictionAnalysis;

import ca.odell.glazedlists.gui.TableFormat;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions$MenuLocation;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.restrictionAnalysis.options.SimpleEnzymeTableFormat;
import com.nordedex.plugins.restrictionAnalysis.options.SimpleEnzymeTableFormat$CutsDisplayMode;
import com.nordedex.plugins.restrictionAnalysis.table.EnzymeTableViewerFactory;
import com.nordedex.utilities.GuiUtils;

import java.util.Collection;
import java.util.Map;

public class RestrictionAnalysisPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by the top-level menu and the digest entry. It must stay declared above menuOptions
     * so that it is non-null when that initializer runs.
     */
    public static Icons icon = GuiUtils.getIcons("restriction16", "restriction24.png");

    public static final Icons enzymeSetIcon = GuiUtils.getIcons("enzymeSet16.png", "enzymeSet32.png");

    @Override
    public String getDescription() {
        return "Finds restriction enzyme cut sites in DNA sequences";
    }

    public String getName() {
        return "Restriction Analysis";
    }

    public String getVersion() {
        return "3.0.6";
    }

    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    private static final GeneiousActionOptions menuOptions = new NordedexActionOptions("Restriction Analysis",
            null, icon, null, GeneiousActionOptions$MenuLocation.Tools, false, true, null, true, 0.26);

    static {
        menuOptions.setToolbarName("Restriction");
    }

    public DocumentType[] getDocumentTypes() {
        return new DocumentType[]{
                new DocumentType("Restriction Enzyme Collection", EnzymeSetDocument.class, enzymeSetIcon),
        };
    }

    /**
     * Builds a new generator and its Find Restriction Sites submenu entry on each call.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        GeneiousActionOptions actionOptions = GeneiousActionOptions.createSubmenuActionOptions(menuOptions,
                new NordedexActionOptions(
                        "Find Restriction Sites...",
                        "Find restriction enzymes which cut this sequence a specified number of times",
                        GuiUtils.getIcons("findRestriction16.png"),
                        null, GeneiousActionOptions$MenuLocation.Tools, true, false, null, true, 0.47
                )
        );
        return new SequenceAnnotationGenerator[]{
                new RestrictionSiteAnnotationGenerator(actionOptions),
        };
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Shows the union of the enzymes in every selected enzyme set document; combineEnzymeSets
        // ignores any other document type.
        DocumentViewerFactory enzymeTableViewer = new EnzymeTableViewerFactory() {

            @Override
            public TableFormat createTableFormat() {
                return new SimpleEnzymeTableFormat(SimpleEnzymeTableFormat$CutsDisplayMode.cutsPerMatch);
            }

            @Override
            public Collection getRowElements(AnnotatedPluginDocument[] documents, TableFormat tableFormat) {
                return RestrictionAnalysisUtilities.combineEnzymeSets(documents);
            }

            public String getName() {
                return "Enzymes";
            }

            public String getDescription() {
                return "Enzyme set viewer";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // One or more enzyme set documents may be selected, with no practical upper limit.
                return new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(EnzymeSetDocument.class, 1, Integer.MAX_VALUE)
                };
            }
        };

        // The fragments viewer, which keeps this plugin as a field.
        DocumentViewerFactory fragmentsTableViewer = new RestrictionAnalysisPlugin$2(this);

        // Lists the enzymes annotated on a single sequence, together with their restriction site
        // annotations.
        DocumentViewerFactory annotationsTableViewer = new EnzymeTableViewerFactory() {
            @Override
            public Collection getRowElements(AnnotatedPluginDocument[] documents, TableFormat format) {
                // Both checks back up the selection signature below, which already asks for
                // exactly one nucleotide sequence.
                if (documents.length > 1) {
                    throw new IllegalArgumentException("More than one document selected - should be forbidden by selection signature");
                }
                PluginDocument doc = documents[0].getDocument();
                if(!(doc instanceof NucleotideSequenceDocument)) {
                    throw new IllegalArgumentException("NucleotideSequenceDocument expected");
                }
                // getEnzymeSites maps each enzyme from a copy of the default Rebase set whose name
                // appears in a restriction site annotation's short description to that annotation.
                // The map is empty when no such annotation has intervals. The whole map goes to
                // the format so that it can look up each row's annotation; the cast holds because
                // createTableFormat below returns a SimpleEnzymeTableFormat.
                Map annotationMap =
                        RestrictionAnalysisUtilities.getEnzymeSites((NucleotideSequenceDocument) doc);
                ((SimpleEnzymeTableFormat)format).setAnnotations(annotationMap);
                return annotationMap.keySet();
            }

            @Override
            public TableFormat createTableFormat() {
                return new SimpleEnzymeTableFormat(SimpleEnzymeTableFormat$CutsDisplayMode.cutList);
            }

            public String getName() {
                return "Restriction sites";
            }

            public String getDescription() {
                return "Cut positions of restriction enzymes annotated to the sequence(s)";
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, 1)
                };
            }
        };

        // Returns new factory instances on every call, in the order enzymes, restriction sites,
        // fragments.
        return new DocumentViewerFactory[]{
                enzymeTableViewer,
                annotationsTableViewer,
                fragmentsTableViewer
        };
    }

    /**
     * A single shared operation instance, built when the class loads and returned by every call to
     * getDocumentOperations.
     */
    public static DocumentOperation digestOperation = new DigestOperation(
            GeneiousActionOptions.createSubmenuActionOptions(menuOptions, new NordedexActionOptions(
                    "Digest into fragments...",
                    "Simulate a restriction enzyme digestion, generating shorter sequence fragments",
                    icon, null, GeneiousActionOptions$MenuLocation.Tools, true, false, null, true, 0.48
            ))
    );

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                digestOperation
        };
    }
}
