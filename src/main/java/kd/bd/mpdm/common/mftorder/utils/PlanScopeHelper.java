/*
 * Looks up planning scopes, supply networks and stock-in defaults for manufacturing order rows.
 * Scope queries filter msplan_planscope by creating organization, read keys through the cache and
 * convert them to Long with toLongs. They also filter on status C and enable 1, except
 * getInwareInfoByInwarehouse when onlyEnabled is false. innerTypeOrgId and
 * validateAfterMaterialChanged share one rule for the organization that governs a row: the
 * entrusting organization when the supply rule is C and one is set, otherwise the production
 * organization. setInWarInfo fills stock-in fields from material inventory info rather than from a
 * scope.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 计划范围工具
 * @description 计划范围（msplan_planscope）属于一个组织（createorg）：类型 A 按组织，类型 B 按组织加物料（materialentry）；
 * 范围的入库分录（entryentity）列出入库组织、仓库、仓位，其中标为默认入库（defaultinware）的一行是范围的默认入库信息。
 * 组织的默认计划范围是该组织标为默认（isdefault）的 A 类范围。只取已审核且可用的范围。
 */
public class PlanScopeHelper {

    /**
     * 是否启用计划范围：计划应用（msplan）的参数 isuseplanscope
     * @return 是否启用，未设置时为否
     */
    public static boolean isUsePlanscope() {
        // A missing parameter becomes the text null, which parses as false. Parsing ignores case,
        // so TRUE also counts as enabled.
        Object value = SystemParamServiceHelper.getAppParameter("msplan", null, null, "isuseplanscope");
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * 分录行的取值组织：供应规则为“C”（委托方供应）且有委托组织时取委托组织，否则取生产组织
     * @param row 分录行号
     * @param model 工单模型
     * @return 组织主键，都为空时返回空
     */
    public static Long innerTypeOrgId(int row, IDataModel model) {
        DynamicObject entrustdept = (DynamicObject) model.getValue("entrustdept");
        // The rule is read per row, so rows of one order can resolve to different organizations.
        if (entrustdept != null && "C".equals(model.getValue("supplyrule", row))) {
            return entrustdept.getLong("id");
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        return org == null ? null : org.getLong("id");
    }

    /**
     * 组织的按组织（A 类）计划范围
     * @param orgId 组织
     * @return 计划范围主键
     */
    public static List<Long> getPlanScopes(Long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and(new QFilter("type", "=", "A"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // Returns an empty list when no scope matches.
        return new ArrayList<>(toLongs(BusinessDataServiceHelper.loadFromCache("msplan_planscope", "id",
                new QFilter[] {filter}).keySet()));
    }

    /**
     * 组织下包含该物料的按物料（B 类）计划范围
     * @param orgId 组织
     * @param materialId 物料（bd_material）
     * @return 计划范围主键
     */
    public static List<Long> getPlanScopes(Long orgId, Long materialId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and(new QFilter("type", "=", "B"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // The material filter reaches into the scope's materialentry rows, so a scope matches when
        // any of its rows names the material.
        filter.and(new QFilter("materialentry.material", "=", materialId));
        return new ArrayList<>(toLongs(BusinessDataServiceHelper.loadFromCache("msplan_planscope", "id",
                new QFilter[] {filter}).keySet()));
    }

    /**
     * 组织的默认计划范围
     * @param orgId 组织
     * @return 计划范围主键，没有时返回空
     */
    public static Long getPlanScope(Long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and(new QFilter("type", "=", "A"));
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        Set<Long> ids = toLongs(BusinessDataServiceHelper.loadFromCache("msplan_planscope", "id",
                new QFilter[] {filter}).keySet());
        // With more than one default scope, the first key returned is used.
        return ids.isEmpty() ? null : ids.iterator().next();
    }

    /**
     * 计划信息所引用的、已审核且可用的供应网络（msplan_supplynetwork）
     * @param materialPlans 物料计划信息
     * @return 供应网络主键到供应网络的映射
     */
    public static Map<Object, DynamicObject> getSupplynetworkMap(Collection<DynamicObject> materialPlans) {
        Set<Object> ids = new HashSet<>(16);
        for (DynamicObject plan : materialPlans) {
            DynamicObject network = plan.getDynamicObject("supplynetwork");
            // Plans without a network add nothing, and repeated networks collapse into one key.
            if (network != null) {
                ids.add(network.getPkValue());
            }
        }
        if (ids.isEmpty()) {
            // With no network to check, no query runs and an empty map is returned.
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadFromCache("msplan_supplynetwork", "id,number", new QFilter[] {filter});
    }

    /**
     * 物料变化后的校验：物料在取值组织（供应规则“C”且有委托组织时为委托组织，否则为生产组织）的计划信息指定了供应网络时，
     * 该供应网络须已审核且可用
     * @param row 分录行
     * @param material 物料生产信息
     * @param orgPlanMap 组织主键到（物料主键到计划信息）的映射
     * @param supplyNetworkMap 可用的供应网络
     * @param org 生产组织
     * @param entrustdept 委托组织
     * @return 通过时返回空串，否则返回提示
     */
    public static String validateAfterMaterialChanged(DynamicObject row, DynamicObject material,
            Map<Long, Map<Object, DynamicObject>> orgPlanMap, Map<Object, DynamicObject> supplyNetworkMap,
            DynamicObject org, DynamicObject entrustdept) {
        // Same organization rule as innerTypeOrgId, but read from the row object and the passed
        // organizations.
        DynamicObject planOrg = entrustdept != null && "C".equals(row.getString("supplyrule")) ? entrustdept : org;
        if (planOrg == null || material.getDynamicObject("masterid") == null) {
            return "";
        }
        Map<Object, DynamicObject> plans = orgPlanMap.get(planOrg.getLong("id"));
        // Plans are keyed by the master material's key, not by the production info's own key.
        DynamicObject plan = plans == null ? null : plans.get(material.getDynamicObject("masterid").getPkValue());
        DynamicObject network = plan == null ? null : plan.getDynamicObject("supplynetwork");
        // A plan with no network passes. A network missing from supplyNetworkMap fails;
        // getSupplynetworkMap builds such a map holding audited, enabled networks.
        if (network == null || supplyNetworkMap.containsKey(network.getPkValue())) {
            return "";
        }
        // The message arguments are, in order, the material number, the organization name and the
        // network number.
        return String.format(ResManager.loadKDString("物料%1$s在组织%2$s的供应网络%3$s未审核或已禁用，请重新选择物料。",
                "PlanScopeHelper_0", "bd-mpdm-common"), material.getString("number"), planOrg.getString("name"),
                network.getString("number"));
    }

    /**
     * 不启用计划范围时按组织带出入库信息：入库组织为该组织，仓库取物料在该组织库存信息（bd_materialinvinfo）的仓库，清空仓位
     * @param model 工单模型
     * @param orgId 组织
     * @param materialId 物料（bd_material）
     * @param row 分录行号
     */
    public static void setInWarInfo(IDataModel model, long orgId, long materialId, int row) {
        QFilter filter = new QFilter("masterid", "=", materialId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // Adds the organization's base data visibility to the master, status and enable filters.
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinvinfo", orgId));
        DynamicObject invInfo = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinvinfo", "warehouse",
                new QFilter[] {filter});
        // No inventory info, or info loaded without the warehouse field, clears the warehouse.
        Object warehouse = invInfo != null && invInfo.containsProperty("warehouse") ? invInfo.get("warehouse") : null;
        model.setValue("inwardept", orgId, row);
        model.setValue("warehouse", warehouse, row);
        // The location is cleared in every case, so no location from an earlier warehouse stays on
        // the row.
        model.setValue("location", null, row);
    }

    /**
     * 入库仓库所在的计划范围：组织的计划范围中入库分录含该仓库的第一个
     * @param warehouseId 仓库
     * @param orgId 组织
     * @param onlyEnabled 是否只取已审核且可用的范围
     * @return inwarorg（入库组织，分录没填时为该组织）、planscope，没有时返回空
     */
    public static Map<String, Long> getInwareInfoByInwarehouse(long warehouseId, Long orgId, boolean onlyEnabled) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        // This entry filter only narrows which scopes are loaded; the loop below still has to find
        // the matching row.
        filter.and(new QFilter("entryentity.warehouse", "=", warehouseId));
        // With onlyEnabled false, unaudited and disabled scopes are searched as well.
        if (onlyEnabled) {
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
        }
        for (DynamicObject scope : BusinessDataServiceHelper.loadFromCache("msplan_planscope", "id,entryentity",
                new QFilter[] {filter}).values()) {
            for (DynamicObject entry : scope.getDynamicObjectCollection("entryentity")) {
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                // The first row with this warehouse wins, with scopes taken in the cache map's
                // value order.
                if (warehouse != null && warehouse.getLong("id") == warehouseId) {
                    DynamicObject inwarorg = entry.getDynamicObject("inwarorg");
                    Map<String, Long> info = new HashMap<>(2);
                    // An empty stock-in organization falls back to orgId, which may itself be
                    // null.
                    info.put("inwarorg", inwarorg == null ? orgId : inwarorg.getLong("id"));
                    info.put("planscope", scope.getLong("id"));
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * 计划范围的默认入库信息：入库分录中标为默认入库的一行，没有时取第一行；入库组织没填时取传入的组织
     * @param planscope 计划范围
     * @param material 物料（bd_material）
     * @param org 组织
     * @return inwarorg、inwarehouse、inwarelocation（没有时为 0），范围没有入库分录时返回空
     */
    public static Map<String, Long> getDefInwareInfo(DynamicObject planscope, DynamicObject material,
            DynamicObject org) {
        // The scope is reloaded in full from the cache by key, so the passed object needs only its
        // key.
        DynamicObject scope = BusinessDataServiceHelper.loadSingleFromCache(planscope.getPkValue(), "msplan_planscope");
        DynamicObjectCollection entries = scope == null ? null : scope.getDynamicObjectCollection("entryentity");
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Starting from the first row means a scope without a default row still yields data; the
        // first default row found replaces it.
        DynamicObject chosen = entries.get(0);
        for (DynamicObject entry : entries) {
            if (entry.getBoolean("defaultinware")) {
                chosen = entry;
                break;
            }
        }
        DynamicObject inwarorg = chosen.getDynamicObject("inwarorg");
        DynamicObject warehouse = chosen.getDynamicObject("warehouse");
        DynamicObject location = chosen.getDynamicObject("location");
        Map<String, Long> info = new HashMap<>(3);
        // Missing references become 0 rather than null, so callers test for 0. The organization
        // falls back to org, then to 0.
        info.put("inwarorg", inwarorg != null ? inwarorg.getLong("id") : org == null ? 0L : org.getLong("id"));
        info.put("inwarehouse", warehouse == null ? 0L : warehouse.getLong("id"));
        info.put("inwarelocation", location == null ? 0L : location.getLong("id"));
        return info;
    }

    /**
     * 默认供应规则：有委托组织时各分录行的供应规则为“C”（委托方供应）
     * @param model 工单模型
     */
    public static void setDefSupplyRule(IDataModel model) {
        // Without an entrusting organization the rows are left alone. Otherwise every order row is
        // set to C, replacing any rule already there.
        if (model.getValue("entrustdept") == null) {
            return;
        }
        for (int i = 0; i < model.getEntryRowCount("treeentryentity"); i++) {
            model.setValue("supplyrule", "C", i);
        }
    }

    private static Set<Long> toLongs(Collection<Object> pks) {
        // Keys are converted through their text form, so both Long and String keys work and
        // insertion order is kept. A non-numeric key throws NumberFormatException.
        Set<Long> ids = new java.util.LinkedHashSet<>(pks.size());
        for (Object pk : pks) {
            ids.add(Long.valueOf(String.valueOf(pk)));
        }
        return ids;
    }
}
