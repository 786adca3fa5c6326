/*
 * Rewrites the predecessor/successor reference column of the process-sequence rows. A reference
 * carried over from the routing holds a routing row id. That id equals some row's sourceseqid, and
 * the reference is replaced with that row's processseq.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序计划生成工具
 * @description 由工艺路线生成工序计划时的分录整理
 */
public class ManuftechCreateBillUtil {

    /**
     * 设置前后序选择后，重新赋值工序前后序引用列：从工艺路线带入的引用指向路线上的序列行（其id即本单序列的sourceseqid），
     * 改为本单对应序列的序列号；引用的已是本单序列号（或为空）的行保持不变
     * @param bill 工序计划单据（含工序序列分录proentryentity）
     * @param key 引用列字段标识，如processreference
     */
    public static void setPorValue(DynamicObject bill, String key) {
        // The first pass must finish before any rewriting, so every row can be looked up whatever
        // its position.
        Map<String, String> seqBySourceId = new HashMap<>();
        for (DynamicObject proEntry : bill.getDynamicObjectCollection("proentryentity")) {
            String sourceSeqId = proEntry.getString("sourceseqid");
            // Blank source ids are skipped so they never match empty references.
            if (sourceSeqId != null && !sourceSeqId.trim().isEmpty()) {
                seqBySourceId.put(sourceSeqId, proEntry.getString("processseq"));
            }
        }
        for (DynamicObject proEntry : bill.getDynamicObjectCollection("proentryentity")) {
            // Example: a row with sourceseqid "123" and processseq "002" turns the reference "123"
            // into "002". Values with no match stay as they are.
            String seq = seqBySourceId.get(proEntry.getString(key));
            if (seq != null) {
                proEntry.set(key, seq);
            }
        }
    }
}
