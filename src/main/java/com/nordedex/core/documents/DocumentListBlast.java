/*
 * Runs a similarity search of one query sequence against the sequence documents of a document list
 * on a background thread, and writes an E-value property onto each document that scores. The query
 * method hands each request to a worker through the next* fields under one shared lock, and starts
 * a thread only when none is already waiting. run waits until no earlier search holds the
 * searching flag, takes the pending request, scores the matching documents with a GeneiousBlast
 * and publishes E-values. getCancel is polled throughout, so a newer query or cancelSearch stops
 * an older search early, and finishedSearching lets the next waiting worker proceed.
 */
package com.nordedex.core.documents;

import com.nordedex.blast.CancelAction;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.WordMapper;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

import unnamed.TaskListener;

public class DocumentListBlast implements CancelAction,Runnable
	{
	private SearchQuery.SimilarityQuery nextQuery;
	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	/**
	 * True from the moment a worker thread is started until that worker takes the pending request,
	 * so repeated queries in that window reuse the one waiting thread.
	 */
	private boolean waitingToStart = false;
	private boolean cancel = false;
	/**
	 * True while a worker is scoring; a newly started worker blocks on the condition until
	 * finishedSearching clears it.
	 */
	private boolean searching = false;
	private TaskListener nextTaskListener;
	private DocumentList nextList;
	private String nextEValuePropertyCode;

	public DocumentListBlast()
		{
		}

	public void query(SearchQuery.SimilarityQuery query, DocumentList list, String eValuePropertyCode, TaskListener bsl)
		{
		Logs.fine("new query " + query.getValues()[0]);
		lock.lock();
		try
			{
			// Cancelling first tells the previous listener it is finished and wakes any waiting
			// worker before the pending request is replaced.
			cancelSearch();
			nextList=list;
			nextEValuePropertyCode = eValuePropertyCode;
			nextTaskListener = bsl;
			nextQuery=query;
			if(waitingToStart)
				{
				Logs.fine("there is already awaiting thread");
				}
			else
				{
				waitingToStart=true;
				Thread thread=new Thread(this,"Run DocumentListBlast");
				thread.setPriority(Thread.MIN_PRIORITY+1);
				thread.start();
				Logs.fine("created a new thread");
				}
			// Clearing cancel here keeps the new request from being rejected, while an older
			// running search still stops because waitingToStart stays true until the new worker
			// takes over.
			cancel=false;
			condition.signalAll();
			}
		finally
			{
			lock.unlock();
			}
		}

	public void cancelSearch()
		{
		lock.lock();
		try
			{
			if(nextTaskListener!=null)
				{
				nextTaskListener.taskFinished();
				}
			nextTaskListener=null;
			cancel=true;
			condition.signalAll();
			}
		finally
			{
			lock.unlock();
			}
		}

	public boolean getCancel()
		{
		lock.lock();
		boolean result;
		try
			{
			// waitingToStart counts as a cancel so that a search still running gives way as soon
			// as a newer request is queued.
			result= cancel || waitingToStart;
			}
		finally
			{
			lock.unlock();
			}
		if(result)
			{
			Logs.fine("getCancel = true");
			}
		return result;
		}

	public void run()
		{
		Logs.fine("DocumentListBlast.run");
		SearchQuery.SimilarityQuery query = null;
		TaskListener bsl = null;
		DocumentList docList = null;
		String eValuePropertyCode = null;
		List documents = null;
		Object scores = null;
		lock.lock();
		Boolean done=null;
		try
			{
			Logs.fine("obtained run lock");
			// Serialises workers: a second thread started during a search waits here rather than
			// scoring at the same time.
			while(searching)
				{
				Logs.fine("already searching, so waiting");
				try
					{
					condition.await();
					}
				catch(InterruptedException e)
					{
					}
				}
			Logs.fine("not currently searching");
			waitingToStart=false;
			// waitingToStart was just cleared, so this reads only cancel, which is true when
			// cancelSearch ran after the last query.
			done=getCancel();
			if(!done)
				{
				searching=true;
				query=nextQuery;
				bsl=nextTaskListener;
				bsl.taskWarning("Calculating similarity...");
				docList=nextList;
				eValuePropertyCode = nextEValuePropertyCode;
				documents=DocumentList.Utilities.asList(docList);
				}
			}
		finally
			{
			condition.signalAll();
			lock.unlock();
			}
		// When the request was cancelled the worker returns here, never having set searching.
		if (done != null && done) {
			return;
		}
		Logs.fine("doing search work now");
		String queryString = (String)query.getValues()[0];
		boolean isNucleotide = query.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE;
		// The word size is the query length clamped to at least 1 and then to the per-alphabet
		// cap, so a 4-residue protein query uses words of 3.
		int word_size = Math.max(queryString.length(), 1);
		WordMapper mapper;
		float minimumScore;
		if(isNucleotide)
			{
			int maxWordSize=11;
			word_size=Math.min(word_size, maxWordSize);
			mapper= WordMapper.nucleotideMapper(word_size);
			int match=5;
			int mismatch=-4;
			scores=new NucleotideScores(match, mismatch);
			// For words of 3 or more this equals 5*w-1, one mismatch short of a perfect word, so
			// an 11-base word needs a score of 54; shorter words need a perfect match, 5 per base.
			minimumScore = word_size>=3  ? (match*(word_size-1)-mismatch) : word_size*match;
			}
		else
			{
			int maxWordSize=3;
			word_size=Math.min(word_size, maxWordSize);
			mapper=WordMapper.proteinMapper(word_size);
			scores=ScoresFactory.generateScores("Blosum62");
			minimumScore=word_size*5;
			// word_size is always 1 to 3 here, so these lines fix the Blosum62 threshold at 3, 6
			// or 15.
			minimumScore=word_size==1 ? 3.0f : minimumScore;
			minimumScore=word_size==2 ? 6.0f : minimumScore;
			minimumScore=word_size==3 ? 15.0f : minimumScore;
			}
			try {

		   		GeneiousBlast blast=new GeneiousBlast(mapper, (Scores)scores, queryString, minimumScore);
		    	int n=0;
		    	long lastTime0=System.currentTimeMillis();
		    	int docCount = documents.size();

		    	List<GeneiousBlast.BlastResult> scoreList=new ArrayList<GeneiousBlast.BlastResult>();
		    	int sequenceCount=documents.size();
		    	// This pass only counts documents of the query's alphabet for the timing log.
		    	for(int i=0;i<sequenceCount && !getCancel();i++)
			        {
			        AnnotatedDocument doc= (AnnotatedDocument)documents.get(i);
			        Class type=doc.getDocumentClass();
			        if((isNucleotide && NucleotideSequenceDocument.class.isAssignableFrom(type))
			        		||
				       ((!isNucleotide) && AminoAcidSequenceDocument.class.isAssignableFrom(type))
					   )
			            {
			        	n++;
			            }
			        }
                int numResidues = 0;
                List<String> unableToLoadNames = new ArrayList<String>();
			    for(int i=0;i<sequenceCount && !getCancel();i++)
			        {
			    	// Progress is the share of documents already visited, so document 5 of 20
			    	// reports 25%.
			    	float percentage=i*100.0f/sequenceCount;
			    	String percentStr=String.format("%1.0f", percentage);
			        bsl.taskWarning("Calculating similarity ("+percentStr+"% complete)");
			        AnnotatedDocument doc= (AnnotatedDocument)documents.get(i);
			        String s=null;
			        Class type=doc.getDocumentClass();
			        if((isNucleotide && NucleotideSequenceDocument.class.isAssignableFrom(type))
			        		||
				       ((!isNucleotide) && AminoAcidSequenceDocument.class.isAssignableFrom(type))
					   )
			            {
			            String residues=((AnnotatedDocumentImplementation)doc).getFullStringField(DocumentField.FIRST_SEQUENCE_RESIDUES.getCode());
                        Object lengthField = doc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                        // The cached residue field is used only when its length matches the stored
                        // sequence length; otherwise the full document is loaded.
                        if(residues != null && lengthField != null && (Integer)lengthField == residues.length()) {
                            s=residues;
                        } else {
                            // We need to load the document from the disk to get the sequence!
                            SequenceDocument sequenceDocument = (SequenceDocument)doc.getDocumentOrNull();
                            if(sequenceDocument != null) {
                                s = sequenceDocument.getSequenceString();
                            } else {
                                unableToLoadNames.add(doc.getName());
                                // Documents that cannot be loaded are skipped and neither scored
                                // nor counted in numResidues.
                                continue;
                            }
                        }
                        numResidues += s.length();
			            }
                    if(s != null && s.length() >0) {
                        GeneiousBlast.BlastResult result = blast.scoreSequence(s);
                        if(result != null) {
                            scoreList.add(result);
                            // The list index is stored so the result can be mapped back to its
                            // document after sorting.
                            result.sequenceID = i;
                        }
                    }
			        }
                if(!unableToLoadNames.isEmpty()) {
                    Dialogs.showMessageDialog("Some documents could not be loaded and will be excluded from search results:\n" + StringUtilities.join(", ", unableToLoadNames));
                }
		    	long lastTime=System.currentTimeMillis();

				Logs.fine("took " + (lastTime-lastTime0)+" to score "+n+" sequences");
                Collections.sort(scoreList);
		    	// Publishing runs at normal priority, since each property update may be seen by
		    	// the user.
		    	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				if(!getCancel()) {
		    		for(int i=0;i<docCount && !getCancel();i++)
					    {
					    AnnotatedDocument doc= (AnnotatedDocument)documents.get(i);
					    // Every document's E-value is cleared first, so documents that did not
					    // score keep no value from an earlier query.
					    docList.setProperty(doc, eValuePropertyCode, null);
					    }
					float topScore=1.0f;
					for(GeneiousBlast.BlastResult t:scoreList)
	                    {
	                    topScore=Math.max(topScore, t.score);
	                    }
					for(GeneiousBlast.BlastResult t:scoreList)
					    {
						    if(getCancel()) {
							    break;
						    }
					    AnnotatedDocument doc= (AnnotatedDocument)documents.get(t.sequenceID);
					    // The database size passed on is the total residue count of all documents
					    // read in this search.
					    double eValue = calculateEValue(t.score, queryString.length(), numResidues);
					    docList.setProperty(doc, eValuePropertyCode, new EValue(eValue, 2));
					    }
					bsl.taskFailed("");
					};
				Logs.fine("finished searching");
				// Runs after both a finished and a cancelled search, so the next waiting worker is
				// always released when scoring ends without an exception.
				finishedSearching();
		    	}
		    catch(DocumentOperationException e)
		    	{
				bsl.taskFailed("");
		    	finishedSearching();
		    	Dialogs.showMessageDialog(e.getMessage());
		    	}

		}

	private void finishedSearching() {
		lock.lock();
		try
        	{

			searching=false;
			condition.signalAll();
			Logs.fine("finally finished searching");
        	}
        finally
        	{
			lock.unlock();
        	}
		}

	/**
	 *  @param sc     score
	 *  @param query  query length
	 *  @param db	total number of residues searched
	 *  @return equivalent expect value [E]
	 */
	private double calculateEValue(double sc, int query, int db )
	  {
        double lambda = 1.0;
	    // Uses E = m*n*e^(-lambda*S) with lambda fixed at 1, so a query of 10 against 1000
	    // residues with score 15 gives 10000*e^-15, about 0.003.
	    return 1.0* query * db * Math.exp(-lambda * sc);
	  }

	}
