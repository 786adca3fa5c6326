/*
 * Selects a manufacturing BOM for a material from the cache. The long getBomFromCache builds one
 * filter from the material, the audited and enabled conditions and each optional argument that is
 * set. It then loads the matches, drops those whose version is not in force on the date, and
 * returns the first one left. The shorter overload passes no auxiliary property.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 生产BOM查询（pdm_mftbom，走缓存）
 */
public class MsBomQueryHelper {

    /**
     * 按主键取生产BOM
     * @param pk 主键
     * @return 生产BOM，主键为空或不存在时返回空
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "pdm_mftbom");
    }

    /**
     * 取物料在组织下、指定日期有效的生产BOM
     * @param material 物料（bd_material）
     * @param orgId 组织
     * @param manuversion 生产版本，有值且带BOM时只取该BOM
     * @param bomTypeIds BOM类型，为空时不限
     * @param date 展BOM时间：BOM版本的生效日期 &lt;= date &lt; 失效日期，无版本的BOM不受限
     * @param selectFields 查询字段
     * @param orderBy 排序，为空时按BOM编码
     * @return 第一张满足的BOM，没有时返回空
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuversion,
            Set<Long> bomTypeIds, Date date, String selectFields, String orderBy) {
        return getBomFromCache(material, orgId, manuversion, bomTypeIds, date, selectFields, orderBy, null);
    }

    /**
     * 同上，另按辅助属性过滤
     * @param auxproperty 辅助属性，有值时只取该辅助属性的BOM
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, DynamicObject manuversion,
            Set<Long> bomTypeIds, Date date, String selectFields, String orderBy, DynamicObject auxproperty) {
        if (material == null) {
            return null;
        }
        QFilter filter = new QFilter("materialid", "=", material.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        if (orgId != null) {
            filter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
        }
        if (bomTypeIds != null) {
            filter.and(new QFilter("type", "in", bomTypeIds));
        }
        if (manuversion != null) {
            DynamicObject version = BusinessDataServiceHelper.loadSingleFromCache(manuversion.getPkValue(),
                    "mpdm_manuversion");
            // If the production version is not in the cache or has no BOM, no BOM id condition is
            // added and any other matching BOM may be chosen.
            DynamicObject versionBom = version == null ? null : version.getDynamicObject("bom");
            if (versionBom != null) {
                filter.and(new QFilter("id", "=", versionBom.getPkValue()));
            }
        }
        if (auxproperty != null) {
            filter.and(new QFilter("auxproperty", "=", auxproperty.getPkValue()));
        }
        Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", selectFields,
                new QFilter[] {filter}, orderBy == null || orderBy.trim().isEmpty() ? null : orderBy);
        List<DynamicObject> valid = new ArrayList<>(boms.size());
        for (DynamicObject bom : boms.values()) {
            DynamicObject bomVersion = bom.getDynamicObject("version");
            // A BOM without a version, or a call without a date, skips the date check and is kept.
            if (bomVersion != null && date != null) {
                Date effect = bomVersion.getDate("effectdate");
                Date invalid = bomVersion.getDate("invaliddate");
                // The window is half-open: a date equal to the effect date is kept and a date
                // equal to the invalid date is dropped. A null bound leaves that side open.
                if ((effect != null && date.before(effect)) || (invalid != null && !date.before(invalid))) {
                    continue;
                }
            }
            valid.add(bom);
        }
        if (valid.isEmpty()) {
            return null;
        }
        if (orderBy == null || orderBy.trim().isEmpty()) {
            // Without orderBy, numbers are compared as strings, so "B10" sorts before "B9" and is
            // the one returned.
            Collections.sort(valid, (a, b) -> a.getString("number").compareTo(b.getString("number")));
        }
        return valid.get(0);
    }
}
