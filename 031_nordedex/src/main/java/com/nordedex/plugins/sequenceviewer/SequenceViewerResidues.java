package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.SequenceUtilities;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.AdjustableString;
import com.nordedex.utilities.ArrayUtilities;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.Utils;

import org.virion.jam.util.SimpleListener;

public final class SequenceViewerResidues {

	/** the sequences in the source document(s) */
	private AdjustableString[] sequences;

	/** the lengths of the source sequences */
	private int[] lengths = null;

	/** whether or not each of the sequences is RNA */
	private Boolean[] rnaFlags;

	/** a few often-used lookup tables */
	private static final char[] upperCaseTable = new char[128];
	private static final char[] complementTable = new char[128];

	/** the sequence viewer manager */
	private SequenceViewerManager manager;


	/** returns the sequences, trimmed to the current sequence count */
	public AdjustableString[] getSequences() {
		int seqCount = manager.getSequenceCount();
		// When the sizes match, the internal array itself is returned, so callers writing into it
		// change this object.
		if(sequences.length != seqCount) {
			AdjustableString[] result = new AdjustableString[seqCount];
			System.arraycopy(sequences, 0, result, 0, seqCount);
			return result;
		}
		return sequences;
	}

	public AdjustableString getSequence(int row) {
		if(row == -1)
			return new AdjustableString(manager.consensus.getConsensusString());
		else
			return sequences[row];
	}

	public SequenceViewerResidues(SequenceViewerManager manager) {
		this.manager = manager;
	}

	/**
	 * tells the residues class that the list (and types) of documents
	 * has been changed
	 */
	public void setDocuments(SequenceDocument[] newDocuments) {

		abortBackgroundCalculations();

		int sequenceCount = newDocuments.length;

		if(sequences == null) {
			sequences = new AdjustableString[sequenceCount];
			rnaFlags = new Boolean[sequenceCount];
			// Slot 0 holds the consensus (row -1) and row i sits at slot i+1, so every lookup adds
			// one to the row. The consensus gets its own queue so its counting never waits behind
			// the rows.
			gapsBefore = new SequenceViewerResiduesGapsBefore[sequenceCount+1];
			RunnableQueue rq1 = new RunnableQueue(1);
			RunnableQueue rq2 = new RunnableQueue(1);
			for(int i = 0; i < gapsBefore.length; i++) {
				gapsBefore[i] = new SequenceViewerResiduesGapsBefore(i == 0 ? rq1 : rq2);
			}
		}

		rnaCacheValid = false;

		for(int i = 0; i < sequences.length; i++) {
			CharSequence baseSeqData = SequenceUtilities.getCharSequence(newDocuments[i]);
			int sequenceLength = baseSeqData.length();

            /* the first sequence gets alternating upper / lower case residues if it is short enough */
            if(i == 0 && sequenceLength < 50000) {
                StringBuilder sb = new StringBuilder(sequenceLength);
                for(int j = 0; j < sequenceLength; j++) {
                    sb.append(j % 2 == 0 ? Character.toUpperCase(baseSeqData.charAt(j)) : Character.toLowerCase(baseSeqData.charAt(j)));
                }
                baseSeqData = sb.toString();
            }

            /* the second sequence is upper-cased if it is short enough */
            if(i == 1 && baseSeqData.length() < 5000) {
                baseSeqData = baseSeqData.toString().toUpperCase();
            }
			sequences[i] = new AdjustableString(baseSeqData);
			gapsBefore[i+1].setSequence(sequences[i]);
			rnaFlags[i] = null;
		}
		gapsBefore[0].setSequence(manager.consensus.getCharacters());
		updateLengths(true);
	}

	/**
	 * deletes residues from the given residue sequences
	 */
	public void deleteResidues(int startRow, int endRow, int startCol, int endCol) {

		abortBackgroundCalculations();

		for(int i = startRow; i <= endRow; i++) {
			AdjustableString seq = sequences[i];
			if(startCol < seq.length()) {
				// The count is clamped to what remains. Length 10, columns 8-12 removes 2. Rows no
				// longer than startCol are left alone. lengths and alignmentLength are not
				// refreshed here; updateLengths does that.
				seq.remove(startCol, Math.min(endCol-startCol+1, seq.length()-startCol));
				rnaFlags[i] = null;
				rnaCacheValid = false;
			}
		}
	}

