/* Stand-in for the platform's import start event: the source rows of the batch and the import options. */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<Map<String, Object>> sourceDataList;
    private final transient Map<String, Object> option;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList, Map<String, Object> option) {
        super(source);
        this.sourceDataList = sourceDataList;
        this.option = option;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
