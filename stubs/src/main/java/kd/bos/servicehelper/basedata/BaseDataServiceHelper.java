/* Stand-in for the platform's base-data service: the records an org may use are those of its use org, else its create org. */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        MainEntityType type = Meta.get(entity).entityType;
        if (type.getProperty("useorg") != null) {
            return new QFilter("useorg", "=", orgId);
        }
        if (type.getProperty("createorg") != null) {
            return new QFilter("createorg", "=", orgId);
        }
        return new QFilter("id", "is not null", null);
    }
}
