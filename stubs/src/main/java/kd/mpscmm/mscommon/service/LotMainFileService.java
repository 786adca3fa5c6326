/*
 * Stand-in for another application's service (mpscmm/mscommon LotMainFileService): the lot master
 * records (bd_lot: number, material) of a bill's lot numbers, found or made in the stand-in's store.
 */
package kd.mpscmm.mscommon.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;

public class LotMainFileService {
    /**
     * For every row with a lot number (batchno): the id of the lot master of that number and the row's
     * material, made when there is none; a row without a material gets "ERRORLOTNUMBERCLEAR" and the
     * reason (its lot number is to be cleared). Keyed by row seq.
     */
    public Map<Integer, String> saveLotMainFileByBillOperate(String operate, DynamicObject bill,
            DynamicObjectCollection entries, String lotIdField) {
        Map<Integer, String> result = new LinkedHashMap<>();
        int index = 0;
        for (DynamicObject row : entries) {
            index++;
            int seq = row.containsProperty("seq") && row.getInt("seq") > 0 ? row.getInt("seq") : index;
            String number = row.getString("batchno");
            if (number == null || number.trim().isEmpty()) {
                continue;
            }
            DynamicObject material = row.getDynamicObject("material");
            if (material == null) {
                result.put(seq, "ERRORLOTNUMBERCLEAR第" + seq + "行没有物料，批号" + number + "未建主档。");
                continue;
            }
            Object materialId = material.containsProperty("masterid") && material.getDynamicObject("masterid") != null
                    ? material.getDynamicObject("masterid").getPkValue() : material.getPkValue();
            List<DynamicObject> found = Host.get().store().find("bd_lot", new QFilter("number", "=", number),
                    new QFilter("material", "=", materialId));
            DynamicObject lot;
            if (found.isEmpty()) {
                lot = new DynamicObject(Meta.get("bd_lot").entityType);
                lot.set("number", number);
                lot.set("material", materialId);
                Host.get().store().save(lot);
            } else {
                lot = found.get(0);
            }
            result.put(seq, String.valueOf(lot.getPkValue()));
        }
        return result;
    }
}
