/*
 * Presents several JDBC result sets as one cursor by keeping an index into the list and forwarding
 * almost every call to the set at that index. next() moves the index forward whenever the set it
 * points at has no more rows, so getters, updaters, metadata and warnings all follow whichever set
 * supplies the current row. The edge-position checks use the first or the last set in the list,
 * while close, setFetchSize and getRow run over every set. Any call that would move backwards or
 * jump to a given row throws SQLException, and the type and fetch direction are fixed at
 * forward-only. As with any ResultSet, callers must call next() before reading columns.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Forward-only result set that reads the given result sets one after another.
 */
public class ConcatenatedResultSet implements ResultSet {
    /**
     * Position in resultSets of the set that row-level calls delegate to. It starts at 0 and only
     * grows, and next() never moves it past the last index, so for a non-empty list it always
     * names an existing element, even after every row has been read. With an empty list it stays
     * 0, which is not a valid index, so every delegating call then throws
     * IndexOutOfBoundsException from List.get.
     */
    private int currentIndex = 0;
    /**
     * The sets whose rows are returned, in list order. The list is read again on every call rather
     * than captured once, and close() closes every element of it.
     */
    private List<ResultSet> resultSets;

    /**
     * Stores the caller's list itself, not a copy, so elements added or replaced later are seen by
     * next() and by the delegating methods. A null list makes the first call to next() fail with
     * NullPointerException on size(). Rows already consumed from a set before it is passed in are
     * not returned, because next() only ever calls next() on each set.
     */
    public ConcatenatedResultSet(List<ResultSet> resultSets) {
        this.resultSets = resultSets;
    }

    /**
     * Advances the current set, and when that set has no more rows, steps to the following set and
     * tries again, so empty sets in the middle are skipped instead of ending the iteration.
     * Example: sets A with 2 rows, B with none and C with 1 row. The first two calls return A's
     * rows. The third call finds A exhausted, moves to B, finds it empty, moves to C and returns
     * true on C's row. The fourth call finds C exhausted and returns false. With an empty list the
     * loop never runs and false is returned at once.
     */
    @Override
    public boolean next() throws SQLException {
        boolean found = false;
        // The loop ends either when a row is found or when the index runs past the list. Because
        // of the early return below, the second way out is taken only for an empty list.
        while(currentIndex < resultSets.size() && !found) {
            found = resultSets.get(currentIndex).next();
            if(!found) {
                // On the last set the method returns without incrementing, which keeps
                // currentIndex a valid index. The delegating getters then still reach the
                // exhausted last set instead of running past the end of the list, and further
                // calls to next() keep asking that last set for another row.
                if(currentIndex == resultSets.size()-1) {
                    return false;
                }
                // Moving to the next set happens only after the current one reported no row, so a
                // set is never skipped while it still has rows.
                currentIndex++;
            }
        }
        return found;
    }

    /**
     * Closes the sets in list order, including sets that next() has not reached yet. An
     * SQLException from one set leaves the loop, so the sets after it in the list are not closed
     * by this call.
     */
    @Override
    public void close() throws SQLException {
        for(ResultSet resultSet : resultSets) {
            resultSet.close();
        }
    }

