/*
 * Exercises the component-substitution actions of a production stock list through the test host:
 * opening the plan picker, returning a chosen plan, showing a row's substitution and deleting it.
 * Each test starts from list 1000 loaded from DATA, where plan 301 replaces material 31 by 34 and
 * plan 302 replaces 34 by 31. The pick helper runs the whole picker round trip: it selects row 0,
 * runs replacesetbtn, switches to the child list and returns a plan id. Most tests therefore begin
 * with row 0 already substituted.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

class ReplaceStockEditTest {
    /**
     * Row 1001 has quantity 3 and demand date 2024-03-04, inside plan 301's substitute window of
     * 2024-01-01 to 2024-12-31. Row 1002's demand date 2025-01-01 lies after plan 302's window.
     * List 1500 already holds main row 1501 and substitute 1502 with an issued quantity of 2, and
     * order entry 901 starts with business status A.
     */
    private static final String DATA = "{'bos_org':[{'id':1}],'bd_measureunits':[{'id':11,'precision':2}],"
            + "'bd_material':[{'id':21,'baseunit':11},{'id':24,'baseunit':11}],"
            + "'bd_materialmftinfo':[{'id':31,'masterid':21},{'id':34,'masterid':24,'createorg':1,'status':'C',"
            + "'enable':'1','issuemode':'A','isbackflush':'A','warehouse':42}],'bd_warehouse':[{'id':42}],"
            + "'pom_mftorderentry':[{'id':901,'qty':10,'bizstatus':'A'}],"
            + "'mpdm_replaceplan':[{'id':301,'createorg':1,'status':'C','enable':'1','mainmaterentry':[{'id':1,"
            + "'material':31,'mole':2,'deno':1,'priority':1,'isreplace':true}],'repmaterentry':[{'id':2,'repmaterial':34,"
            + "'repmole':1,'repdeno':1,'repunit':11,'reppriority':1,'repeffectdate':'2024-01-01',"
            + "'repinvaliddate':'2024-12-31'}]},{'id':302,'createorg':1,'status':'C','enable':'1','mainmaterentry':[{'id':3,"
            + "'material':34,'mole':1,'deno':1,'isreplace':true}],'repmaterentry':[{'id':4,'repmaterial':31,"
            + "'repmole':1,'repdeno':1,'repeffectdate':'2024-01-01','repinvaliddate':'2024-12-31'}]}],"
            + "'pom_mftstock':[{'id':1000,'billstatus':'A','org':1,'orderentryid':901,'stockentry':["
            + "{'id':1001,'materialid':31,'materialunitid':11,'qtynumerator':3,'demanddate':'2024-03-04'},"
            + "{'id':1002,'materialid':34,'materialunitid':11,'qtynumerator':1,'demanddate':'2025-01-01'}]},"
            + "{'id':1500,'billstatus':'A','org':1,'orderentryid':901,'stockentry':[{'id':1501,'materialid':31,"
            + "'replaceplan':301,'ismainreplace':true},{'id':1502,'pid':1501,'materialid':34,'replaceplan':301,"
            + "'actissueqty':2}]}]}";
    private Host host;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void openList() {
        host = Host.start();
        host.dataJson(DATA);
        view = host.open("pom_mftstock", 1000L);
        // Tests that open another list must reassign this field, because v reads through it.
        model = view.getModel();
    }

    /**
     * A negative row reads a header field, as the row-click test does for replaceplanfield. Values
     * go through Values.pkOf, so reference fields compare with ids such as 301L, while
     * qtynumerator and useratio still cast to BigDecimal.
     */
    private Object v(String field, int row) {
        return Values.pkOf(row < 0 ? model.getValue(field) : model.getValue(field, row));
    }

    private void pick(Object planId) {
        host.selectRows("stockentry", "0");
        host.op("replacesetbtn");
        // Makes the plan list opened by replacesetbtn current before the plan id is returned from
        // it; every picker round trip here keeps this order.
        host.child();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(planId));
        host.returnData(rows);
    }

    @Test
    void thePlanListHoldsOnlyPlansMatchingTheSelectedRows() {
        host.selectRows("stockentry", "0");
        host.op("replacesetbtn");
        ListShowParameter shown = (ListShowParameter) host.lastShown();
        assertEquals("mpdm_replaceplan", shown.getBillFormId());
        // Row 0 holds material 31, so only plan 301, whose main entry is material 31, passes the
        // filter.
        assertEquals("[id in [301]]", shown.getListFilterParameter().getQFilters().toString());
        host.selectRows("stockentry", "0", "1");
        host.op("replacesetbtn");
        // Adding row 1 (material 34) empties the filter, because plan 301 covers only 31 and plan
        // 302 only 34: a plan must suit every selected row.
        assertEquals("[id in []]", ((ListShowParameter) host.lastShown()).getListFilterParameter().getQFilters().toString());
        // With order entry 901 reloaded at status B, replacesetbtn gives a tip instead of listing
        // plans.
        host.dataJson("{'pom_mftorderentry':[{'id':901,'bizstatus':'B'}]}");
        host.open("pom_mftstock", 1000L);
        host.selectRows("stockentry", "0");
        host.op("replacesetbtn");
        assertEquals("tip: 生产工单业务状态不等于正常。", host.last("tip"));
    }

    @Test
    void aChosenPlanInsertsItsSubstitutesUnderTheRow() {
        pick(301L);
        // Plan 301 has one substitute, so exactly one row is inserted below row 0, and row 1002
        // moves from index 1 to index 2.
        assertEquals(3, model.getEntryRowCount("stockentry"));
        assertEquals(301L, v("replaceplan", 0));
        assertEquals(true, v("ismainreplace", 0));
        assertEquals(1001L, v("pid", 1));
        assertEquals(1001L, v("parentid", 1));
        assertEquals(34L, v("materialid", 1));
        // 1.5 is row 0's quantity 3 divided by the main ratio 2/1 and multiplied by the substitute
        // ratio 1/1.
        assertEquals(0, new BigDecimal("1.5").compareTo((BigDecimal) v("qtynumerator", 1)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v("useratio", 1)));
        // The issue mode A and warehouse 42 come from the manufacturing info 34 of the substitute
        // material, not from row 0.
        assertEquals("A|42", v("issuemode", 1) + "|" + v("warehouseid", 1));
        assertEquals(1002L, model.getEntryRowEntity("stockentry", 2).getPkValue());
        // The grid selection stays on the main row after the insertion.
        assertEquals("[0]", java.util.Arrays.toString(((kd.bos.form.control.EntryGrid) view.getControl("stockentry")).getSelectRows()));
    }

    @Test
    void onAnOutsourcingListTheSubstituteKeepsTheRowsBomParent() {
        // Row 1102 comes first in this outsourcing list, so pick works on it. Its parent fields,
        // pstockentryid 1101 and parentmaterial 34, are expected to be copied onto the inserted
        // substitute.
        host.dataJson("{'om_mftstock':[{'id':1100,'billstatus':'A','org':1,'orderentryid':901,'stockentry':[{'id':1102,"
                + "'materialid':31,'materialunitid':11,'qtynumerator':3,'demanddate':'2024-03-04','pstockentryid':1101,"
                + "'parentmaterial':34},{'id':1101,'materialid':34}]}]}");
        model = host.open("om_mftstock", 1100L).getModel();
        pick(301L);
        assertEquals("34|1101", v("parentmaterial", 1) + "|" + v("pstockentryid", 1));
    }

    @Test
    void aPlanWithoutSubstitutesInEffectIsRefused() {
        // Row 1 has material 34 and demand date 2025-01-01, after plan 302's substitute stops on
        // 2024-12-31, so no substitute is in effect and the row keeps no plan.
        host.selectRows("stockentry", "1");
        host.op("replacesetbtn");
        host.child();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(302L));
        host.returnData(rows);
        assertEquals("tip: 所选组件替代方案不存在有效的替代物料。", host.last("tip"));
        assertNull(v("replaceplan", 1));
    }

    @Test
    void rowClickShowsTheSubstitutionOfTheRow() {
        pick(301L);
        host.row("stockentry", 0);
        // The priority 1 shown comes from plan 301's main entry for material 31.
        assertEquals(301L, v("replaceplanfield", -1));
        assertEquals(1, v("priorityfield", -1));
        assertEquals(true, v("ismainreplacefield", -1));
        assertTrue(view.isEnabled("replaceplanfield"));
        host.row("stockentry", 2);
        // Row 2 (entry 1002) carries no plan, so the header substitution fields are cleared.
        assertNull(v("replaceplanfield", -1));
    }

    @Test
    void plainDeleteIsRefusedOnSubstitutionRows() {
        pick(301L);
        host.selectRows("stockentry", "1");
        host.op("deleteentry");
        // Index 1 is reported as row 2 because tips count rows from 1.
        assertEquals("tip: 第[2]行分录存在组件替代方案。", host.last("tip"));
        assertEquals(3, model.getEntryRowCount("stockentry"));
    }

    @Test
    void substitutionDeleteRemovesSubstitutesAndResetsTheMainRow() {
        pick(301L);
        // Row 2 is the untouched entry 1002, which has no substitution to delete.
        host.selectRows("stockentry", "2");
        host.op("replacedelbtn");
        assertEquals("tip: 第[3]行分录不存在组件替代方案。", host.last("tip"));
        host.selectRows("stockentry", "1");
        // Selecting only the substitute row is enough to remove the whole substitution of its main
        // row.
        host.op("replacedelbtn");
        assertEquals("tip: 替代删除成功，请手工执行生产工单的【计算已领套数】", host.last("tip"));
        assertEquals(2, model.getEntryRowCount("stockentry"));
        assertNull(v("replaceplan", 0));
        assertFalse((Boolean) v("ismainreplace", 0));
        // The main row's use ratio goes back to 100 once its substitutes are gone.
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) v("useratio", 0)));
        // In list 1500, row 1 is substitute 1502 with an issued quantity of 2, so its deletion is
        // refused.
        host.open("pom_mftstock", 1500L);
        host.selectRows("stockentry", "1");
        host.op("replacedelbtn");
        assertEquals("tip: 第[2]行分录已经发生领料或调拨业务。", host.last("tip"));
    }
}
