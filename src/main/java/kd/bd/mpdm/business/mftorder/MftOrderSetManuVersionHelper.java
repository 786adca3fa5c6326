/*
 * Reselects the production version on an order row from mpdm_manuversion after the row's data
 * changes. The current version is kept when it still qualifies.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工单行的生产版本
 * @description 物料、数量、展BOM时间、工作中心或配置号变化后重选行上的生产版本（mpdm_manuversion）。
 */
public class MftOrderSetManuVersionHelper {

    /**
     * 重选生产版本：候选为该物料已审核、可用，数量在起止数量内、展BOM时间（为空时取当前时间）在起止日期内的版本，
     * 行上有工作中心时只取该工作中心的版本；行上的版本仍是候选时不变，否则取编码最小的候选，没有候选时清空。
     * 只处理产品类型为“C”的行
     * @param model 工单模型
     * @param row 分录行号
     */
    public void propChangeFieldsSet(IDataModel model, int row) {
        // Rows whose product type is not "C", and rows with no material, are left untouched.
        if (!"C".equals(model.getValue("producttype", row))) {
            return;
        }
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject current = (DynamicObject) model.getValue("manuversion", row);
        if (material == null) {
            return;
        }
        BigDecimal qty = (BigDecimal) model.getValue("qty", row);
        Date expendbomtime = (Date) model.getValue("expendbomtime", row);
        Date date = expendbomtime == null ? new Date() : expendbomtime;
        QFilter filter = new QFilter("material", "=", material.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // Both ranges are inclusive: a quantity of 100 matches a version with beginqty 100 and
        // endqty 100.
        filter.and(new QFilter("beginqty", "<=", qty)).and(new QFilter("endqty", ">=", qty));
        filter.and(new QFilter("begindate", "<=", date)).and(new QFilter("enddate", ">=", date));
        DynamicObject workcenter = (DynamicObject) model.getValue("workcenter", row);
        // When the row has no work center, versions of every work center qualify.
        if (workcenter != null) {
            filter.and(new QFilter("workcenter", "=", workcenter.getPkValue()));
        }
        List<DynamicObject> versions = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("mpdm_manuversion",
                "id,number", new QFilter[] {filter}).values());
        DynamicObject chosen = null;
        for (DynamicObject version : versions) {
            // Keys are compared as strings so that differing key types still match. Finding the
            // current version among the candidates ends the method without writing, even if a
            // candidate with a smaller number exists.
            if (current != null && String.valueOf(current.getPkValue()).equals(String.valueOf(version.getPkValue()))) {
                return;
            }
            // Numbers are compared as text, so "V10" sorts before "V2" and wins over it.
            if (chosen == null || version.getString("number").compareTo(chosen.getString("number")) < 0) {
                chosen = version;
            }
        }
        // Reached only when the current version is no longer a candidate; with no candidates the
        // field is cleared.
        model.setValue("manuversion", chosen == null ? null : chosen.getPkValue(), row);
    }
}
