package com.nordedex.plugins.cloning.gateway.reaction;

import com.nordedex.geneious.common.SequenceConverter;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteEnd;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class GatewayReactionPlanner {

	private final Collection<Site> sites;

	public GatewayReactionPlanner(Collection<Site> sites) {
		this.sites = sites;
	}

    protected abstract ReactionOperation createSimulator();

	private static class DocumentPair {
		private final NucleotideSequenceDocument entryDocument;
		private final NucleotideSequenceDocument vectorDocument;

		private DocumentPair(NucleotideSequenceDocument entryDocument, NucleotideSequenceDocument vectorDocument) {
			this.entryDocument = entryDocument;
			this.vectorDocument = vectorDocument;
		}
	}

	/**
	 * Compute out the results of the reaction. This may contain any number of new documents
	 *
	 * @return the result of the reaction, holding the new documents
	 * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
	 *          if there was an error simulating the reaction
	 */
	ReactionResult planReaction(List<NucleotideSequenceDocument> documents) throws DocumentOperationException {

		// Returns null when the two documents do not form a cassette pair; that is reported as an
		// illegal argument, not a DocumentOperationException.
		final DocumentPair pair = findCassetteDocuments(documents);
		if (pair == null) {
			throw new IllegalArgumentException("Specified documents cannot react in multi-cassette reaction");
		}
		NucleotideSequenceDocument vectorDocument = pair.vectorDocument;

		CassetteAssembler cassetteAssembler = new CassetteAssembler(vectorDocument, pair.entryDocument);
		List<AnnotatedPluginDocument> apdResultingDocuments = DocumentUtilities.createAnnotatedPluginDocuments(cassetteAssembler.assemble());

		return new ReactionResult(apdResultingDocuments) {
			@Override
			public String getDescription(boolean singleLine) {
				NucleotideSequenceDocument entry = pair.entryDocument;
				NucleotideSequenceDocument vector = pair.vectorDocument;
				// Only the AttL site marks an LR reaction; every other site set is described as
				// BP.
				if (sites.contains(Site.AttL)) {
					// LR
					String s = "";
					// The single-line form names only the destination vector, omitting the entry
					// clone.
					if (!singleLine) {
						s += ComponentLabels.describeComponent(GatewayComponent.EntryClone, entry) + "\n";
					}
					s += ComponentLabels.describeComponent(GatewayComponent.DestinationVector, vector);

					return s;
				} else {
					// BP
					String s = ComponentLabels.describeComponent(
                            pair.entryDocument.isCircular() ? GatewayComponent.PcrProduct : GatewayComponent.ExpressionClone,
                            entry);
					if (!singleLine) {
						s = s + "\n" + ComponentLabels.describeComponent(GatewayComponent.DonorVector, vector);
					}
					return s;
				}
			}
		};
	}

	/**
	 * Reacts one entry document into a vector that holds several site pairs, one pair per step,
	 * carrying the product forward as the new vector.
	 */
	private class CassetteAssembler {
		private DefaultSequenceDocument currentDocument;
		private final List<SequenceAnnotation> collectedAnnotations = new ArrayList<SequenceAnnotation>();
		private final NucleotideSequenceDocument entryDocument;
		private final List<SequenceAnnotation> remainingAnnotations;

		CassetteAssembler(NucleotideSequenceDocument vectorDocument, NucleotideSequenceDocument entryDocument) throws DocumentOperationException {
			this.entryDocument = entryDocument;
			// Works on a converted copy so annotations can be removed and re-added without
			// touching the vector document.
			currentDocument = SequenceConverter.convert(vectorDocument);
			remainingAnnotations = getSiteAnnotations(vectorDocument);
			// Without this removal the simulator would see every site at once instead of only the
			// pair for the current step.
			removeAnnotations(currentDocument, remainingAnnotations); // Added back one pair at a time before each reaction step
		}

		SequenceDocument assemble() throws DocumentOperationException {
			// Construction always leaves at least one site pair, because the vector needs four or
			// more sites to pass findCassetteDocuments.
			assert !isComplete();
			while(!isComplete()) {
				assembleNextStep();
			}
			// Site annotations from every step are held back until the end so later steps do not
			// react at sites already formed.
			addAnnotations(currentDocument, collectedAnnotations);
			return currentDocument;
		}

		/**
		 * Reacts the entry document with the current product at the next pair of sites, then orients the result
		 * to match the consumed sites. The result's site annotations are collected and the remaining ones are
		 * shifted by the change in sequence length.
		 */
		private void assembleNextStep() throws DocumentOperationException {
			// Sites are sorted by start index, so the first two remaining annotations are the
			// leftmost pair still to react.
			List<SequenceAnnotation> consumedAnnotations = new ArrayList<SequenceAnnotation>(remainingAnnotations.subList(0, 2));
			addAnnotations(currentDocument, consumedAnnotations);

			// A first site whose name ends in "2" means the product should come out in the
			// reversed arrangement.
			boolean isReverseReactionExpected = consumedAnnotations.get(0).getName().endsWith("2");

			ReactionOperation simulator = createSimulator();
			List<?> reactionResults = simulator.createResults(false,
				Arrays.asList(entryDocument, (NucleotideSequenceDocument) currentDocument));
			assert reactionResults.size() == 1;
			DefaultNucleotideSequence reactionResultDocument = (DefaultNucleotideSequence) reactionResults.get(0);
			List<SequenceAnnotation> resultAnnotations = findSiteAnnotations(reactionResultDocument, Arrays.asList(Site.values()));

			// If the product's first site disagrees with the expected direction,
			// reverse-complement it so later positions stay in the vector's frame.
			if (isReverseReactionExpected != resultAnnotations.get(0).getName().endsWith("2")) {
				reactionResultDocument = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(reactionResultDocument);
				resultAnnotations = findSiteAnnotations(reactionResultDocument, Arrays.asList(Site.values()));
			}

			collectedAnnotations.addAll(resultAnnotations);
			removeAnnotations(reactionResultDocument, resultAnnotations);
			// Example: a 5000 bp current document that becomes 5600 bp moves every remaining site
			// 600 places right.
			int shift = reactionResultDocument.getSequenceLength() - currentDocument.getSequenceLength();
			// The consumed pair is removed before the shift because those annotations hold the
			// unshifted coordinates they were added with.
			remainingAnnotations.removeAll(consumedAnnotations);
			for (int i = 0; i < remainingAnnotations.size(); i++) {
				remainingAnnotations.set(i, new SequenceAnnotation(remainingAnnotations.get(i), shift));
			}

			currentDocument = reactionResultDocument;
		}

		private boolean isComplete() {
			return remainingAnnotations.isEmpty();
		}

		private void removeAnnotations(DefaultSequenceDocument doc, List<SequenceAnnotation> annotations) {
			List<SequenceAnnotation> docAnnotations = new ArrayList<SequenceAnnotation>(doc.getSequenceAnnotations());
			docAnnotations.removeAll(annotations);
			doc.setAnnotations(docAnnotations);
		}

		private void addAnnotations(DefaultSequenceDocument doc, List<SequenceAnnotation> annotations) {
			List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(doc.getSequenceAnnotations());
			newAnnotations.addAll(annotations);
			doc.setAnnotations(newAnnotations);
		}
	}

	/**
	 * @return if the supplied document can react
	 */
	boolean isValidReaction(List<NucleotideSequenceDocument> docs) throws DocumentOperationException {
		return findCassetteDocuments(docs) != null;
	}

	private DocumentPair findCassetteDocuments(List<NucleotideSequenceDocument> docs) throws DocumentOperationException {
		// Exactly two documents are required: one vector and one entry.
		if (docs.size() != 2) {
			return null;
		}
		NucleotideSequenceDocument cassetteDoc = null;
		NucleotideSequenceDocument vectorDoc = null;
		for (NucleotideSequenceDocument doc : docs) {
			List<SequenceAnnotation> siteAnnotations = getSiteAnnotations(doc);
			// Sites must come in pairs; an odd count cannot form complete cassettes.
			if (siteAnnotations.size() == 0 || siteAnnotations.size() % 2 != 0) {
				return null;
			}
			// The variable names are swapped relative to their roles: cassetteDoc holds the
			// vector-site document and vectorDoc the entry.
			if (getSiteInfo(siteAnnotations.get(0)).site.foundInVector) {
				if (siteAnnotations.size() < 4) {   // Vector needs at least two pairs of sites
					return null;
				}
				cassetteDoc = doc;
			} else {
				if (siteAnnotations.size() != 2) {  // Must have exactly two sites
					return null;
				}
				vectorDoc = doc;
			}
		}
		if (cassetteDoc == null || vectorDoc == null) {
			return null;
		}
		// This tests the document with vector sites, so the vector must be circular while the
		// entry may be linear.
		if (!cassetteDoc.isCircular()) {            // Vector must be circular
			return null;
		}

		vectorDoc = resolveCassetteDocument(vectorDoc, false);
		cassetteDoc = resolveCassetteDocument(cassetteDoc, true);

        if (cassetteDoc == null || vectorDoc == null) {
            return null;
        }
        // Arguments are swapped back here, so pair.entryDocument is the entry and
        // pair.vectorDocument the vector.
        return new DocumentPair(vectorDoc, cassetteDoc);
    }

	/**
	 * Finds a valid cassette arrangement from <code>doc</code> or its
	 * circular fragment.
	 * @param doc document to extract cassette in the correct arrangement
	 * @param isVector if the cassette must be in the vector or entry molecule
	 * @return a correctly arranged cassette document or null
	 */
	private NucleotideSequenceDocument resolveCassetteDocument(NucleotideSequenceDocument doc, boolean isVector) throws DocumentOperationException {
		List<SequenceAnnotation> annotations = getSiteAnnotations(doc);
		if (!isValidCassetteLayout(annotations, isVector, doc.getSequenceLength())) {
			if (doc.isCircular()) {
				// Rotating to the middle of the first site pair can turn a layout that wraps the
				// origin into a linear one.
				doc = CircularSequenceUtils.extractCircularFragment(doc, annotations.subList(0, 2), false);
				if (!isValidCassetteLayout(getSiteAnnotations(doc), isVector, doc.getSequenceLength())) {
					return null;
				}
			} else {
				return null;
			}
		}
		return doc;
	}

	private ArrayList<SequenceAnnotation> getSiteAnnotations(NucleotideSequenceDocument doc) throws DocumentOperationException {
		return findSiteAnnotations(doc, sites);
	}

	private ArrayList<SequenceAnnotation> findSiteAnnotations(NucleotideSequenceDocument doc, Collection<Site> allowedSites) throws DocumentOperationException {
		Map<SequenceAnnotation,Site> siteToAnnotation = AttSequence.findSites(doc, allowedSites);
		Map<SequenceAnnotation, Site> filtered = AttSequence.filterHidden(siteToAnnotation);
		// Hidden sites are dropped only when some visible site remains; otherwise all found sites
		// are kept.
		if (!filtered.isEmpty()) {
			siteToAnnotation = filtered;
		}
		ArrayList<SequenceAnnotation> consumedAnnotations = new ArrayList<SequenceAnnotation>(siteToAnnotation.keySet());
		Collections.sort(consumedAnnotations, new Comparator<SequenceAnnotation>() {
			public int compare(SequenceAnnotation sA1, SequenceAnnotation sA2) {
				// Sorting by start index sets the left-to-right order that pairing and the layout
				// checks depend on.
				return sA1.getInterval().getMinimumIndex() - sA2.getInterval().getMinimumIndex();
			}
		});
		return consumedAnnotations;
	}

	/**
	 * Computes if the provided annotations form a valid linear cassette sequence that the vector or entry clone can react with
	 * @param isVector configuration assumed. true if expected in the vector, false if entry clone or pcr product
	 * @param length the length of the circular document
	 * @return if the provided annotations form a valid cassette
	 */
	private static boolean isValidCassetteLayout(Collection<SequenceAnnotation> annotations, boolean isVector, int length) {
		List<SequenceAnnotation> annotationsList = new ArrayList<SequenceAnnotation>(annotations);

		for (int i=0; i < annotationsList.size(); i += 2) {
			SequenceAnnotation sa1 = annotationsList.get(i);
			SequenceAnnotation sa2;
			SiteEnd site1 = getSiteInfo(sa1);
			SiteEnd site2;

			// With an odd count the last site pairs with the first, moved one circle length on, to
			// cross the origin.
			if (i == annotationsList.size() - 1) {
				sa2 = annotationsList.get(0);
				sa2 = new SequenceAnnotation(sa2, length);
			} else {
				sa2 = annotationsList.get(i + 1);
			}

			site2 = getSiteInfo(sa2);

			if (site1.site.foundInVector != isVector || site2.site.foundInVector != isVector) {
				return false;
			}
			// Paired ends must be numbered 1 and 2, one of each.
			if (site1.end.number + site2.end.number != 3) {       // Doesn't link two halves of a recombination site
				return false;
			}
			if (!sa1.getInterval().getDirection().isDirectedRight()
                 || !sa2.getInterval().getDirection().isDirectedLeft()
                    || sa1.getInterval().getMaximumIndex() >= sa2.getInterval().getMinimumIndex()) { // Sites aren't in the correct relative positions
				return false;
			}

			SequenceAnnotation previous;
			if (i == 0) {
				previous = annotationsList.get(annotationsList.size() - 1);
				// For the first site, the previous one is the last site moved back one circle
				// length, so the order check also covers the wrap.
				previous = new SequenceAnnotation(previous, -length);
			} else {
				previous = annotationsList.get(i - 1);
			}
			if (previous.getInterval().getMaximumIndex() >= sa1.getInterval().getMaximumIndex()) {   // Sites are out of order
				return false;
			}
		}
		return true;
	}

	private static SiteEnd getSiteInfo(SequenceAnnotation sA1) {
		return new SiteEnd(sA1.getType());
	}

}
