/*
 * Lets callers count the gaps ('-') before a position and find the next gap or residue in one
 * sequence without scanning every character. A background job on the shared RunnableQueue fills
 * cumulative gap counts at 100-character block boundaries, and whole blocks are skipped with these
 * counts once ready is set. Until then queries scan characters, register the caller's listener and
 * start the job. They return -1 when the scan grows too long, and the listener is told to retry
 * once the job finishes. Before the sequence changes, requestAbort and then resetCache must be
 * called, so that no stale counts stay marked ready.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerResiduesGapsBefore {

	private CharSequence sequence;
	/**
	 * Entry k is the number of gaps in the first k*100 characters, and entry 0 is 0. A trailing
	 * partial block is never counted.
	 */
	private int[] blockGapCounts;
	private boolean ready = false;
	private boolean calculating;
	private boolean abortRequested = false;
	private List listeners = new ArrayList(); // contains SimpleListeners
	private RunnableQueue queue;

	public SequenceViewerResiduesGapsBefore(RunnableQueue q) {
		queue = q;
	}

	public void setSequence(CharSequence newSequence) {
		sequence = newSequence;
	}

	/**
	 * Returns the index just past the last residue, 0 if the sequence is all gaps, or -1 after
	 * about 50000 trailing gaps. The trailing partial block is scanned first; with length 250 that
	 * is positions 249 down to 200.
	 */
	public int getLastResidueEnd(SimpleListener listener) {
		int position = sequence.length()-1;
		int firstBlock = position / 100;
		int firstBlockFirstPos = firstBlock * 100;
		int gaps = 0;
		while(position >= 0 && position >= firstBlockFirstPos) {
			if(sequence.charAt(position) != '-') {
				return position+1;
            }
			position--;
			gaps++;
		}
		while(position >= 0) {
			if(!ready) {
				if(listener != null && !listeners.contains(listener)) {
					listeners.add(listener);
				}
				startCalculation();
				break;
			}
			assert position % 100 == 99;
			// A rise of exactly 100 between these boundaries means the whole block ending at
			// position is gaps, so it is skipped in one step.
			if(blockGapCounts[firstBlock] != blockGapCounts[firstBlock-1] + 100)
				break;
			position -= 100;
			firstBlock -= 1;
		}
		while(position >= 0) {
			if(sequence.charAt(position) != '-') {
				return position+1;
            }
			position--;
			if(gaps++ > 50000) {
				return -1;
            }
		}
		return 0;
	}

	public int getNextResidue(int position, SimpleListener listener) {
		return findNext(position, listener, false);
	}

	public int getNextGap(int position, SimpleListener listener) {
		return findNext(position, listener, true);
	}

	private int findNext(int position, SimpleListener listener, boolean isGap) {
		final int length = sequence.length();
		int gaps = 0;
		// Rounds position up to the next block boundary, so 250 gives blockPos 3 and blockEnd 300.
		// A position already on a boundary, such as 300, skips the first loop.
		int blockPos = (position + 100 - 1) / 100;
		int blockEnd = blockPos * 100;
		while(position < length && position < blockEnd) {
			if(isGap) {
				if(sequence.charAt(position) == '-') {
					return position;
                }
			} else {
				if(sequence.charAt(position) != '-') {
					return position;
                }
			}
			position++;
			gaps++;
		}
		// Only blocks that lie wholly inside the sequence are skipped, because only they have a
		// cumulative count at their far boundary.
		while(position+100 < length) {
			if(!ready) {
				if(listener != null && !listeners.contains(listener)) {
					listeners.add(listener);
				}
				startCalculation();
				break;
			}
			if(isGap) {
				// Equal counts at both boundaries mean the block has no gaps. A rise of 100 means
				// it holds no residues.
				if(blockGapCounts[blockPos] != blockGapCounts[blockPos+1])
                    break; // there's a gap in this block
			} else {
				if(blockGapCounts[blockPos] + 100 != blockGapCounts[blockPos+1])
                    break; // there's a residue in this block
			}
			// if we get here then the whole block can be skipped
			blockPos++;
			position += 100;
		}
		while(position < length) {
			if(isGap) {
				if(sequence.charAt(position) == '-') {
					return position;
                }
			} else {
				if(sequence.charAt(position) != '-') {
					return position;
                }
			}
			position++;
			if(gaps++ > 50000) {
				return -1;
            }
		}
		// The sequence length means nothing was found after position.
		return length;
	}

	/**
	 * Counts the number of gaps in the sequence up to *position*
	 */
	public int countGapsBefore(int position, SimpleListener listener) {
		int i = 0;
		int gaps = 0;
		final int length = sequence.length();
		// handle positions beyond the end of the sequence
		while(position > length) {
			int g = countGapsBefore(length, listener);
			if(g == -1) {
				return -1;
            }
			gaps += g;
			position -= length;
		}
		// This is the index of the last whole block before position, minus one. Position 250 gives
		// 1, so the first 200 characters come from blockGapCounts[2] and the scan resumes at 200.
		// Positions below 100 give -1 and are scanned in full.
		int blockPos = position / 100 - 1;
		if(blockPos >= 0) {
			if(!ready) {
				if(listener != null && !listeners.contains(listener)) {
					listeners.add(listener);
				}
				startCalculation();
				// Without counts, scans of up to 50000 characters are still done inline; longer
				// ones return -1 and wait for the listener.
				if(position > 50000) {
					return -1;
                }
			} else {
				gaps += blockGapCounts[blockPos+1];
				i = (blockPos+1) * 100;
			}
		}
		while(i < position) {
			if(sequence.charAt(i) == '-') {
				gaps++;
            }
			i++;
		}
		return gaps;
	}

	public void requestAbort() {
		if(calculating) {
			abortRequested = true;
        }
	}

	public boolean isCalculating() {
		return calculating;
	}

	/** waits for any running calculation to finish and discards the cached gap counts */
	public void resetCache() {
		// Polls every 20 ms until the background job sees the abort and clears calculating.
		// Clearing ready afterwards drops counts from a job that finished just before.
		while(calculating) {
			Utils.sleep(20);
		}
		ready = false;
		abortRequested = false;
	}

	private void startCalculation() {
		// Keeps at most one job queued or running for this instance.
		if(calculating) {
			return;
        }
		calculating = true;
		Runnable calculation = new Runnable() {
			public void run() {
				int seqlen = sequence.length();
				int blocks = seqlen / 100 + 1;
				if(blockGapCounts == null || blockGapCounts.length < blocks) {
					// The 100 spare entries let a sequence grow a little without a new array.
					blockGapCounts = new int[blocks+100];
				}
				int gapCount = 0;
				blockGapCounts[0] = 0;
				int i = 0;
				// Only whole 100-character blocks are counted. abortRequested is checked per
				// character, so an abort stops the job promptly.
				while(!abortRequested && i <= sequence.length()-100) {
					for(int j = 0; j < 100 && !abortRequested; j++) {
						if(sequence.charAt(i+j) == '-') {
							gapCount++;
                        }
					}
					blockGapCounts[i / 100 + 1] = gapCount;
					i += 100;
				}
				ready = true;
				calculating = false;
				// After an abort the listeners are not called and stay registered for the next
				// run.
				if(!abortRequested) {
					notifyListeners();
                }
			}
		};
		queue.enqueue(calculation);
	}

	private void notifyListeners() {
		Utils.invokeLater(new Runnable() {
			public void run() {
				// The list is copied and cleared before the calls, so a listener that registers
				// again from its callback is kept for the next run.
				List yups = new ArrayList(listeners);
				listeners.clear();
				for(Object obj : yups) {
					SimpleListener listener = (SimpleListener) obj;
					listener.objectChanged();
				}
			}
		});
	}

}
