/*
 * Drives the production order list pom_mftorder through Host. Each test gets a fresh host loaded
 * with MftOrderTestData.ORDERS, opens the list, selects rows and fires an operation with host.op.
 * It then checks what the host recorded: the last tip, confirm, error or op message, the last form
 * shown, the stored records, or the variables on the list's last operation option. A selection
 * string is either a bill id or "bill/entry", and extra records are layered on with dataJson
 * before the step that needs them.
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class MftOrderListTplTest {
    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        host.dataJson(MftOrderTestData.ORDERS);
    }

    /**
     * Opens a new list view and selects the given rows on the list control. With no arguments
     * nothing is selected. A bare bill id such as "1001" stands for the whole bill, which the
     * beginwork test shows expanding to its entry 1101.
     */
    private ListView list(String... rows) {
        ListView view = host.list("pom_mftorder");
        host.selectRows("list", rows);
        return view;
    }

    /**
     * Reads a named variable from the option of the operation this view ran last, so it only makes
     * sense after host.op on that same view.
     */
    private String var(ListView view, String name) {
        OperateOption option = view.lastOperation().getOption();
        return option.getVariableValue(name);
    }

    @Test
    void embeddedListHidesItsBarsAndATracedListDropsTheCommonFilters() {
        Map<String, Object> params = new HashMap<>();
        params.put("isshowtoolbarap", "no");
        params.put("istmctracebillop", "yes");
        ListView view = host.list("pom_mftorder", params);
        // The no-toolbar flag hides both bars, and the trace flag leaves the filter container with
        // no common filter columns. A list opened without parameters keeps the toolbar and the
        // three columns billno, org and billstatus.
        assertFalse(view.isVisible("filtercontainerap") || view.isVisible("toolbarap"));
        assertEquals("{commonFilterColumns=[]}", view.getControl("filtercontainerap").getState().toString());
        view = host.list("pom_mftorder");
        assertTrue(view.isVisible("toolbarap"));
        assertEquals("{commonFilterColumns=[billno, org, billstatus]}",
                view.getControl("filtercontainerap").getState().toString());
    }

    @Test
    void bookDateButtonFollowsTheParameter() {
        assertTrue(list().isVisible("modbookdate"));
        // Setting the pom parameter bookdateequalbizdate to true hides the button, and firing the
        // operation anyway only yields the tip.
        host.dataJson("{bos_sysparameter:[{id:9,appid:'pom',paramkey:'bookdateequalbizdate',paramvalue:'true'}]}");
        ListView view = list("1001/1101");
        assertFalse(view.isVisible("modbookdate"));
        host.op("modbookdate");
        assertEquals("tip: 记账日期等于业务日期参数为启用状态，修改记账日期按钮禁用。", host.last("tip"));
    }

    @Test
    void submitAsksAboutRestDaysOnDraftsAndYesSubmits() {
        // MO-3 is a draft whose only entry has no plan dates, and the confirm does not name it.
        // MO-1's planned begin sits on calendar entry 902, whose datetype differs from the other
        // entries. MO-2's dates fall on entries of type '1', so only MO-1 row 1 is listed.
        host.dataJson("{pom_mftorder:[{id:1003,billno:'MO-3',billstatus:'A',org:1,treeentryentity:[{id:1103,seq:1}]}]}");
        list("1001/1101", "1002/1102", "1003");
        host.op("submit");
        assertEquals("confirm: 以下单据分录的计划开工/完工日期不在工作日内,是否继续提交？[MO-1:第[1]行]", host.last("confirm"));
        // Until the box is answered the submit counts as cancelled. Answering Yes submits, moving
        // MO-1 from status A to B.
        assertEquals("op submit: cancelled", host.last("op"));
        host.answer(MessageBoxResult.Yes);
        assertEquals("B", host.store().load("pom_mftorder", 1001L).getString("billstatus"));
    }

    @Test
    void auditRunsInBatchesOfAThousand() {
        ListView view = list("1001");
        host.op("audit");
        // The batch size variable is 1000 even when only one bill is selected.
        assertEquals("1000", var(view, "batchop_batchsize"));
    }

    @Test
    void copyOfOneBillWithADisabledBomIsRefused() {
        // MO-2 alone uses BOM2, whose enable flag is '0', so copying it is refused. Selected
        // together with MO-1, the copy succeeds.
        list("1002");
        host.op("copy");
        assertEquals("error: BOM BOM2 已禁用，不允许复制", host.last("error"));
        list("1001", "1002");
        host.op("copy");
        assertEquals("op copy: success", host.last("op"));
    }

    @Test
    void splitOpensTheSplitFormWithTheSelectedEntries() {
        list("1001/1101");
        host.op("ordersplit");
        // These three custom params are the selected entry ids, the flag and main org 1. They are
        // the same ones the split workbench test opens pom_ordersplit with.
        assertEquals("pom_ordersplit params {\"isFromMftOrderBill\":\"true\",\"billSelectRowList\":\"[1101]\","
                + "\"mainOrgId\":1}", host.lastShown().describe());
    }

    @Test
    void mergeNeedsTwoBillsAndPushesTheirEntriesIntoOneMergeBill() {
        list("1001/1101");
        host.op("ordermerge");
        assertEquals("tip: 请选择两张或两张以上生产工单数据进行工单合并。", host.last("tip"));
        list("1001/1101", "1002/1102");
        host.op("ordermerge");
        assertEquals("pom_ordermerge", host.lastShown().describe());
        // host.child switches to the merge form. Its source grid gets one row per selected entry,
        // and two botp_link records are stored, matching the two source entries.
        host.child();
        assertEquals(2, host.view().getModel().getEntryRowCount("srcentry"));
        assertEquals(2, host.store().find("botp_link").size());
    }

    @Test
    void businessOperationsCarryAllEntriesOfAWholeBillAndRefreshTheList() {
        ListView view = list("1001", "1002/1102");
        host.op("beginwork");
        // Each entry is written as billno,entryid followed by @@@. The whole bill 1001 contributes
        // its only entry 1101, and 1002 only the chosen 1102.
        assertEquals("MO-1,1101@@@MO-2,1102@@@", var(view, "operateOption"));
        assertEquals("1", var(view, "ishandbeginwork"));
        // The last log line shows the list refreshed after the operation.
        assertEquals("list refreshed: pom_mftorder", host.log().get(host.log().size() - 1));
    }

    @Test
    void downstreamComponentListsAndProcessPlansOpenAsBillOrList() {
        // One stock record and two process plans hang off entry 1101, and none off entry 1102.
        host.dataJson("{pom_mftstock:[{id:1201,orderentryid:1101}],sfc_manftech:[{id:1301,mftentryseq:1101},"
                + "{id:1302,mftentryseq:1101}]}");
        list("1001/1101");
        host.op("viewstock");
        // A single stock record opens as that bill by its pk, with an org filter of org 1. The two
        // process plans open as a bos_list of sfc_manftech filtered to both ids, carrying the
        // trace flag that empties the common filters.
        assertEquals("pom_mftstock params {\"useorgIdFilter\":[1]} pk 1201", host.lastShown().describe());
        host.op("viewtechnics");
        assertEquals("bos_list params {\"istmctracebillop\":\"yes\"} of sfc_manftech filters [id in [1301, 1302]]",
                host.lastShown().describe());
        list("1002/1102");
        host.op("viewtechnics");
        assertEquals("tip: 没有下游工序计划", host.last("tip"));
    }

    @Test
    void splitLogOpensOnlyForLoggedEntries() {
        list("1001/1101");
        host.op("ordersplitlog");
        assertEquals("tip: 选中行无拆分日志。", host.last("tip"));
        // The earlier selection is still in force, so the same operation now finds the log and
        // opens its list filtered by the entry id.
        host.dataJson("{pom_mftorder_splitlog:[{id:1401,orderentryid:1101}]}");
        host.op("ordersplitlog");
        assertTrue(host.lastShown().describe().endsWith("of pom_mftorder_splitlog filters [orderentryid in [1101]]"));
    }

    @Test
    void transmitTimeDialogHandsTheTimeAndRowsToTheOperation() {
        ListView view = list("1001/1101");
        // The operation opens a dialog, and host.child moves to it. returnData hands back the
        // chosen time. The list then runs modTransmitTimeOp, carrying the time under
        // modCloseTimeOp and, as JSON, the bill id, bill number and entry id of each selected row.
        host.op("modtransmittime");
        host.child();
        Map<String, Object> time = new HashMap<>();
        time.put("modtime", "2024-02-01 10:00:00");
        host.returnData(time);
        assertEquals("modTransmitTimeOp", view.lastOperation().getOperateKey());
        assertEquals("2024-02-01 10:00:00", var(view, "modCloseTimeOp"));
        assertEquals("[{\"billId\":1001,\"billNo\":\"MO-1\",\"entryId\":1101}]", var(view, "billAndSelectRowMapList"));
    }
}
