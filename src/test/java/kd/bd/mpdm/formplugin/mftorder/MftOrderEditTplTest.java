/*
 * Tests the manufacturing order edit form by driving it through Host. Each test starts a fresh
 * host loaded with the shared order data and opens pom_mftorder (new or by primary key), or
 * om_mftorder in one case. It then selects a tree entry row, sets fields or runs operations, and
 * asserts model values, control states, recorded tips, messages and operations, or the form last
 * shown. Records added with dataJson change what later lookups find, so they are loaded before the
 * step that needs them. Several assertions join field texts with "|" so one comparison checks a
 * whole set of fields.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class MftOrderEditTplTest {
    /**
     * Replaced before every test, so no model or store state carries from one test to the next.
     */
    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        // Loads the common orders that the primary keys 1001 and 1002 and the row id 1101 below
        // refer to.
        host.dataJson(MftOrderTestData.ORDERS);
    }

    /**
     * Reads an entry-row field as text, so a cleared value compares as "null".
     */
    private String v(String field, int row) {
        return Host.text(host.view().getModel().getValue(field, row));
    }

    /**
     * Reads a header field, including the entry mirror fields that reflect the selected row.
     */
    private String h(String field) {
        return Host.text(host.view().getModel().getValue(field));
    }

    /**
     * A null key opens a new bill. Row 0 is then selected, because the entry mirror fields and
     * row-based operations act on the selected row.
     */
    private FormView order(Object pk) {
        FormView view = pk == null ? host.open("pom_mftorder") : host.open("pom_mftorder", pk);
        host.row("treeentryentity", 0);
        return view;
    }

    /** A new bill whose row 0 has material M1 with BOM1 found at the expand time (so a co-product row). */
    private void newOrderWithMaterial() {
        // The expand time is set before the material so that the BOM lookup triggered by the
        // material uses that date. The plan begin time is set first so the plan end can be
        // derived.
        order(null);
        host.set("expendbomtime", "2024-03-01", 0);
        host.set("planbegintime", "2024-01-05", 0);
        host.set("material", "M1", 0);
    }

    @Test
    void newBillTakesTheDefaultTransactionTypeAndRowDefaults() {
        FormView view = host.open("pom_mftorder");
        assertEquals("T1", h("transactiontype"));
        assertEquals("普通生产", h("biztype"));
        // A new row gets product type C, and the inbound and quality organizations default to O1.
        assertEquals("C|O1|O1", v("producttype", 0) + "|" + v("inwardept", 0) + "|" + v("qualityorg", 0));
        assertFalse(view.isEnabled("entrywarehouse"));
        assertFalse(view.isVisible("bar_refresh"));
    }

    @Test
    void copyIsRefusedForADisabledBomAndACopyGetsNewRowIds() {
        host.open("pom_mftorder", 1002L);
        host.op("copy");
        // Copying bill 1002 is refused because its BOM is disabled; both the error and the
        // cancelled copy are recorded.
        assertEquals("error: BOM BOM2 已禁用，不允许复制", host.last("error"));
        assertEquals("op copy: cancelled", host.last("op"));
        host.open("pom_mftorder", 1001L);
        host.op("copy");
        // The copied row must get an id newer than the source row's 1101.
        assertTrue((Long) host.view().getModel().getValue("treeentryentity.id", 0) > 1101L);
        assertEquals("2024-01-06", v("planpreparetime", 0));
        // The copy starts without a bill number.
        assertEquals("", h("billno"));
    }

    @Test
    void openingLocksRowsWithComponentListsAndHidesTheBookDateButton() {
        // A component list linked to row 1101 and the bookdateequalbizdate parameter set to true
        // are loaded before opening.
        host.dataJson("{pom_mftstock:[{id:1201,orderentryid:1101}],bos_sysparameter:[{id:9,appid:'pom',"
                + "paramkey:'bookdateequalbizdate',paramvalue:'true'}]}");
        FormView view = host.open("pom_mftorder", 1001L);
        assertFalse(view.isEnabled("material", 0));
        assertFalse(view.isEnabled("entryinwarmax"));
        assertFalse(view.isVisible("modbookdate"));
        // Even when invoked directly, the hidden operation ends cancelled.
        host.op("modbookdate");
        assertEquals("op modbookdate: cancelled", host.last("op"));
    }

    @Test
    void statusDLocksThePanelsAndShowsRefresh() {
        FormView view = order(1001L);
        // Setting the header status to D locks the content panel, hides save and shows refresh.
        host.set("billstatus", "D");
        assertFalse(view.isEnabled("contentpanelflex"));
        assertFalse(view.isVisible("bar_save"));
        assertTrue(view.isVisible("bar_refresh"));
    }

    @Test
    void rowClickMirrorsTheRowAndItsEditableFields() {
        FormView view = order(1001L);
        // The mirror fields show row 0: material M1, sequence 0, base quantity 24, warehouse W1.
        assertEquals("M1|0|24|W1", h("entrymaterial") + "|" + h("entryseq") + "|" + h("entrybaseqty") + "|"
                + h("entrywarehouse"));
        assertTrue(view.isEnabled("entrylocation") && view.isEnabled("entryrcvinhighlimit"));
    }

    @Test
    void mirrorEditsAreWrittenToTheSelectedRow() {
        FormView view = order(1001L);
        // A warehouse chosen in the mirror is written to row 0 and disables the location mirror.
        host.set("entrywarehouse", "W2");
        assertEquals("W2", v("warehouse", 0));
        assertFalse(view.isEnabled("entrylocation"));
        // Changing the inbound organization clears the warehouse in both the mirror and the row.
        host.set("entryinwardept", "O2");
        assertEquals("O2|null|null", v("inwardept", 0) + "|" + h("entrywarehouse") + "|" + v("warehouse", 0));
        host.set("entryyieldrate", "0.8");
        // The estimated scrap quantity is recomputed from the new yield rate.
        assertEquals("0.8|0.4", v("yieldrate", 0) + "|" + v("estscrapqty", 0));
    }

    @Test
    void inboundLimitsFollowThePercentagesInTheBaseUnitsPrecision() {
        order(1001L);
        host.set("entryrcvinhighlimit", "20");
        // With base quantity 24, a 20% high limit gives 28.8, and the expected 29 shows rounding
        // to the base unit's whole units.
        assertEquals("29|20", v("inwarmax", 0) + "|" + v("rcvinhighlimit", 0));
        host.set("entryiscontrolqty", false);
        // Without quantity control, both limits fall back to the base quantity 24, and the low
        // percentage becomes 0.
        assertEquals("24|24|0", v("inwarmax", 0) + "|" + v("inwarmin", 0) + "|" + v("rcvinlowlimit", 0));
        host.open("pom_mftorder", 1002L);
        host.row("treeentryentity", 0);
        host.set("entryrcvinlowlimit", "5");
        // Row 0 of bill 1002 has no base unit, so the percentage is refused with a tip naming row
        // 1, and the value stays 0.
        assertEquals("tip: 请先录入第1行分录基本单位", host.last("tip"));
        assertEquals("0", v("rcvinlowlimit", 0));
    }

    @Test
    void transactionTypeWithoutBomTypesIsRefusedAndOtherBomTypesClearTheRowBom() {
        order(1001L);
        host.set("transactiontype", "T2");
        // T2 has no BOM types, so it is refused and the header reverts to T1.
        assertEquals("tip: 生产事务类型 无BOM类型 的用料清单为按BOM展开，BOM类型不能为空", host.last("tip"));
        assertEquals("T1", h("transactiontype"));
        host.set("transactiontype", "T3");
        // T3 is accepted, but its BOM types do not include the row's BOM, so bomid is cleared.
        assertEquals("null", v("bomid", 0));
    }

    @Test
    void materialFillsTheRowFromItsInfoBomAndPlan() {
        newOrderWithMaterial();
        assertEquals("BOX|PCS|O1|BOM1|0.9", v("unit", 0) + "|" + v("baseunit", 0) + "|" + v("producedept", 0) + "|"
                + v("bomid", 0) + "|" + v("yieldrate", 0));
        // two work days after Jan 5 by the plan info of the row's own material
        assertEquals("2024-01-09", v("planendtime", 0));
        // The material's BOM adds a co-product row 1 of type A for material M2.
        assertEquals("A|M2", v("producttype", 1) + "|" + v("material", 1));
        // Clearing the material clears the values it had filled.
        host.set("material", null, 0);
        assertEquals("null|null", v("unit", 0) + "|" + v("bomid", 0));
    }

    @Test
    void productTypeClearsTheMaterialAndSwitchesTheRoute() {
        FormView view = order(1001L);
        // Changing the product type to B clears the material, disables the route and enables the
        // output operation mirror.
        host.set("producttype", "B", 0);
        assertEquals("null", v("material", 0));
        assertFalse(view.isEnabled("processroute", 0));
        assertTrue(view.isEnabled("entryoutputoperation"));
    }

    @Test
    void quantityConvertsTheRowAndItsCoProducts() {
        newOrderWithMaterial();
        host.set("qty", "2", 0);
        // Two units convert to 24 base units, 12 per unit. The inbound limits are then 26 and 23
        // around the base quantity.
        assertEquals("24|2|26|23", v("baseqty", 0) + "|" + v("planqty", 0) + "|" + v("inwarmax", 0) + "|"
                + v("inwarmin", 0));
        // The co-product row is recomputed from the parent's new quantity.
        assertEquals("12|12", v("baseqty", 1) + "|" + v("qty", 1));
    }

    @Test
    void aQuantityBeforeTheMaterialIsRefusedAndLaterChangesStillCount() {
        order(null);
        // A quantity entered before any material is rejected with a business exception. The steps
        // after it show the row still accepts the expand time and material.
        assertThrows(KDBizException.class, () -> host.set("qty", "2", 0));
        host.set("expendbomtime", "2024-03-01", 0);
        host.set("material", "M1", 0);
        assertEquals("BOX|BOM1", v("unit", 0) + "|" + v("bomid", 0));
    }

    @Test
    void unitSetsTheMaterialsBaseUnit() {
        order(1001L);
        host.set("unit", "PCS", 0);
        // Choosing PCS as the unit also makes PCS the base unit in the mirror.
        assertEquals("PCS|PCS|PCS", v("unit", 0) + "|" + h("entryunit") + "|" + h("entrybaseunit"));
    }

    @Test
    void coProductLinesOutsideTheirDatesMakeNoRow() {
        // The co-product line of BOM3 is valid only from June 2024, so it is outside the row's
        // expand time of 2024-03-01.
        host.dataJson("{pdm_mftbom:[{id:73,number:'BOM3',materialid:21,type:51,iscoproduct:true,copentry:[{id:731,"
                + "copentrymaterial:32,copentryqty:1,copentryvaliddate:'2024-06-01',copentryinvaliddate:'2025-01-01'}]}]}");
        order(1001L);
        host.set("bomid", "BOM3", 0);
        // No co-product row is added; the tree keeps its single row.
        assertEquals(1, host.view().getModel().getEntryRowCount("treeentryentity"));
    }

    @Test
    void expandTimeOutsideTheBomVersionIsRefused() {
        order(1001L);
        host.set("expendbomtime", "2026-01-01", 0);
        // 2026-01-01 falls outside the BOM's validity, so the tip is shown and the old time is
        // restored.
        assertEquals("tip: 展BOM时间修改后不在BOM有效期内，请重新修改", host.last("tip"));
        assertEquals("2024-03-01", v("expendbomtime", 0));
    }

    @Test
    void versionWhoseBomTypeIsNotAllowedIsCleared() {
        // MV1 points at BOM 71 for material 31, and its BOM type does not match T3.
        host.dataJson("{mpdm_manuversion:[{id:131,number:'MV1',material:31,bom:71,beginqty:0,endqty:9}]}");
        order(1001L);
        host.set("transactiontype", "T3");
        host.set("manuversion", "MV1", 0);
        assertEquals("tip: 生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。", host.last("tip"));
        // The refused version is cleared from the row.
        assertEquals("null", v("manuversion", 0));
    }

    @Test
    void configuredCodeClearsABomWithoutOneAndTheRouteBringsItsReplacement() {
        host.dataJson("{bd_configuredcode:[{id:211,number:'CFG1',material:21}],pdm_route:[{id:141,number:'R1',"
                + "routereplace:151}],pdm_routereplace:[{id:151,number:'RR1'}]}");
        order(1001L);
        host.set("configuredcode", "CFG1", 0);
        // CFG1 belongs to material 21, and setting it clears the row's BOM.
        assertEquals("null", v("bomid", 0));
        host.set("processroute", "R1", 0);
        // Route R1 brings its replacement RR1 into the row.
        assertEquals("RR1", v("routereplace", 0));
    }

    @Test
    void planBeginTimeGivesTheEndByLeadTimeAndReachesTheCoProducts() {
        newOrderWithMaterial();
        host.set("planbegintime", "2024-01-08", 0);
        // The new begin time moves the row's end to Jan 10 by lead time, and the co-product row
        // copies both the begin and the end.
        assertEquals("2024-01-10|2024-01-08|2024-01-10", v("planendtime", 0) + "|" + v("planbegintime", 1) + "|"
                + v("planendtime", 1));
    }

    @Test
    void inboundOrgBringsTheInventoryInfoAndQualityOrgTheInspectionFlag() {
        // One inventory info record for organization 1 and one inspection record for organization
        // 3 with mftinspect set.
        host.dataJson("{bd_materialinvinfo:[{id:201,number:'INV',masterid:21,createorg:1,status:'C',enable:'1'}],"
                + "bd_materialinspectinfo:[{id:171,masterid:21,createorg:3,status:'C',enable:'1',mftinspect:true}]}");
        order(1001L);
        host.set("inwardept", "O1", 0);
        // Re-choosing O1 as the inbound organization looks up the inventory info for the row's
        // material.
        assertEquals("INV", v("materielinv", 0));
        host.set("qualityorg", "O3", 0);
        // Quality organization O3 finds the inspection record and sets the row's inspection flag.
        assertEquals("true", v("isinspection", 0));
    }

    @Test
    void batchNumberIsTrimmedAndTheLotPickerFillsTheCurrentRow() {
        host.dataJson("{bd_lot:[{id:301,number:'L9'}]}");
        order(1001L);
        // The leading space and the trailing ideographic space U+3000 are trimmed, while the inner
        // space stays.
        host.set("batchno", " B 1\u3000", 0);
        assertEquals("B 1", v("batchno", 0));
        // Clicking the batch field opens the lot picker. The returned lot number and lot id are
        // then written to the current row.
        host.click("batchno");
        assertEquals("mpdm_selectlot", host.lastShown().getFormId());
        host.child();
        Map<String, Object> lot = new HashMap<>();
        lot.put("lotnumber", "L9");
        lot.put("lotid", 301L);
        host.returnData(lot);
        assertEquals("L9|L9", v("batchno", 0) + "|" + v("lot", 0));
    }

    @Test
    void lotNumbersNeedASavedBillAndMakeLotMasters() {
        order(null);
        // genlotnum on an unsaved new bill throws a business exception.
        assertThrows(KDBizException.class, () -> host.op("genlotnum"));
        order(1001L);
        host.op("genlotnum");
        // The batch number is built from bill number MO-1 plus "-001". The same value fills the
        // lot, and one bd_lot master is stored.
        assertEquals("MO-1-001|MO-1-001", v("batchno", 0) + "|" + v("lot", 0));
        assertEquals(1, host.store().find("bd_lot").size());
        host.op("newentry");
        host.op("genlotnum");
        // A new row without material makes genlotnum report an error naming row 2.
        assertEquals("message: 生成批号异常 | 第2行没有物料，不能生成批号。\n", host.last("message"));
    }

    @Test
    void newAndInsertedRowsTakeTheirTypeAndDefaults() {
        FormView view = order(1001L);
        host.op("newentry");
        // An appended row gets the same defaults as a new bill's row, with its product type
        // locked.
        assertEquals("C|O1|O1", v("producttype", 1) + "|" + v("inwardept", 1) + "|" + v("qualityorg", 1));
        assertFalse(view.isEnabled("producttype", 1));
        host.row("treeentryentity", 0);
        host.op("insertentry");
        // Inserting under row 0 creates a child of type A whose pid is the parent row id 1101.
        assertEquals("A|1101", v("producttype", 1) + "|" + v("pid", 1));
    }

    @Test
    void rowsWithSplitLogsCannotBeDeleted() {
        // A split log tied to row 1101 blocks deleting that row.
        host.dataJson("{pom_mftorder_splitlog:[{id:1401,orderentryid:1101}]}");
        order(1001L);
        host.op("deleteentry");
        assertEquals("tip: 删除行失败，第1行分录存在拆分生产工单。", host.last("tip"));
        assertEquals(1, host.view().getModel().getEntryRowCount("treeentryentity"));
    }

    @Test
    void submitAsksAboutRestDaysAndNoMovesTheDates() {
        order(1001L);
        host.op("submit");
        // Submitting first asks about a plan start outside work days.
        assertTrue(host.last("confirm").startsWith("confirm: 第[1]行分录的计划开工时间不在工作日"));
        host.answer(MessageBoxResult.No);
        // Answering No keeps 2024-01-08, and the submit still saves the bill with status B.
        assertEquals("2024-01-08", v("planbegintime", 0));
        assertEquals("B", host.store().load("pom_mftorder", 1001L).getString("billstatus"));
    }

    @Test
    void operationsCarryTheSelectedRowsAndBusinessOperationsRefresh() {
        FormView view = order(1001L);
        host.op("beginwork");
        // The option carries the bill number and selected row id as "MO-1,1101" followed by "@@@".
        assertEquals("MO-1,1101@@@", view.lastOperation().getOption().getVariableValue("operateOption"));
        assertEquals("1", view.lastOperation().getOption().getVariableValue("ishandbeginwork"));
        // After the business operation, the form runs refresh.
        assertEquals("op refresh: success", host.last("op"));
    }

    @Test
    void splitOpensTheSplitFormAndTheLogListNeedsLogs() {
        order(1001L);
        host.op("ordersplit");
        // The split form gets a flag, the selected row ids as a JSON list, and the main
        // organization id.
        assertEquals("pom_ordersplit params {\"isFromMftOrderBill\":\"true\",\"billSelectRowList\":\"[1101]\","
                + "\"mainOrgId\":1}", host.lastShown().describe());
        host.op("ordersplitlog");
        // With no log for the selected row, the list is not opened and a tip is shown instead.
        assertEquals("tip: 选中行无拆分日志。", host.last("tip"));
        host.dataJson("{pom_mftorder_splitlog:[{id:1401,orderentryid:1101}]}");
        host.op("ordersplitlog");
        // Once a log exists, the split log list opens.
        assertEquals("pom_mftorder_splitlog", ((ListShowParameter) host.lastShown()).getBillFormId());
    }

    @Test
    void outsourcingOrderCarriesThePluginsAndOpensItsOwnComponentList() {
        host.dataJson("{om_mftorder:[{id:4001,billno:'OM-1',org:1,transactiontype:41,"
                + "treeentryentity:[{id:4101,seq:1,producttype:'C',material:31}]}],om_mftstock:[{id:4201,orderentryid:4101}]}");
        host.open("om_mftorder", 4001L);
        host.row("treeentryentity", 0);
        host.op("viewstock");
        // The outsourcing order opens its own component list, om_mftstock, for row 4101.
        assertEquals("om_mftstock pk 4201", host.lastShown().describe());
    }

    @Test
    void downstreamBillsOpenAsABillOrAList() {
        host.dataJson("{pom_mftstock:[{id:1201,orderentryid:1101}],sfc_manftech:[{id:1301,mftentryseq:1101},"
                + "{id:1302,mftentryseq:1101}]}");
        order(1001L);
        host.op("viewstock");
        // A single component list opens directly as a bill by its key.
        assertEquals("pom_mftstock pk 1201", host.lastShown().describe());
        host.op("viewtechnics");
        // Two process records for row 1101 open as a list filtered to their ids.
        assertEquals("bos_list of sfc_manftech filters [id in [1301, 1302]]", host.lastShown().describe());
    }

    @Test
    void closeTimeDialogHandsTheTimeAndRowsToTheOperation() {
        FormView view = order(1001L);
        // The close-time dialog opens as a child. Its returned time starts modCloseTimeOp with the
        // time and the selected rows.
        host.op("modclosetime");
        host.child();
        Map<String, Object> time = new HashMap<>();
        time.put("modtime", "2024-02-01 10:00:00");
        host.returnData(time);
        assertEquals("modCloseTimeOp", view.lastOperation().getOperateKey());
        assertEquals("2024-02-01 10:00:00", view.lastOperation().getOption().getVariableValue("modCloseTimeOp"));
        assertTrue(view.lastOperation().getOption().getVariableValue("billAndSelectRowMapList")
                .contains("\"entryId\":1101"));
    }

    @Test
    void pickersAreNarrowedByTheSelectedRow() {
        order(1001L);
        // An index of -1 asks for the picker filter of a header field. Without an inbound
        // organization, the warehouse picker shows a tip.
        host.f7("entrywarehouse", -1);
        assertEquals("tip: 请先录入入库组织", host.last("tip"));
        host.set("entryinwardept", "O1");
        // After O1 is set, warehouses, inbound organizations, quality organizations, units and
        // materials are each narrowed by id or flag.
        assertEquals("[id in [101, 102]]", host.f7("entrywarehouse", -1).toString());
        assertEquals("[id in [2]]", host.f7("entryinwardept", -1).toString());
        assertEquals("[id in [1, 3]]", host.f7("qualityorg", 0).toString());
        assertEquals("[id in [11, 12]]", host.f7("unit", 0).toString());
        assertEquals("[ismainproduct = 1]", host.f7("material", 0).toString());
    }

    @Test
    void bomPickerChecksTheVersionOnlyForAVersionedBomType() {
        order(1001L);
        // The BOM picker filters by the row's material and allowed type 51 and lists BOMs 71 and
        // 72.
        assertEquals("[materialid = 21 and (type in [51]), id in [71, 72]]", host.f7("bomid", 0).toString());
        host.dataJson("{pdm_bomtype:[{id:51,purpose:'A',isversion:true}]}");
        // Once type 51 is marked as versioned, only BOM 71 remains.
        assertEquals("[materialid = 21 and (type in [51]), id in [71]]", host.f7("bomid", 0).toString());
    }

    @Test
    void closingAsksOnlyAboutChangedDrafts() {
        order(1001L);
        host.set("qty", "3", 0);
        host.close();
        // A changed draft closes with the unsaved-changes note, while a freshly opened bill closes
        // plainly.
        assertEquals("closed: pom_mftorder (unsaved changes)", host.last("closed"));
        host.open("pom_mftorder", 1001L);
        host.close();
        assertEquals("closed: pom_mftorder", host.last("closed"));
    }
}
