/*
 * Presents a list of JDBC result sets as one forward-only result set whose rows are the rows of
 * the first set, then the second, and so on. The int currentIndex picks which underlying set is
 * live, and next() is the only method that advances it: it moves on each time the live set runs
 * out of rows and stops on the last set. Nearly every other call, from column getters and updaters
 * to metadata and warnings, is passed straight to the live set, so its answer changes as iteration
 * crosses from one set to the next. Calls that would move the cursor backwards or jump to a row
 * throw SQLException, while close() and setFetchSize() act on every set in the list.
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
 * A result set that is formed by chaining together one or more result sets one after another.
 *
 * Movement through the result set only supports forward movement.
 */
public class ChainedResultSet implements ResultSet {
    /**
     * Position in resultSets of the underlying set that holds the current row. It starts at 0,
     * only next() increments it, and next() never moves it past resultSets.size() - 1, so lookups
     * with it stay in range for a non-empty list.
     */
    private int currentIndex = 0;
    /**
     * Underlying sets, in the order their rows are returned. The list is kept by reference, so
     * later changes the caller makes to it change what is iterated.
     */
    private List<ResultSet> resultSets;

    /**
     * @param resultSets The individual result sets to chain together. Note that this class assumes each of these are
     *                   open (i.e. not closed) and haven't had a call to {@link #next()} made on them yet. If they have
     *                   this may be handled incorrectly.
     */
    public ChainedResultSet(List<ResultSet> resultSets) {
        // Stores the caller's list directly, without copying or checking it. Nothing here calls
        // next() or touches the sets, so the chain starts before the first row of the first set.
        this.resultSets = resultSets;
    }

    // ResultSet methods

    /**
     * {@inheritDoc}
     * Moves on to the next individual ResultSet whenever the current one has no more rows.
     */
    @Override
    public boolean next() throws SQLException {
        // Walks forward through the sets until one yields a row. Example with sets A (2 rows), B
        // (0 rows) and C (1 row): calls 1 and 2 return true from A at index 0. Call 3 finds A
        // empty, moves to 1, finds B empty, moves to 2 and returns true from C. Call 4 finds C
        // empty at the last index and returns false.
        boolean success = false;
        while(currentIndex < resultSets.size() && !success) {
            // Calling next() on a set both tests for and moves to its next row, so each set is
            // advanced only here, and only while it is the current one.
            success = resultSets.get(currentIndex).next();
            if(!success) {
                // Running out of rows on the last set ends iteration without advancing, so
                // currentIndex stays on the last set and later column reads still go to a valid
                // list slot. Each later next() simply asks that last set again.
                if(currentIndex == resultSets.size() - 1) {
                    return false;
                }
                // A set with no rows is skipped by advancing and looping again, so empty sets
                // contribute nothing and callers need no special handling for them.
                currentIndex++;
            }
        }
        // Reached once some set's next() has returned true. currentIndex now points at that set,
        // which all the delegating getters below read from.
        return true;
    }