	/**
	 * click the STOP button for any running background calculations
	 * and waits for the current calculations to complete
	 */
	public void abortBackgroundCalculations() {
		// All calculations are told to abort before any is waited on, so they wind down together.
		// resetCache below blocks until each gap counter has stopped, and only then are things
		// restarted.
		long t = System.currentTimeMillis();
		if(gapsBefore != null) {
			for(SequenceViewerResiduesGapsBefore element : gapsBefore)
                element.requestAbort();
        }
		if(manager.calculator != null) {
			manager.calculator.stopCalculations();
        }
		if(manager.backgroundTasks != null) {
			manager.backgroundTasks.stopCalculations();
        }
		if(manager.consensus != null) {
			manager.consensus.abortBackgroundCalculation();
        }
		if(gapsBefore != null) {
			for(SequenceViewerResiduesGapsBefore element : gapsBefore)
                element.resetCache();
        }
		if(manager.calculator != null) {
			manager.calculator.restartCalculations();
        }
		if(manager.backgroundTasks != null) {
			manager.backgroundTasks.restartCalculations();
        }
		if(manager.consensus != null) {
			manager.consensus.waitForAbortToComplete();
        }
		Logs.logIfSlow(t, 50, "abort background calculations");
	}

	/**
	 * inserts a set of characters into each of the given rows starting
	 * at the given column offset
	 */
	public void insertResidues(int startRow, int endRow, int offset, String characters) {

		abortBackgroundCalculations();

		for(int i = startRow; i <= endRow; i++) {
			// An offset equal to the length appends; a larger offset leaves the row unchanged.
			if(offset <= sequences[i].length()) {
				sequences[i].insert(offset, characters);
				rnaFlags[i] = null;
				rnaCacheValid = false;
			}
		}
	}

	/**
	 * update the alignmentLength and the sequence lengths
	 */
	public void updateLengths(boolean checkLengths) {

		int maxLength = 0;
		int seqCount = manager.getSequenceCount();

		if(lengths == null) {
			lengths = new int[seqCount];
		}

		for(int i = 0; i < seqCount; i++) {
			maxLength = Math.max(sequences[i].length(), maxLength);
		}

		// For alignments, any row shorter than the longest throws. alignmentLength is always the
		// longest row.
		if(manager.isAlignment() && checkLengths) {
			for(int i = 0; i < seqCount; i++) {
				if(maxLength - sequences[i].length() != 0) {
					throw new RuntimeException(
						"sequences in an alignment should all be the same length");
                }
			}
		}

		for(int i = 0; i < seqCount; i++) {
			lengths[i] = sequences[i].length();
        }

		manager.alignmentLength = maxLength;
	}

	public int getLength(int seq) {
		return seq < 0 ? manager.alignmentLength : lengths[seq];
	}

	/**
	 * a convenience shortcut method that applies the same shift to each of
	 * the per-sequence arrays in one go
	 */
	public void shiftArrays(int from, int to, int gap) {
        ArrayUtilities.shift(sequences, from, to, gap);
		// gapsBefore is offset by one for the consensus slot, so its indices move by one too.
		ArrayUtilities.shift(gapsBefore, from+1, to+1, gap);
		ArrayUtilities.shift(rnaFlags, from, to, gap);
        ArrayUtilities.shift(lengths, from, to, gap);
	}

	/**
	 * returns Gaps.NONE if there are no gaps, Gaps.SOME if there are some,
	 * and Gaps.ALL if every position is a gap
	 */
	public Gaps getGapState(int row, int startCol, int endCol) {

		if(!manager.hasGapData()) {
			return Gaps.NONE;
        }

		if(row == -1) {
			return manager.consensus.getGaps(startCol, endCol);
		}

		AdjustableString sequence = sequences[row];

		boolean hasGaps = false;
		boolean hasResidues = false;
		for(int col = startCol; col <= endCol; col++) {
			if(sequence.charAt(col) == '-') {
				if(hasResidues) {
					return Gaps.SOME;
				}
				hasGaps = true;
			} else {
				if(hasGaps) {
					return Gaps.SOME;
				}
				hasResidues = true;
			}
		}

		if(hasGaps) {
			return Gaps.ALL;
		}

		// An empty range (startCol > endCol) fails this assert; with assertions off it returns
		// NONE.
		assert hasResidues;
		return Gaps.NONE;
	}

	public boolean isAllGaps(int row, int startCol, int endCol) {
		return getGapState(row, startCol, endCol) == Gaps.ALL;
	}

	public boolean isGap(int row, int column) {
		return getCharAt(row, column) == '-';
	}

	public boolean hasNoGaps(int row, int startCol, int endCol) {
		return getGapState(row, startCol, endCol) == Gaps.NONE;
	}

