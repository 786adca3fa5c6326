/* Stand-in for the platform's user service: users are bos_user records of the store. */
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;

public class UserServiceHelper {
    /**
     * selectFields is ignored here.
     */
    public static DynamicObject getUserInfoByID(Long userId, String selectFields) {
        return Host.get().store().load("bos_user", userId);
    }
}
