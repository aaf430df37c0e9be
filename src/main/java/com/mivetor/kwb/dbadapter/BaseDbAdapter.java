/*
 * Reads typed column values out of a Cursor and runs an unfiltered query through a
 * ContentResolver. DataAdapter returns each value boxed as an Object chosen by a DataType, so
 * callers cast the result to String, Integer, Long or Float. When a column is absent it returns a
 * zero of the matching numeric type, or null for strings. defaultQuery reads through mResolver,
 * which must be assigned before it is called.
 */
package com.mivetor.kwb.dbadapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class BaseDbAdapter {

    protected ContentResolver mResolver;

    protected Context mContext;

    protected DataAdapter mDataAdapter = new DataAdapter();

    /**
     * FALSE and TRUE are the integers 0 and 1, for code that keeps boolean flags in integer
     * columns.
     */
    public interface DatabaseBool {

        public static final int FALSE = 0;

        public static final int TRUE = 1;
    }

    static class DataAdapter {

        /**
         * 根据游标获取相应数据
         */
        protected Object getValueFromCursor(Cursor cursor, String columnName, DataType dataType) {
            // Resolves the name to an index first; Cursor.getColumnIndex gives -1 when the result
            // set has no such column.
            int columnIndex = cursor.getColumnIndex(columnName);
            Object object = null;

            if (-1 != columnIndex) {
                // Values come back autoboxed, so DT_INT yields an Integer and DT_LONG a Long; the
                // caller must cast to the type it asked for.
                switch (dataType) {
                    case DT_STRING:
                        object = cursor.getString(columnIndex);
                        break;
                    case DT_INT:
                        object = cursor.getInt(columnIndex);
                        break;
                    case DT_LONG:
                        object = cursor.getLong(columnIndex);
                        break;
                    case DT_FLOAT:
                        object = cursor.getFloat(columnIndex);
                        break;
                }
            }
            else {
                // A missing column is not an error. For example, "age" read as DT_LONG gives Long
                // 0, while read as DT_STRING the value stays null.
                switch (dataType) {
                    case DT_INT:
                        object = 0;
                        break;
                    case DT_LONG:
                        object = (long) 0;
                        break;
                    case DT_FLOAT:
                        object = (float) 0;
                        break;
                }
            }

            return object;
        }

        /**
         * 根据游标获取相应数据
         */
        protected Object getValueFromCursor(Cursor cursor, int columnIndex, DataType dataType) {
            // Same mapping as the name-based overload, but the caller supplies the index; passing
            // -1 takes the missing-column defaults.
            Object object = null;

            if (-1 != columnIndex) {
                switch (dataType) {
                    case DT_STRING:
                        object = cursor.getString(columnIndex);
                        break;
                    case DT_INT:
                        object = cursor.getInt(columnIndex);
                        break;
                    case DT_LONG:
                        object = cursor.getLong(columnIndex);
                        break;
                    case DT_FLOAT:
                        object = cursor.getFloat(columnIndex);
                        break;
                }
            }
            else {
                switch (dataType) {
                    case DT_INT:
                        object = 0;
                        break;
                    case DT_LONG:
                        object = (long) 0;
                        break;
                    case DT_FLOAT:
                        object = (float) 0;
                        break;
                }
            }

            return object;
        }

        /**
         * 添加String类型参数至ContentValues
         */
        protected void putStringToValues(ContentValues values, String key, String value) {
            // A null value is skipped, so the key stays absent from the ContentValues instead of
            // being stored as null.
            if (value != null) {
                values.put(key, value);
            }
        }

        protected enum DataType {
            DT_STRING, DT_LONG, DT_INT, DT_FLOAT
        }
    }

    /**
     * 默认列表查询(所有字段)
     * 
     * @param uri 查询位置
     */
    protected Cursor defaultQuery(Uri uri) {
        // A null URI returns a null cursor without querying, so callers must check for null.
        if (uri == null) {
            return null;
        }

        // Null projection, selection and sort order ask for all columns and all rows in the
        // provider's default order.
        return mResolver.query(uri, null, null, null, null);
    }
}
