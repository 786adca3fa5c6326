/* Stand-in for the platform's event after a row's values are bound: the import options, cancel and its messages. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, Object> option;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;

    public ImportDataEventArgs(Object source, Map<String, Object> option) {
        super(source);
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** A message for the import report, at a row and column of the source sheet. */
    public void addCancelMessage(int rowIndex, int colIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
