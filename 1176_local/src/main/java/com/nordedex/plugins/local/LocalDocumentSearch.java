/*
 * Runs one search over a local repository folder and its subfolders when the query asks for them,
 * handing each matching document to a RetrieveCallback with score, location and folder-view
 * properties. Text queries go through the repository's search index in two passes: first the query
 * itself, then all alias documents, which inherit the score of a first-pass match. Browse queries
 * list every document instead. Similarity searches first collect sequence documents of the right
 * alphabet, then BLAST the search text against each and report E values. A result listener
 * registered before the search buffers document changes until retrieve ends, then replays them if
 * the callback keeps accepting changes.
 */
package com.nordedex.plugins.local;

import com.nordedex.blast.BlastParams;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.AliasSearchUtilities;
import com.nordedex.geneious.common.documents.DocumentXmlUtilities;
import com.nordedex.geneious.common.privateapi.StatisticsCounters;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.FolderViewDocument;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.align.scores.ScoresFactory;

import org.virion.jam.util.SimpleListener;

/**
 * Holds the state of a single search: construct it, then call retrieve exactly once, since a
 * second call throws.
 */
@SuppressWarnings("unchecked")
class LocalDocumentSearch {
    /**
     * Attached only to BLAST results, holding the E value computed in runBlastSearch.
     */
    public static final DocumentField eValueField;
	/**
	 * Indexed text results carry the index score scaled to a percentage here, so an entry score of
	 * 0.42 becomes 42.
	 */
	public static DocumentField scoreField;

