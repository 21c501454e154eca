/*
 * Holds an immutable snapshot of one folder row together with its colour element, built directly
 * or from a ResultSet produced by getSelectQuery. getSelectQuery and fromResultSet share the
 * colour column aliases, so the select query plus a WHERE clause can feed fromResultSet. The
 * constructor parses the URN and colour XML: a bad URN becomes null, while bad colour XML makes
 * construction fail. The folder whose id is ROOT_ID is the root.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;

import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.jdom.Element;
import org.jdom.JDOMException;

public class Folder {
    public static final int ROOT_ID = 1;
    public final int id, groupId, parentFolderId;
    public final String name;
    public final Timestamp modified;
    public final URN documentUrn;
    /**
     * Root element of the parsed colour XML, or null when the row has no colour element.
     */
    public final Element folderColour;
    /**
     * For rows read through getSelectQuery this is never null; it falls back to the current
     * database time when no colour element exists.
     */
    public final Timestamp folderColourModified;

    /**
     * Used both as SQL aliases in getSelectQuery and as the names fromResultSet reads, so the two
     * must change together.
     */
    private static final String FOLDER_COLOUR_XML_COLUMN = "folderColourXml";
    private static final String FOLDER_COLOUR_MODIFIED_COLUMN = "folderColourModified";

    /**
     * Same text as the special_element name that getSelectQuery joins on.
     */
    public static final String FOLDER_COLOR_KEY = "folderColor";

    /**
     * Leaves the colour and its timestamp null.
     */
    public Folder(int id, String name, int groupId, int parentFolderId, Timestamp modified, String documentUrn) throws DatabaseServiceException {
        this(id, name, groupId, parentFolderId, modified, documentUrn, null, null);
    }

    public Folder(int id, String name, int groupId, int parentFolderId, Timestamp modified, String documentUrn, String folderColourXml, Timestamp folderColourModified) throws DatabaseServiceException {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.parentFolderId = parentFolderId;
        this.modified = modified;
        this.documentUrn = parseUrn(documentUrn);
        this.folderColour = parseFolderColour(folderColourXml);
        this.folderColourModified = folderColourModified;
    }

    /**
     * Null or malformed URN text quietly yields null rather than an error.
     */
    private URN parseUrn(String urnString) {
        if (urnString == null) {
            return null;
        }
        try {
            return new URN(urnString);
        } catch (MalformedURNException e) {
            return null;
        }
    }

    /**
     * Unlike the URN, colour XML that cannot be parsed or read is turned into a
     * DatabaseServiceException that carries the cause's message.
     */
    private static Element parseFolderColour(String folderColourXml) throws DatabaseServiceException {
        if (folderColourXml == null) {
            return null;
        }
        try {
            return new SafeSaxBuilder().build(new StringReader(folderColourXml)).getRootElement();
        } catch (JDOMException ex) {
            throw new DatabaseServiceException(ex, "Could not retrieve folder color: " + ex.getMessage(), false);
        } catch (IOException ex) {
            throw new DatabaseServiceException(ex, "Could not retrieve folder color: " + ex.getMessage(), false);
        }
    }

    static Folder fromResultSet(ResultSet rs) throws SQLException, DatabaseServiceException {
        // Needs the columns chosen by getSelectQuery, including both colour aliases; a plain
        // folder-table query would lack them.
        return new Folder(rs.getInt("id"), rs.getString("name"), rs.getInt("g_group_id"), rs.getInt("parent_folder_id"), rs.getTimestamp("modified"),
                rs.getString("document_urn"), rs.getString(FOLDER_COLOUR_XML_COLUMN), rs.getTimestamp(FOLDER_COLOUR_MODIFIED_COLUMN));
    }

    /**
     * Returns null rather than throwing when no row matches; FolderTree.loadTree turns that null
     * into an SQLException.
     */
    public static Folder getById(ConnectionWrapper connection, int id) throws SQLException, DatabaseServiceException {
        ResultSet rs = connection.executeQuery(getSelectQuery() + " WHERE id = " + id);
        Folder folder = null;
        if (rs.next()) {
            folder = fromResultSet(rs);
        }
        rs.close();
        return folder;
    }

    static String getSelectQuery() {
        // The outer joins keep folders that have no folder_view row or no colour element; such
        // rows get a null visible value or null colour XML. Callers that append WHERE clauses must
        // qualify columns present in several joined tables, as FolderUpdate does with A.modified.
        return "SELECT A.id,A.name,g_group_id,A.modified,document_urn,parent_folder_id,visible, " +
                "C.xml AS " + FOLDER_COLOUR_XML_COLUMN + ", " +
                "(CASE WHEN C.modified IS NOT NULL THEN C.modified ELSE CURRENT_TIMESTAMP END)" +
                " AS " + FOLDER_COLOUR_MODIFIED_COLUMN + " " +
                "FROM folder A " +
                "LEFT OUTER JOIN folder_view B " +
                "ON A.id = B.folder_id " +
                "LEFT OUTER JOIN special_element C " +
                "ON A.id = C.folder_id " +
                "AND C.name = 'folderColor'";
    }

    public static boolean isRootId(int id) {
        return id == ROOT_ID;
    }

    public boolean isRoot() {
        return isRootId(id);
    }

    public boolean isChildOfRoot() {
        return isRootId(parentFolderId);
    }
}
