/*
 * Finds the work card types linked to a supplementary-information entity in two queries. The first
 * gets the control records whose entry lists the entity, and the second gets the card types that
 * point to any of those records.
 */
package kd.bd.mpdm.common.wordcard.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工卡公用方法
 */
public class WorkCardUtils {

    /**
     * 取配置了该补充信息实体的工卡类型：工卡类型（mpdm_jobcardtype）的控制记录（worktypectrl）分录中列出该实体的
     * @param entityNumber 补充信息的实体标识，如 mpdm_cardtooldemand
     * @return 工卡类型id集合，没有时为空集合
     */
    public static Set<Object> getWorkCardTypeFromEntity(String entityNumber) {
        Set<Object> cardTypeIds = new HashSet<>(16);
        // The entity is matched through the entry's basedata column, so one control record can
        // match several times; the Set keeps each id once.
        DynamicObjectCollection ctrls = QueryServiceHelper.query("mpdm_worktypectrl", "id",
                new QFilter[] {new QFilter("entryentity.basedata", "=", entityNumber)});
        Set<Object> ctrlIds = new HashSet<>(16);
        for (DynamicObject ctrl : ctrls) {
            ctrlIds.add(ctrl.get("id"));
        }
        // With no control records, the second query is skipped and an empty set is returned.
        if (ctrlIds.isEmpty()) {
            return cardTypeIds;
        }
        // Card types are matched by their worktypectrl reference being among the ids found above.
        DynamicObjectCollection cardTypes = QueryServiceHelper.query("mpdm_jobcardtype", "id",
                new QFilter[] {new QFilter("worktypectrl", "in", ctrlIds)});
        for (DynamicObject cardType : cardTypes) {
            cardTypeIds.add(cardType.get("id"));
        }
        return cardTypeIds;
    }
}
