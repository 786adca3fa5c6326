/*
 * Stand-in for another application's service (bd/sbd LotCodeRuleService): lot numbers for the rows
 * of a bill. The stand-in's coding rule is the bill number, a dash and the row's seq in three digits.
 */
package kd.bd.sbd.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class LotCodeRuleService {
    /**
     * Lot numbers by row seq for the rows of the entry param.entryfield that have a material
     * (param.material); a row without one gets "ERROR" and the reason.
     */
    public Map<Integer, String> getLotCode(DynamicObject bill, Map<String, String> param) {
        Map<Integer, String> lots = new LinkedHashMap<>();
        int index = 0;
        for (DynamicObject row : bill.getDynamicObjectCollection(param.get("entryfield"))) {
            index++;
            int seq = row.containsProperty("seq") && row.getInt("seq") > 0 ? row.getInt("seq") : index;
            if (row.get(param.get("material")) == null) {
                lots.put(seq, "ERROR第" + seq + "行没有物料，不能生成批号。");
            } else {
                lots.put(seq, bill.getString("billno") + "-" + String.format("%03d", seq));
            }
        }
        return lots;
    }
}
