/*
 * Names the exam table, its content URI under the UserData authority and its columns. The columns
 * link an exam to a class, user, teacher, book and file, and add student counts, a new-exam flag,
 * a score and create and modify times.
 */
package com.mivetor.kwb.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface DBTableExam extends BaseColumns {
    public static final String TABLE_NAME = "exam";

    public static final Uri URI_EXAM = Uri
            .withAppendedPath(KwbDatabases.UserData.AUTHORITY_URI, TABLE_NAME);

    /**
     * Column names mix camelCase, as in examId and classId, with snake_case, as in class_name and
     * teacher_name, so code should use these constants rather than retyping names.
     */
    public static final String COLUMNS_EXAM_ID = "examId";
    public static final String COLUMNS_CLASS_ID = "classId";
    public static final String COLUMNS_CLASS_NAME = "class_name";
    public static final String COLUMNS_USER_ID = "userId";
    public static final String COLUMNS_BOOK_ID = "bookId";
    public static final String COLUMNS_BOOK_TITLE = "bookTitle";
    public static final String COLUMNS_BOOK_TITLE_CN = "bookTitleCN";
    public static final String COLUMNS_FILE_ID = "fileId";
    public static final String COLUMNS_FILE_TOTAL_STUDENT = "total_student";
    public static final String COLUMNS_FILE_SUBMIT_STUDENT = "submitted_student";
    public static final String COLUMNS_EXAM_ISNEW = "isnew";
    public static final String COLUMNS_EXAM_TEACHER_ID = "teacherId";
    public static final String COLUMNS_EXAM_TEACHER_NAME = "teacher_name";
    public static final String COLUMNS_EXAM_TEACHER_DISPALYNAME = "teacher_display_name";
    public static final String COLUMNS_EXAM_SCORE = "score";

    /**
     * booksetId and modified_time have the same names as the matching DBTableBookRead columns;
     * created_time appears only in this table.
     */
    public static final String COLUMNS_BOOKSET_ID = "booksetId";
    public static final String COLUMNS_BOOK_MODIFIEDTIME = "modified_time";
    public static final String COLUMNS_BOOK_CREATETIME = "created_time";

    /**
     * The data1 to data7 names repeat those of the book and bookread tables, so SQL joins across
     * them must qualify these columns.
     */
    public static final String DATA1 = "data1";
    public static final String DATA2 = "data2";
    public static final String DATA3 = "data3";
    public static final String DATA4 = "data4";
    public static final String DATA5 = "data5";
    public static final String DATA6 = "data6";
    public static final String DATA7 = "data7";
}
