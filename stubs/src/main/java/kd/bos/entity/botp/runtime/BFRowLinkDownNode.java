/* Stand-in for the platform's downstream link node of a source row. */
package kd.bos.entity.botp.runtime;

public class BFRowLinkDownNode {
    private final BFRowId rowId;

    public BFRowLinkDownNode(Long billId, Long entryId) {
        this.rowId = new BFRowId(billId, entryId);
    }

    public BFRowId getRowId() {
        return rowId;
    }
}