    static {
        eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);
		scoreField = DocumentField.createCustomField("Score", "The score for the search", "searchResultScore", Percentage.class);
		scoreField.setReverseSort(true);
    }

    /**
     * Root folder of the search: folder paths are made relative to it, and result listeners are
     * registered on it.
     */
    LocalRepository repository;
	/**
	 * Replaced by a document-type query when convertSimilarityQuery finds a similarity search, so
	 * later reads see the converted query.
	 */
	Query query;
	/**
	 * Receives results, progress and messages; most of its calls return true to request
	 * cancellation.
	 */
	RetrieveCallback callback;
	/**
	 * Called on every document just before it is handed to the callback, after all other
	 * properties are set.
	 */
	private WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster;
	/**
	 * searchText and alphabet are set only by convertSimilarityQuery and read by runBlastSearch.
	 */
	private String searchText = null;
	private SequenceDocument.Alphabet alphabet = null;
	boolean similaritySearch = false;
	/**
	 * Checked only in the indexed search loop; browsed documents and documents reported by the
	 * listener are not filtered by it.
	 */
	private Set<URN> excludedUrns = new HashSet<URN>();

	private boolean includeSubfolders;

	/**
	 * Reads the original search type, so it must run before isBrowseQuery and the index search.
	 * For "Nucleotide Similarity" the alphabet becomes NUCLEOTIDE and the new query matches
	 * "Nucleotide Sequence" documents; any other similarity type is treated as protein. Only the
	 * includeSubfolders option is carried into the new query, and the cast assumes the original
	 * query is a BasicSearchQuery.
	 */
	private void convertSimilarityQuery() {
		if (TextOrSimilaritySearchOption.isSimilaritySearch(query.getExtendedOptionValue("searchType"))) {
			alphabet = query.getExtendedOptionValue("searchType").equals("Nucleotide Similarity") ?
					SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
			searchText = ((BasicSearchQuery)query).getSearchText();
			Map<String,Object> options = new HashMap<String, Object>();
			options.put("includeSubfolders", query.getExtendedOptionValue("includeSubfolders"));
			String alphabetName = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "Nucleotide Sequence" : "Amino Acid Sequence";

			query = Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, new Object[] {alphabetName}, options);
			similaritySearch = true;
		}
	}

	public LocalDocumentSearch(LocalRepository repository, Query query, RetrieveCallback callback, URN[] excludedUrns,
							   WritableDatabaseService.SearchResultPropertiesAdjuster propertiesAdjuster,
							   FolderViewDocument folderViewDocument) {
		
		// Stays null when no folder view document is given; addDocument compares it against the
		// root folder's own view document.
		AnnotatedPluginDocument apd = folderViewDocument != null ? DocumentUtilities.getAnnotatedPluginDocumentThatContains(folderViewDocument) :
				null;
		folderUrn = apd != null ? new URN(apd.getURN()) : null;
		
		if(LocalDatabaseService.simulateSlowSearch) {
			ThreadUtilities.sleep(3000);
		}
		this.repository = repository;
		this.query = query;
		this.callback = callback;
		this.propertiesAdjuster = propertiesAdjuster;
		// excludedUrns must not be null; an empty array excludes nothing.
		for(URN urn : excludedUrns) {
			this.excludedUrns.add(urn);
		}
		// Both flags are taken from the query as passed in, before retrieve converts a similarity
		// query.
		includeSubfolders = LocalRepository.includesSubfolders(query);
		includeLocation = repository.shouldIncludeLocation(query);
	}

	/**
	 * True only for a single term on the document-type field with EQUAL, so a compound query
	 * containing such a term returns false.
	 */
	public static boolean isDocumentTypeQuery(Query query) {
		if(query instanceof AdvancedSearchQueryTerm) {
			AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
			DocumentField field = term.getField();
			if(DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(field.getCode()) && term.getCondition().equals(Condition.EQUAL)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A substring test on the document's whole XML: the term matches when any one of its values,
	 * rendered as a query string, appears anywhere in that XML. Queries that are not single terms
	 * never match.
	 */
	private boolean matchesQueryTerm(AnnotatedPluginDocument apd, Query query) {
		if(query instanceof AdvancedSearchQueryTerm) {
			AdvancedSearchQueryTerm queryTerm = (AdvancedSearchQueryTerm) query;
			final String docXml = DocumentXmlUtilities.toXml(apd);
			DocumentField field = queryTerm.getField();
			Object[] values = queryTerm.getValues();
			for(Object value : values) {
				final String searchValue = LuceneQuery.valueToQueryString(value, field);
				if(docXml.contains(searchValue)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Without subfolders, every folder except the root is excluded. With subfolders, or for the
	 * root itself, a folder is excluded only when it is auto-disconnect and the root asks for such
	 * folders to be excluded.
	 */
	private boolean isExcludedFolder(LocalRepository repository) {
		if(includeSubfolders || repository == this.repository) {
			if(this.repository.excludesAutoDisconnectFolders() && repository.isAutoDisconnect()) {
				// Exclude documents in auto-disconnect folders when the searched folder asks for that
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}

	/**
	 * Also the lock guarding pendingDocuments and pendingResults; once set, changes bypass the
	 * buffer.
	 */
	final AtomicBoolean finishedFlag = new AtomicBoolean(false);
	final List<AnnotatedPluginDocument> pendingDocuments = new ArrayList<AnnotatedPluginDocument>();
	/**
	 * Insertion ordered, so replay follows arrival order; a document that changes twice keeps its
	 * first position but its latest folder.
	 */
	final Map<AnnotatedPluginDocument, LocalRepository> pendingResults = new LinkedHashMap<AnnotatedPluginDocument, LocalRepository>();

	/**
	 * Releases the finishedFlag lock before taking acceptingChanges, so replaying from retrieve
	 * cannot deadlock with a late change. After the retrieve, a changed document is removed from
	 * the callback and re-added directly, without score properties and without being BLASTed.
	 */
	private ResultListener resultListener = new ResultListener() {

		@Override
		public void documentChanged(AnnotatedPluginDocument document, LocalRepository localRepository) {
			synchronized (finishedFlag) {
				// Hold changes back until the retrieve has finished
				if (!finishedFlag.get()) {
					pendingDocuments.add(document);
					pendingResults.put(document, localRepository);
					return;
				}
			}
			synchronized (acceptingChanges) {
				if(acceptingChanges.get()) {
					callback.remove(document);
					addDocument(document, null, null, null);
				}
			}
		}
	};

	boolean browseOnly;
	static AtomicInteger documentAdded1Stat = StatisticsCounters.getCounter("documentAdded1"), documentAdded2Stat = StatisticsCounters.getCounter("documentAdded2"),
			documentAdded3Stat = StatisticsCounters.getCounter("documentAdded3"), documentAdded4Stat = StatisticsCounters.getCounter("documentAdded4");
	/**
	 * Counters mark stages of addDocument: each call with a document, a folder found, a direct
	 * add, and collection for BLAST.
	 */
	private static AtomicInteger addResult1Stat = StatisticsCounters.getCounter("addResult1"), addResult2Stat = StatisticsCounters.getCounter("addResult2"),
			addResult3Stat = StatisticsCounters.getCounter("addResult3"), addResult4Stat = StatisticsCounters.getCounter("addResult4");

	/**
	 * When set, addDocument stores each document's folder path relative to the root.
	 */
	private boolean includeLocation;

	/**
	 * False until retrieve decides whether the callback still wants changes; its lock also covers
	 * removing the listener, so documentChanged never adds after the cancel listener has run.
	 */
	final AtomicBoolean acceptingChanges = new AtomicBoolean(false);

	private final URN folderUrn;

	/**
	 * Steps run in a fixed order: convert the query, register the listener, search or browse,
	 * BLAST, decide on live changes, replay buffered changes, and only then throw on cancellation,
	 * so the listener is already dealt with when the exception leaves.
	 */
	public void retrieve() throws DatabaseServiceException {


		if (retrieved) {
			throw new RuntimeException("already retrieved");
		}
		retrieved = true;
		boolean cancelled = false;
		// Must come before isBrowseQuery, which reads the converted query.
		convertSimilarityQuery();
		// A null list makes addDocument send documents straight to the callback; a list makes it
		// collect them for BLAST.
		List<AnnotatedPluginDocument> blastableDocuments = similaritySearch ? new ArrayList<AnnotatedPluginDocument>() : null;
		String rootPath = repository.getPath();
		RepositoryException lastException = null;
		int exceptionCount = 0;
		browseOnly = isBrowseQuery(query);

		if (similaritySearch) {
			this.callback.setMessage("Searching database for sequences to BLAST ...");
		}
		if (!browseOnly) {

			// The listener is registered before the index is read, so changes made during the
			// search are buffered rather than lost.
			if(includeSubfolders) {
				repository.addRecursiveResultListener(resultListener);
			}
			else {
				repository.addResultListener(resultListener, false);
			}

			boolean success = false;
			Map<URN, Float> uniqueUrns = new HashMap<URN, Float>();
			// TRUE keeps only aliases, FALSE drops them, null keeps both. When the query has both
			// an EQUAL and a NOT_EQUAL alias term, FALSE wins.
			Boolean aliasFilter = null;
			Query actualQuery = query;
			if(AliasSearchUtilities.hasAliasTerm(query, CompoundSearchQuery.Operator.AND, Condition.EQUAL)) {
				aliasFilter = true;
				actualQuery = AliasSearchUtilities.removeAliasTerm(actualQuery);
			}
			if(AliasSearchUtilities.hasAliasTerm(query, CompoundSearchQuery.Operator.AND, Condition.NOT_EQUAL)) {
				aliasFilter = false;
				actualQuery = AliasSearchUtilities.removeAliasTerm(actualQuery);
			}
			// Pass 0 runs the query and records each matched document's score by URN. Pass 1 finds
			// all alias documents and keeps those whose target matched in pass 0. A cancel inside
			// a pass breaks only the entry loop, so it is rechecked here.
			for(int queryPass = 0; queryPass < 2; queryPass++) {
				boolean aliasQueryStage = queryPass == 1;
				if(cancelled) {
					break;
				}
				Query pluginQuery = aliasQueryStage ? Query.Factory.createFieldQuery(DocumentType.DOCUMENT_TYPE_FIELD, Condition.EQUAL, DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName) : actualQuery;
				boolean isDocumentTypeQuery = isDocumentTypeQuery(pluginQuery);
				// For a document-type query the index results are passed through restrictTo
				// together with the full entry list, and each document is then checked again with
				// matchesQueryTerm.
				List debug0 = isDocumentTypeQuery?repository.getSearchIndex().getAllEntries():null;
				List debug00 = repository.getSearchIndex().search(repository, pluginQuery);
				if(isDocumentTypeQuery) {
					debug00 = repository.getSearchIndex().restrictTo(debug00, debug0)	;
				}
				for(DirectoryRepositorySearchIndex.Entry debugIndex : (List<DirectoryRepositorySearchIndex.Entry>) debug00) {
					if(repository.isClosed()) {
						break;
					}
					URN urn = repository.getUrn(debugIndex.documentId);
					AnnotatedPluginDocument apd = null;
					// Documents that fail to load are skipped silently here, unlike in the browse
					// path, which counts them.
					try {
						apd = repository.getDocument(debugIndex.documentId);
					} catch (RepositoryException e) {
						continue;
					}

					if (apd != null) {


						if (!isDocumentTypeQuery || matchesQueryTerm(apd, pluginQuery)) {
							float thisDocumentScore = debugIndex.getScore();
							// Recorded before the exclusion and folder checks, so an alias can
							// take the score of a target that is itself excluded.
							if (!aliasQueryStage) {
								uniqueUrns.put(urn, thisDocumentScore);
							}
                            if (excludedUrns.contains(urn)) {
                                continue;
                            }
							LocalRepository thisFolder = findFolder(debugIndex.folderPath, rootPath);

                            if (thisFolder == null || isExcludedFolder(thisFolder)) {
                                continue;
                            }


							DatabaseService databaseService = apd.getDatabase();
							if (!(databaseService instanceof LocalDatabaseService)) {
								continue;
							}
							LocalRepository documentLocalRepository = ((LocalDatabaseService) databaseService).getRepository();
							// Compares the folder from the index with the folder the document now
							// reports.
							if(thisFolder != documentLocalRepository) {
								// The document has moved since it was indexed, so it is excluded
								Logs.info("Document " + apd.getName() + " has moved since it was indexed. Excluding from results");
								continue;
							}
							// For example, an alias to a document that scored 0.8 in pass 0 is
							// reported at 80%.
							if (aliasQueryStage) {
								// An alias takes the score of the document it points to
								URN aliasTargetUrn = AliasDocument.getAliasedUrn(apd);
								if (aliasTargetUrn == null) {
									continue;
								}
								Float aliasTargetScore = uniqueUrns.get(aliasTargetUrn);
								if (aliasTargetScore == null) {
									continue;
								}
								thisDocumentScore = aliasTargetScore;
							}

							// The alias filter runs after alias scoring, so an alias can be
							// dropped here even though its target matched.
							if (Boolean.FALSE.equals(aliasFilter) && AliasDocument.isAlias(apd) || Boolean.TRUE.equals(aliasFilter) && !AliasDocument.isAlias(apd)) {
								continue;
							}
							Map<String, Object> specificDocumentProperties = new HashMap<String, Object>();
							specificDocumentProperties.put(scoreField.getCode(), new Percentage(thisDocumentScore * 100.0f));

							// During a similarity search this only adds the document to
							// blastableDocuments.
							cancelled = addDocument(apd, blastableDocuments, specificDocumentProperties, null);

							if (cancelled) {
								break;
							}
							// Passed to getFinalStatus; true once any document has reached
							// addDocument without cancelling.
							success = true;
							if (similaritySearch && blastableDocuments != null) {
								cancelled = this.callback.setMessage(
										"Searching database for sequences to BLAST - Found " +
												StringUtilities.commaFormat(blastableDocuments.size()) + " ...");
								if (cancelled) {
									break;
								}
							}

						}
					}

				}

			}
			// No final status is set when the index returns an empty string.
			String finalStatus = repository.getSearchIndex().getFinalStatus(query, success);
			if (finalStatus.length() > 0) {
                callback.setFinalStatus(finalStatus, true);
            }
		} else {
			// Lists the URNs and registers the listener in one call.
			String[] documentUrns = repository.listDocumentsAndListen(resultListener, false, includeSubfolders, false);
			callback.setStatus("", documentUrns.length, false, 0, 0, 0);
			int progress = 0;
			for (String urn : documentUrns) {
				// The progress fraction is taken before the increment and the message after it:
				// with 4 documents, the first step reports 0.0 and "Loaded 1 of 4".
				cancelled = callback.setProgress((double) progress++ / documentUrns.length);
				if(cancelled) {
					break;
				}
				this.callback.setMessage("Loaded " + progress + " of " + documentUrns.length + " documents");
				if(repository.isClosed()) {
					break;
				}
				AnnotatedPluginDocument document = null;
				try {
					document = repository.getDocument(urn);
					if (document != null) {
						cancelled = addDocument(document, blastableDocuments, null, null);
						if(cancelled) {
							break;
						}
						callback.setStatus("", documentUrns.length, false, 0, 0, 0);
					}
				} catch (RepositoryException e) {e.printStackTrace();
					lastException = e;
					exceptionCount++;
				}
			}
		}
		// Any load failure skips the BLAST step, even for a similarity search.
		if(lastException != null) {
			String debug = "Failed to load " + exceptionCount + " documents in folder. Reason = ";
			final String message = debug + lastException.getMessage();
			Logs.warning(message);
			callback.issueWarning(message, "");
		}
		else if(!cancelled) {
			if (similaritySearch) {
				cancelled = runBlastSearch(blastableDocuments);
			}
		}

		// Runs if the callback later stops wanting changes; it switches acceptingChanges off and
		// unregisters the listener under the same lock documentChanged uses.
		SimpleListener cancelListener = new SimpleListener() {
			@Override
			public void objectChanged() {
				synchronized (acceptingChanges) {
					acceptingChanges.set(false);
					repository.removeResultListener(resultListener);
				}
			}
		};

		synchronized (acceptingChanges) {
			// The callback is not asked when the retrieve was cancelled, and the listener is
			// removed at once.
			boolean acceptChanges = !cancelled && callback.acceptsChangesAfterRetrieveCompletes(cancelListener);
			acceptingChanges.set(acceptChanges);
			if(!acceptChanges) {
				repository.removeResultListener(resultListener);
			}
		}

		Map<AnnotatedPluginDocument, LocalRepository> pendingResultsCopy = new LinkedHashMap<AnnotatedPluginDocument, LocalRepository>();
		List<AnnotatedPluginDocument> pendingDocumentsCopy = new ArrayList<AnnotatedPluginDocument>();
		synchronized (finishedFlag) {
			// getAndSet ends buffering exactly once; when changes are not accepted, the buffered
			// changes are dropped.
			if(!finishedFlag.getAndSet(true) && acceptingChanges.get()) {
				// Replay the changes that arrived while the retrieve was running
				pendingResultsCopy.putAll(pendingResults);
				pendingDocumentsCopy.addAll(pendingDocuments);
			}
		}
		// Replayed outside the lock, because documentChanged takes both locks itself; finishedFlag
		// is now set, so each replay goes down the live path.
		for(Map.Entry<AnnotatedPluginDocument, LocalRepository> entry : pendingResultsCopy.entrySet()) {
			resultListener.documentChanged(entry.getKey(), entry.getValue());
		}
		for(AnnotatedPluginDocument document : pendingDocumentsCopy) {
			callback.remove(document);
		}

		if(cancelled) {
			throw new DocumentRetrievalCanceledException();
		}
	}

	/**
	 * Examples of browse queries: a basic search with empty text, or a term on all fields with one
	 * empty value and CONTAINS.
	 */
	private static boolean isBrowseQuery(Query query) {
		if(query.isBrowse()) {
			return true;
		}
		if(query instanceof BasicSearchQuery) {
			return ((BasicSearchQuery)query).getSearchText().length() == 0;
		}
		if(query instanceof AdvancedSearchQueryTerm) {
			AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
			return term.getField().equals(DocumentField.ALL) && term.getValues().length == 1 && term.getValues()[0].toString().length() == 0 && term.getCondition().equals(Condition.CONTAINS);
		}
		return false;
	}

	private boolean retrieved = false;

	/**
	 * Add the specified document to the appropriate list of Documents that will be returned to the user
	 * @return true if something has happened to indicate that the retrieval is to be cancelled, e.g. the progress bar is cancelled
	 */
	final boolean addDocument(AnnotatedPluginDocument apd, List<AnnotatedPluginDocument> blastable, Map<String, Object> specificDocumentProperties, Supplier<Boolean> layeredDocuments) {
		// A null document is ignored and does not count as cancellation.
		if(apd == null) {
			return false;
		}
		if(specificDocumentProperties == null) {
			specificDocumentProperties = new HashMap<String, Object>();
		}

		// Documents outside every folder of this repository are dropped.
		LocalRepository documentLocalRepository = (LocalRepository) repository.getFolderContaining(apd.getURN());

		addResult1Stat.incrementAndGet();
		if (documentLocalRepository == null) {
			return false;
		}

		// With root "/a" and document folder "/a/b/c" the stored location is "b/c"; a document in
		// the root gets ""; a path not under the root is stored whole.
		if (includeLocation) {
			String rootPath = repository.getPath();
			String documentPath = documentLocalRepository.getPath();
			if (documentPath.startsWith(rootPath)) {
				int startIndex = rootPath.length();
				if (startIndex < documentPath.length() && documentPath.charAt(startIndex) == '/') {
					startIndex++;
				}
				documentPath = documentPath.substring(startIndex);
			}

			specificDocumentProperties.put(DocumentField.DATABASE_LOCATION_FIELD.getCode(), documentPath);
		}
		addResult2Stat.incrementAndGet();

		if(blastable == null) {
			// Folder view properties and the folderUrn check apply only to documents directly in
			// the root folder.
			if(documentLocalRepository == repository) {
				FolderViewDocument folderViewDocument = null;
				URN folderUrn = null;

				try {
					AnnotatedPluginDocument annotatedPluginDocument = documentLocalRepository.getFolderDocument();

					if(annotatedPluginDocument != null && FolderViewDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass())) {
						folderViewDocument = (FolderViewDocument) annotatedPluginDocument.getDocument();
						folderUrn = annotatedPluginDocument.getURN();
					}
				} catch (DocumentOperationException e) {
					e.printStackTrace();
				}

				// Documents in the root are dropped when the root's view document differs from the
				// one given to the constructor; two nulls count as equal.
				if(!GeneralUtilities.safeEquals(folderUrn, this.folderUrn)) {
					return false;
				}
				// View properties only fill keys not already set, so score, location and E value
				// take precedence; they are skipped when layeredDocuments returns true.
				if(folderViewDocument != null && (layeredDocuments == null || !layeredDocuments.get())) {
					Map<String, Object> properties = folderViewDocument.getFolderView().getPropertiesForDocument(apd.getURN());
					if(properties != null) {
						for(Map.Entry<String, Object> entry : properties.entrySet()) {
							if(!specificDocumentProperties.containsKey(entry.getKey())) {
								specificDocumentProperties.put(entry.getKey(), entry.getValue());
							}
						}
					}
				}
			}
			addResult3Stat.incrementAndGet();

			propertiesAdjuster.adjustProperties(apd, specificDocumentProperties);
			
			// A true result from the callback means cancel, and is passed straight back to the
			// caller.
			if(callback.add(apd, specificDocumentProperties)) {
				return true;
			}
		}
		else {
			addResult4Stat.incrementAndGet();
			
			blastable.add(apd);
		}

		return false;
	}

	/**
	 * @return the folder corresponding to the repository local path or null there no such folder
	 */
	private LocalRepository findFolder(String nameString, String databaseNamePrefix) {
		// With prefix "/root", "/root/x/y" resolves to subfolder "x/y", "/root" resolves to the
		// root, and "/other" gives null.
		if(!nameString.startsWith(databaseNamePrefix)) {
			return null;
		}
		nameString = nameString.substring(databaseNamePrefix.length());
		if(nameString.length() > 0 && nameString.charAt(0) == '/') {
			nameString = nameString.substring(1);
		}
		if(nameString.length() == 0) {
			return repository;
		}
		Repository debug;
		try {
			debug = repository.getSubfolder(nameString);
		} catch (RepositoryException e) {
			return null;
		}
		return (LocalRepository) debug;
	}

	/**
	 * @return true if something has happened to indicate that the retrieval is to be cancelled, e.g. the progress bar is cancelled
	 */
	private boolean runBlastSearch(List<AnnotatedPluginDocument> blastableDocuments) throws DatabaseServiceException {
		// Only valid after convertSimilarityQuery has set searchText and alphabet.
		String searchText = this.searchText;
		boolean isNucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
		float sumScoreThreshold = 0.5f;
		Scores scores;


		int wordSize;
		// An empty search text still gives a word size of 1.
		int querySize = Math.max(searchText.length(), 1);
		BlastParams params;

		if (isNucleotide) {
			wordSize = Math.min(querySize, 11);
			params = BlastParams.forNucleotides(wordSize);
			int match = 5;
			int mismatch = -4;
			scores = new NucleotideScores(match, mismatch);
			// For word sizes of 3 or more this is 5w+4-5, so w=11 gives 54; w=2 gives 10.
			sumScoreThreshold = wordSize >= 3 ? (wordSize - 1) * match - mismatch : wordSize * match;
		} else {
			wordSize = Math.min(querySize, 3);
			params = BlastParams.forProteins(wordSize);
			scores = ScoresFactory.generateScores("Blosum62");
			// Protein word sizes are always 1 to 3, so the table below replaces this value.
			sumScoreThreshold = wordSize * 5;
			if (wordSize == 1) sumScoreThreshold = 3;
			if (wordSize == 2) sumScoreThreshold = 6;
			if (wordSize == 3) sumScoreThreshold = 15;
		}

		int n = blastableDocuments.size();
		List<GeneiousBlast.Hit> hits = new ArrayList<GeneiousBlast.Hit>();
		try {
			GeneiousBlast blast = new GeneiousBlast(
					params, scores, searchText, sumScoreThreshold
			);

			String status;
			double percent;
			long sumLengths = 0;
			for (int i = 0; i < n; i++) {
				// Computed before the document is searched, so with n=4 the first status reads "1
				// of 4 (0% complete)".
				percent = 100.0 * i / n;
				status = String.format("BLAST document %,d of %,d (%d%% complete)", (i + 1), n, (int) percent);
				if (callback.setStatus(status, -1L, false, -1, -1, -1)) {
					return true;
				}
				// Aliases are followed to their target; the cast assumes every collected document
				// is a sequence.
				CharSequence sequence = ((SequenceDocument) AliasDocument.followAlias(blastableDocuments.get(i)).getDocumentOrThrow(DatabaseServiceException.class)).getCharSequence();
				sumLengths += sequence.length();

				GeneiousBlast.Hit result;
				try {
					result = blast.search(sequence);
				} catch (DocumentOperationException e) {
					throw new DatabaseServiceException(e, e.getMessage(), false);
				}
				if (result != null) {
					hits.add(result);
					// Keeps the position in blastableDocuments so the hit can be matched back to
					// its document after sorting.
					result.index = i;
				}
			}
			if (callback.setStatus("Sorting " + hits.size() + " results", -1L, false, -1, -1, -1)) {
				return true;
			}
			Collections.sort(hits);

			// Dividing a hit's score by the average best score per query character normalises it
			// before the E value is computed.
			double sumSelfScore = selfScoreSum(scores, searchText);
			for (GeneiousBlast.Hit hit : hits) {
				AnnotatedPluginDocument document = blastableDocuments.get(hit.index);
				double eValue = calculateEValue(hit.score / sumSelfScore, searchText.length(), sumLengths);
				Object eValueObject = new EValue(eValue, 2);
				Map<String, Object> specificDocumentProperties = new HashMap<String, Object>();
				specificDocumentProperties.put(eValueField.getCode(), eValueObject);
				// Passing no list sends the document straight to the callback, carrying only the E
				// value and no score.
				if (addDocument(document, null, specificDocumentProperties, null)) {
					return true;
				}
			}
		} catch (DocumentOperationException e) {
			throw new DatabaseServiceException(e, e.getMessage(), false);
		}
		return false;
	}

	// Finds the sum of the greatest score each search character can achieve in the subject sequence
	// i.e. for each character, find the maximum scoring character in the scoring matrix, and sum all those values,
	// then divide by the query length
	private static double selfScoreSum(final Scores scores, final String queryString) {
		// Indexed by character codes 0 to 126
		int n = 127;
		// Best score for each character code, floored at 0. With match 5, query "AC" gives (5+5)/2
		// = 5.
		final float[] maxScores = new float[n];
		for (char i = 0; i < n; i++) {
			float max = 0;  // Scores below 0 count as 0
			for (char j = 0; j < n; j++) {
				float val = scores.getScore(i, j);
				if (val > max) {
					max = val;
				}
			}
			maxScores[i] = max;
		}
		double sum = 0;
		for (char c : queryString.toCharArray()) {
			// Characters at or above 127 add nothing but still count in the length divisor; an
			// empty query yields 0/0, which is NaN.
			if (c < n) {
				sum += maxScores[c];
			}
		}
		return sum / (double)queryString.length();
	}

	private double calculateEValue(double sGlobal, int queryLength, long sumLengths) {
		double k = 1;
		// With query length 10, total subject length 1000 and normalised score 5, this gives 10 *
		// 1000 * e^-5, about 67.4.
		double x = 1.0 * queryLength * sumLengths * Math.exp(-1.0 * sGlobal); // lambda = 1
		return k * x;
	}
}
