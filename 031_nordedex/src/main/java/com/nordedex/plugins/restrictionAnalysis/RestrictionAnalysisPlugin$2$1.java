/*
 * Table format for the fragments viewer. Column names come from the owning factory, and each row
 * is an Interval whose start, end and length fill columns 0, 1 and 2.
 */
package com.nordedex.plugins.restrictionAnalysis;

import ca.odell.glazedlists.gui.TableFormat;

public class RestrictionAnalysisPlugin$2$1 implements TableFormat {
    public final RestrictionAnalysisPlugin$2 factory;

    public RestrictionAnalysisPlugin$2$1(RestrictionAnalysisPlugin$2 factory) {
      this.factory = factory;
    }

    public int getColumnCount() {
      return RestrictionAnalysisPlugin$2.getColumnNames(this.factory).length;
    }

    public String getColumnName(int column) {
      return RestrictionAnalysisPlugin$2.getColumnNames(this.factory)[column];
    }

    public Object getValue(RestrictionAnalysisPlugin$Interval rowObject, int column) {
      if (column == 0) {
        return rowObject.getStart();
      }
      if (column == 1) {
        return rowObject.getEnd();
      }
      if (column == 2) {
        return rowObject.getLength();
      }
      // Any column outside 0 to 2 is rejected; the column count, taken from the factory's three
      // names, keeps callers in range.
      throw new IllegalArgumentException("" + column);
    }

    @Override
    public Object getColumnValue(Object baseObject, int column) {
      return this.getValue((RestrictionAnalysisPlugin$Interval) baseObject, column);
    }
  }