	public String getSequenceString(int row) {
		if(row == -1)
			return manager.consensus.getConsensusString();
		else
			return sequences[row].toString();
	}

	public CharSequence getCharSequence(int row) {
		if(row == -1)
			return manager.consensus.getCharacters();
		else
			return sequences[row];
	}

	private boolean rnaCacheValid = false;
	private boolean majorityRna = false;
	private SequenceViewerResiduesGapsBefore[] gapsBefore;

	static {
		for(char c = 0; c < 128; c++) {
			upperCaseTable[c] = Character.toUpperCase(c);
			// Characters that are not nucleotide states complement to their own upper-case form.
			complementTable[c] = upperCaseTable[c];
			NucleotideState ns = Nucleotides.getState(c);
			if(ns != null) {
				complementTable[c] =
					Nucleotides.COMPLEMENTARY_STATES[ns.getIndex()].getCode().charAt(0);
			}
		}
	}

	/** whether the residues in the given row appear to be RNA (for row -1, whether most rows do) */
	public boolean isRna(int seq) {

		// Nothing is computed or cached while busy; false is just a placeholder answer.
		if(manager.isBusy()) {
			return false;
        }

		if(seq == -1) {
			if(!rnaCacheValid) {
				int total = 0;
				int seqCount = manager.getSequenceCount();
				for(int i = 0; i < seqCount; i++) {
					if(isRna(i))
						total++;
				}
				// This is a strict majority: 2 of 4 rows is not RNA, 3 of 5 is. The result is
				// cached until an edit or new documents clear rnaCacheValid.
				majorityRna = total > seqCount/2;
				rnaCacheValid = true;
			}
			return majorityRna;
		} else {
			if(rnaFlags[seq] == null) {
				CharSequence cs = getCharSequence(seq);
				rnaFlags[seq] = Utils.isPredominantlyRNA(cs, 100);
			}
			return rnaFlags[seq];
		}
	}

	public char getCharAt(int row, int col) {
		if(row == -1)
			return manager.consensus.getCharacters().charAt(col);
		else
			return sequences[row].charAt(col);
	}

	public char getUpperCaseChar(int row, int col) {
		// The table has 128 entries, so a character at or above 128 throws
		// ArrayIndexOutOfBoundsException.
		return upperCaseTable[getCharAt(row, col)];
	}

	public char getComplementBase(int row, char character) {
		character = complementOf(character);
		// The table only produces T, so RNA rows swap it for U.
		if(character == 'T' && isRna(row)) {
			return 'U';
        }
		return character;
	}

	private char complementOf(char character) {
		return complementTable[character];
	}

	public void resetGapCache() {
		gapsBefore[0].requestAbort();
		gapsBefore[0].resetCache();
		manager.residueCache.resetCache();
	}

	/**
	 * Returns -1 if it decides this is too slow.
	 */
	private int countGapsBefore(int seq, int position, SimpleListener listener) {
		if(!manager.hasGapData()) {
			return 0;
        }
		return gapsBefore[seq+1].countGapsBefore(position, listener);
	}

	/**
	 * Returns true if the given position is a gap that only pads the start
	 * or the end of the sequence.
	 */
	public boolean isCollapsibleGap(int row, int column, SimpleListener listener) {
		if(getCharAt(row, column) != '-') {
			return false;
        }
		int gapsBeforeColumn = countGapsBefore(row, column, listener);
		if(gapsBeforeColumn == -1) {
			return false;
        }
		// Every column before this one is a gap, so this gap is leading.
		if(gapsBeforeColumn == column) {
			return true;
        }
		int ungapFirst = getUngappedPosition(row, column, listener);
		int ungapLast = getUngappedPosition(row, getLength(row)-1, listener);
		// Equal ungapped positions mean no residue lies between this column and the last one, so
		// the gap is trailing. A -1 from either lookup never counts as a match.
		if(ungapFirst >= 0 && ungapLast >= 0 && ungapFirst == ungapLast) {
			return true;
        }
		return false;
	}

	/**
	 * Returns the position of the given column, ignoring gaps.
	 * <p>
	 * Returns -1 if it decides this is too slow.
	 */
	public int getUngappedPosition(int row, int column, SimpleListener listener) {
		if(!manager.hasGapData()) {
			return column;
        }
		int gapCount = countGapsBefore(row, column, listener);
		if(gapCount < 0) {
			return -1;
        }
		return column - gapCount;
	}

	/**
	 * Finds the first non-gap character at or after the given position in the given sequence.
	 * <p>
	 * Returns -1 if it decides this is too slow.
	 */
	public int findNextResidue(int row, int column, SimpleListener listener) {
		return gapsBefore[row+1].getNextResidue(column, listener);
	}

