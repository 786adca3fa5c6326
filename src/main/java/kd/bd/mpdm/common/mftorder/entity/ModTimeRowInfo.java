/*
 * Carries one selected work order row as a serializable bean: the bill id and number, and the
 * entry id and seq. The no-arg constructor and setters let a deserializer build it field by field,
 * and the four-argument constructor fills all fields at once.
 */
package kd.bd.mpdm.common.mftorder.entity;

import java.io.Serializable;

/**
 * 修改时间（关闭时间、下达时间、记账日期）所选的工单行
 * @description 单据主键、单据编号、分录主键与分录行号；以 JSON 存入页面缓存后交给修改时间的操作。
 */
public class ModTimeRowInfo implements Serializable {
    /**
     * Fixed serial version so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    private Long billId;
    private String billNo;
    private Long entryId;
    private Integer entrySeq;

    public ModTimeRowInfo() {
    }

    public ModTimeRowInfo(Long billId, String billNo, Long entryId, Integer entrySeq) {
        this.billId = billId;
        this.billNo = billNo;
        this.entryId = entryId;
        this.entrySeq = entrySeq;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Integer getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(Integer entrySeq) {
        this.entrySeq = entrySeq;
    }
}
