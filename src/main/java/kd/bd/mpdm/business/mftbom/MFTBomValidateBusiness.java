/*
 * Decides whether the auxiliary property may be entered on a BOM, and whether it must be, from the
 * material master's auxiliary-property flag. The flag is read through the master, and from the
 * bd_material cache when the object lacks it.
 */
package kd.bd.mpdm.business.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM校验业务
 * @description BOM的产品、组件、联副产品的辅助属性是否可录、是否必录
 */
public class MFTBomValidateBusiness {

    /**
     * 辅助属性是否可录：物料主档启用了辅助属性(isuseauxpty)
     * @param material 物料主档，或带masterid的物料生产信息；为空时不可录
     * @param bomType BOM类型
     * @param createOrg 创建组织
     * @return 是否可录
     */
    public static boolean isAuxpEnable(DynamicObject material, DynamicObject bomType, DynamicObject createOrg) {
        if (material == null) {
            return false;
        }
        DynamicObject master = material;
        // Production info is resolved to its masterid, and an empty masterid means the property is
        // not enabled.
        if (material.getDataEntityType().getProperties().containsKey("masterid")) {
            Object masterObj = material.get("masterid");
            if (!(masterObj instanceof DynamicObject)) {
                return false;
            }
            master = (DynamicObject) masterObj;
        }
        if (!master.getDataEntityType().getProperties().containsKey("isuseauxpty")) {
            // Only the isuseauxpty field is loaded; a material that is not found gives false
            // below.
            master = BusinessDataServiceHelper.loadSingleFromCache(master.getPkValue(), "bd_material", "isuseauxpty");
        }
        return master != null && master.getBoolean("isuseauxpty");
    }

    /**
     * 辅助属性是否必录：启用了辅助属性的物料，其BOM须录入辅助属性
     * @param material 物料主档，或带masterid的物料生产信息
     * @param bomType BOM类型
     * @param createOrg 创建组织
     * @return 是否必录
     */
    public static boolean isAuxpMustInput(DynamicObject material, DynamicObject bomType, DynamicObject createOrg) {
        // Gives the same result as isAuxpEnable, so any material that allows the auxiliary
        // property also requires it, whatever the BOM type or creating organization.
        return isAuxpEnable(material, bomType, createOrg);
    }
}
