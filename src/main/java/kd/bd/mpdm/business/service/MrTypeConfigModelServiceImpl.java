package kd.bd.mpdm.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维修类型设置-模型信息服务（微服务 mpdm.IMrTypeConfigModelService）
 */
public class MrTypeConfigModelServiceImpl {

    /**
     * 取机型下的二级模型：上级（parent）为该类型的维修类型（mpdm_mrtype）
     * @param typeId 机型（一级类型）id
     * @return 二级模型id列表，没有时为空列表
     */
    public List<Long> getChilds(Long typeId) {
        List<Long> childIds = new ArrayList<>(16);
        if (typeId == null || typeId == 0L) {
            return childIds;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("mpdm_mrtype", "id",
                new QFilter[] {new QFilter("parent", "=", typeId)});
        for (DynamicObject row : rows) {
            childIds.add(((Number) row.get("id")).longValue());
        }
        return childIds;
    }
}
