/*
 * Callback contract for one book's download: a start, integer progress updates, then an end.
 */
package com.mivetor.kwb.view;

import com.mivetor.lead21.api.unity.Book;

public interface Downloadable {
    public void onStart(Book book);
    public void onProgress(Book book, int progress);
    public void onEnd(Book book);
}
