/* Stand-in for the platform's permission service: the current user may do everything. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

public class PermissionServiceHelper {
    /**
     * Every argument is ignored and 1 always comes back; the platform answers from the user's
     * granted rights.
     */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItem) {
        return 1;
    }

    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entity,
            String permItem) {
        return 1;
    }

    public static int checkPermission(long userId, long orgId, String dimType, String appId, String entity,
            String permItem) {
        return 1;
    }

    /** Every org in the store. */
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Host.get().store().loadAll("bos_org")) {
            ids.add(Values.toLong(org.getPkValue()));
        }
        return ids;
    }

    public static void clearAllCache() {
    }
}
