/*
 * Splits nucleotide read lists into one output document per barcode, or, when no barcode is
 * configured, into adapter-trimmed and primer-not-found documents. performOperation passes each
 * input to separateDocument. That method builds the barcode set in one of three ways: from a
 * frequency-filtered list, from a single sequence, or by discovery through collectBarcodes. It
 * then queues each forward read, with its mate, to a multi-threaded processor that strips the
 * adapter prefix, barcode and linker, trims a trailing adapter and files the read into a bucket.
 * Buckets and SplitSummary counters are shared by worker threads and guarded by one lock object.
 * After waitForCompletion, each non-empty bucket is saved through saveSplitDocument, which
 * attaches the summary as a history entry.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.blast.AdapterMatcherSet;
import com.nordedex.blast.SequenceMatcher;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SeparateByBarCodeOperation extends DocumentOperation {
    /**
     * Read only in collectBarcodes' MID branch, where true makes every MID seen in the reads
     * become a barcode whatever its count; the shown code never assigns it.
     */
    static boolean keepAllMatches = false;

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Separate Reads by Barcode...", "")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.411).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to separate their reads by barcode.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of sequence list documents, at least one.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * A document whose mates-count field is absent or not an Integer is reported as 1, so
     * getOptions treats it as having mates.
     */
    private int getSequencesWithMatesCount(AnnotatedPluginDocument apd) {
        Object sctiesWithMates = apd.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCES_WITH_MATES_COUNT);
        int dda = sctiesWithMates instanceof Integer ? (Integer)sctiesWithMates : 1;
        return dda;
    }

    @Override
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        // Mate-related options are shown if at least one selected document reports a count of one
        // or more.
        boolean hasMates = false;
        for(AnnotatedPluginDocument apd : input.getInputDocumentsList()) {
            if(getSequencesWithMatesCount(apd) >= 1) {
                hasMates = true;
                break;
            }
        }
        return new SeparateByBarCodeOptions(hasMates);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new SeparateByBarCodeOptions(true);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selectionInAlignment, OperationCallback callback) throws DocumentOperationException {
        SeparateByBarCodeOptions sepOptions = (SeparateByBarCodeOptions)options;

        // Each document gets an equal share of the progress bar, and cancellation is checked
        // before each document starts.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, documents.length);
        for(AnnotatedPluginDocument document : documents) {
            progress.beginSubtask();
            if(progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            separateDocument(document, sepOptions, progress, callback);
        }
    }


    /**
     * Per-document counters that worker threads update only inside synchronized(lock) in
     * separateDocument; the progress loop reads them under the same lock.
     */
    private static class SplitSummary {
    	/**
    	 * The total number of sequences processed
    	 */
    	private int sequenceCount;
    	
    	/**
    	 * The total number of distinct barcodes discovered
    	 */
    	private int barcodeCount;
    	
    	/**
    	 * Whether adapter trimming was enabled
    	 */
    	boolean trimmed;

        /**
         * Whether full matches that are not near the end of the read are trimmed as well
         */
        boolean strictTrim;

    	/**
    	 * The count of reads disposed to their respective buckets
    	 */
    	int successCount = 0;
    	
    	/**
    	 * The count of reads disposed into the failure bucket
    	 */
    	int failureCount = 0;
    	
    	/**
    	 * Statistics about the trimming if it was enabled
    	 */
    	TrimStats trimStats = new TrimStats();
    	
    	/**
    	 * Statistics about the trimming if it was enabled broken down by barcode.
    	 * The keys here are the barcode sequences.
    	 */
    	private Map<String, TrimStats> barcodeTrimStats = new HashMap<String, TrimStats>();
    	
    	/**
    	 * Pre-creates a TrimStats for every barcode sequence so later lookups by sequence find an
    	 * entry; because keys are sequence strings, barcodes sharing a sequence would share one
    	 * TrimStats while barcodeCount still counts set entries.
    	 */
    	private SplitSummary(int sequenceCount, Set<Barcode> barcodes, boolean trimmed, boolean strictTrim) {
    		this.sequenceCount = sequenceCount;
    		for (Barcode barcode : barcodes) {
    			barcodeTrimStats.put(barcode.getSequence(), new TrimStats());
    		}
    		this.barcodeCount = barcodes.size();
    		this.trimmed = trimmed;
            this.strictTrim = strictTrim;
    	}
    	
    	/**
    	 * Non-static so describe can read the enclosing summary's strictTrim, which
    	 * separateDocument fills from the keep-full-matches option.
    	 */
    	private class TrimStats {
    		/**
    		 * The number of full matches to the primer
    		 */
    		int fullMatches = 0;
    		
    		/**
    		 * The number of partial matches to the primer
    		 */
    		int partialMatches = 0;
    		
    		/**
    		 * The number of full matches to the primer that were not near the end of the read
    		 */
    		int removedFullMatches = 0;

            /**
             * Example: 1,200 full, 35 partial, 1 removed, strictTrim true gives "Trimmed 1,200
             * full matches and 35 partial matches near the end of reads." then lineBreak, then "1
             * of the full matches removed was not near the end of the read."; lineBreak is an HTML
             * break for the summary and a space for per-barcode descriptions.
             */
            public String describe(String lineBreak) {
                String result = String.format("Trimmed %,d full matches and %,d partial matches near the end of reads.",
    					fullMatches, partialMatches);
    			if(removedFullMatches > 0) {
                    if(strictTrim) {
                        result += String.format(lineBreak + "%,d of the full matches removed " + (removedFullMatches == 1 ? "was" : "were") + " not near the end of the read.", removedFullMatches);
                    }
                    else {
                        result += String.format(lineBreak + "%,d full matches were kept because they were not near the end of the read.", removedFullMatches);
                    }
    			}
                return result;
            }
    	}

    	/**
    	 * Get the summary of read counts and trim statistics
    	 */
    	public String getSummary() {
    		// Example: 950 successes and 50 failures give "Successful on 950 sequences. Failed on
    		// 50 sequences."; the failure part is dropped when the count is zero.
    		String result = String.format("Successful on %,d sequences.", successCount);
			if(failureCount > 0) {
				result += String.format(" Failed on %,d sequences.", failureCount);
			}
			if(trimmed) {
				result += "<br>\n";
				result += trimStats.describe("<br>\n");
			}
			return result;
    	}
    	
    	/**
    	 * A brief description of the number of reads and number of barcodes that the original document was split into
    	 */
    	public String getSplitDescription() {
			// Example: 1,000 sequences and one barcode give "Split 1,000 sequences by 1 barcode";
			// any other count, zero included, takes the plural.
			return String.format("Split %,d sequences by %,d barcode%s", sequenceCount, barcodeCount, barcodeCount != 1 ? "s" : "");
    	}
    	
    	public String getHtmlSummary() {
    		// Opens an html tag without closing it; the result is stored as a history field value
    		// in saveSplitDocument.
    		return "<html>" + getSplitDescription() + "<br>" + getSummary();
    	}
    }
    
    /**
     * An intermediate structure needed to get through the multi-threaded processing system
     *
     */
    private static class PendingRead {
    	/**
    	 * The read to file; mate is null for unpaired reads, and both distances are -1 then, as
    	 * set in separateDocument's queueing loop.
    	 */
    	NucleotideSequenceDocument read;
    	NucleotideSequenceDocument mate;
    	int distance;
    	int mateDistance;
    	
		private PendingRead(NucleotideSequenceDocument read, NucleotideSequenceDocument mate, int distance, int mateDistance) {
			this.read = read;
			this.mate = mate;
			this.distance = distance;
			this.mateDistance = mateDistance;
		}
    }
    
    /**
     * A bucket for accumulating sequences
     *
     */
    private static class SequenceBucket {
    	/**
    	 * The builder has no locking of its own; every add call in process runs inside
    	 * synchronized(lock).
    	 */
    	SequenceListOnDisk.Builder builder;

		private SequenceBucket() throws DocumentOperationException {
			builder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false, ProgressListener.EMPTY, -1, false);
		}
		
		/**
		 * Paired reads go through addSequenceWithMate so the pair stays linked in the output list.
		 */
		public void add(PendingRead pending) throws DocumentOperationException {
			if(pending.mate != null) {
	    		builder.addSequenceWithMate(pending.read, pending.mate, pending.distance, pending.mateDistance, ProgressListener.EMPTY);
	    	}
	    	else {
	    		builder.addSequence(pending.read, ProgressListener.EMPTY);
	    	}
		}
		
		public boolean isEmpty() {
			return size() == 0;
		}
		
		public int size() {
			return builder.getNumberOfSequences();
		}
		
		public DefaultSequenceListDocument toDocument(ProgressListener progress) throws DocumentOperationException {
			return builder.toSequenceListDocument(progress);
		}
    }

    /**
     * Here we do the actual work
     */
    private void separateDocument(final AnnotatedPluginDocument document, final SeparateByBarCodeOptions options, ProgressListener progressListener, OperationCallback callback) throws DocumentOperationException {
    	// Pairs is non-null only when the list implements PairedReads; it drives mate lookup in
    	// both barcode discovery and queueing.
    	SequenceListDocument doc = (SequenceListDocument)document.getDocument();
        final PairedReads pairs = doc instanceof PairedReads ? (PairedReads)doc : null; // set if the document has paired reads
        // progressListener is reassigned to sub-listeners below, so worker threads check
        // cancellation against this saved original.
        final ProgressListener originalProgressListener = progressListener;

    	final List<NucleotideSequenceDocument> sequences = doc.getNucleotideSequences();
    	
    	// True means adapter-trimming-only mode: there is no barcode length and no barcode list,
    	// so reads are split only by whether the adapter matcher finds a trailing adapter.
    	final boolean noBarcodes = options.getBarcodeLength() == 0 && !options.isUseBarcodeList();
    	// Number of leading bases before the barcode; collectBarcodes and
    	// filterBarcodesByFrequency use it as the barcode offset, and process cuts it only when no
    	// adapter sequence is set.
    	final int adapterLength = options.getAdapterLength();
    	
    	// this collects all necessary information about the barcodes
    	final BarcodeCollector barcodeCollector = new BarcodeCollector(options.getBarcodeMatchSettings(), options.getAdapterSequence());

    	final SequenceMatcher linkerMatcher = options.getLinkerMatcher();
    	final AdapterMatcherSet adapterMatcher = options.getAdapterMatcherSet();
    	final boolean keepFullMatches = options.isKeepFullMatches();
    	final int maxMismatches = options.getMaxMismatches();
    	final String adapterSequence = options.getAdapterSequence();
    	final boolean mateFollows = options.isMateFollows();

    	if(options.isUseBarcodeList()) {
    		List<Barcode> allBarcodes = options.getBarcodeList();
    		// Filtering gets 5 parts and the later sorting and saving get 95.
    		double[] progressFractions = new double[]{5.0, 95.0};
    		CompositeProgressListener progress = new CompositeProgressListener(progressListener, progressFractions);
    		progress.beginSubtask("Filtering barcode list");

    		// don't bother searching for barcodes which aren't going to be found at all
    		allBarcodes = filterBarcodesByFrequency(allBarcodes, sequences, adapterLength, progress, options.getBarcodeFilterOverride());

    		progress.beginSubtask();
    		// From here on, all progress reports into the remaining 95 percent.
    		progressListener = progress;
    		
    		for(Barcode sample : allBarcodes) {
    			barcodeCollector.addBarcode(sample);
    		}
    	}
    	else if(!noBarcodes) {
    		if(options.isSingleBarcode()) {
    			barcodeCollector.addBarcode(new Barcode(options.getSingleBarcodeSequence()));
    		}
    		else {
    	    	double[] progressFractions = new double[]{20.0, 80.0};
    	    	CompositeProgressListener progress = new CompositeProgressListener(progressListener, progressFractions);
    	    	progress.beginSubtask("Building barcode list");
    	        if (progress.isCanceled()) {
    	            throw new DocumentOperationException.Canceled();
    	        }

    	        // Zero tells collectBarcodes to choose a cutoff from the count distribution
    	        // itself.
    	        int minfreq;
    	        if(options.isAutoCutoff()) {
    	        	minfreq = 0;
    	        }
    	        else {
    	        	// Example: 20,000 reads at 0.5 percent give 100; 100 reads at 0.5 percent give
    	        	// 0, which is raised to 1 so any seen barcode qualifies.
    	        	minfreq = (int)(sequences.size() * options.getMinimumFrequencyPercent() / 100.0);
    	        	
    	        	if(minfreq < 1) {
    	        		minfreq = 1;
    	        	}
    	        }
    	        
    	        // An empty linker string disables the linker check in collectBarcodes.
    	        String barcodeLinkerSequence = options.getLinkerMatcher() != null ? options.getLinkerMatcher().getSequence() : "";
    	        collectBarcodes(barcodeCollector, sequences, adapterLength, options.getBarcodeLength(), barcodeLinkerSequence, minfreq, progress, pairs, mateFollows);

    	        if (progress.isCanceled()) {
    	            throw new DocumentOperationException.Canceled();
    	        }
    	        progress.beginSubtask();
    	        progressListener = progress;

	        	// Example message: minfreq 100, 0.5 percent and 20,000 reads give "at least 100
	        	// (0.5% of 20,000) sequences"; auto mode (minfreq 0) gets the plain message.
	        	if(barcodeCollector.getBarcodeCount() == 0) {
	            	if(minfreq == 0) {
	                	throw new DocumentOperationException("Did not find any valid barcodes");
	            	}
	            	throw new DocumentOperationException(String.format("Did not find any barcodes that occurred in at least %,d (%1.1f%% of %,d) sequences", minfreq, options.getMinimumFrequencyPercent(), sequences.size()));
	        	}
    		}
    	}
    	
    	CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2); // 1st half is for sorting the reads, 2nd for exporting them
    	
    	// Trimming counts as enabled when an adapter matcher exists; strictTrim takes the
    	// keep-full-matches flag, which picks the wording in TrimStats.describe.
    	final SplitSummary summary = new SplitSummary(sequences.size(), barcodeCollector.getBarcodes(), adapterMatcher != null, keepFullMatches);
        progress.beginSubtask(summary.getSplitDescription());
    	
        // Here we split the reads into buckets by barcode.
    	final Map<Barcode, SequenceBucket> buckets = new LinkedHashMap<Barcode, SequenceBucket>();
    	for(Barcode barcode : barcodeCollector.getBarcodes()) {
    		buckets.put(barcode, new SequenceBucket());
    	}
    	// Only the no-barcode branch saves trimmedBucket and notFoundBucket; only the barcode
    	// branch saves failedBucket.
    	final SequenceBucket trimmedBucket = new SequenceBucket();
    	final SequenceBucket failedBucket = new SequenceBucket();
    	final SequenceBucket notFoundBucket = new SequenceBucket();

    	// This mode has no barcode position to anchor a leading adapter or a linker, and it needs
    	// an adapter matcher to have any work.
    	if(noBarcodes) {
    		if(adapterLength > 0 || linkerMatcher != null) {
    			throw new DocumentOperationException("Removing adapter or linker is not supported with no barcode");
    		}
    		else if(adapterMatcher == null) {
    			throw new DocumentOperationException("There isn't anything to do with the options you selected");
    		}
    	}

    	// Guards all buckets and summary counters touched by worker threads.
    	final Object lock = new Object();

    	MultiThreadedProcessingSystem<PendingRead> processingSystem = new MultiThreadedProcessingSystem<PendingRead>("process", 10, 100, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors()) {
			// Lets the finishedProcessing override below reach the superclass implementation.
			public void finishRead(PendingRead o) throws DocumentOperationException {
				super.finishedProcessing(o);
			}

			@Override
			public void process(PendingRead pending) throws DocumentOperationException {
	        	// Workers poll the original listener because the one used by the queueing loop is
	        	// a composite child.
	        	if (originalProgressListener.isCanceled()) {
	                throw new DocumentOperationException.Canceled();
	            }
		    	NucleotideSequenceDocument d = pending.read;
		    	// Uppercasing makes matching case-insensitive; trimStart and trimEnd stay in
		    	// original read coordinates while sequence is cut down step by step.
		    	String sequence = d.getCharSequence().toString().toUpperCase();
                int trimStart = 0;
                int trimEnd = sequence.length();


                // A read no longer than the adapter prefix has nothing left to hold a barcode; for
                // example, adapterLength 4 fails a 4-base read.
                if (sequence.length() <= adapterLength) {
		    		synchronized (lock) {
		    			failedBucket.add(pending);
			    		++summary.failureCount;
			    	}
		    		return;
                }

                // The fixed prefix is cut only when no adapter sequence is given; otherwise the
                // barcode search runs on the whole read.
                if (adapterLength > 0 && adapterSequence.length() == 0) {
                    sequence = sequence.substring(adapterLength);
                    trimStart += adapterLength;
                }

                BarcodeCollector.Match barcodeMatch = null;

		        // find sequence in barcodes
		        if (!noBarcodes) {
                    // Match.end is where the barcode ends in the current sequence; for example,
                    // adapterLength 4 and end 10 give trimStart 14.
                    barcodeMatch = barcodeCollector.findMatch(sequence);
                    if (barcodeMatch == null) {
                        synchronized (lock) {
                            failedBucket.add(pending);
                            ++summary.failureCount;
                        }
                        return;
                    }

                    sequence = sequence.substring(barcodeMatch.end);
                    trimStart += barcodeMatch.end;
		        }

		        if(linkerMatcher != null) {
		        	// The linker is searched only in the bases that follow the barcode.
		        	SequenceMatcher.Match linkerMatch = linkerMatcher.findMatch(sequence);
		        	if (linkerMatch == null) {
	                    synchronized (lock) {
	                        failedBucket.add(pending);
	                        ++summary.failureCount;
	                    }
	                    return;
	                }

	                // allow only as many bases before the start of the linker as the remaining mismatch allowance
	                if (linkerMatch.readInterval.getMin() > linkerMatcher.getMaxMismatches() - linkerMatch.mismatches) {
	                    synchronized (lock) {
	                        failedBucket.add(pending);
	                        ++summary.failureCount;
	                    }
	                    return;
	                }

                    // The exclusive end, so the whole linker is cut along with anything before it.
                    int linkerEnd = linkerMatch.readInterval.getMaxExclusive();
	                trimStart += linkerEnd;
	                sequence = sequence.substring(linkerEnd);
		        }

		        // look for the adapter near the end of the read
		        boolean hasFullAdapter = false;
		        if (adapterMatcher != null) {
		            // find adapter/tag in remaining sequence
                    String barcode = barcodeMatch != null ? barcodeMatch.barcode.getSequence() : null;
		            SequenceMatcher barcodeAdapterMatcher = adapterMatcher.getMatcher(barcode);

		            // Trailing Ns are dropped from both sequence and trimEnd before the search, so
		            // the two stay in step.
		            int nCount = SequenceMatcher.countTrailingNs(sequence);
                    if(nCount > 0) {
                        trimEnd -= nCount;
                        sequence = sequence.substring(0, sequence.length() - nCount);
                    }
		            SequenceMatcher.Match aMatch = barcodeAdapterMatcher.findMatch(sequence);

                    if(aMatch != null) {
                        // Example: a 20-base adapter with allowance 3 and a 1-mismatch match
                        // leaves 2; a match over 12 read bases and 12 pattern bases gives 12 < 18
                        // and 12 != 20, so notNearEnd is true.
                        int remainingMismatches = barcodeAdapterMatcher.getMaxMismatches() - aMatch.mismatches;
                        int adapterSequenceLength = barcodeAdapterMatcher.getSequence().length();
                        boolean notNearEnd = aMatch.readInterval.getLength() < adapterSequenceLength - remainingMismatches && aMatch.patternInterval.getLength() != adapterSequenceLength;
                        // A match that sets notNearEnd and starts at read position 0 is ignored;
                        // every other match is considered.
                        if(aMatch.readInterval.getMin() > 0 || !notNearEnd) {
                            hasFullAdapter = true;
                            // Counts non-N bases after the match end; trailing Ns were already
                            // removed, so only Ns inside that tail are left out of the count.
                            int unusedBases = 0;
                            for(int i = aMatch.readInterval.getMaxExclusive(); i < sequence.length(); i++) {
                                if(sequence.charAt(i) != 'N') {
                                    unusedBases++;
                                }
                            }

                            synchronized (lock) {
                                SplitSummary.TrimStats trimStats = summary.trimStats;
                                SplitSummary.TrimStats barcodeTrimStats = summary.barcodeTrimStats.get(barcode);

                                // Example: an allowance of 3 means more than 6 leftover bases.
                                // Such a match is counted as removedFullMatches when its
                                // mismatches are within the maxMismatches option, and trimmed only
                                // if keepFullMatches is set; otherwise it is not trimmed.
                                if(unusedBases > barcodeAdapterMatcher.getMaxMismatches() * 2) {
                                    // if there were too many unmatched bases after the trim point, it may not be real
                                    if(aMatch.mismatches <= maxMismatches) {
                                        trimStats.removedFullMatches++;
                                        if(barcodeTrimStats != null) {
                                            barcodeTrimStats.removedFullMatches++;
                                        }
                                        if (keepFullMatches) {
                                            trimStats.fullMatches++;
                                            if(barcodeTrimStats != null) {
                                                barcodeTrimStats.fullMatches++;
                                            }
                                        }
                                        else {
                                            hasFullAdapter = false;
                                        }
                                    }
                                    else {
                                        hasFullAdapter = false;
                                    }
                                }
                                else if(notNearEnd) {
                                    trimStats.partialMatches++;
                                    if(barcodeTrimStats != null) {
                                        barcodeTrimStats.partialMatches++;
                                    }
                                }
                                else {
                                    trimStats.fullMatches++;
                                    if(barcodeTrimStats != null) {
                                        barcodeTrimStats.fullMatches++;
                                    }
                                }
                            }
                            if(hasFullAdapter) {
                                // Removes from the match start to the end of the current sequence;
                                // for example, length 80 and match start 60 remove 20 bases from
                                // trimEnd.
                                int charactersToRemove = sequence.length() - aMatch.readInterval.getMin();
                                // here we actually trim the sequence
                                trimEnd -= charactersToRemove;
                            }
                        }
                    }
		        }

                // Cuts the original read once using the accumulated interval; pending.mate is
                // passed on unchanged.
                d = SequenceRegionExtractor.extractSubsequence(d, new Interval(trimStart, trimEnd), "");
		        synchronized (lock) {
		    		// In no-barcode mode, untrimmed reads go to notFoundBucket as the original
		    		// pending read; in barcode mode, barcodeMatch is non-null here because a null
		    		// match returned earlier.
		    		if(noBarcodes) {
		    			if(hasFullAdapter) {
		    				trimmedBucket.add(new PendingRead(d, pending.mate, pending.distance, pending.mateDistance));
		    			}
		    			else {
		    				notFoundBucket.add(pending);
		    			}
		    		}
		    		else {
                        buckets.get(barcodeMatch.barcode).add(new PendingRead(d, pending.mate, pending.distance, pending.mateDistance));
		    		}
		    		
		    		// Counts every read that reaches a bucket, including those filed as primer not
		    		// found.
		    		summary.successCount++;
		    	}
			}

			@Override
			public void finishedProcessing(PendingRead o) throws DocumentOperationException {
				finishRead(o);
			}
    	};
    	processingSystem.setThresholdToStartThreads(100);
        for(int index = 0; index < sequences.size(); index++) {
	    	NucleotideSequenceDocument sequence = sequences.get(index);

	    	// Each pair is queued once: with mateFollows, the read whose mate has a lower index is
	    	// skipped, otherwise the one whose mate is higher. For example, a pair at 0 and 1 with
	    	// mateFollows is queued from index 0 with mate 1.
	    	int mateIndex = pairs != null ? pairs.getMateIndex(index) : -1;
            if(mateIndex >= 0 && (mateFollows ? mateIndex < index : mateIndex > index)) {
                // skip reverse reads. They will be processed in the bucket for the forward reads
                continue;
            }
            NucleotideSequenceDocument mateSequence = mateIndex >= 0 ? sequences.get(mateIndex) : null;
	    	// Each side's expected distance comes from its own index, so the pair keeps both
	    	// values.
	    	int mateDistance = pairs != null && mateIndex >= 0 ? pairs.getMateExpectedDistance(index) : -1;
	    	int mateMateDistance =pairs != null && mateIndex >= 0 ?  pairs.getMateExpectedDistance(mateIndex) : -1;

	    	PendingRead pending = new PendingRead(sequence, mateSequence, mateDistance, mateMateDistance);

			// queue the read for assignment to a bucket
	    	processingSystem.add(pending);

	    	// Every 100 queued reads, progress shows processed counts read under the lock, which
	    	// lag the queue because workers run asynchronously; setProgress returning true is
	    	// treated as cancellation.
	    	if(index > 0 && index % 100 == 0) {
	    		int currentProgress;
	    		String summary2;
	    		synchronized (lock) {
	    			currentProgress = summary.failureCount + summary.successCount;
	    			summary2 = summary.getSummary();
	    		}
	            if (progress.setProgress(currentProgress, sequences.size())) {
	                throw new DocumentOperationException.Canceled();
	            }
	    		progress.setMessage("<html>" + summary2 + "</html>");
	        }
	        if (progress.isCanceled()) {
	            throw new DocumentOperationException.Canceled();
	        }
		}
        // Buckets are complete only after this returns, so saving must follow it.
        processingSystem.waitForCompletion();

        DebugLog.log(summary.getSummary());

        progress.beginSubtask("Saving results");
    	if(noBarcodes) {
    		// Five subtasks, only some of which are begun depending on which buckets are
    		// non-empty.
    		CompositeProgressListener exportProgress = new CompositeProgressListener(progress, 5);

    		if(!trimmedBucket.isEmpty()) {
    			DefaultSequenceListDocument finalDocument = trimmedBucket.toDocument(exportProgress);
    			exportProgress.beginNextSubtask();
    			finalDocument.setName(document.getName() + " - Trimmed");
    			saveSplitDocument(finalDocument, "Sequences from " + document.getName() + " which have had the primer trimmed from them", exportProgress, callback, summary);
    		}
    		
    		exportProgress.beginNextSubtask();
    		
    		if(!notFoundBucket.isEmpty()) {
    			DefaultSequenceListDocument finalDocument = notFoundBucket.toDocument(exportProgress);
    			exportProgress.beginNextSubtask();
        		finalDocument.setName(document.getName() + " - Primer not found");
        		exportProgress.beginNextSubtask();
    			saveSplitDocument(finalDocument, "Sequences from " + document.getName() + " which do not contain the primer", exportProgress, callback, summary);
    		}
    	}
    	else {
            // One subtask per barcode plus one for the Unknown bucket; an empty bucket still
            // consumes its subtask but produces no document.
            CompositeProgressListener exportProgress = new CompositeProgressListener(progress, buckets.size() + 1);
            
	    	for(Map.Entry<Barcode, SequenceBucket> entry : buckets.entrySet()) {
                exportProgress.beginSubtask();
	    		// Building the list gets 9 parts and saving gets 1.
	    		CompositeProgressListener saverProgress = new CompositeProgressListener(exportProgress, new double[] {9, 1});
	    		
	    		SequenceBucket bucket = entry.getValue();
	    		if(bucket.isEmpty()) {
	    			continue;
	    		}
	    		DefaultSequenceListDocument finalDocument = bucket.toDocument(saverProgress);
	    		Barcode barcode = entry.getKey();
	    		// Example: name "BC1" with sequence "ACGT" gives "BC1 - ACGT"; when the name
	    		// equals the sequence it is not repeated.
	    		String name = barcode.getName();
	            if(!barcode.getSequence().equals(barcode.getName())) {
	                name += " - " + barcode.getSequence();
	            }
	            finalDocument.setName(document.getName() + " - " + name);

	    		String description = name;
                if (adapterMatcher != null) {
                	// The entry exists because the SplitSummary constructor pre-created one for
                	// every collected barcode sequence.
                	SplitSummary.TrimStats stats = summary.barcodeTrimStats.get(barcode.getSequence());
                    description += ". " + stats.describe(" ");
                }
    			saverProgress.beginNextSubtask();
    			saveSplitDocument(finalDocument, description, saverProgress, callback, summary);
    		}

    		exportProgress.beginSubtask();

    		// Example description with an adapter prefix and a linker: "Sequences from X in which
    		// either the adapter or the barcode or the linker were not found".
    		if(failedBucket.size() > 0) {
    			CompositeProgressListener failedProgress = new CompositeProgressListener(exportProgress, new double[] {9, 1});
	    		DefaultSequenceListDocument sequenceListDocument = failedBucket.toDocument(failedProgress);
	    		sequenceListDocument.setName(document.getName() + " - Unknown");
	    		String description = "Sequences from " + document.getName();
	    		if(linkerMatcher != null || adapterLength > 0) {
	    			description += " in which either ";
	    			if(adapterLength > 0) {
	    				description += "the adapter or ";
	    			}
	    			description += "the barcode";
	    			if(linkerMatcher != null) {
	        			description += " or the linker";
	    			}
	    			description += " were not found";
	    		}
	    		else {
	    			description += " in which the barcode was not found";
	    		}
    			failedProgress.beginNextSubtask();
	    		saveSplitDocument(sequenceListDocument, description, failedProgress, callback, summary);
    		}
    	}
    }

    /**
     * Adds a progress bar to the task and exports the document as an annotated plugin document
     */
    private void saveSplitDocument(DefaultSequenceListDocument doc, String documentDescription, ProgressListener progress, OperationCallback callback, SplitSummary summary) throws DocumentOperationException {
    	// Every output of one input receives the same whole-document summary in its history, not
    	// per-bucket counts.
    	progress.setMessage("Saving " + doc.getName());
		CompositeProgressListener saveProgress = new CompositeProgressListener(progress, 2);
		
		AnnotatedPluginDocument annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(doc, saveProgress);
        if (saveProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

		annotatedResult.setFieldValue(DocumentField.DESCRIPTION_FIELD, documentDescription);
        
        saveProgress.beginNextSubtask();
		try {
			DocumentHistory history = annotatedResult.getDocumentHistory();
	        DocumentHistoryEntry barcodeEntry = history.createDocumentHistoryEntry();
	        barcodeEntry.addField("barcodeSplitStatus", "", summary.getHtmlSummary());
	        history.addHistoryEntry(barcodeEntry);
		} catch (IOException e1) {
			// An IOException from the history calls is rethrown as an operation failure, so the
			// document is not added.
			throw new DocumentOperationException("Failed ot set history", e1);
		}

		callback.addDocument(annotatedResult, false, saveProgress);
    }
    
    /**
     * Removes barcodes that occur at the expected position in fewer than the given number of reads
     */
    private List<Barcode> filterBarcodesByFrequency(List<Barcode> barcodes, List<NucleotideSequenceDocument> sequences, int adapterLength, ProgressListener progress, int barcodeFilterOverride) throws DocumentOperationException.Canceled {
    	// Returns the list unchanged when it is empty, when the override is 0, when barcode
    	// lengths differ, or when no barcode reaches the threshold.
    	if(barcodes.isEmpty() || barcodeFilterOverride == 0) {
    		return barcodes;
    	}
    	
    	int barcodeLength = barcodes.get(0).getSequence().length();
    	for(Barcode barcode : barcodes) {
    		if(barcode.getSequence().length() != barcodeLength) {
    			return barcodes;  // give up
    		}
    	}

    	Map<String, Integer> existingCounts = new LinkedHashMap<String, Integer>();
    	for(int i = 0; i < sequences.size(); i++) {
    		if(i % 100 == 0 && progress.setProgress(i, sequences.size())) {
        		throw new DocumentOperationException.Canceled();
    		}
    		NucleotideSequenceDocument sequence = sequences.get(i);
    		// U becomes T so RNA reads compare with DNA barcode strings; counts are of exact
    		// substrings at the adapter offset.
    		String seq = sequence.getCharSequence().toString().toUpperCase().replace('U', 'T');
	    	// A read that ends exactly at the barcode end is still counted here, while
	    	// collectBarcodes requires at least one more base.
	    	if(adapterLength + barcodeLength > seq.length()) {
	    		continue;
	    	}
	    	String subsequence = seq.substring(adapterLength, adapterLength + barcodeLength);
	    	if(subsequence.indexOf('N') >= 0) {
	    		continue;
	    	}
    		Integer value = existingCounts.get(subsequence);
	    	existingCounts.put(subsequence, value == null ? 1 : (value.intValue() + 1));
    	}

    	List<Barcode> newBarcodes = new ArrayList<Barcode>();
    	for(Barcode barcode : barcodes) {
    		Integer count = existingCounts.get(barcode.getSequence());
    		// Example: with an override of 5, a barcode seen 3 times is dropped and one seen 5
    		// times is kept.
    		if(count != null && count.intValue() >= barcodeFilterOverride) {
    			newBarcodes.add(barcode);
    		}
    	}
    	
    	if(newBarcodes.isEmpty()) {
    		// rather than exclude them all we will use them all
    		return barcodes;
    	}
    	return newBarcodes;
    }
    
    /**
     * Expands IUPAC ambiguity codes into every concrete sequence; for example, "AR" gives
     * {"AA","AG"} and "" gives {""}. Unknown characters act like N, so each one multiplies the
     * result size by four.
     */
    static Set<String> expandAmbiguousCodes(String sequence) {
    	  Set<String> solutions = new LinkedHashSet<String>();
    	  solutions.add("");
    	  for (int i = 0; i < sequence.length(); i++) {
    	    Set<String> companies2 = new LinkedHashSet<String>();
    	    NucleotideState state = Nucleotides.getState(sequence.charAt(i));
    	    if(state == null) {
    	    	// treat unknown characters like N
    	    	state = Nucleotides.N_STATE;
    	    }
    	    Set<? extends State> boundStates = state.getCanonicalStates();
			for(State solution : boundStates) {
    	      for(String solution2 : solutions) {
				companies2.add(solution2 + solution.getCode());
    	      }
            }
    	    solutions = companies2;
    	  }
    	  return solutions;
    	}
    
	/**
	 * Counts candidate barcodes at the offset in forward reads, then adds those whose count
	 * reaches minfreq. Minfreq 0 first picks a cutoff, or uses MID-library barcodes only, from the
	 * count distribution.
	 */
	private void collectBarcodes(BarcodeCollector barcodeCollector, List<NucleotideSequenceDocument> sequences, int offset, int barcodeLength, String barcodeLinkerSequence, int minfreq, ProgressListener progress, PairedReads pairs, boolean mateFollows) throws DocumentOperationException.Canceled {
		Set<String> expandedLinkers = expandAmbiguousCodes(barcodeLinkerSequence);
    	String linkerSequence = barcodeLinkerSequence.toUpperCase().replace('U', 'T');

    	Map<String, Integer> existingCounts = new LinkedHashMap<String, Integer>();
    	for(int i = 0; i < sequences.size(); i++) {
    		if(i % 100 == 0 && progress.setProgress(i, sequences.size())) {
        		throw new DocumentOperationException.Canceled();
    		}
    		if(pairs != null) {
	    		int mate = pairs.getMateIndex(i);
	    		// Skips the same mate of each pair as the queueing loop, so a pair is counted
	    		// once.
	    		if(mate >= 0 && (mateFollows ? mate < i : mate > i)) {
	    			continue;
	    		}
    		}
    		NucleotideSequenceDocument sequence = sequences.get(i);
    		String seq = sequence.getCharSequence().toString().toUpperCase().replace('U', 'T');
	    	// Requires at least one base after the barcode; shorter reads and candidates
	    	// containing N are not counted.
	    	if(offset + barcodeLength >= seq.length()) {
	    		continue;
	    	}
	    	String subsequence = seq.substring(offset, offset + barcodeLength);
	    	if(subsequence.indexOf('N') >= 0) {
	    		continue;
	    	}
	    	if(linkerSequence.length() > 0) {
	    		String following = seq.substring(offset + barcodeLength);
	    		if(following.length() >= linkerSequence.length()) {
	    			// Ambiguous linker codes match any of their concrete bases; reads with too few
	    			// bases after the barcode to hold the linker are counted without the check.
	    			if(!expandedLinkers.contains(following.substring(0, linkerSequence.length()))) {
	    				continue;
	    			}
	    		}
	    	}
    		Integer value = existingCounts.get(subsequence);
	    	existingCounts.put(subsequence, value == null ? 1 : (value.intValue() + 1));
    	}
    	
    	// The MidSetLibrary is used to fill in more details for the barcodes found in the sequence data.
    	MidSetLibrary mids = new MidSetLibrary();
    	
    	if(minfreq == 0 && !existingCounts.isEmpty()) {
    		List<Integer> counts = new ArrayList<Integer>(existingCounts.values());
    		Collections.sort(counts);
    		// Counts are sorted ascending, so this is the second-highest count, or the only one
    		// when there is a single candidate.
    		final int maxtValue = counts.get(Math.max(0, counts.size() - 2));
    		
    		// If all of the top barcodes are in the MID list then we will use the MID barcodes found.
    		{
	    		boolean uniformGood = true;
	    		for(Map.Entry<String, Integer> entry : existingCounts.entrySet()) {
	    			String barcodeSequence = entry.getKey();
					int value = entry.getValue();
	    			if(value >= maxtValue && mids.findBySequence(barcodeSequence) == null) {
	    				uniformGood = false;
	    			}
	    		}
	    		if(uniformGood) {
	    			for(Map.Entry<String, Integer> entry : existingCounts.entrySet()) {
	    				String barcodeSequence = entry.getKey();
						int value = entry.getValue();
						Barcode mid;
		    			if((mid = mids.findBySequence(barcodeSequence)) != null) {
		    				// Parsed as (value >= 10 and value >= maxtValue/100) or
		    				// keepAllMatches; the division is integer, so maxtValue 900 gives a
		    				// floor of 9, raised to 10 by the first test.
		    				if(value >= 10 && value >= maxtValue /100  || keepAllMatches) {
		    					barcodeCollector.addBarcode(mid);
		    				}
		    			}
	    			}
	    			// In this case the MID set replaces cutoff selection entirely.
	    			return;
	    			
	    		}
    		}
    		
    		// The cutoff is the count with the largest jump over the count below it. Example:
    		// sorted [1,2,3,500,900,1000] give maxtValue 900 and floor 9, so 1, 2 and 3 are
    		// skipped. 500/3 scores highest, so barcodes with 500, 900 and 1000 reads are kept.
    		double bestScore = 0;
    		int prior;
    		// minimum count for a barcode to be included
    		int cutoff = 0;
    		int size = counts.size();
    		for(int i = 0; i < size; i++) {
    			if(i > 0) {
    				prior = counts.get(i - 1);
    			}
    			else {
    				// The smallest count is divided by 1, so its score is its own count.
    				prior = 1;
    			}
    			int current = counts.get(i);
    			double score = (double)current / prior;
    			if(current < maxtValue / 100) {
    				// too small
    				continue;
    			}
    			if(score > bestScore) {
    				bestScore = score;
    				cutoff = current;
    			}
    		}
    		DebugLog.log("Choose cut-off " + cutoff + " at rate " + bestScore);
    		
    		minfreq = cutoff;
    	}
    	
    	// A known MID supplies name details for a matching sequence; otherwise a bare Barcode is
    	// built from the sequence. If nothing passes, the caller reports that no barcodes were
    	// found.
    	for(Map.Entry<String, Integer> entry : existingCounts.entrySet()) {
    		int value = entry.getValue();
    		if(value >= minfreq) {
	    		String barcodeSequence = entry.getKey();
    			Barcode mid = mids.findBySequence(barcodeSequence);
    			if(mid == null) {
	    			mid = new Barcode(barcodeSequence);
    			}
    			barcodeCollector.addBarcode(mid);
    		}
    	}
	}

    /**
     * separateDocument reads each document's content through getDocument itself when it runs.
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
