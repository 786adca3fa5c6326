/* Stand-in for the platform's push result: the target bills made, kept on cached pages until opened. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    /** Fills the references of loaded objects. */
    public interface RefrencedataProvider {
        void fillReferenceData(Object[] objs, IDataEntityType type);
    }

    private final List<String> cachePageIds = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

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

    /**
     * Both arguments are ignored in this stub, which returns a new list of the kept target
     * objects; the platform instead loads the target bills from their cached pages and fills their
     * references through the provider.
     */
    public List<DynamicObject> loadTargetDataObjects(RefrencedataProvider provider, MainEntityType type) {
        return new ArrayList<>(targets);
    }
}
