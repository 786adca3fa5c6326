/* Stand-in for the platform's push result: the target bills made, kept on cached pages until opened. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    /** Fills the references of loaded objects. */
    public interface RefrencedataProvider {
        void fillReferenceData(Object[] objs, IDataEntityType type);
    }

    private boolean success = true;
    private String message;
    private final List<String> cachePageIds = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<Object> getTargetBillIds() {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject t : targets) {
            ids.add(t.getPkValue());
        }
        return ids;
    }

    public List<DynamicObject> loadTargetDataObjects(RefrencedataProvider provider, MainEntityType type) {
        return new ArrayList<>(targets);
    }
}