    /**
     * Refers to the last column read from the current set. Column reads go to that same set, so a
     * get call followed by wasNull stays paired within one row, as long as next() is not called
     * between them.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return resultSets.get(currentIndex).wasNull();
    }

    /**
     * Every column getter, by index here and by label further down, resolves its argument against
     * the current set only. Columns are therefore numbered from 1 within that set's own layout. If
     * the sets have different layouts, the same index can name a different column before and after
     * next() crosses from one set to the next.
     */
    @Override
    public String getString(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getString(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getBoolean(columnIndex);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getByte(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getDouble(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return resultSets.get(currentIndex).getBigDecimal(columnIndex, scale);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getBytes(columnIndex);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getDate(columnIndex);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getTime(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getTimestamp(columnIndex);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getAsciiStream(columnIndex);
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getUnicodeStream(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getBinaryStream(columnIndex);
    }

    /**
     * Labels are looked up by the current set's driver, so a label that exists in one set but not
     * in another only causes a failure once the cursor reaches the set that lacks it.
     */
    @Override
    public String getString(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getString(columnLabel);
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getBoolean(columnLabel);
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getByte(columnLabel);
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getShort(columnLabel);
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getInt(columnLabel);
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getLong(columnLabel);
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getFloat(columnLabel);
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getDouble(columnLabel);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return resultSets.get(currentIndex).getBigDecimal(columnLabel, scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getBytes(columnLabel);
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getDate(columnLabel);
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getTime(columnLabel);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getTimestamp(columnLabel);
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getAsciiStream(columnLabel);
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getUnicodeStream(columnLabel);
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getBinaryStream(columnLabel);
    }

    /**
     * Returns only the warnings chained on the current set. Warnings reported by sets already
     * passed, or not yet reached, are not merged in.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return resultSets.get(currentIndex).getWarnings();
    }

    /**
     * Clears only the current set's warnings, so a later set can still report warnings it had
     * before this call.
     */
    @Override
    public void clearWarnings() throws SQLException {
        resultSets.get(currentIndex).clearWarnings();
    }

    /**
     * The cursor name comes from the current set, so it can change after next() moves to a set
     * created by another statement.
     */
    @Override
    public String getCursorName() throws SQLException {
        return resultSets.get(currentIndex).getCursorName();
    }

    /**
     * Describes the current set. Metadata fetched before the first next() call describes the first
     * set. After next() moves to a later set, a fresh call can describe a different column layout,
     * so callers that cache it across set boundaries can read columns by the wrong layout.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return resultSets.get(currentIndex).getMetaData();
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getObject(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getObject(columnLabel);
    }

    /**
     * The index is resolved in the current set, so it matches the getters only while next() has
     * not moved on to another set.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).findColumn(columnLabel);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getCharacterStream(columnIndex);
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getCharacterStream(columnLabel);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getBigDecimal(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getBigDecimal(columnLabel);
    }

    /**
     * Answers from the first set alone, whatever currentIndex is. With an empty list, List.get(0)
     * throws IndexOutOfBoundsException.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        return resultSets.get(0).isBeforeFirst();
    }

    /**
     * Answers from the last set alone. It can turn true only after next() has asked that last set
     * for a row past its final one, which happens when the whole combined sequence runs out. With
     * an empty list, get(-1) throws IndexOutOfBoundsException.
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        return resultSets.get(resultSets.size()-1).isAfterLast();
    }

    /**
     * Asks only the first set whether it is on its first row. When the first set has no rows, the
     * first combined row comes from a later set, and that set is not consulted here.
     */
    @Override
    public boolean isFirst() throws SQLException {
        return resultSets.get(0).isFirst();
    }

    /**
     * Asks only the last set whether it is on its last row. A row in an earlier set that is
     * followed only by empty sets is the final combined row, but it is judged by the last set's
     * answer.
     */
    @Override
    public boolean isLast() throws SQLException {
        return resultSets.get(resultSets.size()-1).isLast();
    }

    /**
     * Throws without touching any set, so currentIndex and the underlying cursors are left as they
     * were after the failed call. afterLast, first, last and previous behave the same way.
     */
    @Override
    public void beforeFirst() throws SQLException {
        throw new SQLException("ResultSet only supports forward movement");
    }

    @Override
    public void afterLast() throws SQLException {
        throw new SQLException("ResultSet only supports forward movement");
    }

    @Override
    public boolean first() throws SQLException {
        throw new SQLException("ResultSet only supports forward movement");
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLException("ResultSet only supports forward movement");
    }

    /**
     * Adds up the row number each set reports instead of using currentIndex. Example: sets
     * reporting 0, 0 and 3 give 3, and sets reporting 2 and 1 give 3. Each set contributes
     * whatever its own driver returns for its current position.
     */
    @Override
    public int getRow() throws SQLException {
        int total = 0;
        for(ResultSet resultSet : resultSets) {
            total += resultSet.getRow();
        }
        return total;
    }

    /**
     * Rejects every argument, including positive ones that would move forward. Even relative(1)
     * throws, which leaves next() as the only way to advance.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        throw new SQLException("ResultSet only supports forward movement");
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throw new SQLException("ResultSet only supports forward movement");
    }

    @Override
    public boolean previous() throws SQLException {
        throw new SQLException("ResultSet only supports forward movement");
    }

    /**
     * Accepts only FETCH_FORWARD and then does nothing else; the value is not passed on to the
     * sets. Any other constant throws SQLException.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        if(direction != ResultSet.FETCH_FORWARD) {
            throw new SQLException("ResultSet only supports forward movement");
        }
    }

    /**
     * Fixed at FETCH_FORWARD without asking the sets, matching the only value setFetchDirection
     * accepts.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * Passes the same hint to every set, so sets that next() has not reached yet use it as well.
     * An exception from one set ends the loop, leaving the sets after it at their previous size.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        for(ResultSet resultSet : resultSets) {
            resultSet.setFetchSize(rows);
        }
    }

    /**
     * Read from the current set only. After a successful setFetchSize every set was given the same
     * value, so the choice of set matters only if the sets differ for other reasons.
     */
    @Override
    public int getFetchSize() throws SQLException {
        return resultSets.get(currentIndex).getFetchSize();
    }

    /**
     * Always TYPE_FORWARD_ONLY, whatever the sets report, to match the positioning methods above
     * that reject every move except next().
     */
    @Override
    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    /**
     * Taken from the current set, so the value can change when next() crosses into a set with
     * different concurrency. It also decides whether the update calls below are accepted on the
     * current row.
     */
    @Override
    public int getConcurrency() throws SQLException {
        return resultSets.get(currentIndex).getConcurrency();
    }

    /**
     * This check and the two after it describe the current row of the current set, not any row
     * already passed in earlier sets.
     */
    @Override
    public boolean rowUpdated() throws SQLException {
        return resultSets.get(currentIndex).rowUpdated();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return resultSets.get(currentIndex).rowInserted();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return resultSets.get(currentIndex).rowDeleted();
    }

    /**
     * This and the other update methods forward their arguments unchanged to the current set, so
     * they act on the row that set is on. Staged changes stay with the set they were made on.
     * updateRow and cancelRowUpdates act on whichever set is current when they are called, so they
     * reach the staged changes only while that set is still current.
     */
    @Override
    public void updateNull(int columnIndex) throws SQLException {
        resultSets.get(currentIndex).updateNull(columnIndex);
    }

    @Override
    public void updateBoolean(int columnIndex, boolean value) throws SQLException {
        resultSets.get(currentIndex).updateBoolean(columnIndex, value);
    }

    @Override
    public void updateByte(int columnIndex, byte value) throws SQLException {
        resultSets.get(currentIndex).updateByte(columnIndex, value);
    }

    @Override
    public void updateShort(int columnIndex, short value) throws SQLException {
        resultSets.get(currentIndex).updateShort(columnIndex, value);
    }

    @Override
    public void updateInt(int columnIndex, int value) throws SQLException {
        resultSets.get(currentIndex).updateInt(columnIndex, value);
    }

    @Override
    public void updateLong(int columnIndex, long value) throws SQLException {
        resultSets.get(currentIndex).updateLong(columnIndex, value);
    }

    @Override
    public void updateFloat(int columnIndex, float value) throws SQLException {
        resultSets.get(currentIndex).updateFloat(columnIndex, value);
    }

    @Override
    public void updateDouble(int columnIndex, double value) throws SQLException {
        resultSets.get(currentIndex).updateDouble(columnIndex, value);
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal value) throws SQLException {
        resultSets.get(currentIndex).updateBigDecimal(columnIndex, value);
    }

    @Override
    public void updateString(int columnIndex, String value) throws SQLException {
        resultSets.get(currentIndex).updateString(columnIndex, value);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] value) throws SQLException {
        resultSets.get(currentIndex).updateBytes(columnIndex, value);
    }

    @Override
    public void updateDate(int columnIndex, Date value) throws SQLException {
        resultSets.get(currentIndex).updateDate(columnIndex, value);
    }

    @Override
    public void updateTime(int columnIndex, Time value) throws SQLException {
        resultSets.get(currentIndex).updateTime(columnIndex, value);
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp value) throws SQLException {
        resultSets.get(currentIndex).updateTimestamp(columnIndex, value);
    }

    /**
     * The int-length stream updates are forwarded with the same length; the long-length and
     * no-length overloads further down are forwarded in the same way.
     */
    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream, int length) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnIndex, stream, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream, int length) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnIndex, stream, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnIndex, reader, length);
    }

    @Override
    public void updateObject(int columnIndex, Object value, int scaleOrLength) throws SQLException {
        resultSets.get(currentIndex).updateObject(columnIndex, value, scaleOrLength);
    }

    @Override
    public void updateObject(int columnIndex, Object value) throws SQLException {
        resultSets.get(currentIndex).updateObject(columnIndex, value);
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        resultSets.get(currentIndex).updateNull(columnLabel);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean value) throws SQLException {
        resultSets.get(currentIndex).updateBoolean(columnLabel, value);
    }

    @Override
    public void updateByte(String columnLabel, byte value) throws SQLException {
        resultSets.get(currentIndex).updateByte(columnLabel, value);
    }

    @Override
    public void updateShort(String columnLabel, short value) throws SQLException {
        resultSets.get(currentIndex).updateShort(columnLabel, value);
    }

    @Override
    public void updateInt(String columnLabel, int value) throws SQLException {
        resultSets.get(currentIndex).updateInt(columnLabel, value);
    }

    @Override
    public void updateLong(String columnLabel, long value) throws SQLException {
        resultSets.get(currentIndex).updateLong(columnLabel, value);
    }

    @Override
    public void updateFloat(String columnLabel, float value) throws SQLException {
        resultSets.get(currentIndex).updateFloat(columnLabel, value);
    }

    @Override
    public void updateDouble(String columnLabel, double value) throws SQLException {
        resultSets.get(currentIndex).updateDouble(columnLabel, value);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal value) throws SQLException {
        resultSets.get(currentIndex).updateBigDecimal(columnLabel, value);
    }

    @Override
    public void updateString(String columnLabel, String value) throws SQLException {
        resultSets.get(currentIndex).updateString(columnLabel, value);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] value) throws SQLException {
        resultSets.get(currentIndex).updateBytes(columnLabel, value);
    }

