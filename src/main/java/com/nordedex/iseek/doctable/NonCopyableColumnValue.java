package com.nordedex.iseek.doctable;

/**
 * The column class of document table columns whose cell values cannot be copied as text.
 */
interface NonCopyableColumnValue {
}
