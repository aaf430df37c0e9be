/*
 * Describes one book set parsed from a JSON object, turning its comma-separated book lists into
 * arrays. isSubscribed counts the set as subscribed only when both subscription flags are true.
 */
package com.mivetor.kwb.book;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Class for one book set, includes book relative property.
 */
public class BookSet implements Serializable {
    public String id;
    public String name;
    public String description;
    public String[] books;
    public String[] freeBooks;
    public String[] assignedBooks;
    public boolean subscribed;
    public boolean subStatus;

    public static BookSet fromJson(JSONObject object) {
        BookSet ret = new BookSet();
        ret.id = object.optString("id");
        ret.name = object.optString("name");
        ret.description = object.optString("description");
        // Each list is split on commas, so "3,7,9" gives three ids. Inner empty pieces stay, as in
        // "3,,7" giving ["3", "", "7"], while split drops trailing empty pieces.
        String bookStr = object.optString("books");
        ret.books = bookStr.split(",");
        ret.freeBooks = object.optString("free_books").split(",");
        ret.assignedBooks = object.optString("assigned_books").split(",");
        // optBoolean yields false when the key is absent, so a missing flag alone makes
        // isSubscribed return false.
        ret.subscribed = object.optBoolean("subscribed");
        ret.subStatus = object.optBoolean("sub_status");
        return ret;
    }

    public boolean isSubscribed(){
        return subscribed && subStatus;
    }

    @Override
    public String toString() {
        return "BookSet{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", books=" + Arrays.toString(books) +
                ", freeBooks=" + Arrays.toString(freeBooks) +
                ", subscribed=" + subscribed +
                ", subStatus=" + subStatus +
                '}';
    }
}
