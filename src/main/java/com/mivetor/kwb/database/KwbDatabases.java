package com.mivetor.kwb.database;

import android.net.Uri;

public interface KwbDatabases {
    
/**
 * Must match the authority the accounts provider registers its patterns with. Every profiles and
 * book URI is built from AUTHORITY_URI.
 */
interface Accounts{
    /** The authority for the accounts provider */
    public static final String AUTHORITY = "com.mivetor.kwb.accounts";

    /** A content:// style uri to the authority for the accounts provider */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
}
    
    interface UserData {
        /** The authority for the user data provider */
        public static final String AUTHORITY = "com.mivetor.kwb.userdata";

        /** A content:// style uri to the authority for the user data provider */
        public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
        // Tables identifiers
        public static final String IDENTFIER_RAW_QURY = "raw_query";
        // URI definitions
        public static final Uri RAW_QUERY_URI = Uri.withAppendedPath(AUTHORITY_URI,
                IDENTFIER_RAW_QURY);
        
    }

}
