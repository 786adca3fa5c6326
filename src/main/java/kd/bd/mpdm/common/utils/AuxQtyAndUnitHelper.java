/*
 * Keeps three linked quantities on an entry row consistent by converting them through
 * BillUnitAndQtytHelper.getDesQtyConv with the row's material. setAucBizQtyAndUnit works on the
 * form model and chooses a direction from the changed field, with the base quantity as the step
 * every conversion passes through. changeUntAndQty does only the base-to-auxiliary step, on a raw
 * row object.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 数量、基本数量与辅助数量联动
 * @description 分录的数量（qty/unit）、基本数量（baseqty/baseunit）、辅助数量（auxptyqty/auxptyunit）按物料的单位换算保持一致。
 */
public class AuxQtyAndUnitHelper {

    /**
     * 一个数量或单位变化后重算其余数量：改数量或单位时由数量算基本数量，改基本数量时由基本数量算数量，
     * 改辅助数量时由辅助数量算基本数量再算数量；辅助数量都由基本数量重算（改辅助数量时除外），没有辅助单位时不算
     * @param model 数据模型
     * @param row 分录行
     * @param changedProp 变化的字段：qty、unit、baseqty、auxptyqty
     * @param newValue 新值
     */
    public static void setAucBizQtyAndUnit(IDataModel model, int row, String changedProp, Object newValue) {
        DynamicObject mftMaterial = (DynamicObject) model.getValue("material", row);
        // The row's material field holds a manufacturing record, so the master material is taken
        // from its masterid for the conversions; a blank material passes null.
        DynamicObject material = mftMaterial == null ? null : mftMaterial.getDynamicObject("masterid");
        DynamicObject unit = (DynamicObject) model.getValue("unit", row);
        DynamicObject baseunit = (DynamicObject) model.getValue("baseunit", row);
        DynamicObject auxunit = (DynamicObject) model.getValue("auxptyunit", row);
        BigDecimal baseqty;
        if ("baseqty".equals(changedProp)) {
            baseqty = (BigDecimal) model.getValue("baseqty", row);
            model.setValue("qty", BillUnitAndQtytHelper.getDesQtyConv(material, baseunit, baseqty, unit), row);
        } else if ("auxptyqty".equals(changedProp)) {
            BigDecimal auxqty = (BigDecimal) model.getValue("auxptyqty", row);
            baseqty = BillUnitAndQtytHelper.getDesQtyConv(material, auxunit, auxqty, baseunit);
            model.setValue("baseqty", baseqty, row);
            model.setValue("qty", BillUnitAndQtytHelper.getDesQtyConv(material, baseunit, baseqty, unit), row);
            // Returning here skips the auxiliary recompute at the end, since auxptyqty is the
            // value that was just entered.
            return;
        } else {
            // Any other changedProp, qty and unit included, takes this path. For example, if the
            // conversion gives 12 base units per unit, qty 2 becomes baseqty 24, and auxptyqty is
            // then derived from 24.
            BigDecimal qty = (BigDecimal) model.getValue("qty", row);
            baseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseunit);
            model.setValue("baseqty", baseqty, row);
        }
        if (auxunit != null) {
            model.setValue("auxptyqty", BillUnitAndQtytHelper.getDesQtyConv(material, baseunit, baseqty, auxunit), row);
        }
    }

    /**
     * 由行上的基本数量算辅助数量
     * @param row 分录行
     * @param material 物料（bd_material）
     * @param auxUnit 辅助单位
     * @param baseQtyKey 基本数量字段
     * @param baseUnitKey 基本单位字段
     * @param auxKey 辅助数量字段：行上该字段是数量字段时把结果也写入
     * @return 辅助数量，没有辅助单位时返回空
     */
    public static BigDecimal changeUntAndQty(DynamicObject row, DynamicObject material, DynamicObject auxUnit,
            String baseQtyKey, String baseUnitKey, String auxKey) {
        if (row == null || auxUnit == null) {
            return null;
        }
        BigDecimal auxQty = BillUnitAndQtytHelper.getDesQtyConv(material, row.getDynamicObject(baseUnitKey),
                row.getBigDecimal(baseQtyKey), auxUnit);
        DynamicProperty auxProp = row.getDynamicObjectType().getProperty(auxKey);
        // The result is written back only when the row's type has auxKey as a BigDecimal property;
        // otherwise it is just returned.
        if (auxProp != null && BigDecimal.class.equals(auxProp.getPropertyType())) {
            row.set(auxKey, auxQty);
        }
        return auxQty;
    }
}
