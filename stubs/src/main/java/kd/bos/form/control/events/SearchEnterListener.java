/* Stand-in for the platform's search-box listener. */
package kd.bos.form.control.events;

import java.util.Collections;
import java.util.List;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);

    default List<String> getSearchList(SearchEnterEvent evt) {
        return Collections.emptyList();
    }
}
