/*
 * Exercises the plugin behind the plan forms sfc_manftech, sfc_mromanuftech and sfc_xmanftech
 * against one shared JSON data set. The data holds orgs and their relations, units, a material
 * with a 10-to-1 box conversion, formulas, a route with two sequences and three operations, an
 * order, a calendar and saved plans. Each test starts a fresh Host and opens a form. It pushes
 * edits, row clicks, tab switches, picker requests and operations through the host, then reads the
 * model and the last tip, f7, confirm or op message. The model field must be refreshed after every
 * open, which the open helper does; pk and column read through it.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.standin.Host;

class TechnicsTplEditPluginTest {
    private static final String DATA = "{bos_org:[{id:1,number:'P1',views:'04'},{id:2,number:'P2',fisaccounting:true},"
            + "{id:3,number:'PUR',views:'02'},{id:10,number:'A1',fisaccounting:true}],"
            + "bos_org_relation:[{id:1,fromorg:10,fromview:'10',toorg:1,toview:'04'},"
            + "{id:2,fromorg:1,fromview:'04',toorg:3,toview:'02'}],"
            + "bd_measureunits:[{id:1,number:'PCS',precision:0,precisionaccount:'1'},{id:2,number:'BOX',precision:2}],"
            + "bd_material:[{id:7,baseunit:1}],bd_materialmftinfo:[{id:70,masterid:7}],"
            + "bd_multimeasureunit:[{id:1,materialid:7,measureunitid:2,numerator:10,denominator:1}],"
            + "mpdm_formula:[{id:41,number:'F1',processstage:'A',formula:'sfc_manftech.oprentryentity.oprqty * "
            + "sfc_manftech.oprentryentity.actsubentryentity.actqty'},{id:43,number:'F3',processstage:'B',"
            + "formula:'ROUNDUP(sfc_manftech.oprentryentity.oprqty / 3, 0)'},{id:44,number:'F4',processstage:'B',formula:'sfc_manftech.x'}],"
            + "mpdm_activity:[{id:31,processstage:'A',unit:1},{id:32,processstage:'B',unit:2}],"
            + "mpdm_operation:[{id:61,name:'切割'},{id:62,name:'焊接',collaborative:true}],"
            + "mpdm_proctrlstrategy:[{id:81,promode:'1001'},{id:82,promode:'1002',checkmethod:'B'}],"
            + "mpdm_workcentre:[{id:91,workshop:3,processstrategy:82,processactivetable:[{id:911,processnumber:31,"
            + "processqty:2,activeformula:41}],entryresouce:[{id:912,resource:51},{id:913,resource:52}]}],"
            + "pdm_route:[{id:21,number:'R-M7',processtype:'A',material:7,entryentity:[{id:211,processseq:'1',"
            + "processseqname:'主序列',processseqtype:'A'},{id:212,processseq:'2',processseqname:'返修',processseqtype:'B',"
            + "reference:'211'}],processentry:[{id:221,parent:'1',operationno:'10',productionorg:1,operation:61,"
            + "upperratio:10,floorratio:5,headqty:1,headunit:1,operationqty:1,operationunit:1,firstcheck:true,"
            + "actentryentity:[{id:2211,activity:31,baseqty:2,standardformula:41,processstage:'A'},{id:2212,activity:32,"
            + "baseqty:1,processstage:'B'}]},{id:222,parent:'1',operationno:'20',productionorg:2,headqty:1,headunit:2,"
            + "operationqty:3,operationunit:1,machiningtype:'1002',purchaseorg:3,supplier:75},{id:223,parent:'2',"
            + "operationno:'10',productionorg:1,headqty:1,headunit:1,operationqty:1,operationunit:1}]},"
            + "{id:22,number:'R-C',processtype:'C'},{id:23,number:'R-M8',processtype:'A',material:8}],"
            + "pom_mftorderentry:[{id:1001,entryseq:1,processroute:21,unit:1},{id:1002,entryseq:2,unit:1}],"
            + "pom_mftorder:[{id:100,billno:'MO-100',transactiontype:95,treeentryentity:[{id:1001,seq:1,material:70,qty:8,"
            + "baseqty:8,baseunit:1,planbegintime:'2024-03-04',planendtime:'2024-03-08',bomid:96,processroute:21},"
            + "{id:1002,seq:2,material:70,qty:5,baseqty:5,baseunit:1}]}],"
            + "pdm_mftbom:[{id:96,version:97}],bd_bomversion:[{id:97,name:'V1.0'}],mpdm_transactproduct:[{id:95}],"
            + "mpdm_resources:[{id:51},{id:52}],"
            + "bd_operatorgroup:[{id:71,org:3},{id:74,org:1}],bd_operator:[{id:72,number:'B1',operatorgrpid:71},"
            + "{id:73,number:'B2',operatorgrpid:74}],bd_supplier:[{id:75,number:'S1',bizfunction:'1'},"
            + "{id:76,number:'S2',bizfunction:'3'}],"
            + "mpdm_calendar:[{id:98,dateentry:[{id:981,workdate:'2024-03-08',datetype:'1'},"
            + "{id:982,workdate:'2024-03-09',datetype:'2'},{id:983,workdate:'2024-03-11',datetype:'1'}]}],"
            + "sfc_manftech:[{id:500,billno:'MT-500',billstatus:'A',org:1,mftentryseq:1001,parentplanid:'P-1',"
            + "proentryentity:[{id:501,processseq:'1',processseqname:'主',processseqtype:'A'},{id:502,processseq:'2',"
            + "processseqname:'委外',processseqtype:'B'},{id:503,processseq:'3',processseqname:'检验',processseqtype:'B'}],"
            + "oprentryentity:[{id:511,oprparent:'1',oprno:'10',machiningtype:'1001',oprplanbegintime:'2024-03-08',"
            + "oprplanfinishtime:'2024-03-09',schedulingcalendar:98},{id:512,oprparent:'1',oprno:'20',machiningtype:'1002'},"
            + "{id:513,oprparent:'2',oprno:'10',machiningtype:'1003'},{id:514,oprparent:'3',oprno:'10'}]}],"
            + "botp_link:[{id:1,sourceentity:'sfc_manftech',sourceentry:'oprentryentity',sourceentryid:512}],"
            + "mpdm_processgroup:[{id:65,name:'检查组'},{id:66,name:'修理组'}],"
            + "sfc_mromanuftech:[{id:600,groentryentity:[{id:601,groprocessgroup:65,grostatus:'A'},{id:602,"
            + "groprocessgroup:66,grostatus:'B'}],proentryentity:[{id:603,processseq:'1',processseqtype:'A'}],"
            + "oprentryentity:[{id:611,oprparent:'1',oprno:'10',oprprocessgroup:65},{id:612,oprparent:'1',oprno:'20',"
            + "oprprocessgroup:66},{id:613,oprparent:'1',oprno:'30',oprprocessgroup:66}]}],"
            + "sfc_xmanftech:[{id:700,transactiontype:95,proentryentity:[{id:701,processseq:'1',processseqtype:'A',"
            + "promanftechid:500,proorderentryid:1001}],oprentryentity:[{id:711,oprparent:'1',oprno:'10',oprmanftechid:500}]}]}";

    private Host host;
    /**
     * Reassigned by open and by the outsourcing-list test; every helper reads through it, so a
     * stale reference would read the previous form's data.
     */
    private IDataModel model;

    @BeforeEach
    void loadData() {
        host = Host.start();
        host.dataJson(DATA);
    }

    /** A new plan linked to order line 1001, whose route R-M7 has been copied in. */
    private void newPlan() {
        open("sfc_manftech", null);
        host.set("mftentryseq", 1001L);
    }

    /**
     * A null pk creates a new bill; the model is captured only after the open so it belongs to the
     * view just shown.
     */
    private void open(String entity, Object pk) {
        host.open(entity, pk);
        model = host.view().getModel();
    }

    /**
     * Returns the primary key of a reference field, or null when it is empty; tests pass -1 as the
     * row for header fields.
     */
    private Object pk(String field, int row) {
        DynamicObject value = (DynamicObject) model.getValue(field, row);
        return value == null ? null : value.getPkValue();
    }

    /**
     * References are reduced to their primary keys so whole columns can be compared with plain
     * lists.
     */
    private List<Object> column(String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(entry)) {
            Object v = row.get(field);
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return values;
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /**
     * compareTo ignores scale, so "8.8" matches 8.80; a value that is not a BigDecimal fails with
     * ClassCastException.
     */
    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void j1NewPlanGetsNumberMainSequenceAndAccountingOrg() {
        open("sfc_manftech", null);
        assertTrue(((String) model.getValue("billno")).startsWith("mt_"));
        assertEquals("1", model.getValue("processseq", 0));
        assertEquals("主序列", model.getValue("processseqname", 0));
        // 10 is org A1, the source of the only relation whose target is org 1 with view 04.
        assertEquals(10L, pk("accountingorg", -1));
        open("sfc_xmanftech", null);
        // On sfc_xmanftech the main sequence gets an empty name, unlike the main-sequence name on
        // sfc_manftech.
        assertEquals("", model.getValue("processseqname", 0));
    }

    @Test
    void j2LoadedPlanShowsItsOrderLineLockedAndTheFirstSequence() {
        open("sfc_manftech", 500L);
        assertEquals("1", model.getValue("manufactureorderseq"));
        assertFalse(host.view().isEnabled("manufactureorderseq"));
        // Only sequence 1's operations 511 and 512 are listed; 513 and 514 sit under other
        // sequences.
        assertEquals(Arrays.asList("10", "20"), column("oprentryentity1", "oprno4"));
    }

    @Test
    void j2OutsourcingListShowsOnlyOutsourcedSequencesAndOperations() {
        Map<String, Object> params = new HashMap<>();
        // Sequences 1 and 2 survive because operations 512 (1002) and 513 (1003) match the filter.
        // Sequence 3's only operation has no machining type, and operation 511 (1001) is dropped
        // from sequence 1's list.
        params.put("machiningtype", "1002,1003");
        host.list("sfc_manftech", params);
        host.edit(500L);
        model = host.view().getModel();
        assertEquals("工序委外计划", host.view().getTitle());
        assertFalse(host.view().isVisible("bar_save"));
        assertEquals(Arrays.asList("1", "2"), column("proentryentity", "processseq"));
        assertEquals(Collections.singletonList("20"), column("oprentryentity1", "oprno4"));
    }

    @Test
    void j3OrderLineFillsTheHeaderAndItsRoute() {
        newPlan();
        assertEquals("MO-100", model.getValue("manufactureorder"));
        assertEquals(7L, pk("material", -1));
        assertDecimal("8", model.getValue("qty"));
        assertEquals("V1.0", model.getValue("bomversion"));
        assertEquals("1", model.getValue("manufactureorderseq"));
        assertEquals(21L, pk("processroute", -1));
        host.set("mftentryseq", 1002L);
        assertNull(model.getValue("processroute"));
        assertEquals(0, model.getEntryRowCount("oprentryentity"));
    }

    @Test
    void j4RouteIsCopiedIntoSequencesOperationsAndActivities() {
        newPlan();
        // Each copied sequence keeps its source route entry id. Sequence 2's reference 211 becomes
        // processreference 1, the number of the sequence built from entry 211.
        assertEquals(Arrays.asList("211", "212"), column("proentryentity", "sourceseqid"));
        assertEquals("1", model.getValue("processreference", 1));
        // Operations 221 and 222 sit under sequence 1, and 223 under sequence 2.
        assertEquals(Arrays.asList("1", "1", "2"), column("oprentryentity", "oprparent"));
        // 8 PCS are 0.8 BOX, times 3 per BOX, rounded to the PCS precision
        assertDecimal("2", model.getValue("oprqty", 1));
        // Limits scale order quantity 8 by the route ratios: 8 × 1.10 = 8.8 and 8 × 0.95 = 7.6.
        assertDecimal("8.8", model.getValue("upperqty", 0));
        assertDecimal("7.6", model.getValue("floorqty", 0));
        // Route firstcheck true on operation 221 becomes inspection control A.
        assertEquals("A", model.getValue("firstinspectioncontrol", 0));
        // Purchase org 3 is the purchaseorg of route operation 222.
        assertEquals(Collections.singletonList(3L), Collections.singletonList(pk("purchaseorg", 1)));
        // Operation 221 runs at org 1, whose accounting org is the header's org 10. Operation 222
        // runs at org 2, itself an accounting org, so only that operation crosses accounting orgs.
        assertEquals(Arrays.asList(false, true), Arrays.asList(
                model.getValue("opriscrossesacctorg", 0), model.getValue("opriscrossesacctorg", 1)));
        model.setEntryCurrentRowIndex("oprentryentity", 0);
        // Row 0's activities 31 and 32 are copied from route operation 221.
        assertEquals(Arrays.asList(31L, 32L), column("actsubentryentity", "actactivity"));
    }

    @Test
    void j4RoutePickerNeedsTheOrderLineAndAnOrderRouteCannotChange() {
        open("sfc_manftech", null);
        // Without an order line the picker is refused with a tip.
        host.f7("processroute", -1);
        assertEquals("tip: 请先填写”生产工单行号“。", host.last("tip"));
        host.set("mftentryseq", 1001L);
        host.f7("processroute", -1);
        // R-M8 belongs to material 8, so it is not offered for material 7's order.
        assertTrue(host.last("f7").endsWith("rows [R-M7, R-C]"));
        // The route came from the order line, so the change to 22 is reverted to 21 with a tip.
        host.set("processroute", 22L);
        assertEquals(21L, pk("processroute", -1));
        assertEquals("tip: 来源于生产工单分录的”工艺路线“不允许修改。", host.last("tip"));
    }

    @Test
    void j5ClickingASequenceListsItsOperations() {
        newPlan();
        // Sequence row 1 holds only operation 223, which is row 2 of the full operation entry;
        // row4 keeps that index.
        host.row("proentryentity", 1);
        assertEquals(Collections.singletonList(2), column("oprentryentity1", "row4"));
        host.row("proentryentity", 0);
        assertEquals(Arrays.asList("10", "20"), column("oprentryentity1", "oprno4"));
    }

    @Test
    void j6MaintenanceGroupsFilterTheOperationList() {
        open("sfc_mromanuftech", 600L);
        // Group row 1 is group 66, whose operations 612 and 613 are rows 1 and 2.
        host.row("groentryentity", 1);
        assertEquals(Arrays.asList(1, 2), column("oprentryentity1", "row4"));
        ((AbstractGrid) host.view().getControl("groentryentity")).selectRows(new int[0]);
        ((AbstractGrid) host.view().getControl("groentryentity")).fireRowClick(0);
        // With no group selected, clicking row 0 lists all three operations instead of only group
        // 65's.
        assertEquals(3, model.getEntryRowCount("oprentryentity1"));
    }

    @Test
    void j7DetailTabsShowOneOperationAndPageThroughTheList() {
        newPlan();
        // The plan page shows the operation selected in the list, here row 0, and row1 holds its
        // index.
        host.tab("tabap1", "planpage");
        assertEquals("10", model.getValue("oprno1"));
        assertEquals(0, model.getValue("row1"));
        assertTrue(((FieldEdit) host.view().getControl("headqty1")).isMustInput());
        host.op("previousentry");
        assertEquals("tip: 当前数据已经是第一行。", host.last("tip"));
        host.op("nextentry");
        assertEquals("20", model.getValue("oprno1"));
        // After paging, row5 holds the index of the operation now shown.
        assertEquals(1, model.getValue("row5"));
        host.op("nextentry");
        assertEquals("tip: 当前数据已经是最后一行。", host.last("tip"));
        // A new plan without operations gets a tip on the plan tab, and its detail panel stays
        // disabled.
        open("sfc_manftech", null);
        host.tab("tabap1", "planpage");
        assertEquals("tip: 请先录入”工序列表“信息。", host.last("tip"));
        assertFalse(host.view().isEnabled("fieldsetpanelap1"));
    }

    @Test
    void j8ListEditsWriteBackToTheOperations() {
        newPlan();
        // Operation 62 fills the description from its name and carries its collaborative flag.
        host.set("oproperation4", 62L, 0);
        assertEquals("焊接", model.getValue("oprdescription", 0));
        assertEquals(true, model.getValue("collaborative4", 0));
        // Strategy 82 has promode 1002 and checkmethod B, which become the machining and
        // inspection types. Purchase org 3 is the target of the org 1 relation with view 02.
        host.set("oprctrlstrategy4", 82L, 0);
        assertEquals("1002", model.getValue("machiningtype", 0));
        assertEquals("B", model.getValue("inspectiontype", 0));
        assertEquals(3L, pk("purchaseorg", 0));
        host.set("storagepoint4", true, 0);
        // Setting row 1 clears row 0 again, so within sequence 1 only the last marked operation
        // keeps the storage point; row 2, under sequence 2, stays false.
        host.set("storagepoint4", true, 1);
        assertEquals(Arrays.asList(false, true, false), column("oprentryentity", "storagepoint"));
        // The list's standard quantity writes through to oprqty on the full entry and is echoed
        // back into the list.
        host.set("oprstandardqty4", 12, 0);
        assertDecimal("12", model.getValue("oprqty", 0));
        assertDecimal("12", model.getValue("oprqty4", 0));
    }

    @Test
    void j9WorkCentreBringsWorkshopStrategyAndActivitiesOfThatOperation() {
        newPlan();
        // Work centre 91 brings workshop 3 and strategy 82 (promode 1002). It replaces row 1's
        // activities with its own activity table and resources.
        host.set("oprworkcenter4", 91L, 1);
        assertEquals(3L, pk("oprworkshop", 1));
        assertEquals("1002", model.getValue("machiningtype4", 1));
        model.setEntryCurrentRowIndex("oprentryentity", 1);
        // Resources 51 and 52 come from the work centre's entryresouce rows.
        assertEquals(Arrays.asList(51L, 52L), column("actsubentryentity", "actresources"));
        // 2 pieces times activity quantity 2
        assertDecimal("4", model.getValue("actplantotalqty", 0));
        // Row 0 keeps its route activities; only the edited operation changed.
        model.setEntryCurrentRowIndex("oprentryentity", 0);
        assertEquals(Arrays.asList(31L, 32L), column("actsubentryentity", "actactivity"));
    }

    @Test
    void j10ExecutingOrgSetsAccountingAndClearsTheWorkPlace() {
        newPlan();
        // Org 2 is itself an accounting org, so the operation's accounting org becomes 2 and
        // differs from the header's 10. The purchase org and the operation fields are cleared.
        host.set("oprorg4", 2L, 0);
        assertEquals(2L, pk("oprorg", 0));
        assertEquals(2L, pk("opraccountingorg", 0));
        assertEquals(true, model.getValue("opriscrossesacctorg", 0));
        assertNull(model.getValue("purchaseorg", 0));
        assertNull(model.getValue("oproperation", 0));
        assertNull(model.getValue("oproperation4", 0));
    }

    @Test
    void j11OperationNumberMustBeDigitsBetweenItsNeighbours() {
        newPlan();
        // Row 0 holds 10, so 5 is refused, the list cell is blanked and the stored number stays
        // 20.
        host.set("oprno4", "5", 1);
        assertEquals("tip: 工序号必须大于10", host.last("tip"));
        assertEquals("", model.getValue("oprno4", 1));
        assertEquals("20", model.getValue("oprno", 1));
        // Non-digit input gets its own tip, separate from the range check.
        host.set("oprno4", "1a", 1);
        assertEquals("tip: ”工序号“不为正整数。", host.last("tip"));
        host.set("oprno4", "30", 1);
        // Row 1 now holds 30, so row 0 must stay below it: 35 is refused and 15 accepted.
        host.set("oprno4", "35", 0);
        assertEquals("tip: 工序号必须小于30", host.last("tip"));
        host.set("oprno4", "15", 0);
        // Row 2 belongs to sequence 2, so its 10 is not checked against sequence 1's numbers.
        assertEquals(Arrays.asList("15", "30", "10"), column("oprentryentity", "oprno"));
    }

    @Test
    void j12TimeWindowStaysInsideTheOrderPlan() {
        newPlan();
        host.tab("tabap1", "planpage");
        // Both bounds come from the order line's planned start and end. A late finish is also
        // clamped to planfinishtime.
        host.set("oprearliestbegintime1", "2024-03-01");
        assertEquals("tip: ”最早开始时间“不能早于生产工单的”计划开工时间“。", host.last("tip"));
        host.set("oprlatestfinishtime1", "2024-03-09 08:00:00");
        assertEquals("tip: “最晚完工时间”不能晚于生产工单的“计划完工时间”。", host.last("tip"));
        assertEquals(model.getValue("planfinishtime"), model.getValue("oprlatestfinishtime", 0));
    }

    @Test
    void j13DetailEditsWriteBackToTheShownOperation() {
        newPlan();
        host.tab("tabap1", "planpage");
        // Detail-page edits write to the shown operation's row in both the full entry and the
        // list.
        host.set("oprearliestbegintime1", "2024-03-05 08:00:00");
        assertEquals(model.getValue("oprearliestbegintime1"), model.getValue("oprplanbegintime", 0));
        assertEquals(model.getValue("oprearliestbegintime1"), model.getValue("oprplanbegintime4", 0));
        host.set("oprtotalwasteqty1", 3);
        host.set("oprtotalmaterialqty1", 2);
        // Waste 3 plus material scrap 2 gives total scrap 5.
        assertDecimal("5", model.getValue("oprtotalscrapqty", 0));
        host.set("firstinspection1", false);
        assertEquals(false, model.getValue("firstinspection", 0));
    }

    @Test
    void j14RatiosAndHeadQuantityRescaleTheShownOperation() {
        newPlan();
        host.tab("tabap1", "planpage");
        // 8 × 1.20 = 9.6.
        host.set("upperratio1", 20);
        assertDecimal("9.6", model.getValue("upperqty", 0));
        // Head quantity 2 halves the standard quantity: 8 ÷ 2 × operation quantity 1 = 4, which is
        // also written to oprqty.
        host.set("headqty1", 2);
        assertDecimal("4", model.getValue("oprstandardqty", 0));
        assertDecimal("4", model.getValue("oprqty", 0));
        // Without an order line there is no quantity to rescale, so only a tip is shown.
        open("sfc_manftech", null);
        host.set("headqty1", 2);
        assertEquals("tip: 生产工单行号为空不能换算数量。", host.last("tip"));
    }

    @Test
    void j15QuantityOfAnotherOperationKeepsTheShownLimitsAndSetsItsOwn() {
        newPlan();
        host.tab("tabap1", "planpage");
        // Editing row 1 from the list sets only row 1's upper limit to 12, since its route row has
        // no ratios. Row 0's limits and the detail panel, which still shows row 0, stay at 8.8.
        host.set("oprstandardqty4", 12, 1);
        assertDecimal("12", model.getValue("upperqty", 1));
        assertDecimal("8.8", model.getValue("upperqty", 0));
        assertDecimal("8.8", model.getValue("upperqty1"));
        // The sequence quantity follows operation row 0, not row 1, so it changes only when row 0
        // is set to 6.
        assertDecimal("8", model.getValue("processseqqty", 0));
        host.set("oprstandardqty4", 6, 0);
        assertDecimal("6", model.getValue("processseqqty", 0));
    }

    @Test
    void j16PlanTimesRollUpToTheSequence() {
        newPlan();
        // The sequence's planned begin takes row 1's new begin time.
        host.set("oprplanbegintime4", "2024-03-06", 1);
        assertEquals(model.getValue("oprplanbegintime", 1), model.getValue("processplanbegintime", 0));
    }

    @Test
    void j17ActivityFormulasRunWithTheCustomFunctions() {
        newPlan();
        model.setEntryCurrentRowIndex("oprentryentity", 0);
        // Formula F1 multiplies oprqty 8 by activity quantity 2, giving 16 with no tip.
        assertDecimal("16", model.getValue("actplantotalqty", 0));
        assertNull(host.last("tip"));
        host.row("actsubentryentity", 1);
        host.f7("actstandardformula", 1);
        // Activity 32 has processstage B, so only the B formulas F3 and F4 are offered.
        assertEquals("f7 actstandardformula: mpdm_formula filters [processstage = B] rows [F3, F4]", host.last("f7"));
        host.set("actstandardformula", 43L, 1);
        // ROUNDUP(8 / 3, 0) = 3.
        assertDecimal("3", model.getValue("actplantotalqty", 1));
        // F4 fails to evaluate, and the tip locates the failure by sequence 1, operation 10 and
        // activity row 2.
        host.set("actstandardformula", 44L, 1);
        assertEquals("tip: ”工序序列“[1]下“工序”[10]下”工序活动-计划“第[2]行”活动公式“执行失败,请检查公式语法是否正确。",
                host.last("tip"));
        // Switching to activity 31 clears the formula and copies that activity's processstage A.
        host.set("actactivity", 31L, 1);
        assertNull(model.getValue("actstandardformula", 1));
        assertEquals("A", model.getValue("processstage", 1));
    }

    @Test
    void j18OutsourcingPurchaseFields() {
        newPlan();
        host.row("oprentryentity1", 1);
        host.tab("tabap1", "outsourcingpage");
        // Supplier 75 comes from route operation 222, shown here as list row 1.
        assertEquals(75L, pk("supplier6", -1));
        // Setting row 0's org to 3 changes row 0's purchase org only; row 1's supplier and the
        // panel keep 75.
        host.set("oprorg4", 3L, 0);
        assertEquals(3L, pk("purchaseorg", 0));
        assertEquals(75L, pk("supplier", 1));
        assertEquals(75L, pk("supplier6", -1));
        host.set("purchaseorg6", null);
        // The purchase-group picker needs a purchase org first.
        host.f7("purchasegroup6", -1);
        assertEquals("tip: 请先填写”采购组织“。", host.last("tip"));
        host.set("purchaseorg6", 3L);
        assertEquals(3L, pk("purchaseorg", 1));
        host.f7("supplier6", -1);
        // S2, with bizfunction 3, is not offered.
        assertTrue(host.last("f7").endsWith("rows [S1]"));
        host.f7("purchaser6", -1);
        // Purchasers are filtered by their group's org. B1 is in group 71 of org 3, while B2 is in
        // group 74 of org 1.
        assertTrue(host.last("f7").endsWith("[operatorgrpid.org = 3] rows [B1]"));
        // Picking purchaser 72 also fills its group 71.
        host.set("purchaser6", 72L);
        assertEquals(71L, pk("purchasegroup", 1));
        host.set("supplier6", 75L);
        assertEquals(75L, pk("supplier", 1));
    }

    @Test
    void j19NewAndInsertedSequencesAreNumberedAfterTheMainOne() {
        open("sfc_manftech", null);
        // New sequences need an order line first.
        host.op("newentry_pro");
        assertEquals("tip: 请关联生产工单。", host.last("tip"));
        host.set("mftentryseq", 1001L);
        host.op("newentry_pro");
        // A new sequence is type B and is numbered after the existing 1 and 2.
        assertEquals("B", model.getValue("processseqtype", 2));
        assertEquals("3", model.getValue("processseq", 2));
        host.selectRows("proentryentity", "0");
        // Row 0 is the main sequence, type A, and insertion there is refused.
        host.op("insertentry_pro");
        assertEquals("tip: 主序列不能插入行。", host.last("tip"));
        host.selectRows("proentryentity", "2");
        // Inserting at row 2 adds a type B row and renumbers the sequences 1 to 4 in order.
        host.op("insertentry_pro");
        assertEquals(Arrays.asList("1", "2", "3", "4"), column("proentryentity", "processseq"));
        assertEquals(Arrays.asList("A", "B", "B", "B"), column("proentryentity", "processseqtype"));
    }

    @Test
    void j19SequencesFromTheRouteOrWithOperationsStayAndRenumberingMovesTheirOperations() {
        newPlan();
        host.selectRows("proentryentity", "1");
        // Sequence 2 came from route entry 212, so deleting it is refused.
        host.op("deleteentry_pro");
        assertEquals("tip: 来源于”工艺路线“的”工序序列“不允许删。", host.last("tip"));
        host.op("newentry_pro");
        host.set("processseqname", "外协", 2);
        host.row("proentryentity", 2);
        // The new operation is added under the clicked sequence 3, which then blocks that
        // sequence's deletion.
        host.op("newentry_opr");
        host.selectRows("proentryentity", "2");
        host.op("deleteentry_pro");
        assertEquals("tip: 该”工序序列“下存在“工序”,不允许删除。", host.last("tip"));
        // Inserting at row 2 pushes the old sequence 3 to number 4, and its operation's oprparent
        // moves with it.
        host.op("insertentry_pro");
        assertEquals(Arrays.asList("1", "2", "3", "4"), column("proentryentity", "processseq"));
        assertEquals("4", model.getValue("oprparent", 3));
    }

    @Test
    void j20OperationsAreAddedNumberedAndDeletedOnlyWhenFree() {
        newPlan();
        // 30 follows sequence 1's 10 and 20; the operation is appended as full-entry row 3 with
        // parent 1.
        host.op("newentry_opr");
        assertEquals("30", model.getValue("oprno4", 2));
        assertEquals("1", model.getValue("oprparent", 3));
        host.selectRows("oprentryentity1", "0");
        // Row 0 comes from the route and is refused, while the new row 2 is deleted from both the
        // full entry and the list.
        host.op("deleteentry_opr");
        assertEquals("tip: 来源于”工艺路线“的”序列关系“不允许删除。", host.last("tip"));
        host.selectRows("oprentryentity1", "2");
        host.op("deleteentry_opr");
        assertEquals(3, model.getEntryRowCount("oprentryentity"));
        assertEquals(2, model.getEntryRowCount("oprentryentity1"));
        ((AbstractGrid) host.view().getControl("proentryentity")).selectRows(new int[0]);
        host.op("insertentry_opr");
        assertEquals("tip: 请选中一行“工序序列”分录。", host.last("tip"));
    }

    @Test
    void j20PushedOrStartedOperationsAreNotDeletedAndSimplePlansCountTheLinkedPlan() {
        open("sfc_manftech", 500L);
        // List row 1 is operation 512, the source of a botp_link row, so it cannot be deleted.
        host.selectRows("oprentryentity1", "1");
        host.op("deleteentry_opr");
        assertEquals("tip: “工序”分录存在对应下游单据不允许删除。", host.last("tip"));
        open("sfc_mromanuftech", 600L);
        // List row 1 is operation 612 in group 66, whose grostatus B blocks deletion.
        host.selectRows("oprentryentity1", "1");
        host.op("deleteentry_opr");
        assertEquals("tip: 工序组[修理组]已开工，不允许删除其下的工序。", host.last("tip"));
        open("sfc_xmanftech", 700L);
        // Plan 700 has only operation 10, yet numbering gives 30. Its operation points through
        // oprmanftechid to plan 500, whose operations are 10 and 20.
        host.op("newentry_opr");
        assertEquals("30", model.getValue("oprno4", 1));
    }

    @Test
    void j21ReferenceAndOutputPickersFillTheSequence() {
        newPlan();
        host.row("proentryentity", 0);
        // The output picker needs a reference sequence first, and sequence 1 has none.
        host.click("processoutput");
        assertEquals("tip: 请先填写“参照序列”。", host.last("tip"));
        host.row("proentryentity", 1);
        host.click("processreference");
        // The reference picker opens a selection form. child() switches to that form, and
        // returnData sends back the chosen number and row.
        assertEquals("mpdm_dataselect_opr", host.lastShown().getFormId());
        host.child();
        Map<String, Object> back = new HashMap<>();
        back.put("number", "1");
        back.put("row", 1);
        host.returnData(back);
        host.click("processoutput");
        // The two offered entries are the operations of the referenced sequence 1.
        List<?> offered = host.lastShown().getCustomParam("list");
        assertEquals(2, offered.size());
        host.child();
        back.put("number", "20");
        back.put("operationdesc", "焊接");
        back.put("planturnouttime", "2024-03-06");
        host.returnData(back);
        assertEquals("20", model.getValue("processoutput", 1));
        assertEquals("焊接", model.getValue("processoutputdesc", 1));
        // Clearing the output also clears its description and planned out time.
        host.set("processoutput", "", 1);
        assertEquals("", model.getValue("processoutputdesc", 1));
        assertNull(model.getValue("processplanouttime", 1));
    }

    @Test
    void j22PushedOperationsAreLockedInTheList() {
        open("sfc_manftech", 500L);
        assertTrue(host.view().isEnabled("oprno4", 0));
        // Operation 512 has a downstream link, so its list number and org are locked, while row 0
        // stays editable.
        assertFalse(host.view().isEnabled("oprno4", 1));
        assertFalse(host.view().isEnabled("oprorg4", 1));
    }

    @Test
    void j23SaveChecksNumbersAndSubmitAsksAboutOffCalendarDates() {
        open("sfc_manftech", 500L);
        // model.setValue skips the list checks, so the rejection of the duplicate and the
        // non-digit number comes from save's own validation.
        model.setValue("oprno", "10", 1);
        host.op("save");
        assertEquals("tip: ”工序序列“存在重复的”工序号“。", host.last("tip"));
        model.setValue("oprno", "x", 1);
        host.op("save");
        assertEquals("tip: ”工序号“不为正整数。", host.last("tip"));
        model.setValue("oprno", "20", 1);
        // Operation row 1 finishes on a calendar 98 date whose entry has datetype 2, so submit
        // asks first. The bill stays at status A until Yes is answered.
        host.op("submit");
        assertEquals("confirm: 第[1]行工序的计划完工时间不在工作日\n是否继续提交？", host.last("confirm"));
        assertEquals("A", host.store().load("sfc_manftech", 500L).getString("billstatus"));
        host.answer(MessageBoxResult.No);
        assertEquals("A", host.store().load("sfc_manftech", 500L).getString("billstatus"));
        host.op("submit");
        host.answer(MessageBoxResult.Yes);
        assertEquals("B", host.store().load("sfc_manftech", 500L).getString("billstatus"));
    }

    @Test
    void j24OperationsGetTheOrderContextAndTheSelectedOperations() {
        newPlan();
        host.selectRows("oprentryentity1", "0", "1");
        // The variables carry the order and stock bill types plus the pks of the selected
        // operations as a bracketed list.
        Map<String, String> options = host.op("processdispatch").getVariables();
        assertEquals("pom_mftorder", options.get("orderBillType"));
        assertEquals("pom_mftstock", options.get("stockBillType"));
        assertEquals("[" + model.getEntryRowEntity("oprentryentity", 0).getPkValue() + ","
                + model.getEntryRowEntity("oprentryentity", 1).getPkValue() + "]", options.get("operateOption"));
        open("sfc_mromanuftech", 600L);
        // A maintenance plan reports pom_mroorder instead.
        assertEquals("pom_mroorder", host.op("processdispatch").getVariables().get("orderBillType"));
    }

    @Test
    void j25SelectOrderOpensTheSourceOrder() {
        newPlan();
        host.op("selectorder");
        assertEquals(100L, ((BaseShowParameter) host.lastShown()).getPkId());
        open("sfc_xmanftech", 700L);
        // Plan 700 has no order line in its header, so the operation is cancelled with a message.
        host.op("selectorder");
        assertEquals("message: 没有来源生产工单。", host.last("message"));
        assertEquals("op selectorder: cancelled", host.last("op"));
    }

    @Test
    void j26ClosingDoesNotAskAboutUnsavedChanges() {
        newPlan();
        // No unsaved-change confirmation appears, even though setting the order line changed the
        // new plan.
        host.close();
        assertEquals("closed: sfc_manftech", host.last("closed"));
    }
}
