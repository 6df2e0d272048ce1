// Stand-in for the persistent search library's SearchResult: one suggestion of the SearchBox.
package com.quinny898.library.persistentsearch;

public class SearchResult {
    public final String title;

    public SearchResult(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
