/*
 * User subclass that stores a director id and sets its type to DIRECTOR.
 */
package com.mivetor.kwb.auth;

public class Director extends User {

    public String mDirectorId;
    
    public Director(String id) {
        mDirectorId = id;
        type = DIRECTOR;
    }
}
