package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.utilities.Mutable;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**    The Pfam files that follow the key-value format share common methods. This class encapsulates
 * these methods.
 *
 */
public abstract class KeyValuePfamFile extends PfamFile {

  /**
   * Each instance gets its logger from the shared, named Logger registry.
   */
  public Logger logger = Logger.getLogger(KeyValuePfamFile.class.getName());

  /**
   * @param entryName The name passed on to <code>PfamFile</code>
   */
  public KeyValuePfamFile(String entryName) {
        super(entryName);
    }

    /**
   * This method handles all the possible types of queries, including compound, basic or advanced query items.
   * @param query (<code>Query</code>) The query object to parse
   * @param params (<code>Map</code>) The map of parameter keys and values
   * @param commandLines (<code>List</code>) A list of String containing command lines, may be null
   * @param refs (<code>List</code>) A list of PfamReference objects
   * @param dbRefs (<code>Map</code>) A map of database references (<code>List</code> of Strings) to
   * database comments (String)
   * @param members (<code>List</code>) A list of member Strings, may be null
   */
  public boolean matches(Query query, Map params, List commandLines, List refs, Map dbRefs, List members) {
    if (query instanceof BasicSearchQuery) {
      BasicSearchQuery basicQuery = (BasicSearchQuery) query;
      String searchText = basicQuery.getSearchText();

      List allValues = new ArrayList();
      allValues.addAll(params.values());
      if (commandLines != null) {
        allValues.addAll(commandLines);
      }
      for (Iterator iter = refs.iterator(); iter.hasNext(); ) {
        PfamReference ref = (PfamReference) iter.next();
        // Reference numbers become text here, so a basic search for "3" matches reference 3.
        allValues.add(Integer.toString(ref.getNumber()));
        allValues.add(ref.getTitle());
        allValues.add(ref.getAuthor());
        allValues.add(ref.getLocation());
        allValues.add(ref.getComment());
        allValues.add(ref.getMedline());
      }
      // The dbRefs keys are lists of IDs, so each list is flattened into the values. The map
      // values are the comment strings.
      for (Iterator iter = dbRefs.keySet().iterator(); iter.hasNext(); ) {
        allValues.addAll( (List) iter.next());
      }

      allValues.addAll(dbRefs.values());

      if (members != null) {
        allValues.addAll(members);
      }


      for (Iterator iter = allValues.iterator(); iter.hasNext(); ) {
        String value = (String) iter.next();
        // A basic search is a case-sensitive substring test. A null value in the list, such as a
        // missing reference title, throws a NullPointerException.
        if (value.contains(searchText)) {
          return true;
        }
      }
      return false;

    }
    else if (query instanceof AdvancedSearchQueryTerm) {
      AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
      String field = term.getField().getCode();

      // Used to handle multiple references, e.g. entries with comments, etc.
      List values = new ArrayList();

      if (field.equals(PfamFields.databaseReference.getCode())) {
        for (Iterator iter = dbRefs.keySet().iterator(); iter.hasNext(); ) {
          values.addAll( (List) iter.next());
        }
      } else if (field.equals(PfamFields.databaseComment.getCode())) {
        values.addAll(dbRefs.values());
      }

      else if (field.equals(PfamFields.hmmBuildCommandLines.getCode())) {
        if (commandLines == null) return false;
        values.addAll(commandLines);
      }

      else if (field.equals(PfamFields.member.getCode())) {
        if (members == null) return false;
        values.addAll(members);
      }

      else {
        // Plain key-value fields are looked up first. Only when the field is not in params are the
        // reference fields tried, and a field known to neither gives no values and no match.
        values = null;
        String value = (String) params.get(field);
        if (value != null) {
          values = Arrays.asList(new String[] {value});
        }

        if (values == null) {

          values = new ArrayList();
          for (Iterator iter = refs.iterator(); iter.hasNext(); ) {
            PfamReference ref = (PfamReference) iter.next();

            if (field.equals(PfamFields.referenceNumber.getCode())) {
              values.add(Integer.toString(ref.getNumber()));
            } else if (field.equals(PfamFields.referenceTitle.getCode())) {
              values.add(ref.getTitle());
            } else if (field.equals(PfamFields.referenceAuthor.getCode())) {
              values.add(ref.getAuthor());
            } else if (field.equals(PfamFields.referenceLocation.getCode())) {
              values.add(ref.getLocation());
            } else if (field.equals(PfamFields.referenceMedline.getCode())) {
              values.add(ref.getMedline());
            } else if (field.equals(PfamFields.referenceComment.getCode())) {
              values.add(ref.getComment());
            }
          }

          if (values.isEmpty()) {
            values = null;
          }
        }
      }
      // A field with no values never matches, whatever the condition.
      if (values == null || values.isEmpty()) return false;

      Condition condition = term.getCondition();
      // Any single term value matching any single field value is enough, under every condition.
      if (condition.equals(Condition.EQUAL)) {
        for (Iterator iter = Arrays.asList(term.getValues()).iterator(); iter.hasNext(); ) {
          String termValue = (String) iter.next();

          for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
            String value = (String) iterator.next();
            if (termValue.equals(value)) return true;
          }
        }
      } else if (condition.equals(Condition.CONTAINS)) {
        for (Iterator iter = Arrays.asList(term.getValues()).iterator(); iter.hasNext(); ) {
          String termValue = (String) iter.next();

          for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
            String value = (String) iterator.next();
            if (value.contains(termValue)) return true;
          }
        }
      }

