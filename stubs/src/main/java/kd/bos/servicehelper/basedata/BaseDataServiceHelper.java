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

    /**
     * The units a material's quantity may be entered in besides its base unit: the base unit and the
     * units that a bd_measureunitconv record (srcmuid, desmuid, material; no material = for every
     * material) converts to or from it for that material.
     */
    public static java.util.List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType,
            Boolean includeBase) {
        java.util.List<Long> ids = new java.util.ArrayList<>();
        ids.add(baseUnitId);
        for (kd.bos.dataentity.entity.DynamicObject conv : kd.bos.standin.Host.get().store()
                .find("bd_measureunitconv")) {
            Object material = conv.getRefPk("material");
            if (material != null && !kd.bos.standin.Values.same(material, materialId)) {
                continue;
            }
            Object src = conv.getRefPk("srcmuid");
            Object des = conv.getRefPk("desmuid");
            Object other = kd.bos.standin.Values.same(src, baseUnitId) ? des
                    : kd.bos.standin.Values.same(des, baseUnitId) ? src : null;
            if (other != null && !ids.contains(kd.bos.standin.Values.toLong(other))) {
                ids.add(kd.bos.standin.Values.toLong(other));
            }
        }
        return ids;
    }
}