    @Override
    public void updateDate(String columnLabel, Date value) throws SQLException {
        resultSets.get(currentIndex).updateDate(columnLabel, value);
    }

    @Override
    public void updateTime(String columnLabel, Time value) throws SQLException {
        resultSets.get(currentIndex).updateTime(columnLabel, value);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp value) throws SQLException {
        resultSets.get(currentIndex).updateTimestamp(columnLabel, value);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream, int length) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnLabel, stream, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream, int length) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnLabel, stream, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateObject(String columnLabel, Object value, int scaleOrLength) throws SQLException {
        resultSets.get(currentIndex).updateObject(columnLabel, value, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object value) throws SQLException {
        resultSets.get(currentIndex).updateObject(columnLabel, value);
    }

    /**
     * Inserting, updating, deleting and refreshing apply only to the current set. Each set belongs
     * to its own statement, so a row written here goes through that set alone.
     */
    @Override
    public void insertRow() throws SQLException {
        resultSets.get(currentIndex).insertRow();
    }

    @Override
    public void updateRow() throws SQLException {
        resultSets.get(currentIndex).updateRow();
    }

    @Override
    public void deleteRow() throws SQLException {
        resultSets.get(currentIndex).deleteRow();
    }

    @Override
    public void refreshRow() throws SQLException {
        resultSets.get(currentIndex).refreshRow();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        resultSets.get(currentIndex).cancelRowUpdates();
    }

    /**
     * Moves the current set's own cursor, not currentIndex. moveToCurrentRow must be called while
     * the same set is still current to bring that set back to the row it left.
     */
    @Override
    public void moveToInsertRow() throws SQLException {
        resultSets.get(currentIndex).moveToInsertRow();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        resultSets.get(currentIndex).moveToCurrentRow();
    }

    /**
     * Returns the statement that produced the current set. It can differ from the one returned
     * earlier once next() has moved to a set made by another statement.
     */
    @Override
    public Statement getStatement() throws SQLException {
        return resultSets.get(currentIndex).getStatement();
    }

    /**
     * The type map is handed to the current set unchanged, so custom mappings are applied by that
     * set's driver.
     */
    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        return resultSets.get(currentIndex).getObject(columnIndex, map);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getRef(columnIndex);
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getBlob(columnIndex);
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getClob(columnIndex);
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getArray(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        return resultSets.get(currentIndex).getObject(columnLabel, map);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getRef(columnLabel);
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getBlob(columnLabel);
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getClob(columnLabel);
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getArray(columnLabel);
    }

    /**
     * This overload and the other Calendar-taking date, time and timestamp overloads below pass
     * the Calendar unchanged to the current set, which uses it when it builds the value.
     */
    @Override
    public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
        return resultSets.get(currentIndex).getDate(columnIndex, calendar);
    }

    @Override
    public Date getDate(String columnLabel, Calendar calendar) throws SQLException {
        return resultSets.get(currentIndex).getDate(columnLabel, calendar);
    }

    @Override
    public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
        return resultSets.get(currentIndex).getTime(columnIndex, calendar);
    }

    @Override
    public Time getTime(String columnLabel, Calendar calendar) throws SQLException {
        return resultSets.get(currentIndex).getTime(columnLabel, calendar);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar calendar) throws SQLException {
        return resultSets.get(currentIndex).getTimestamp(columnIndex, calendar);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar calendar) throws SQLException {
        return resultSets.get(currentIndex).getTimestamp(columnLabel, calendar);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getURL(columnIndex);
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getURL(columnLabel);
    }

    @Override
    public void updateRef(int columnIndex, Ref value) throws SQLException {
        resultSets.get(currentIndex).updateRef(columnIndex, value);
    }

    @Override
    public void updateRef(String columnLabel, Ref value) throws SQLException {
        resultSets.get(currentIndex).updateRef(columnLabel, value);
    }

    @Override
    public void updateBlob(int columnIndex, Blob value) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnIndex, value);
    }

    @Override
    public void updateBlob(String columnLabel, Blob value) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnLabel, value);
    }

    @Override
    public void updateClob(int columnIndex, Clob value) throws SQLException {
        resultSets.get(currentIndex).updateClob(columnIndex, value);
    }

    @Override
    public void updateClob(String columnLabel, Clob value) throws SQLException {
        resultSets.get(currentIndex).updateClob(columnLabel, value);
    }

    @Override
    public void updateArray(int columnIndex, Array value) throws SQLException {
        resultSets.get(currentIndex).updateArray(columnIndex, value);
    }

    @Override
    public void updateArray(String columnLabel, Array value) throws SQLException {
        resultSets.get(currentIndex).updateArray(columnLabel, value);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getRowId(columnIndex);
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getRowId(columnLabel);
    }

    @Override
    public void updateRowId(int columnIndex, RowId value) throws SQLException {
        resultSets.get(currentIndex).updateRowId(columnIndex, value);
    }

    @Override
    public void updateRowId(String columnLabel, RowId value) throws SQLException {
        resultSets.get(currentIndex).updateRowId(columnLabel, value);
    }

    /**
     * Holdability is taken from the current set, so sets from statements with different settings
     * can report different values as next() moves on.
     */
    @Override
    public int getHoldability() throws SQLException {
        return resultSets.get(currentIndex).getHoldability();
    }

    /**
     * Checks only the current set. After close() has closed every set this reports true, but a set
     * closed elsewhere is noticed only while it is current. With an empty list it throws
     * IndexOutOfBoundsException.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return resultSets.get(currentIndex).isClosed();
    }

    @Override
    public void updateNString(int columnIndex, String value) throws SQLException {
        resultSets.get(currentIndex).updateNString(columnIndex, value);
    }

    @Override
    public void updateNString(String columnLabel, String value) throws SQLException {
        resultSets.get(currentIndex).updateNString(columnLabel, value);
    }

    @Override
    public void updateNClob(int columnIndex, NClob value) throws SQLException {
        resultSets.get(currentIndex).updateNClob(columnIndex, value);
    }

    @Override
    public void updateNClob(String columnLabel, NClob value) throws SQLException {
        resultSets.get(currentIndex).updateNClob(columnLabel, value);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getNClob(columnIndex);
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getNClob(columnLabel);
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getSQLXML(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getSQLXML(columnLabel);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML value) throws SQLException {
        resultSets.get(currentIndex).updateSQLXML(columnIndex, value);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML value) throws SQLException {
        resultSets.get(currentIndex).updateSQLXML(columnLabel, value);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getNString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getNString(columnLabel);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return resultSets.get(currentIndex).getNCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return resultSets.get(currentIndex).getNCharacterStream(columnLabel);
    }

    /**
     * This overload and the other long-length stream, blob and clob updates below go to the
     * current set with the length unchanged.
     */
    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateNCharacterStream(columnIndex, reader, length);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateNCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream, long length) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnIndex, stream, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream, long length) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnIndex, stream, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnIndex, reader, length);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream, long length) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnLabel, stream, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream, long length) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnLabel, stream, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream stream, long length) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnIndex, stream, length);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream stream, long length) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnLabel, stream, length);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateClob(columnIndex, reader, length);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateClob(columnLabel, reader, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateNClob(columnIndex, reader, length);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateNClob(columnLabel, reader, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateNCharacterStream(columnIndex, reader);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateNCharacterStream(columnLabel, reader);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream stream) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnIndex, stream);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream stream) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnIndex, stream);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnIndex, reader);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream stream) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnLabel, stream);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream stream) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnLabel, stream);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnLabel, reader);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream stream) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnIndex, stream);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream stream) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnLabel, stream);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateClob(columnIndex, reader);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateClob(columnLabel, reader);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateNClob(columnIndex, reader);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateNClob(columnLabel, reader);
    }

    /**
     * Unwrapping is handed to the current set, so the result is whatever that set's driver gives
     * for iface, or the exception it throws. This object itself is never returned.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return resultSets.get(currentIndex).unwrap(iface);
    }

    /**
     * Answers for the current set's driver, not for this class. The answer can change once next()
     * moves to a set from a different driver.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return resultSets.get(currentIndex).isWrapperFor(iface);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return null;
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return null;
    }
}