      else if (condition.equals(Condition.BEGINS_WITH)) {
        for (Iterator iter = Arrays.asList(term.getValues()).iterator(); iter.hasNext(); ) {
          String termValue = (String) iter.next();

          for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
            String value = (String) iterator.next();
            if (value.startsWith(termValue)) return true;
          }
        }
      }

      else if (condition.equals(Condition.ENDS_WITH)) {
        for (Iterator iter = Arrays.asList(term.getValues()).iterator(); iter.hasNext(); ) {
          String termValue = (String) iter.next();

          for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
            String value = (String) iterator.next();
            if (value.endsWith(termValue)) return true;
          }
        }
      } else {throw new RuntimeException("Unexpected condition: " + condition);}


      return false;
    } else {
      // Children are evaluated lazily: OR stops at the first match and AND stops at the first
      // failure. With no children, AND returns true and OR returns false.
      CompoundSearchQuery compoundQuery = (CompoundSearchQuery) query;
      CompoundSearchQuery.Operator operator = compoundQuery.getOperator();
      List children = compoundQuery.getChildren();
      for (Iterator iter = children.iterator(); iter.hasNext(); ) {
        Query child = (Query) iter.next();
        boolean childMatches = matches(child, params, commandLines, refs, dbRefs, members);
        if (childMatches && operator == CompoundSearchQuery.Operator.OR) return true;
        if (!childMatches && operator == CompoundSearchQuery.Operator.AND) return false;
      }

      // At this point return true if and only if the operator is an AND.
      return operator == CompoundSearchQuery.Operator.AND;
    }

  }
    public abstract Entry readEntry(BufferedReader reader) throws IOException;

    /**
   * This method reads "reference entries" from a Pfam file.
   * Each reference is an optional comment, a number in brackets, a medline entry,
   * any number of title lines, any number of author lines and a location, and
   * becomes one <code>PfamReference</code>. Reading goes on as long as the current
   * entry is a reference number or a reference comment.
   *
   * @param reader (<code>BufferedReader</code>) The reader from which reference entries must be obtained
   * @param currentEntryTag (<code>Mutable</code>) A <code>Mutable</code>
   * containing an <code>Entry</code>, the first one to be retrieved. All subsequent obtained <code>Entry</code> objects are
   * returned via the <code>Mutable</code>.
   */
  public List readReferences(BufferedReader reader, Mutable currentEntryTag, Query query) throws IOException {
    List result = new ArrayList();
    while ( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceNumber.getCode()) ||
        ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceComment.getCode())) {
      String ref = "";
      if ( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceComment.getCode())) {
        ref = ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value;

        currentEntryTag.set(readEntry(reader));
        // The assertions only check the expected line order when assertions are enabled.
        // Otherwise, out-of-order input fails later or is read as the wrong field.
        assert ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceNumber.getCode());
      }
      // The reference number is written in brackets, so the first and last characters are dropped.
      // For example, "[12]" gives 12, and anything that is not a number throws
      // NumberFormatException.
      int refNum = Integer.valueOf( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value.substring(1, ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value.length() -
                                                    1)).intValue();

      currentEntryTag.set(readEntry(reader));
      assert ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceMedline.getCode());
      String medline = ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value;

      currentEntryTag.set(readEntry(reader));
      StringBuilder titleBuffer = new StringBuilder();
      while ( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceTitle.getCode())) {
        // Each title or author line is followed by a space, so the result always ends with a
        // trailing space when it is not empty.
        titleBuffer.append( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value).append(" ");
        currentEntryTag.set(readEntry(reader));
      }

      // With no title lines the title is an empty string, not null.
      String title = "";
      if (titleBuffer.length() != 0) {
        title = titleBuffer.toString();
      }

      assert ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceAuthor.getCode());
      StringBuilder authBuffer = new StringBuilder();
      while ( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceAuthor.getCode())) {
        authBuffer.append( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value).append(" ");
        currentEntryTag.set(readEntry(reader));
      }
      String auth = authBuffer.toString();

      assert ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.referenceLocation.getCode());
      String location = ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value;

      result.add(new PfamReference(refNum, title, ref, medline, auth, location));
      // Moves past the location line, so the loop test sees the next entry.
      currentEntryTag.set(readEntry(reader));
    }

    return result;
  }

  /**
   * This method reads from a file the section of database mappings from a Pfam key-value formatted
   * file into a <code>Map</code> of the mapping list (a <code>List</code> of String IDs) to a
   * description <code>String</code> for the mapping.
   * Note that this <code>Map</code> may be empty
   * if there are no database mappings.
   *
   * @param reader (<code>BufferedReader</code>) The reader from which reference entries must be obtained
   * @param currentEntryTag (<code>Mutable</code>) A <code>Mutable</code> containing a Pfam language <code>Entry</code> object
   */
  public Map readMappings(BufferedReader reader, Mutable currentEntryTag, Query query) throws IOException {
    Map result = new HashMap();
    while ( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.databaseReference.getCode()) ||
        ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.databaseComment.getCode())) {

      StringBuilder comment = new StringBuilder();
      while ( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.databaseComment.getCode())) {
        // Comment lines are joined with no separator between them.
        comment.append ( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value);
        currentEntryTag.set(readEntry(reader));
      }

      List ids = new ArrayList();
      while ( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).key.equals(PfamFields.databaseReference.getCode())) {
        ids.add( ( ( KeyValuePfamFile.Entry) currentEntryTag.get()).value);
        currentEntryTag.set(readEntry(reader));
      }
      // The keys are mutable lists that use list equality, so groups with identical IDs overwrite
      // each other. The lists must not be changed after they are inserted.
      result.put(ids, comment.toString());
    }
    return result;
  }

}