    @Override
    public void close() throws SQLException {
        // Closes every underlying set in list order, not just the current one, including sets that
        // have already been fully read.
        for(ResultSet resultSet : resultSets) {
            resultSet.close();
        }

    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reports on the last column read from the current set, so call it right after a getter on
        // the same row. Once next() has moved to another set, the answer comes from that new set.
        return resultSets.get(currentIndex).wasNull();
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // Column indexes and labels are resolved against whichever underlying set is current, so a
        // given index names the column at that position in each chained set in turn. Every getter
        // below follows this same pattern.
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

    @Override
    public String getString(String columnLabel) throws SQLException {
        // Labels are looked up in the current set only. A label missing from a later set is
        // reported as an error by that set's driver once iteration reaches it, even if earlier
        // sets had the label.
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

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Returns only the current set's warning chain. Warnings from sets already passed, or not
        // yet reached, are not included.
        return resultSets.get(currentIndex).getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        // Clears warnings on the current set only; the other sets keep theirs.
        resultSets.get(currentIndex).clearWarnings();
    }

    @Override
    public String getCursorName() throws SQLException {
        return resultSets.get(currentIndex).getCursorName();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Metadata comes from the current set, so after next() crosses into another set it
        // describes that set's columns instead.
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

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Looks the label up in the current set, so the returned index applies to that set's
        // column layout.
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

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // Delegates to the first set in the list whatever currentIndex is, since the chain's first
        // row can only come from that set.
        return resultSets.get(0).isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        // Delegates to the last set in the list whatever currentIndex is, since the chain ends
        // where that set ends.
        return resultSets.get(resultSets.size() - 1).isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException {
        // Like isBeforeFirst, asks the first set, whichever set is current.
        return resultSets.get(0).isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        // Asks the last set whether it is on its final row, whichever set is current.
        return resultSets.get(resultSets.size() - 1).isLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        // Every positioning call other than next() throws, matching getType() reporting
        // TYPE_FORWARD_ONLY. The chain keeps no record of earlier sets' rows to return to.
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

    @Override
    public int getRow() throws SQLException {
        // Builds the chain's row number as the sum of the row number each underlying set reports
        // right now, so sets not yet started and sets already finished add whatever their own
        // getRow() returns.
        int rowSum = 0;
        for(ResultSet resultSet : resultSets) {
            rowSum += resultSet.getRow();
        }
        return rowSum;
    }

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

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Only FETCH_FORWARD is accepted, and even that is not passed on to the underlying sets;
        // any other direction throws.
        if(direction != ResultSet.FETCH_FORWARD) {
            throw new SQLException("ResultSet only supports forward movement");
        }
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        // Applies the hint to every set, including ones already read, so sets reached later fetch
        // with the same size.
        for(ResultSet resultSet : resultSets) {
            resultSet.setFetchSize(rows);
        }
    }

    @Override
    public int getFetchSize() throws SQLException {
        // Read from the current set. After setFetchSize, every set was given the same value.
        return resultSets.get(currentIndex).getFetchSize();
    }

    @Override
    public int getType() throws SQLException {
        // Fixed to TYPE_FORWARD_ONLY whatever type the underlying sets are, because next() is the
        // only supported way to move.
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() throws SQLException {
        // Concurrency is the current set's, so whether the update methods below work depends on
        // how that set was created.
        return resultSets.get(currentIndex).getConcurrency();
    }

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
        // Row state flags, here and in rowUpdated and rowInserted, describe the current row of the
        // current set.
        return resultSets.get(currentIndex).rowDeleted();
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // Every update method writes to the current row of the current set. Under JDBC rules the
        // change is applied only when updateRow() or insertRow() is then called on that same set,
        // before next() moves the cursor elsewhere.
        resultSets.get(currentIndex).updateNull(columnIndex);
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        resultSets.get(currentIndex).updateBoolean(columnIndex, x);
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        resultSets.get(currentIndex).updateByte(columnIndex, x);
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        resultSets.get(currentIndex).updateShort(columnIndex, x);
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        resultSets.get(currentIndex).updateInt(columnIndex, x);
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        resultSets.get(currentIndex).updateLong(columnIndex, x);
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        resultSets.get(currentIndex).updateFloat(columnIndex, x);
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        resultSets.get(currentIndex).updateDouble(columnIndex, x);
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        resultSets.get(currentIndex).updateBigDecimal(columnIndex, x);
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        resultSets.get(currentIndex).updateString(columnIndex, x);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        resultSets.get(currentIndex).updateBytes(columnIndex, x);
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        resultSets.get(currentIndex).updateDate(columnIndex, x);
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        resultSets.get(currentIndex).updateTime(columnIndex, x);
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        resultSets.get(currentIndex).updateTimestamp(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        resultSets.get(currentIndex).updateObject(columnIndex, x, scaleOrLength);
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        resultSets.get(currentIndex).updateObject(columnIndex, x);
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        resultSets.get(currentIndex).updateNull(columnLabel);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        resultSets.get(currentIndex).updateBoolean(columnLabel, x);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        resultSets.get(currentIndex).updateByte(columnLabel, x);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        resultSets.get(currentIndex).updateShort(columnLabel, x);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        resultSets.get(currentIndex).updateInt(columnLabel, x);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        resultSets.get(currentIndex).updateLong(columnLabel, x);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        resultSets.get(currentIndex).updateFloat(columnLabel, x);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        resultSets.get(currentIndex).updateDouble(columnLabel, x);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        resultSets.get(currentIndex).updateBigDecimal(columnLabel, x);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        resultSets.get(currentIndex).updateString(columnLabel, x);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        resultSets.get(currentIndex).updateBytes(columnLabel, x);
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        resultSets.get(currentIndex).updateDate(columnLabel, x);
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        resultSets.get(currentIndex).updateTime(columnLabel, x);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        resultSets.get(currentIndex).updateTimestamp(columnLabel, x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        resultSets.get(currentIndex).updateObject(columnLabel, x, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        resultSets.get(currentIndex).updateObject(columnLabel, x);
    }

    @Override
    public void insertRow() throws SQLException {
        // Works on the current set's insert row, so the new row goes through that set only.
        resultSets.get(currentIndex).insertRow();
    }

    @Override
    public void updateRow() throws SQLException {
        resultSets.get(currentIndex).updateRow();
    }

    @Override
    public void deleteRow() throws SQLException {
        // Deletes the current row from the current set; the other sets are not touched.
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

    @Override
    public void moveToInsertRow() throws SQLException {
        // moveToInsertRow and moveToCurrentRow change only the current set's cursor. currentIndex
        // is left as it is, so next() still continues from that set.
        resultSets.get(currentIndex).moveToInsertRow();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        resultSets.get(currentIndex).moveToCurrentRow();
    }

    @Override
    public Statement getStatement() throws SQLException {
        // Returns the statement behind the current set, so different sets in the chain can return
        // different statements.
        return resultSets.get(currentIndex).getStatement();
    }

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

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // The calendar is passed through unchanged to the current set, which uses it to build the
        // value. The other Calendar overloads below work the same way.
        return resultSets.get(currentIndex).getDate(columnIndex, cal);
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return resultSets.get(currentIndex).getDate(columnLabel, cal);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return resultSets.get(currentIndex).getTime(columnIndex, cal);
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return resultSets.get(currentIndex).getTime(columnLabel, cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return resultSets.get(currentIndex).getTimestamp(columnIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return resultSets.get(currentIndex).getTimestamp(columnLabel, cal);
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
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        resultSets.get(currentIndex).updateRef(columnIndex, x);
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        resultSets.get(currentIndex).updateRef(columnLabel, x);
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnIndex, x);
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnLabel, x);
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        resultSets.get(currentIndex).updateClob(columnIndex, x);
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        resultSets.get(currentIndex).updateClob(columnLabel, x);
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        resultSets.get(currentIndex).updateArray(columnIndex, x);
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        resultSets.get(currentIndex).updateArray(columnLabel, x);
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
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        resultSets.get(currentIndex).updateRowId(columnIndex, x);
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        resultSets.get(currentIndex).updateRowId(columnLabel, x);
    }

    @Override
    public int getHoldability() throws SQLException {
        return resultSets.get(currentIndex).getHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports only whether the current set is closed. After close() every set is closed, so
        // this then returns true whatever currentIndex is.
        return resultSets.get(currentIndex).isClosed();
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        resultSets.get(currentIndex).updateNString(columnIndex, nString);
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        resultSets.get(currentIndex).updateNString(columnLabel, nString);
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        resultSets.get(currentIndex).updateNClob(columnIndex, nClob);
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        resultSets.get(currentIndex).updateNClob(columnLabel, nClob);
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
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        resultSets.get(currentIndex).updateSQLXML(columnIndex, xmlObject);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        resultSets.get(currentIndex).updateSQLXML(columnLabel, xmlObject);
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

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        // Long-length stream updates go to the current set exactly as the int-length versions
        // above do.
        resultSets.get(currentIndex).updateNCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateNCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnIndex, inputStream, length);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnLabel, inputStream, length);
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
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        // The versions without a length also pass the reader or stream straight to the current
        // set, leaving it to read the data.
        resultSets.get(currentIndex).updateNCharacterStream(columnIndex, x);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateNCharacterStream(columnLabel, reader);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnIndex, x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnIndex, x);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        resultSets.get(currentIndex).updateAsciiStream(columnLabel, x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        resultSets.get(currentIndex).updateBinaryStream(columnLabel, x);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        resultSets.get(currentIndex).updateCharacterStream(columnLabel, reader);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnIndex, inputStream);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        resultSets.get(currentIndex).updateBlob(columnLabel, inputStream);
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

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // not supported
        return null;
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        // not supported
        return null;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwraps the current set, not this chain, so the result depends on which set is current.
        // Even a request for ChainedResultSet itself is passed on to that set.
        return resultSets.get(currentIndex).unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Also answered by the current set, so it reports whether that set wraps iface, not
        // whether this chain does.
        return resultSets.get(currentIndex).isWrapperFor(iface);
    }
}
