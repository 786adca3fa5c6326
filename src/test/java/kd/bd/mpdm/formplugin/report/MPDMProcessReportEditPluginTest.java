/*
 * Exercises the process report bill's edit behaviour through the test host. It covers how the
 * booking date follows the stock close dates, how the selected summary row is mirrored into header
 * fields, and how staff quantities and proportions are limited and checked on submit. It also
 * covers reversal, backflush and close. loadData gives org 1 the close dates 2024-02-29 and
 * 2024-03-15. Bill 100 gets summary rows 101 (quantity 10, staff rows 4 and 5, material 11 with
 * auxiliary properties) and 102 (quantity 6, one staff row of 6, material 12). Several tests
 * reload part of the data with dataJson and reopen the bill so later steps see it.
 */
package kd.bd.mpdm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class MPDMProcessReportEditPluginTest {
    private static final String BILL = "sfc_processreportbill";
    private Host host;

    @BeforeEach
    void loadData() {
        host = Host.start();
        host.dataJson("{\"bos_org\":[{\"id\":1,\"number\":\"O1\"}],"
                + "\"sbs_invclosedate\":[{\"id\":5,\"org\":1,\"closedate\":\"2024-02-29\"},"
                + "{\"id\":6,\"org\":1,\"closedate\":\"2024-03-15\"}],"
                + "\"bd_material\":[{\"id\":11,\"masterid\":11,\"isuseauxpty\":true},{\"id\":12,\"masterid\":12}],"
                + "\"sfc_processreportbill\":[{\"id\":100,\"billno\":\"R100\",\"billstatus\":\"A\",\"org\":1,"
                + "\"reportdate\":\"2024-03-20\",\"bookdate\":\"2024-03-20\",\"staffreport\":\"qty\",\"sumentry\":["
                + "{\"id\":101,\"seq\":1,\"completqty\":10,\"manufacturenun\":\"MO-1\",\"remarks\":\"first\",\"material\":11,"
                + "\"auxproperty\":\"red\",\"childreportentity\":[{\"id\":1011,\"qtyfield\":4},{\"id\":1012,\"qtyfield\":5}]},"
                + "{\"id\":102,\"seq\":2,\"completqty\":6,\"manufacturenun\":\"MO-2\",\"remarks\":\"second\",\"material\":12,"
                + "\"childreportentity\":[{\"id\":1021,\"qtyfield\":6}]}]}]}");
    }

    /**
     * Formats by day only, so a stored time of day never affects an assertion; a null date gives
     * null, so empty date fields can be asserted too.
     */
    private static String day(Object date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    /**
     * Fetches the model of the host's current view on each call rather than caching it, so it
     * follows whichever form open, child or close has put in front.
     */
    private IDataModel model() {
        return host.view().getModel();
    }

    private FormView openBill() {
        return host.open(BILL, 100L);
    }

    @Test
    void newBillBooksOnTheFirstOpenDayAndDateEditsRecalculateWithoutRows() {
        host.open(BILL);
        // A new bill is booked on the current day, which lies after the latest close date
        // 2024-03-15.
        assertEquals(day(new Date()), day(model().getValue("bookdate")));
        host.set("reportdate", "2024-03-10");
        // 2024-03-10 falls before the latest close date 2024-03-15, so the booking date moves to
        // the next day, 2024-03-16; the new bill has no summary rows for this to depend on.
        assertEquals("2024-03-16", day(model().getValue("bookdate")));
        host.set("reportdate", "2024-04-02");
        // 2024-04-02 is after every close date and is booked as entered.
        assertEquals("2024-04-02", day(model().getValue("bookdate")));
    }

    @Test
    void adjustBillBooksFromItsAdjustDate() {
        host.dataJson("{\"sbs_invclosedate\":[{\"id\":7,\"org\":1,\"closedate\":\"2999-12-30\"}]}");
        host.open("sfc_reportresource_adjust");
        // The adjust form also books on the day after the latest close date: 2999-12-30 gives
        // 2999-12-31.
        assertEquals("2999-12-31", day(model().getValue("bookdate")));
    }

    @Test
    void loadSelectsTheFirstRowShowsItAndLocksTheBookDateByTheParameter() {
        FormView view = openBill();
        EntryGrid grid = view.getControl("sumentry");
        assertEquals(0, grid.getSelectRows()[0]);
        // The header fields mirror summary row 101, the row selected on load.
        assertEquals("MO-1", model().getValue("entrymanufacturenun1"));
        assertEquals("first", model().getValue("entryremark"));
        assertEquals(11L, ((DynamicObject) model().getValue("productid")).getPkValue());
        // Material 11 has isuseauxpty set, so the auxiliary property field is editable.
        assertTrue(view.isEnabled("entryauxproperty"));
        // The bill's staffreport is qty, so the staff quantity column is required.
        assertEquals(true, ((EntryGrid) view.getControl("childreportentity")).getState().get("qtyfield.mustInput"));
        assertTrue(view.isEnabled("bookdate"));

        // With parameter INV0004 set, a reopened bill has its booking date locked.
        host.dataJson("{\"sbs_scmcapplevelparam\":[{\"id\":1,\"INV0004\":true}]}");
        assertFalse(openBill().isEnabled("bookdate"));
    }

    @Test
    void nextAndPreviousEntryShowThatRow() {
        FormView view = openBill();
        // Navigation fills entrymanufacturenun, while loading was checked on entrymanufacturenun1.
        host.op("nextentry");
        assertEquals("MO-2", model().getValue("entrymanufacturenun"));
        assertEquals("second", model().getValue("entryremark"));
        // Material 12 has no isuseauxpty flag, so the auxiliary property field is locked on row
        // 102.
        assertFalse(view.isEnabled("entryauxproperty"));
        host.op("previousentry");
        assertEquals("MO-1", model().getValue("entrymanufacturenun"));
        assertTrue(view.isEnabled("entryauxproperty"));
    }

    @Test
    void staffReportModeSwitchesTheRequiredChildField() {
        FormView view = openBill();
        EntryGrid child = view.getControl("childreportentity");
        // Switching to cooportion makes proportion required and releases qtyfield; switching back
        // reverses both flags.
        host.set("staffreport", "cooportion");
        assertEquals(true, child.getState().get("proportion.mustInput"));
        assertEquals(false, child.getState().get("qtyfield.mustInput"));
        host.set("staffreport", "qty");
        assertEquals(true, child.getState().get("qtyfield.mustInput"));
        assertEquals(false, child.getState().get("proportion.mustInput"));
    }

    @Test
    void staffQuantitiesMayNotPassTheReportedQuantityAndEachRefusalIsChecked() {
        openBill();
        // Row 101's staff quantities are 4 and 5 against a reported 10, and 7 + 5 = 12 exceeds
        // that, so the edit is refused and row 0 goes back to 4.
        host.set("qtyfield", "7", 0);
        assertEquals("tip: 汇报人员列表的数量合计不允许大于汇报数量", host.last("tip"));
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) model().getValue("qtyfield", 0)));
        // Clearing the log ensures the next tip can only come from the second edit.
        host.log().clear();
        // the refusal's own revert must not leave the guard set for the next edit
        host.set("qtyfield", "8", 0);
        assertEquals("tip: 汇报人员列表的数量合计不允许大于汇报数量", host.last("tip"));
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) model().getValue("qtyfield", 0)));
        // 5 + 5 = 10 equals the reported quantity and is kept, so the limit includes equality.
        host.set("qtyfield", "5", 0);
        assertEquals(0, BigDecimal.TEN.compareTo(((BigDecimal) model().getValue("qtyfield", 0)).add(
                (BigDecimal) model().getValue("qtyfield", 1))));
    }

    @Test
    void proportionsOfARowMayReachButNotPassAHundred() {
        openBill();
        host.set("proportion", "60", 0);
        // 60 + 50 = 110 passes 100, so row 1's proportion is reverted to 0.
        host.set("proportion", "50", 1);
        assertEquals("tip: 汇报人员列表的比例合计不允许大于100", host.last("tip"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model().getValue("proportion", 1)));
        // 60 + 40 = 100 is accepted.
        host.set("proportion", "40", 1);
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) model().getValue("proportion", 1)));
    }

    @Test
    void submitNeedsTheValueOfTheModeOnEveryStaffRow() {
        openBill();
        // A zero quantity counts as empty, so submit is refused and cancelled.
        host.set("qtyfield", "0", 1);
        host.op("submit");
        assertEquals("tip: 汇报人员列表的数量字段不允许为空", host.last("tip"));
        assertEquals("op submit: cancelled", host.last("op"));
        // In proportion mode only proportions are checked, and the zero quantity left on staff row
        // 1 no longer blocks submit.
        host.set("staffreport", "cooportion");
        host.op("submit");
        assertEquals("tip: 汇报人员列表的比例字段不允许为空", host.last("tip"));
        host.set("proportion", "60", 0);
        host.set("proportion", "40", 1);
        // Row 102's single staff row needs a proportion too; selecting summary row 1 brings its
        // staff rows into the child grid.
        host.row("sumentry", 1);
        host.set("proportion", "100", 0);
        host.op("submit");
        assertEquals("B", host.store().load(BILL, 100L).getString("billstatus"));
    }

    @Test
    void chargeAgainstNeedsOneRowAndItsDatesAreChecked() {
        openBill();
        // Selecting no indices clears the selection.
        host.selectRows("sumentry");
        host.op("chargeagainst");
        assertEquals("message: 请选择要冲销的数据", host.last("message"));
        host.selectRows("sumentry", "0", "1");
        host.op("chargeagainst");
        assertEquals("message: 此操作应用只支持单条分录", host.last("message"));
        // With two rows selected, the reversal form is not opened.
        assertNull(host.lastShown());
        host.selectRows("sumentry", "1");
        // The operation variable carries the selected row's id as text, and the form gets its
        // 1-based sequence 2.
        assertEquals("102", host.op("chargeagainst").getVariableValue("entryid"));
        FormShowParameter shown = host.lastShown();
        assertEquals("mpdm_changeagainst", shown.getFormId());
        assertEquals(2, (int) shown.getCustomParam("entrySeq"));
        // Each pair holds the returned dates and the start of the expected message. The cases are:
        // no reversal date; no booking date; booking date 2024-03-19 before the report date;
        // booking date 2024-03-20 before the source booking date 2024-03-21; booking date
        // 2024-03-24 before reversal date 2024-03-25. The fourth case gets past the report-date
        // check although 08:00 precedes 10:00, so that check compares days only.
        String[][] refused = {{"\"cabookdate\":\"2024-03-26\"", "冲销日期不能为空"},
            {"\"cadate\":\"2024-03-25\"", "记账日期不能为空"},
            {"\"cadate\":\"2024-03-18\",\"cabookdate\":\"2024-03-19\"", "记账日期不能在源单日期之前"},
            {"\"cadate\":\"2024-03-18\",\"cabookdate\":\"2024-03-20 08:00:00\"", "当前记账日期[2024-03-20]小于源单记账日期"},
            {"\"cadate\":\"2024-03-25\",\"cabookdate\":\"2024-03-24\"", "当前记账日期[2024-03-24]小于冲销日期[2024-03-25]"}};
        // Bill 100 is reloaded with report date 2024-03-20 10:00 and booking date 2024-03-21, so
        // each date rule in refused can be reached.
        host.dataJson("{\"sfc_processreportbill\":[{\"id\":100,\"billno\":\"R100\",\"org\":1,"
                + "\"reportdate\":\"2024-03-20 10:00:00\",\"bookdate\":\"2024-03-21\",\"sumentry\":[{\"id\":101}]}]}");
        openBill();
        for (String[] r : refused) {
            // Each case repeats the full round trip, because a refused return throws out of
            // returnData.
            host.op("chargeagainst");
            host.child();
            KDBizException e = assertThrows(KDBizException.class,
                    () -> host.returnData(JSON.parse("{\"entrySeq\":\"1\"," + r[0] + "}")));
            // Only the start is matched, since the messages may carry more text; the message is
            // passed on to explain a failure.
            assertTrue(e.getMessage().startsWith(r[1]), e.getMessage());
        }
    }

    @Test
    void chargeAgainstAddsTheReversingRowOnceAndRefreshes() {
        openBill();
        host.selectRows("sumentry", "1");
        host.op("chargeagainst");
        host.child();
        host.returnData(JSON.parse("{\"entrySeq\":\"2\",\"careason\":\"wrong count\",\"cadate\":\"2024-03-25\","
                + "\"cabookdate\":\"2024-03-26\"}"));
        assertEquals("success: 冲销完成", host.last("success"));
        DynamicObjectCollection rows = model().getEntryEntity("sumentry");
        assertEquals(3, rows.size());
        // The reversed row 102 is flagged isca, and the reversing row is appended at the end. It
        // links back through caentryid and negates quantities: 6 becomes -6 on the row and on its
        // staff row.
        assertTrue(rows.get(1).getBoolean("isca"));
        DynamicObject red = rows.get(2);
        assertEquals(102L, red.getLong("caentryid"));
        assertEquals(0, new BigDecimal("-6").compareTo(red.getBigDecimal("completqty")));
        assertEquals(0, new BigDecimal("-6").compareTo(
                red.getDynamicObjectCollection("childreportentity").get(0).getBigDecimal("qtyfield")));
        assertEquals("wrong count", red.getString("careason"));
        assertEquals("2024-03-26", day(red.getDate("cabookdate")));

        host.selectRows("sumentry", "1");
        host.op("chargeagainst");
        host.child();
        // Row 102, now flagged isca, cannot be reversed a second time.
        KDBizException e = assertThrows(KDBizException.class, () -> host.returnData(JSON.parse(
                "{\"entrySeq\":\"2\",\"cadate\":\"2024-03-25\",\"cabookdate\":\"2024-03-26\"}")));
        assertEquals("第2行分录已冲销或为冲销分录，不能再次冲销。", e.getMessage());
    }

    @Test
    void backflushOutOpensTheIssueBillOfThisReportOnlyOnReportBills() {
        openBill();
        host.op("backflushout");
        BillShowParameter shown = (BillShowParameter) host.lastShown();
        assertEquals("im_backflushoutbill", shown.getFormId());
        // srcbillnos carries the bill number R100 as a one-element array, and orgid carries the
        // org id.
        assertEquals("[\"R100\"]", JSON.toJSONString(shown.getCustomParam("srcbillnos")));
        assertEquals(1L, (long) shown.getCustomParam("orgid"));

        host.open("sfc_reportresource_adjust");
        host.op("backflushout");
        // The adjust form opens nothing, so the last shown parameter is still the earlier issue
        // bill.
        assertSame(shown, host.lastShown());
    }

    @Test
    void undoBackflushNeedsSelectedRowsAndHandsOnTheirIds() {
        openBill();
        host.selectRows("sumentry");
        host.op("unbackflush");
        // With no selected rows the operation gives a tip and is cancelled.
        assertEquals("tip: 请选择要执行的数据。", host.last("tip"));
        assertEquals("op unbackflush: cancelled", host.last("op"));
        host.selectRows("sumentry", "0", "1");
        // The ids of the selected rows 101 and 102 are handed on in selection order as a JSON
        // array.
        assertEquals("[101,102]", host.op("unbackflush").getVariableValue("unBackFlushEntryPks"));
    }

    @Test
    void closingAsksAboutUnsavedChangesOnlyWhileTheBillIsSaved() {
        openBill();
        host.set("entryremark", "edited");
        host.close();
        // Bill 100 with status A reports the edit as unsaved when closed.
        assertEquals("closed: sfc_processreportbill (unsaved changes)", host.last("closed"));
        // The same bill reloaded with status C and no rows closes after the same edit without that
        // mark.
        host.dataJson("{\"sfc_processreportbill\":[{\"id\":100,\"billstatus\":\"C\",\"org\":1,\"sumentry\":[]}]}");
        openBill();
        host.set("entryremark", "edited");
        host.close();
        assertEquals("closed: sfc_processreportbill", host.last("closed"));
    }
}