	/**
	 * Finds the first gap character at or after the given position in the given sequence.
	 * <p>
	 * Returns -1 if it decides this is too slow.
	 */
	public int findNextGap(int row, int column, SimpleListener listener) {
		return gapsBefore[row+1].getNextGap(column, listener);
	}

	/**
	 * Returns the length of the sequence up to and including its last residue,
	 * i.e. without the trailing gaps.
	 * <p>
	 * Returns -1 if it decides this is too slow.
	 */
	public int getUngappedLength(int row, SimpleListener listener) {
		if(!manager.hasGapData()) {
			return lengths[row];
        }
		return gapsBefore[row+1].getLastResidueEnd(listener);
	}

	public boolean isCalculating() {
		for(SequenceViewerResiduesGapsBefore element : gapsBefore)
            if(element.isCalculating()) {
				return true;
            }
		return false;
	}

	/** The 2nd base of the codon is always in phase 1. */
	public int getCodonPhase(int seq, int baseCol,
							 int readingFrame, SimpleListener listener) {

		if(isGap(seq, baseCol)) {
			return -1;
        }

		int baseNum = getUngappedPosition(seq, baseCol, listener);

		int frame = readingFrame;
		boolean reverse = false;
		if(readingFrame >= 3) {
			reverse = true;
			frame -= 3;
		}

		if(baseNum < 0) {
			return -1;
        }

		int phase;
		if(reverse) {
			int len = getUngappedPosition(seq, getLength(seq)-1, listener);
			if(len < 0) {
				return -1;
            }
			// Reverse frames 3-5 count from the ungapped end but still report the phase in column
			// order, so getCodon can walk left to right. With len 9, baseNum 9 and frame 0 this
			// gives 2 - 0 = 2.
			phase = (len-baseNum-frame) % 3;
			// Java's % keeps the sign, so a negative value means the base lies before the first
			// whole codon of the frame.
			if(phase < 0) {
				return -1;
            }
			phase = 2 - phase;
		} else {
			// For example, baseNum 4 in frame 1 gives (4-1) % 3 = 0, the first base of a codon;
			// baseNum 0 in frame 2 gives -2, so -1 is returned.
			phase = (baseNum-frame) % 3;
			if(phase < 0) {
				return -1;
            }
		}

		return phase;
	}

	public String getCodon(int seq, int base,
						   int readingFrame, SimpleListener listener, boolean onlyFromPhase1) {

		int phase = getCodonPhase(seq, base, readingFrame, listener);
		if(phase < 0) {
			return null;
        }

		if(onlyFromPhase1 && phase != 1) {
			return null;
        }

		// Step back over phase non-gap columns to reach the codon's first base, skipping gaps.
		// Running off the start means there is no complete codon.
		while(phase > 0) {
			base--;
			if(base < 0) {
				return null;
            }
			if(!isGap(seq, base)) {
				phase--;
            }
		}
		String codon = "";
		while(phase < 3) {
			if(base >= getLength(seq)) {
				return null;
            }
			if(!isGap(seq, base)) {
				codon += getUpperCaseChar(seq, base);
				phase++;
			}
			base++;
		}

		boolean reverse = readingFrame >= 3;

		// The reverse strand reads the three bases complemented and in the opposite order.
		if(reverse) {
			codon = "" + complementOf(codon.charAt(2)) +
				   complementOf(codon.charAt(1)) +
				   complementOf(codon.charAt(0));
        }

		return codon;
	}

	/**
	 * Translates the codon containing the given column.
	 * Returns '-' for a gap and '\0' if no complete codon can be found.
	 */
	public char translateCodon(int seq, int column,
							   int readingFrame, SimpleListener listener, boolean onlyFromPhase1) {

		if(isGap(seq, column)) {
			return '-';
        }

		String codon = getCodon(seq, column, readingFrame, listener, onlyFromPhase1);
		if(codon == null) {
			// '\0' means no complete codon, as distinct from '-' for a gap column.
			return '\0';
        }

		return SequenceViewerTranslation.translate(manager.translation.geneticCode, codon).getCode().charAt(0);
	}

	/**
	 * Represents whether there is a gap or residue (or some combination thereof).
	 * {@link #NONE} will mean that it is all residues. {@link #ALL} will mean it is all gap characters and {@link #SOME} that it is a mix of residues and
	 * gap characters.
	 */
	public enum Gaps {
		NONE,
		SOME,
		ALL
	}
}
