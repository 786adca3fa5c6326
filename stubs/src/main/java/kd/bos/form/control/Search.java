/* Stand-in for the platform's search box. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void fireSearch(String text) {
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }

    /** The suggestions the listeners give for the text typed so far. */
    public List<String> fireSearchList(String text) {
        List<String> all = new ArrayList<>();
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            List<String> list = l.getSearchList(new SearchEnterEvent(this, text));
            if (list != null) {
                all.addAll(list);
            }
        }
        return all;
    }
}
