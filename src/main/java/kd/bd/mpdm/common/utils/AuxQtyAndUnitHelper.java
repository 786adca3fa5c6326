package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 辅助数量与辅助单位
 */
public class AuxQtyAndUnitHelper {

    /**
     * 由分录的基本数量换算辅助数量
     * @param entry 分录
     * @param material 物料（主档）
     * @param auxUnit 辅助单位，为空时不换算
     * @param baseQtyKey 基本数量字段
     * @param baseUnitKey 基本单位字段
     * @param auxKey 辅助字段
     * @return 辅助数量，没有辅助单位或物料时返回 null
     */
    public static BigDecimal changeUntAndQty(DynamicObject entry, DynamicObject material, DynamicObject auxUnit,
            String baseQtyKey, String baseUnitKey, String auxKey) {
        if (entry == null || material == null || auxUnit == null) {
            return null;
        }
        return BillUnitAndQtytHelper.getDesQtyConv(material, entry.getDynamicObject(baseUnitKey),
                entry.getBigDecimal(baseQtyKey), auxUnit);
    }
}
