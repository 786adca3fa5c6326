/* Stand-in for the platform's data cache manager: the stand-in keeps no cache, so there is nothing to remove. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
    }
}
