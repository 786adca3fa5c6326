/*
 * Exercises the order split workbench pom_ordersplit, opened the way the order list opens it, with
 * entries 901 and 902 of MO1 and main org 1. Its upper grid holds the chosen order entries with
 * their separable quantity. Its lower grid spittreeentryentity starts with one split row per
 * entry. Edits to a split row are checked against the entry's separable quantity and carried to
 * the ratio, base and aux quantity, the entry's total and the planned end date. Operations on
 * selected rows add entries, copy, delete, batch-split or generate orders, and setup reloads DATA
 * and reopens the form before each test.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Runner;
import kd.bos.standin.Values;

class MftOrderSplitEditTplTest {
    /**
     * Entry 901 has qty 100 with 20 already pushed on through link 980, and entry 902 has 50 with
     * 20 reported and 10 stocked; the tests expect 80 and 30 separable. Unit 12 converts to unit
     * 11 at 10:1 for material 21. Material plan 71 gives a lead time of 2 per batch of 10, plus 1
     * before and 1 after. Bill type 86 is the default for om_mftorder, and its parameter lists biz
     * types 83 and 82. MO2 has an open change bill 950, MO3 is fully stocked, and link 981 gives
     * plan 960 of entry 902 a downstream document.
     */
    private static final String DATA = "{'bos_org':[{'id':1,'number':'O1','views':'04'},{'id':2,'number':'INV'},"
            + "{'id':3,'fisaccounting':true},{'id':5,'number':'D1'}],"
            + "'bos_org_relation':[{'id':6,'fromorg':3,'fromview':'10','toorg':2,'toview':'05'},"
            + "{'id':7,'fromorg':3,'fromview':'10','toorg':1,'toview':'04'}],"
            + "'bd_measureunits':[{'id':11,'precision':2,'precisionaccount':'1'},{'id':12,'number':'BOX','precision':0},"
            + "{'id':14,'precision':2,'precisionaccount':'3'}],"
            + "'bd_measureunitconv':[{'id':13,'material':21,'srcmuid':12,'desmuid':11,'numerator':10,'denominator':1}],"
            + "'bd_material':[{'id':21,'baseunit':11,'auxptyunit':12,'unitconvertdir':'C'}],"
            + "'bd_materialmftinfo':[{'id':31,'masterid':21}],"
            + "'mpdm_materialplan':[{'id':71,'masterid':21,'createorg':1,'status':'C','enable':'1','leadtimetype':'B',"
            + "'changeleadtime':2,'changebatch':10,'preprocessingtime':1,'postprocessingtime':1}],"
            + "'bd_biztype':[{'id':81,'enable':'1'},{'id':82,'enable':'1'},{'id':83,'enable':'0'}],"
            + "'bos_billtype':[{'id':85},{'id':86,'billformid':'om_mftorder','isdefault':true,'status':'C','enable':'1'}],"
            + "'bd_billtypeparameter':[{'id':87,'billtype':86,'entryentity':[{'id':1,'biztypenumber':83},"
            + "{'id':2,'biztypenumber':82,'isdefault':true}]}],"
            + "'mpdm_transactproduct':[{'id':61,'transactiontype':81},{'id':62,'transactiontype':82,'status':'C',"
            + "'enable':'1','isfault':true},{'id':63,'transactiontype':82,'status':'C','enable':'1'}],"
            + "'bd_warehouse':[{'id':41,'createorg':2,'status':'C','enable':'1','entryentity':[{'id':411,'location':51}]},{'id':42,'createorg':2,'status':'C','enable':'1'}],"
            + "'bd_location':[{'id':51}],'mpdm_workshopsetup':[{'id':99,'createorg':1,'status':'C','enable':'1','workshoporg':5}],"
            + "'pom_mftorderentry':[{'id':901},{'id':902,'entryseq':2},{'id':921}],"
            + "'pom_mftorder':[{'id':900,'billno':'MO1','billstatus':'C','org':1,'billtype':85,'transactiontype':61,"
            + "'treeentryentity':[{'id':901,'seq':1,'material':31,'unit':11,'qty':100,'baseunit':11,'baseqty':100,"
            + "'auxptyunit':12,'planbegintime':'2024-03-04','batchno':'B901','inwardept':2,'warehouse':41},"
            + "{'id':902,'seq':2,'material':31,'unit':11,'qty':50,'baseunit':11,'baseqty':50,'rptqty':20,'stockqty':10,"
            + "'planbegintime':'2024-03-04'}]},{'id':910,'billno':'MO2','org':1,'transactiontype':61,"
            + "'treeentryentity':[{'id':911,'seq':2,'material':31,'qty':30,'baseqty':30}]},{'id':920,'billno':'MO3','org':1,"
            + "'transactiontype':61,'treeentryentity':[{'id':921,'seq':1,'material':31,'qty':40,'baseqty':40,'stockqty':40}]}],"
            + "'pom_xmftorder':[{'id':950,'billstatus':'A','treeentryentity':[{'id':951,'orderentryid':911}]}],"
            + "'pom_mftmanftech':[{'id':960,'mftentryid':902,'oprentryentity':[{'id':961,'oprstatus':'E'}]},"
            + "{'id':965,'mftentryid':921,'oprentryentity':[{'id':966,'oprstatus':'F'}]}],"
            + "'botp_link':[{'id':980,'sourceentity':'pom_mftorder','sourceentryid':901,'baseqty':20},"
            + "{'id':981,'sourceentity':'pom_mftmanftech','sourcebillid':960}]}";
    private Host host;
    /**
     * Captured once per test. host.child later moves the host to other forms, but these fields
     * still point at the workbench.
     */
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void openWithTwoLines() {
        host = Host.start();
        host.dataJson(DATA);
        // These three params match the ones the order list passes when its split operation opens
        // this form.
        Map<String, Object> params = new HashMap<>();
        params.put("isFromMftOrderBill", "true");
        params.put("billSelectRowList", "[901,902]");
        params.put("mainOrgId", 1L);
        view = host.openWith("pom_ordersplit", params);
        model = view.getModel();
    }

    /**
     * A negative row reads the header field. Values.pkOf gives the id for reference values, which
     * is why org compares to 1L, and returns other values such as quantities and batch numbers as
     * they are.
     */
    private Object v(String field, int row) {
        return Values.pkOf(row < 0 ? model.getValue(field) : model.getValue(field, row));
    }

    /**
     * Compares with compareTo, so 80 and 80.00 both match, and names the field and row in the
     * failure message.
     */
    private void assertQty(String expected, String field, int row) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) v(field, row)), field + "#" + row);
    }

    /**
     * Moves to the list the last operation opened, selects bill/entry rows there and returns them
     * to the workbench.
     */
    private void pick(String... rows) {
        host.child();
        host.selectRows("list", rows);
        host.returnRows();
    }

    @Test
    void linesFromTheOrderListFillOrderAndSplitRows() {
        assertEquals(1L, v("org", -1));
        assertFalse(view.isEnabled("org"));
        // Separable is 100 − 20 = 80, which is also 80% of the entry. Entry 902 gets 30, and its
        // reported 20 also shows as rptbaseqty.
        assertQty("80", "separableqty", 0);
        assertQty("80", "separableratio", 0);
        assertQty("30", "separableqty", 1);
        assertQty("20", "rptbaseqty", 1);
        assertQty("80", "totalseparableqty", 0);
        // The split row defaults to type P in org 1, with the order's bill type 85, transaction
        // type 61 and that product's biz type 81, and the entry's batch B901.
        assertEquals("P|1|85|81|61|B901", v("splittype", 0) + "|" + v("splitorg", 0) + "|" + v("splitbilltype", 0) + "|"
                + v("splitbiztype", 0) + "|" + v("splittransactiontype", 0) + "|" + v("splitbatchno", 0));
        assertQty("80", "splitqty", 0);
        // The aux qty is 80 / 10 = 8 through conversion 13.
        assertQty("8", "splitauxptyqty", 0);
        assertEquals(2L, v("inwardept", 0));
    }

    @Test
    void aNewWorkbenchTakesTheLoginOrgOrElseThePermittedOne() {
        assertEquals(1L, Values.pkOf(host.open("pom_ordersplit").getModel().getValue("org")));
        // With no login org the form still lands on org 1, the org carrying view '04'. The finally
        // block puts org 1 back so later tests see the usual login org.
        RequestContext.get().setOrgId(0L);
        try {
            host.dataJson("{'bos_org':[{'id':1,'views':'04'}]}");
            assertEquals(1L, Values.pkOf(host.open("pom_ordersplit").getModel().getValue("org")));
        } finally {
            RequestContext.get().setOrgId(1L);
        }
    }

    @Test
    void chooseRefusesBlockedLinesAndSkipsLinesAlreadyThere() {
        // Set before choose so the last assertion can show the value does not survive the later
        // pick.
        model.setValue("splitpurorg", 2L, 0);
        host.op("choose");
        ListShowParameter list = (ListShowParameter) host.lastShown();
        assertEquals("pom_mftorder", list.getBillFormId());
        assertEquals("[org = 1, treeentryentity.producttype = C, billstatus in [A, B, C], treeentryentity.taskstatus in "
                + "[D, A, B], treeentryentity.bizstatus = A]", list.getListFilterParameter().getQFilters().toString());
        // MO2's entry is blocked by the unaudited change bill 950. MO3's entry has stocked all 40
        // of its 40, with process status F. Both are refused in one error, and the grid stays at
        // two entries.
        pick("910/911", "920/921");
        String error = host.last("error");
        assertTrue(error.contains("MO2：第2行分录拆分工单处理选单失败，原因：存在未审核的工单变更单。"), error);
        assertTrue(error.contains("MO3：第1行分录拆分工单处理选单失败，不满足条件"), error);
        assertTrue(error.contains("MO3：第1行分录选单失败，原因：没有可拆分数量。"), error);
        assertEquals(2, model.getEntryRowCount("treeentryentity"));
        host.op("choose");
        // Picking an entry already on the workbench is skipped, with a tip naming it.
        pick("900/901");
        assertEquals("tip: 重复选择的生产工单行数据不再重复添加：MO1第1行。", host.last("tip"));
        assertNull(v("splitpurorg", 0));
    }

    @Test
    void splitQtyIsCheckedAndDrivesRatioBaseAuxTotalsAndEndDate() {
        // 90 exceeds the 80 separable, so a tip is shown and the qty goes back to 80.
        host.set("splitqty", new BigDecimal(90), 0);
        assertEquals("tip: 生产工单表体第1行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分数量。", host.last("tip"));
        assertQty("80", "splitqty", 0);
        // 50 gives ratio 50 / 100 = 50%, base 50, aux 50 / 10 = 5 and an entry total of 50. The
        // end date moves 12 days past the begin date: 50 / 10 × 2 + 1 + 1.
        host.set("splitqty", new BigDecimal(50), 0);
        assertQty("50", "splitratio", 0);
        assertQty("50", "splitbaseqty", 0);
        assertQty("5", "splitauxptyqty", 0);
        assertQty("50", "totalseparableqty", 0);
        assertEquals(Values.toDate("2024-03-16"), v("splitplanendtime", 0));
    }

    @Test
    void splitRatioSetsTheQtyOrIsRefusedWithIt() {
        // 40% of qty 100 gives split qty 40, which is then also the entry total.
        host.set("splitratio", new BigDecimal(40), 0);
        assertQty("40", "splitqty", 0);
        assertQty("40", "totalseparableqty", 0);
        // 100% of 50 is 50, above the 30 separable. So the row keeps 30, shown as 30 / 50 = 60%.
        host.set("splitratio", new BigDecimal(100), 1);
        assertEquals("tip: 生产工单表体第2行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分比例。", host.last("tip"));
        assertQty("30", "splitqty", 1);
        assertQty("60", "splitratio", 1);
    }

    @Test
    void aChangeLeftWithoutWorkStillLetsTheNextOneThrough() {
        // Row 0 loses its split type and the added row belongs to no order entry, yet each later
        // edit on row 0 must still update the ratio.
        host.set("splittype", null, 0);
        host.set("splitqty", new BigDecimal(50), 0);
        assertQty("50", "splitratio", 0);
        int row = host.addRow("spittreeentryentity");
        host.set("splitqty", BigDecimal.ONE, row);
        host.set("splitqty", new BigDecimal(40), 0);
        assertQty("40", "splitratio", 0);
    }

    @Test
    void auxQtyConvertsBackToTheSplitQty() {
        // 2 aux units at 10 each is 20. That is 20% of the entry, and it becomes the new total.
        host.set("splitauxptyqty", new BigDecimal(2), 0);
        assertQty("20", "splitqty", 0);
        assertQty("20", "splitratio", 0);
        assertQty("20", "totalseparableqty", 0);
    }

    @Test
    void aBeginDateMovesTheEndDateByTheLeadTime() {
        // Qty 20 gives a lead of 20 / 10 × 2 + 1 + 1 = 6 days from the new begin date.
        host.set("splitqty", new BigDecimal(20), 0);
        host.set("splitplanbegintime", "2024-04-01", 0);
        assertEquals(Values.toDate("2024-04-07"), v("splitplanendtime", 0));
    }

    @Test
    void batchModeAndWarehouseDefaults() {
        // Mode B empties the batch number, and mode A brings back the entry's B901.
        host.set("splitbatchmode", "B", 0);
        assertEquals("", v("splitbatchno", 0));
        host.set("splitbatchmode", "A", 0);
        assertEquals("B901", v("splitbatchno", 0));
        // Location 51 is listed only on warehouse 41, so switching to 42 clears it.
        host.set("location", 51L, 0);
        host.set("warehouse", 42L, 0);
        assertNull(v("location", 0));
    }

    @Test
    void splitTypeBringsItsTypesAndAPushedPlanRefusesOutsourcing() {
        // Entry 902's process plan 960 has the downstream link 981, so its row cannot become type
        // O and stays P.
        host.set("splittype", "O", 1);
        assertEquals("tip: MO1：第2行分录不能拆分成委外工单，原因：工序计划存在下游单据。", host.last("tip"));
        assertEquals("P", v("splittype", 1));
        // Type O takes bill type 86, its default biz type 82, transaction product 62 (the one
        // flagged isfault for 82) and purchasing org 1. Going back to P restores 85, 81 and 61 and
        // clears the org.
        host.set("splittype", "O", 0);
        assertEquals("86|82|62|1", v("splitbilltype", 0) + "|" + v("splitbiztype", 0) + "|"
                + v("splittransactiontype", 0) + "|" + v("splitpurorg", 0));
        host.set("splittype", "P", 0);
        assertEquals("85|81|61|null", v("splitbilltype", 0) + "|" + v("splitbiztype", 0) + "|"
                + v("splittransactiontype", 0) + "|" + v("splitpurorg", 0));
        // Choosing biz type 82 directly also picks product 62.
        host.set("splitbiztype", 82L, 0);
        assertEquals(62L, v("splittransactiontype", 0));
    }

    @Test
    void pickersAreFilteredByTheSelectedSplitRow() {
        // The workshop filter comes from setup 99 of org 1, whose workshop org is 5.
        assertEquals("[id in [5]]", host.f7("producedept", -1).toString());
        host.selectRows("spittreeentryentity", "0");
        // With row 0 selected, both of org 2's warehouses are offered, and the locations listed on
        // warehouse 41.
        assertEquals("[id in [41, 42]]", host.f7("warehouse", 0).toString());
        assertEquals("[id in [51]]", host.f7("location", 0).toString());
        assertEquals("[id in [2]]", host.f7("inwardept", 0).toString());
        host.set("splitbilltype", 86L, 0);
        // Bill type 86's parameter lists 83 and 82, so both are offered even though 83 is
        // disabled. The transaction type filter follows biz type 82.
        assertEquals("[id in [83, 82]]", host.f7("splitbiztype", 0).toString());
        assertEquals("[transactiontype = 82]", host.f7("splittransactiontype", 0).toString());
        // A type P row has no purchasing org, so the supplier picker asks for one first.
        host.f7("splitsupplier", 0);
        assertEquals("tip: 请先录入采购组织", host.last("tip"));
    }

    @Test
    void generatingCreatesTheOrderAndPostsTheSplitToTheLine() {
        host.op("createorderbill");
        assertEquals("tip: 请选择要执行的数据。", host.last("tip"));
        // Row 1 is emptied and both rows are selected, so the check names row 2, counting from 1.
        host.set("splitqty", BigDecimal.ZERO, 1);
        host.selectRows("spittreeentryentity", "0", "1");
        host.op("createorderbill");
        assertEquals("tip: 选择的拆分明细行第2行没有填写拆分数量，请检查。", host.last("tip"));
        // With 20 on row 0 alone, a progress form opens and a new order MO1-1 of 20 is stored.
        // Source entry 901 drops from 100 to 80.
        host.set("splitqty", new BigDecimal(20), 0);
        host.selectRows("spittreeentryentity", "0");
        host.op("createorderbill");
        assertEquals("pom_ordersplitprogress", host.lastShown().getFormId());
        DynamicObject made = host.store().find("pom_mftorder", new kd.bos.orm.query.QFilter("billno", "=", "MO1-1")).get(0);
        assertQty("20", "splitqty", 0);
        assertEquals(0, new BigDecimal(20).compareTo(made.getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(80).compareTo(
                host.store().load("pom_mftorder", 900L).getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty")));
        // Closing the progress form posts 20 as the separated qty and leaves one split row. The
        // progress form carried the log key SOR:901@seq:1.
        host.child();
        host.close();
        assertQty("20", "separatedqty", 0);
        assertEquals(1, model.getEntryRowCount("spittreeentryentity"));
        assertEquals("[\"SOR:901@seq:1\"]", host.lastShown().getCustomParam("logKeyList"));
    }

    @Test
    void copyingOverTheSeparableQtyEmptiesTheCopyAndDeleteGivesItBack() {
        // Row 1 already splits the full 30, so the copy is added with qty 0 and a tip. Deleting
        // row 1 then leaves only that empty copy, taking the entry's totals to 0.
        host.selectRows("spittreeentryentity", "1");
        host.op("splitcopy");
        assertEquals("tip: 生产工单表体第2行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分数量。", host.last("tip"));
        assertQty("0", "splitqty", 2);
        host.selectRows("spittreeentryentity", "1");
        host.op("splitdelete");
        assertQty("0", "totalseparableqty", 1);
        assertQty("0", "totalseparableratio", 1);
        assertEquals(2, model.getEntryRowCount("spittreeentryentity"));
    }

    @Test
    void deletingAnOrderLineTakesItsSplitRows() {
        // Deleting entry 902 also removes its split row, leaving only the row of entry 901.
        host.op("orderdelete");
        assertEquals("tip: 请选择要执行的数据。", host.last("tip"));
        host.selectRows("treeentryentity", "1");
        host.op("orderdelete");
        assertEquals(1, model.getEntryRowCount("treeentryentity"));
        assertEquals(1, model.getEntryRowCount("spittreeentryentity"));
        assertEquals(901L, v("splitmftorderentryid", 0));
    }

    @Test
    void batchSplitSharesTheQtyOverCopies() {
        // The batch dialog gets entry 902 in its data. Returning 3 average copies of 30 in unit 11
        // replaces row 1 with three rows of 10, so the grid has 4 rows and the entry total stays
        // 30.
        host.selectRows("spittreeentryentity", "1");
        host.op("splitbatch");
        Map<String, Object> data = host.lastShown().getCustomParam("data");
        assertEquals(902L, data.get("splitorderseq"));
        host.child();
        new Runner(host).run("returndata {\"splitnumber\": 3, \"isaverage\": true, \"splitqty\": 30.0, \"splitorderseq\": "
                + "{\"$entity\": \"pom_mftorderentry\", \"id\": 902}, \"splitunit\": {\"$entity\": \"bd_measureunits\", \"id\": 11}}");
        assertEquals(4, model.getEntryRowCount("spittreeentryentity"));
        for (int i = 1; i < 4; i++) {
            assertQty("10", "splitqty", i);
        }
        assertQty("30", "totalseparableqty", 1);
    }

    @Test
    void anAverageSplitRoundedUpStillFillsEveryCopy() {
        // 10 is shared over 3 copies in unit 14, which has precision 2. The later copies take 3.34
        // each, and the first takes the remainder, 10 − 6.68 = 3.32.
        host.selectRows("spittreeentryentity", "1");
        host.op("splitbatch");
        host.child();
        new Runner(host).run("returndata {\"splitnumber\": 3, \"isaverage\": true, \"splitqty\": 10.0, \"splitorderseq\": "
                + "{\"$entity\": \"pom_mftorderentry\", \"id\": 902}, \"splitunit\": {\"$entity\": \"bd_measureunits\", \"id\": 14}}");
        assertQty("3.32", "splitqty", 1);
        assertQty("3.34", "splitqty", 2);
        assertQty("3.34", "splitqty", 3);
    }

    @Test
    void aSplitOrderNumberSkipsOneStillTaken() {
        // MO1-2 already exists, so the one new order is numbered MO1-3, and MO1-2 keeps a single
        // record.
        host.dataJson("{'pom_mftorder':[{'id':930,'billno':'MO1-2'}]}");
        host.set("splitqty", new BigDecimal(20), 0);
        host.selectRows("spittreeentryentity", "0");
        host.op("createorderbill");
        assertEquals(1, host.store().find("pom_mftorder", new kd.bos.orm.query.QFilter("billno", "=", "MO1-2")).size());
        assertEquals(1, host.store().find("pom_mftorder", new kd.bos.orm.query.QFilter("billno", "=", "MO1-3")).size());
    }
}
