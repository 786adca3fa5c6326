/*
 * Works on the parent tree of repair models (mpdm_maintenequipmodel). getParentIds walks each
 * model and its ancestors via parent, collecting those whose group number is modelmpdone.
 * getChilds returns the models whose parent is the given id. The two methods share no state and
 * can be called in any order.
 */
package kd.bd.mpdm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 维修型号层级服务（mpdm.IMrTypeConfigModelService）：维修型号（mpdm_maintenequipmodel）按上级型号 parent 成树，
 * 分组编码为 modelmpdone 的型号为 L1 层级
 */
public class MrTypeConfigModelServiceImpl {

    private static final String L1_GROUP = "modelmpdone";

    /**
     * 取型号的 L1 层级型号
     * @param typeIds 型号id
     * @return 型号id -> 该型号自身及各级上级中属于 L1 层级的型号id（没有时为空集合），每个传入的id都有一项
     */
    public Map<Long, Set<Long>> getParentIds(List<Object> typeIds) {
        Map<Long, Set<Long>> parentMap = new HashMap<>(typeIds.size());
        for (Object typeId : typeIds) {
            // Each id is parsed from its toString(), so a non-numeric element throws
            // NumberFormatException.
            Long id = Long.valueOf(typeId.toString());
            // Insertion order keeps matches ordered from the model itself upwards through its
            // ancestors.
            Set<Long> l1Ids = new LinkedHashSet<>(4);
            Set<Object> seen = new HashSet<>(8);
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_maintenequipmodel");
            // 沿上级型号向上查找，已走过的型号不再重复（防止上级设置成环）
            while (model != null && seen.add(model.getPkValue())) {
                DynamicObject group = model.getDynamicObject("group");
                if (group != null && L1_GROUP.equals(group.getString("number"))) {
                    l1Ids.add(model.getLong("id"));
                }
                model = model.getDynamicObject("parent");
            }
            parentMap.put(id, l1Ids);
        }
        return parentMap;
    }

    /**
     * 取机型下的二级模型：上级型号（parent）为该型号的维修型号
     * @param typeId 机型（一级型号）id
     * @return 二级模型id列表，没有时为空列表
     */
    public List<Long> getChilds(Long typeId) {
        List<Long> childIds = new ArrayList<>(16);
        // A null or zero id returns the empty list without querying.
        if (typeId == null || typeId == 0L) {
            return childIds;
        }
        for (DynamicObject child : BusinessDataServiceHelper.load("mpdm_maintenequipmodel", "id",
                new QFilter[] {new QFilter("parent", "=", typeId)})) {
            childIds.add(child.getLong("id"));
        }
        return childIds;
    }
}
