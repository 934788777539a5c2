/*
 * Defines the contract between the list view and its adapters. The view hands itself to the
 * adapter as the event dispatcher, and a RefreshableAdapter joins RecyclerView's adapter with the
 * filter, theme and refresh calls, so the view needs only one reference.
 */
package com.brabenia.rv;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

class Abstract {
    interface EventDispatcher {
        void sendToJS(String event, WritableMap data);
    }

    interface Methods {
        void setDispatcher(EventDispatcher dispatcher);
        void applyFilters(ReadableMap params);
        void applyTheme(ReadableMap theme, LinearLayoutManager manager);
        void refresh();
        void updateSingleItem(Boolean isOpen, ReadableMap config);
    }

    abstract static class RefreshableAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> implements  Methods{}
}
