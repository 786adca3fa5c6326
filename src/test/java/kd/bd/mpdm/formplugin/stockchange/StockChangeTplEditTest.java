/*
 * Drives the stock change bill pom_xmftstock, whose rows refer to entries and stock bills of
 * pom_mftstock. The fixtures give two orgs, and transaction types 31 and 32 flagged as stock
 * change (31 also considers loss) while 33 is not. Bill type 43 is the default for this bill.
 * Source stock 500 (org 1, status C, type 31) sits beside three stocks that each differ in one of
 * those values. Tests check row linking and locking, how the transaction type and stock number are
 * guarded and looked up, refused operations, and the results of save and audit.
 */
package kd.bd.mpdm.formplugin.stockchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class StockChangeTplEditTest {
    /**
     * Form id of the bill under test; pom_mftstock is the stock bill its rows point to.
     */
    private static final String BILL = "pom_xmftstock";
    private Host host;

    @BeforeEach
    void loadData() {
        host = Host.start();
        // Bill 900 holds four rows: two linked to source entries 501 and 502 (502 is a child of
        // 501), a row with no id, and a jump-level row with no source entry. Bill 920's rows have
        // no ids at all, and bill 910 has one row with a material.
        host.dataJson("{\"bos_org\":[{\"id\":1,\"number\":\"O1\"},{\"id\":2,\"number\":\"O2\"}],"
                + "\"mpdm_transactproduct\":[{\"id\":31,\"number\":\"T1\",\"isstockchange\":true,\"isconsiderloss\":true},"
                + "{\"id\":32,\"number\":\"T2\",\"isstockchange\":true},{\"id\":33,\"number\":\"T3\"}],"
                + "\"bos_billtype\":[{\"id\":41,\"billformid\":\"pom_mftstock\",\"isdefault\":true},"
                + "{\"id\":42,\"billformid\":\"pom_xmftstock\"},{\"id\":43,\"billformid\":\"pom_xmftstock\",\"isdefault\":true}],"
                + "\"pom_mftorderentry\":[{\"id\":71}],\"bd_materialmftinfo\":[{\"id\":61}],"
                + "\"pom_mftstock\":[{\"id\":500,\"billno\":\"S500\",\"org\":1,\"billstatus\":\"C\",\"transactiontypeid\":31,"
                + "\"orderentryid\":71,\"productid\":61,\"stockentry\":[{\"id\":501},{\"id\":502,\"pid\":501}]},"
                + "{\"id\":510,\"billno\":\"S510\",\"org\":1,\"billstatus\":\"A\",\"transactiontypeid\":31},"
                + "{\"id\":520,\"billno\":\"S520\",\"org\":2,\"billstatus\":\"C\",\"transactiontypeid\":31},"
                + "{\"id\":530,\"billno\":\"S530\",\"org\":1,\"billstatus\":\"C\",\"transactiontypeid\":32}],"
                + "\"pom_xmftstock\":[{\"id\":900,\"billno\":\"X900\",\"org\":1,\"billstatus\":\"A\",\"transactiontypeid\":31,"
                + "\"stockentry\":[{\"id\":901,\"stockentryid\":\"501\",\"parentid\":\"0\",\"entrychangetype\":\"B\","
                + "\"stockno\":\"S500\",\"stockid\":500,\"actissueqty\":2,\"producttransid\":31},"
                + "{\"id\":902,\"stockentryid\":\"502\",\"parentid\":\"501\",\"entrychangetype\":\"B\",\"producttransid\":32},"
                + "{\"stockentryid\":\"\",\"parentid\":\"0\",\"entrychangetype\":\"C\"},"
                + "{\"id\":904,\"stockentryid\":\"\",\"parentid\":\"0\",\"entrychangetype\":\"A\",\"producttransid\":31,"
                + "\"isjumplevel\":true}]},"
                + "{\"id\":920,\"billno\":\"X920\",\"org\":1,\"billstatus\":\"A\",\"transactiontypeid\":31,\"stockentry\":["
                + "{\"stockentryid\":\"501\",\"parentid\":\"0\"},{\"stockentryid\":\"502\",\"parentid\":\"501\"}]},"
                + "{\"id\":910,\"billno\":\"X910\",\"org\":1,\"billstatus\":\"A\",\"transactiontypeid\":31,"
                + "\"stockentry\":[{\"id\":911,\"stockentryid\":\"\",\"parentid\":\"0\",\"entrychangetype\":\"A\","
                + "\"materialid\":61,\"wastagerateformula\":\"A\",\"issuemode\":\"C\",\"overissuecontrl\":\"A\",\"isbackflush\":\"A\"}]}]}");
    }

    private IDataModel model() {
        return host.view().getModel();
    }

    private FormView openBill() {
        return host.open(BILL, 900L);
    }

    /**
     * A negative row checks the header-level control, otherwise the cell in that row; the key and
     * row go into the failure message.
     */
    private static void assertEnabled(boolean expected, FormView view, int row, String... keys) {
        for (String key : keys) {
            assertEquals(expected, row < 0 ? view.isEnabled(key) : view.isEnabled(key, row), key + " row " + row);
        }
    }

    /**
     * A stored parentid of 501 is mapped to the id of the row holding entry 501 (here 901), and
     * top rows get 0. A row without an id is given a positive one. The bill type defaults to 43,
     * because 41 belongs to pom_mftstock. In bill 920 the same mapping works from freshly assigned
     * ids.
     */
    @Test
    void beforeBindingRemapsParentsGivesIdsAndTheDefaultBillType() {
        openBill();
        DynamicObjectCollection rows = model().getEntryEntity("stockentry");
        assertEquals(901L, rows.get(1).get("pid"));
        assertEquals(0L, rows.get(0).get("pid"));
        assertTrue(rows.get(2).getLong("id") > 0);
        assertEquals(43L, ((DynamicObject) model().getValue("billtype")).getPkValue());
        host.open(BILL, 920L);
        rows = model().getEntryEntity("stockentry");
        assertTrue(rows.get(0).getLong("id") > 0);
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
    }

    /**
     * Row 0 (type B, linked to a source) locks its source fields, while row 3 (type A) keeps them
     * open. Loss fields open only on row 0, whose transaction 31 considers loss; they stay locked
     * on row 1 (transaction 32) and on jump-level row 3.
     */
    @Test
    void loadLocksTheHeaderTheChangedRowsAndTheLossFieldsByTheRowsType() {
        FormView view = openBill();
        assertEnabled(true, view, -1, "billno", "org", "transactiontypeid", "reason", "biztime");
        assertEnabled(false, view, -1, "billtype", "seqfield", "iskeypartfield");
        assertEnabled(false, view, 0, "materialid", "bomreversion", "qtytype", "stockno", "iscannegative");
        assertEnabled(true, view, 3, "materialid", "stockno");
        assertEnabled(true, view, 0, "wastagerateformula", "scraprate", "fixscrap");
        assertEnabled(false, view, 1, "wastagerateformula", "scraprate", "fixscrap");
        assertEnabled(false, view, 3, "wastagerateformula", "scraprate", "fixscrap");
        assertEquals(false, view.getControl("stockentry").getState().get("collapse"));
    }

    /**
     * Clicking a row sets the header-level field controls from that row. Row 0, which has an
     * issued quantity of 2, locks them; row 1, which has none, frees isbulkmaterialfield. Row 2
     * (type C) locks its own material, transaction and stock number but leaves the header
     * editable.
     */
    @Test
    void rowClickLocksByChangeTypeAndIssuedQuantities() {
        FormView view = openBill();
        host.row("stockentry", 0);
        assertEnabled(false, view, -1, "isbulkmaterialfield", "issuemodefield", "outorgunitfield", "seqfield");
        assertEnabled(true, view, -1, "billno", "transactiontypeid");
        host.row("stockentry", 1);
        assertEnabled(true, view, -1, "isbulkmaterialfield");
        host.row("stockentry", 2);
        assertEnabled(false, view, 2, "materialid", "producttransid", "stockno");
        assertEnabled(false, view, -1, "supplymodefield", "seqfield");
        assertEnabled(true, view, -1, "billno", "org", "billtype");
    }

    /**
     * The lookup lists only T1 and T2, and clearing the field is refused with 31 kept. Switching
     * to T2 asks first: No keeps the type and all 4 rows, while OK switches and clears every row.
     */
    @Test
    void transactionTypeListsStockChangeTypesCannotBeClearedAndASwitchAsksFirst() {
        openBill();
        assertEquals("[isstockchange = 1]", host.f7("transactiontypeid", -1).toString());
        assertEquals("f7 transactiontypeid: mpdm_transactproduct filters [isstockchange = 1] rows [T1, T2]",
                host.last("f7"));
        host.set("transactiontypeid", null);
        assertEquals("tip: 事务类型不允许清空。", host.last("tip"));
        assertEquals(31L, ((DynamicObject) model().getValue("transactiontypeid")).getPkValue());
        host.set("transactiontypeid", "T2");
        assertEquals("confirm: 事务类型切换，将清除组件明细信息，是否确认切换？", host.last("confirm"));
        host.answer(MessageBoxResult.No);
        assertEquals(31L, ((DynamicObject) model().getValue("transactiontypeid")).getPkValue());
        assertEquals(4, model().getEntryRowCount("stockentry"));
        host.set("transactiontypeid", "T2");
        host.answer(MessageBoxResult.OK);
        assertEquals(32L, ((DynamicObject) model().getValue("transactiontypeid")).getPkValue());
        assertEquals(0, model().getEntryRowCount("stockentry"));
        assertFalse(host.view().isEnabled("supplymodefield"));
        // with no rows left a further switch asks nothing
        host.log().clear();
        host.set("transactiontypeid", "T1");
        assertNull(host.last("confirm"));
    }

    /**
     * S500 matches org 1, status C and type 31, so the row is filled from it. S510, S520 and S530
     * each differ in one of those, and setting them clears the stock number, id and product
     * instead.
     */
    @Test
    void typedStockNumberFillsTheRowOnlyFromAnAuditedListOfTheOrgAndType() {
        openBill();
        host.set("stockno", "S500", 3);
        assertEquals(500L, model().getValue("stockid", 3));
        assertEquals(71L, ((DynamicObject) model().getValue("entryorderentryid", 3)).getPkValue());
        assertEquals(61L, ((DynamicObject) model().getValue("productno", 3)).getPkValue());
        for (String other : new String[] {"S510", "S520", "S530"}) {
            // Resets to S500 first so that each rejection is seen clearing a filled row.
            host.set("stockno", "S500", 3);
            host.set("stockno", other, 3);
            assertEquals(0L, model().getValue("stockid", 3), other);
            assertEquals("", model().getValue("stockno", 3));
            assertNull(model().getValue("productno", 3));
        }
    }

    /**
     * The button opens a single-select list of pom_mftstock filtered to status C and to the bill's
     * org and type. The link on row 0 opens its stock 500 read-only in a new main tab.
     */
    @Test
    void stockNumberButtonPicksFromTheListAndTheLinkOpensTheSource() {
        openBill();
        host.row("stockentry", 3);
        host.click("stockno");
        ListShowParameter list = (ListShowParameter) host.lastShown();
        assertEquals("pom_mftstock", list.getBillFormId());
        assertFalse(list.isMultiSelect());
        assertEquals("[billstatus = C, org = 1, transactiontypeid = 31]",
                list.getListFilterParameter().getQFilters().toString());
        host.child();
        host.selectRows("list", "500");
        host.returnRows();
        assertEquals("S500", model().getValue("stockno", 3));
        assertEquals(500L, model().getValue("stockid", 3));

        host.link("stockentry", "stockno", 0);
        BillShowParameter shown = (BillShowParameter) host.lastShown();
        assertEquals("pom_mftstock", shown.getFormId());
        assertEquals(500L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    /**
     * On a new bill, newentry names both missing fields in one tip, and draw with only the org set
     * is cancelled. Once both are set, a row is added.
     */
    @Test
    void drawAndNewRowNeedOrgAndTransactionType() {
        host.open(BILL);
        host.op("newentry");
        assertEquals("tip: 生产组织为空，事务类型为空，不允许增行。", host.last("tip"));
        host.set("org", "O1");
        host.op("draw");
        assertEquals("tip: 事务类型为空，不允许选单。", host.last("tip"));
        assertEquals("op draw: cancelled", host.last("op"));
        host.set("transactiontypeid", "T1");
        host.op("newentry");
        assertEquals(1, model().getEntryRowCount("stockentry"));
    }

    /**
     * Copying two rows is refused and adds nothing. Copying one row appends a copy marked A, while
     * the source keeps B.
     */
    @Test
    void copyRowTakesOneRowAndMarksTheCopyAdded() {
        openBill();
        host.selectRows("stockentry", "0", "1");
        host.op("copyentryrow");
        assertEquals("tip: 不支持批量复制。", host.last("tip"));
        assertEquals(4, model().getEntryRowCount("stockentry"));
        host.selectRows("stockentry", "0");
        host.op("copyentryrow");
        assertEquals(5, model().getEntryRowCount("stockentry"));
        assertEquals("A", model().getValue("entrychangetype", 4));
        assertEquals("B", model().getValue("entrychangetype", 0));
    }

    /**
     * Save returns a result carrying mtSave = 1. Audit triggers a refresh, so the model then holds
     * a new data entity with status C.
     */
    @Test
    void saveIsMarkedAndAuditReloadsTheBill() {
        host.open(BILL, 910L);
        assertEquals("1", host.op("save").getVariableValue("mtSave"));
        DynamicObject before = model().getDataEntity();
        host.op("audit");
        assertEquals("op refresh: success", host.last("op"));
        assertTrue(before != model().getDataEntity());
        assertEquals("C", model().getValue("billstatus"));
    }
}
