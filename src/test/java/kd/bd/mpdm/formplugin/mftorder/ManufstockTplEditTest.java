/*
 * Tests the component stock-list edit plugin on pom_mftstock and its outsourcing variants. Bill
 * 1000 holds row 1001, BOM-extended and linked downstream, and row 1002, a jump-level child of it.
 * Each test starts a fresh Host with bill 1000 open. It drives the entry grid, the detail panel
 * bound to the clicked row, and operations, then checks quantities, enabled states, picker filters
 * and tips. Some tests merge extra JSON into the store with dataJson before opening or acting on
 * other bills.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

class ManufstockTplEditTest {
    private static final String DATA = "{'bos_org':[{'id':1,'number':'O1'},{'id':2,'number':'INV','fisaccounting':true},"
            + "{'id':3,'number':'ACC','fisaccounting':true}],"
            + "'bos_org_relation':[{'id':5,'fromorg':3,'fromview':'10','toorg':2,'toview':'05'},"
            + "{'id':6,'fromorg':1,'fromview':'04','toorg':2,'toview':'05'}],"
            + "'bd_measureunits':[{'id':11,'precision':2,'precisionaccount':'1'}],"
            + "'bd_material':[{'id':21,'baseunit':11},{'id':22,'baseunit':11,'isuseauxpty':true}],"
            + "'bd_materialmftinfo':[{'id':31,'number':'M1','masterid':21,'isbackflush':'B','issinhighlimit':10,"
            + "'issinlowlimit':5,'isquotacontrol':true,'issuemode':'A','supplyorgunitid':2,'warehouse':41},"
            + "{'id':32,'number':'M2','masterid':22,'isbackflush':'A','issuemode':'B','isstockallot':true,"
            + "'supplyorgunitid':2,'warehouse':42,'outstorageunit':2,'outwarehouse':41},{'id':33}],"
            + "'bd_warehouse':[{'id':41,'number':'W1','createorg':2,'isfinishinit':true,'isopenlocation':true,"
            + "'entryentity':[{'id':411,'location':51}]},{'id':42,'number':'W2','createorg':2}],'bd_location':[{'id':51}],"
            + "'bd_lot':[{'id':91}],"
            + "'mpdm_transactproduct':[{'id':61,'isconsiderloss':true,'isstockchange':true}],"
            + "'mpdm_materialplan':[{'id':71,'masterid':21,'createorg':1,'status':'C','enable':'1','wastagerateformula':'A'}],"
            + "'pom_mftorderentry':[{'id':901,'qty':10,'planbegintime':'2024-03-04','planendtime':'2024-03-16',"
            + "'planstatus':'C','bizstatus':'A'}],"
            + "'pom_mftorder':[{'id':900,'billstatus':'C','treeentryentity':[{'id':901,'qty':10,'stockqty':4,"
            + "'planstatus':'C','bizstatus':'A'}]}],"
            + "'pom_mftstock':[{'id':1000,'billstatus':'A','org':1,'productid':33,'transactiontypeid':61,'orderentryid':901,'orderid':'900',"
            + "'stockentry':[{'id':1001,'seq':1,'materialid':31,'materialunitid':11,'qtynumerator':2,'wastagerateformula':'A',"
            + "'scraprate':10,'fixscrap':1,'isbackflush':'B','backflushtime':'A','issuemode':'A','overissuecontrl':'B',"
            + "'issinhighlimit':10,'issinlowlimit':5,'supplyorgid':2,'warehouseid':41,'location':51,'supplierid':3,"
            + "'demanddate':'2024-03-04','isbomextend':true,'demandqty':23,'actissueqty':5,'unissueqty':18,'useqty':7},"
            + "{'id':1002,'seq':2,'materialid':32,'materialunitid':11,'qtynumerator':1,'qtydenominator':2,"
            + "'wastagerateformula':'A','isbackflush':'A','issuemode':'B','overissuecontrl':'A','supplyorgid':2,"
            + "'supplierid':3,'demanddate':'2024-03-05','isjumplevel':true,'pstockentryid':1001,'demandqty':5,"
            + "'unissueqty':5}]}],"
            + "'botp_link':[{'id':2000,'sourceentity':'pom_mftstock','sourceentry':'stockentry','sourcebillid':1000,"
            + "'sourceentryid':1001}]}";
    private Host host;
    /**
     * Reassigned when a test opens another bill; the v helper reads the current model.
     */
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void openList() {
        host = Host.start();
        host.dataJson(DATA);
        view = host.open("pom_mftstock", 1000L);
        model = view.getModel();
    }

    /**
     * A negative row reads a header or panel field. Tests compare the result with primary keys for
     * reference fields and with raw values otherwise.
     */
    private Object v(String field, int row) {
        return Values.pkOf(row < 0 ? model.getValue(field) : model.getValue(field, row));
    }

    /**
     * compareTo ignores scale; a field that is not a BigDecimal fails with ClassCastException.
     */
    private void assertQty(String expected, String field, int row) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) v(field, row)), field + "#" + row);
    }

    @Test
    void openShowsOrderStatusLocksPushedAndJumpLevelRowsAndParentSeq() {
        // Order 900 has billstatus C, shown here as the audited status.
        assertEquals("已审核", model.getValue("orderstatus"));
        // Row 0 is linked downstream and locked. Row 1 keeps its material editable but locks its
        // batch number.
        assertFalse(view.isEnabled("materialid", 0));
        assertTrue(view.isEnabled("materialid", 1));
        assertFalse(view.isEnabled("batchno", 1));
        // Row 1's pstockentryid 1001 maps to that row's seq 1.
        assertEquals(1, model.getValue("parentseq", 1));
        assertEquals(false, view.getControl("stockentry").getState().get("collapse"));
    }

    @Test
    void outsourcingListTakesTheStatusOfThePurchaseOrder() {
        host.dataJson("{'pm_om_purorderbillentry':[{'id':1201}],'pm_om_purorderbill':[{'id':1200,'billstatus':'B',"
                + "'billentry':[{'id':1201}]}],'om_componentlist':[{'id':1100,'billstatus':'A','orderentryid':1201}]}");
        // The list's order entry 1201 belongs to purchase order 1200, which has billstatus B.
        assertEquals("已提交", host.open("om_componentlist", 1100L).getModel().getValue("orderstatus"));
    }

    @Test
    void purchaseStockPlanTakesTheStatusOfThePurchaseApplication() {
        host.dataJson("{'pm_purapplybill':[{'id':901,'billstatus':'B'}],"
                + "'om_mftstockplan':[{'id':1600,'billstatus':'A','orderentryid':901}]}");
        // orderentryid 901 is matched against purchase application 901, status B.
        assertEquals("已提交", host.open("om_mftstockplan", 1600L).getModel().getValue("orderstatus"));
    }

    @Test
    void outsourcingListNumbersParentRowsAndNeedsTheOutOrgOnSave() {
        host.dataJson("{'om_mftstock':[{'id':1100,'billstatus':'A','org':1,'transactiontypeid':61,'orderentryid':901,"
                + "'stockentry':[{'id':1101,'seq':1,'pstockentryid':1102},{'id':1102,'seq':2,'materialid':31,"
                + "'materialunitid':11,'isbackflush':'A','issuemode':'A','overissuecontrl':'A','wastagerateformula':'A',"
                + "'supplyorgid':2,'supplierid':3,'demanddate':'2024-03-04','isstockallot':true}]}]}");
        model = host.open("om_mftstock", 1100L).getModel();
        // Row 0's parent 1102 has seq 2.
        assertEquals(2, model.getValue("parentseq", 0));
        host.delRow("stockentry", 0);
        host.op("save");
        // After row 0 is deleted, the remaining allotment row is row 1, and it has no out org.
        assertEquals("tip: 第[1]行分录物料启用备料调拨,调出组织必填。", host.last("tip"));
    }

    @Test
    void outsourcingChangeBillAsksForTheListNumberFirst() {
        host.dataJson("{'om_xmftstock':[{'id':1800,'billstatus':'A','stockentry':[{'id':1801}]}]}");
        host.open("om_xmftstock", 1800L);
        host.set("materialid", "M1", 0);
        // Bill 1800 has no list number, so the material edit is refused.
        assertEquals("tip: 请先录入组件清单编号。", host.last("tip"));
    }

    @Test
    void aNewListIsADraftWhosePanelCanBeEdited() {
        view = host.open("pom_mftstock");
        host.addRow("stockentry");
        host.row("stockentry", 0);
        assertTrue(view.isEnabled("childremarksfield"));
    }

    @Test
    void rowClickFillsThePanelAndAPushedRowLocksTheHeader() {
        host.row("stockentry", 1);
        // Clicking row 1 locks the panel's demand date. Row 0, the pushed row, enables it but
        // locks the header org.
        assertFalse(view.isEnabled("demanddatefield"));
        host.row("stockentry", 0);
        assertEquals(1, model.getValue("seqfield"));
        // The panel shows row 0's seq 1, warehouse 41 and demand 23.
        assertEquals(41L, v("warehousefield", -1));
        assertQty("23", "demandqtyfield", -1);
        assertTrue(view.isEnabled("demanddatefield"));
        assertFalse(view.isEnabled("org"));
        assertFalse(view.isEnabled("locationfield"));
    }

    @Test
    void panelEditsGoToTheSelectedRowAndAWarehouseClearsTheLocation() {
        host.row("stockentry", 0);
        host.set("childremarksfield", "x");
        // Warehouse 42 clears row 0's location. W2 lacks isopenlocation, so the location field is
        // disabled.
        host.set("warehousefield", 42L);
        assertEquals("x", v("childremarks", 0));
        assertEquals(42L, v("warehouseid", 0));
        assertNull(v("location", 0));
        assertFalse(view.isEnabled("locationfield"));
        // Row 1's remarks are untouched.
        assertEquals("", v("childremarks", 1));
    }

    @Test
    void newRowTakesThePlannedStartAndAComponentDefaultsIt() {
        host.op("newentry");
        // The new row's demand date is the order line's planned start.
        assertEquals(Values.toDate("2024-03-04"), v("demanddate", 2));
        // M2's mft info supplies issue mode B, stock allotment, supply org 2, warehouse 42 and out
        // warehouse 41. Supplier 3 is the accounting org related to supply org 2.
        host.set("materialid", "M2", 2);
        assertEquals(11L, v("materialunitid", 2));
        assertEquals("A|A|B|B|true", v("isbackflush", 2) + "|" + v("overissuecontrl", 2) + "|"
                + v("wastagerateformula", 2) + "|" + v("issuemode", 2) + "|" + v("isstockallot", 2));
        assertEquals(2L, v("supplyorgid", 2));
        assertEquals(42L, v("warehouseid", 2));
        assertEquals(41L, v("outwarehouseid", 2));
        assertEquals(3L, v("supplierid", 2));
        assertEquals(32L, v("materielfield", -1));
        // Material 22 uses auxiliary properties, so its panel field opens.
        assertTrue(view.isEnabled("auxpropertyfield"));
        // M1 has material plan 71, with formula A, and backflush B.
        host.set("materialid", "M1", 2);
        assertEquals("B|A|A", v("isbackflush", 2) + "|" + v("backflushtime", 2) + "|" + v("wastagerateformula", 2));
    }

    @Test
    void quantitiesFollowTheUsageAndBadInputIsRefused() {
        host.row("stockentry", 0);
        // Usage 3 × order qty 10 = 30, and demand = 30 × 1.10 + fixed scrap 1 = 34. The upper
        // quantity is 34 × 1.10 = 37.4 and the lower is 34 × 0.95 = 32.3. Unissued = 34 − 5 issued
        // = 29, and sendable = 37.4 − 5 = 32.4.
        host.set("qtynumerator", new BigDecimal(3), 0);
        assertQty("30", "standqty", 0);
        assertQty("34", "demandqty", 0);
        assertQty("37.4", "extraratioqty", 0);
        assertQty("32.3", "lackraitioqty", 0);
        assertQty("29", "unissueqty", 0);
        assertQty("32.4", "cansendqty", 0);
        assertQty("34", "demandqtyfield", -1);
        // A zero denominator is refused and reset to 1.
        host.set("qtydenominator", BigDecimal.ZERO, 0);
        assertQty("1", "qtydenominator", 0);
        // Quantity type B zeroes row 1's demand without touching row 0.
        host.set("qtytype", "B", 1);
        assertQty("0", "demandqty", 1);
        assertQty("7", "useqty", 0);
        // model.setValue bypasses the plugin, so the missing unit is only caught on the next
        // fixscrap edit, which is then reset to 0.
        model.setValue("materialunitid", null, 0);
        host.set("fixscrap", new BigDecimal(2), 0);
        assertEquals("tip: 分录基本单位为空。", host.last("tip"));
        assertQty("0", "fixscrap", 0);
    }

    @Test
    void substituteRatiosSyncAndTheMainRowTakesTheRest() {
        host.dataJson("{'mpdm_replaceplan':[{'id':301}],'pom_mftstock':[{'id':2000,'billstatus':'A','org':1,"
                + "'orderentryid':901,'stockentry':[{'id':2001,'materialid':31,'materialunitid':11,'qtynumerator':1,"
                + "'replaceplan':301,'priority':1,'ismainreplace':true},{'id':2002,'materialid':32,'materialunitid':11,"
                + "'replaceplan':301,'priority':1},{'id':2003,'pid':2001,'materialid':32,'materialunitid':11,"
                + "'replaceplan':301,'priority':2,'useratio':0},{'id':2004,'pid':2001,'materialid':32,'materialunitid':11,"
                + "'replaceplan':301,'priority':2,'useratio':0}]}]}");
        model = host.open("pom_mftstock", 2000L).getModel();
        // Rows 2 and 3 share priority 2 under row 0, so 30 is copied to row 3. The priority-1 rows
        // 0 and 1 take 100 − 30 = 70.
        host.set("useratio", new BigDecimal(30), 2);
        assertQty("30", "useratio", 3);
        assertQty("70", "useratio", 0);
        assertQty("70", "useratio", 1);
        // Standard quantity = 1 × 10 × 70% = 7.
        assertQty("7", "standqty", 0);
        // Beyond 100, the main rows drop to 0 instead of going negative.
        host.set("useratio", new BigDecimal(120), 2);
        assertQty("0", "useratio", 0);
        assertQty("0", "useratio", 1);
    }

    @Test
    void overIssueLimitsAndSendableQuantity() {
        host.row("stockentry", 0);
        // Upper limit 20 gives 23 × 1.20 = 27.6, and sendable 27.6 − 5 = 22.6.
        host.set("issinhighlimitfield", new BigDecimal(20));
        assertQty("27.6", "extraratioqty", 0);
        assertQty("22.6", "cansendqty", 0);
        // Setting the quantity back-computes the ratio: 25.3 ÷ 23 = 1.10, so the limit is 10.
        host.set("extraratioqtyfield", new BigDecimal("25.3"));
        assertQty("10", "issinhighlimit", 0);
        // Control A drops both limits, so the upper and lower quantities fall to demand 23 and
        // sendable to 23 − 5 = 18. 9.2 equals 23 × 4 ÷ 10, the order line's stockqty over its qty.
        host.set("overissuecontrlfield", "A");
        assertEquals("A", v("overissuecontrl", 0));
        assertQty("0", "issinhighlimit", 0);
        assertQty("23", "extraratioqty", 0);
        assertQty("23", "lackraitioqty", 0);
        assertQty("9.2", "useqty", 0);
        assertQty("0", "wipqty", 0);
        assertQty("18", "cansendqty", 0);
    }

    @Test
    void aReturnRowIssuesItsDemandAndTurnsRed() {
        host.row("stockentry", 0);
        // Row 1 becomes a return row. Its demand 5 is issued at once, so unissued is 0, useqty is
        // 5 × 4 ÷ 10 = 2 and wip is 5 − 2 = 3. Issue mode and backflush change to C and A.
        host.set("iscannegative", true, 1);
        assertQty("5", "actissueqty", 1);
        assertEquals("C|A", v("issuemode", 1) + "|" + v("isbackflush", 1));
        assertQty("0", "unissueqty", 1);
        assertQty("2", "useqty", 1);
        assertQty("3", "wipqty", 1);
        Map<String, Object> state = view.getControl("stockentry").getState();
        // Row 1's demand cell turns red while row 0's stays black.
        assertEquals("#ff0000", state.get("demandqty#1.foreColor"));
        assertEquals("#000000", state.get("demandqty#0.foreColor"));
    }

    @Test
    void ownerTypeStaysAndASupplyOrgRedefaultsTheOwner() {
        host.row("stockentry", 0);
        // Clearing the owner type is refused, and bos_org is kept.
        host.set("supplymodefield", "");
        assertEquals("tip: 货主类型不允许清空。", host.last("tip"));
        assertEquals("bos_org", v("supplymode", 0));
        // Org 1 clears the supplier and warehouse. Switching back to org 2 re-derives supplier 3
        // from the relation from org 3.
        host.set("supplyorgfield", 1L);
        assertEquals(1L, v("supplyorgid", 0));
        assertNull(v("supplierid", 0));
        assertNull(v("warehouseid", 0));
        host.set("supplyorgfield", 2L);
        assertEquals(3L, v("supplierid", 0));
    }

    @Test
    void stockAllotmentDrivesTheOutFields() {
        host.op("newentry");
        host.set("materialid", "M2", 2);
        // Picking out org 1 enables the out warehouse but clears the defaulted 41.
        host.set("outorgunitfield", 1L);
        assertTrue(view.isEnabled("outwarehousefield"));
        assertNull(v("outwarehouseid", 2));
        // Turning allotment off clears and locks the out org.
        host.set("isstockallotfield", false);
        assertNull(v("outorgunitid", 2));
        assertFalse(view.isEnabled("outorgunitfield"));
    }

    @Test
    void pickersAreFiltered() {
        host.row("stockentry", 0);
        // W1 is the only warehouse of org 2 with isfinishinit set, and location 51 is W1's only
        // entry. The BOM picker filters on master material 21.
        assertEquals("[id in [41]]", host.f7("warehousefield", -1).toString());
        assertEquals("[id in [51]]", host.f7("locationfield", -1).toString());
        assertEquals("[id in [1, 2]]", host.f7("supplyorgfield", -1).toString());
        assertEquals("[id in [3, 2]]", host.f7("supplierfield", -1).toString());
        assertEquals("[material.id = 21]", host.f7("bomreversion", 0).toString());
        // The out-warehouse picker needs an out org first.
        host.f7("outwarehousefield", -1);
        assertEquals("tip: 请先录入调出组织", host.last("tip"));
    }

    @Test
    void batchNumberComesFromTheLotPickerOrIsTrimmed() {
        host.row("stockentry", 0);
        // Clicking the batch opens the lot selector with master material 21; the returned map sets
        // the lot number and the lot reference.
        host.click("batchno");
        assertEquals("mpdm_selectlot", host.lastShown().getFormId());
        assertEquals((Object) 21L, host.lastShown().getCustomParam("materialId"));
        host.child();
        Map<String, Object> lot = new HashMap<>();
        lot.put("lotnumber", "L1");
        lot.put("lotid", 91L);
        lot.put("lotidfield", "lot");
        host.returnData(lot);
        assertEquals("L1", v("batchno", 0));
        assertEquals(91L, ((DynamicObject) model.getEntryRowEntity("stockentry", 0)).getRefPk("lot"));
        // Typed batch numbers are trimmed of both ideographic and ASCII spaces and drop the lot
        // reference.
        host.set("batchno", "\u3000L2 ", 0);
        assertEquals("L2", v("batchno", 0));
        assertNull(model.getEntryRowEntity("stockentry", 0).getRefPk("lot"));
    }

    @Test
    void deleteRefusesBomAndPushedRows() {
        // Links row 1002 downstream as well, so both rows are refused and the count stays 2.
        host.dataJson("{'botp_link':[{'id':2001,'sourceentity':'pom_mftstock','sourceentry':'stockentry',"
                + "'sourcebillid':1000,'sourceentryid':1002}]}");
        host.selectRows("stockentry", "0");
        host.op("deleteentry");
        // Row 0 has isbomextend set, so it is not a manual row.
        assertEquals("tip: 第[1]行分录不是手工新增。", host.last("tip"));
        host.selectRows("stockentry", "1");
        host.op("deleteentry");
        assertEquals("tip: 第[2]行分录存在下游单据。", host.last("tip"));
        assertEquals(2, model.getEntryRowCount("stockentry"));
    }

    @Test
    void saveCollectsRowErrorsAndAsksAboutDaysOff() {
        host.op("newentry");
        host.op("save");
        // Every missing field of row 3 is joined into one tip.
        assertEquals("tip: 第[3]行分录组件编码必填。第[3]行分录损耗计算公式必填。第[3]行分录领送料方式必填。", host.last("tip"));
        host.delRow("stockentry", 2);
        // The confirm names row 2 as falling outside working days. Answering No restores the
        // previous demand date.
        host.set("demanddate", "2024-03-09", 1);
        host.op("save");
        assertEquals("confirm: 第2行分录需求日期不在工作日内，是否继续？", host.last("confirm"));
        host.answer(MessageBoxResult.No);
        assertEquals(Values.toDate("2024-03-04"), v("demanddate", 1));
        // A date after the order line's planned end is saved as that end once Yes is answered.
        host.set("demanddate", "2024-04-06", 1);
        host.op("updatesave");
        host.answer(MessageBoxResult.Yes);
        DynamicObject saved = host.store().load("pom_mftstock", 1000L);
        assertEquals(Values.toDate("2024-03-16"), saved.getDynamicObjectCollection("stockentry").get(1).getDate("demanddate"));
    }

    @Test
    void aBillWithoutTransactionTypeSaves() {
        host.set("transactiontypeid", null);
        host.op("save");
        assertEquals("op save: success", host.last("op"));
    }

    @Test
    void changeNeedsAnAuditedBillAndAReleasedOrder() {
        // Status A is not audited.
        host.op("change");
        assertEquals("tip: 单据未审核。", host.last("tip"));
        host.op("audit");
        // dataJson rewrites order 900's line with planstatus B, which blocks the change;
        // planstatus C then allows it.
        host.dataJson("{'pom_mftorder':[{'id':900,'treeentryentity':[{'id':901,'planstatus':'B','bizstatus':'A'}]}]}");
        host.op("change");
        assertEquals("tip: 生产工单计划状态不是下达。", host.last("tip"));
        host.dataJson("{'pom_mftorder':[{'id':900,'treeentryentity':[{'id':901,'planstatus':'C','bizstatus':'A'}]}]}");
        host.op("change");
        assertEquals("op change: success", host.last("op change"));
    }

    @Test
    void trackOrderOpensTheOrderAndUpdateStockRefreshes() {
        // Opens order 900 in view mode.
        host.op("trackorder");
        BillShowParameter shown = (BillShowParameter) host.lastShown();
        assertEquals("pom_mftorder", shown.getFormId());
        assertEquals((Object) 900L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        // updatestock runs as a refresh of the bill.
        host.op("updatestock");
        assertEquals("op refresh: success", host.last("op refresh"));
    }
}
