// Stand-in for the persistent search library's SearchBox: a search field with a close button, shown
// from a menu item, that lists the searchable entries matching what is typed and reports to its
// listener.
package com.quinny898.library.persistentsearch;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchBox extends LinearLayout {

    public interface SearchListener {
        void onSearchOpened();

        void onSearchCleared();

        void onSearchClosed();

        void onSearchTermChanged(String term);

        void onSearch(String result);

        void onResultClick(SearchResult result);
    }

    private final List<SearchResult> searchables = new ArrayList<>();
    private final ArrayAdapter<SearchResult> results;
    private final EditText search;
    private SearchListener listener;

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        search = new EditText(context);
        search.setSingleLine();
        bar.addView(search, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(context);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(v -> {
            if (listener != null) listener.onSearchClosed();
        });
        bar.addView(close);
        addView(bar);
        results = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(context);
        list.setAdapter(results);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onResultClick(results.getItem(position));
        });
        addView(list);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter();
                if (listener == null) return;
                if (s.length() == 0) listener.onSearchCleared();
                else listener.onSearchTermChanged(s.toString());
            }
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (listener != null) listener.onSearch(search.getText().toString());
            return true;
        });
    }

    public void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public void addSearchable(SearchResult result) {
        searchables.add(result);
        filter();
    }

    public void clearSearchable() {
        searchables.clear();
        filter();
    }

    /**
     * This stub ignores the menu item id and the activity and only makes the box visible at once,
     * while the library animates a circular reveal from the menu item.
     */
    public void revealFromMenuItem(int id, Activity activity) {
        setVisibility(VISIBLE);
        search.requestFocus();
        if (listener != null) listener.onSearchOpened();
    }

    /**
     * This stub ignores the activity and only hides the box at once, with none of the library's
     * circular closing animation.
     */
    public void hideCircularly(Activity activity) {
        setVisibility(GONE);
    }

    private void filter() {
        String term = search.getText().toString().toLowerCase(Locale.ROOT);
        results.clear();
        for (SearchResult result : searchables) {
            if (result.title.toLowerCase(Locale.ROOT).contains(term)) results.add(result);
        }
    }
}
