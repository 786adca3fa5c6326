/* Stand-in for the platform's base-data service: an org may use the records it created or that name it as their use org. */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        MainEntityType type = Meta.get(entity).entityType;
        QFilter filter = null;
        for (String field : new String[] {"useorg", "createorg"}) {
            if (type.getProperty(field) != null) {
                QFilter byOrg = new QFilter(field, "=", orgId);
                filter = filter == null ? byOrg : filter.or(byOrg);
            }
        }
        if (filter != null) {
            return filter;
        }
        return new QFilter("id", "is not null", null);
    }
}
