/*
 * Drives the work card edit form through Host (open, row, set, tab, f7, op, close) and reads back
 * the model, the page cache and Host's log of tips, forms and operations. DATA holds card MC5
 * (501, status A) with two pages, three operations and one page-version row per page, and card MC6
 * (502, status C), which a tool-demand row references. It also holds two snapshot history rows for
 * card 501. The tests show that processentry1 mirrors the operations of the selected page, and
 * that edits made there flow back into operations and page totals. They also cover page-number
 * checks, material-type clearing, picker filters, row linking, save option flags, close prompts,
 * the forms that buttons open, and copying.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.standin.Host;

class WorkCardMROcardRouteEditPluginTest {
    /**
     * Card 501's operations 5201 and 5202 belong to page 5101 ("1"), and 5203 belongs to page 5102
     * ("2"). The import test reuses this string as its base data.
     */
    static final String DATA = "{\"bos_org\":[{\"id\":1,\"number\":\"O1\"}],\"bd_customer\":[{\"id\":1,\"number\":\"CU1\"},{\"id\":2,\"number\":\"CU2\"}],"
            + "\"mpdm_maintenequipgroup\":[{\"id\":1,\"number\":\"modelmpdone\"}],"
            + "\"mpdm_maintenequipmodel\":[{\"id\":1,\"number\":\"M1\",\"group\":1},{\"id\":3,\"number\":\"M3\",\"group\":1}],"
            + "\"mpdm_functionlocation\":[{\"id\":601,\"number\":\"Z1\",\"materialtype\":1}],"
            + "\"mpdm_paneldef\":[{\"id\":81,\"number\":\"P1\",\"enable\":\"1\"},{\"id\":82,\"number\":\"P2\",\"enable\":\"1\",\"materialtype\":1}],"
            + "\"mpdm_worktypectrl\":[{\"id\":51}],\"mpdm_workarea\":[{\"id\":611}],\"mpdm_jobcardtype\":[{\"id\":61,\"processtype\":\"A\",\"worktypectrl\":51}],"
            + "\"mpdm_mrocardroute\":[{\"id\":501,\"number\":\"MC5\",\"mroid\":9,\"processtype\":\"A\",\"createorg\":1,\"useorg\":1,\"status\":\"A\",\"cardtype\":61,"
            + "\"materialtype\":1,\"customer\":1,\"zone\":601,\"workarea\":611,"
            + "\"entryentity\":[{\"id\":5011,\"pageversionid\":5101,\"processseq\":\"1\",\"processentry1\":[{\"id\":5301},{\"id\":5302}]},"
            + "{\"id\":5012,\"pageversionid\":5102,\"processseq\":\"2\",\"processentry1\":[{\"id\":5303}]}],"
            + "\"pageentity\":[{\"id\":5101,\"seq\":1,\"pageseq\":\"1\",\"calsumhours\":3},{\"id\":5102,\"seq\":2,\"pageseq\":\"2\",\"calsumhours\":4}],"
            + "\"processentry\":[{\"id\":5201,\"seq\":1,\"parent\":\"1\",\"versionid\":5101,\"pageseq1\":\"1\",\"standardhours\":1,\"customhours\":1},"
            + "{\"id\":5202,\"seq\":2,\"parent\":\"1\",\"versionid\":5101,\"pageseq1\":\"1\",\"standardhours\":2,\"customhours\":2},"
            + "{\"id\":5203,\"seq\":3,\"parent\":\"2\",\"versionid\":5102,\"pageseq1\":\"2\",\"standardhours\":4,\"customhours\":4}],"
            + "\"entryentity1\":[{\"id\":5401,\"seq\":1,\"panelnumber\":81},{\"id\":5402,\"seq\":2,\"panelnumber\":82}]},"
            + "{\"id\":502,\"number\":\"MC6\",\"createorg\":1,\"status\":\"C\",\"cardtype\":61,\"materialtype\":1,\"customer\":1}],"
            + "\"mpdm_cardtooldemand\":[{\"id\":21,\"workcard\":502}],"
            + "\"mpdm_mrocardroute_h\":[{\"id\":5000000001,\"cardid\":501,\"photoversion\":\"2024010100001\"},"
            + "{\"id\":5000000002,\"cardid\":501,\"photoversion\":\"2024010200001\"}]}";

    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        host.dataJson(DATA);
    }

    private IDataModel model() {
        return host.view().getModel();
    }

    /**
     * Expects a non-null BigDecimal, and intValue drops any fraction.
     */
    private int decimal(String key, int row) {
        return ((BigDecimal) model().getValue(key, row)).intValue();
    }

    @Test
    void pagesShowTheirOperationsInTheMirror() {
        host.open("mpdm_mrocardroute", 501L);
        // On open, the mirror shows page 1's two operations, with hours 1 and 2. The cache lists
        // each operation's pageseq1 in row order.
        assertEquals(5102L, model().getValue("vid", 1));
        assertEquals(2, decimal("standardhours3", 1));
        assertEquals("1,1,2", host.view().getPageCache().get("operationpageseqString"));
        // Selecting page row 1 reloads the mirror with its single operation. row3 holds that
        // operation's index in processentry, which is 2.
        host.row("pageentity", 1);
        assertEquals(1, model().getEntryRowCount("processentry1"));
        assertEquals(4, decimal("standardhours3", 0));
        assertEquals(2, model().getValue("row3", 0));
        assertEquals("1", host.view().getPageCache().get("pageIndex"));
        // Reloading the mirror on a tab switch clears the changed flag set here.
        model().getDataEntity().getDataEntityState().setBizChanged(true);
        host.tab("tabap2", "detailpage");
        assertFalse(model().getDataEntity().getDataEntityState().isBizChanged());
        host.row("pageentity", 0);
        host.tab("tabap1", "pagehoursinfo");
        assertEquals(1, decimal("standardhours3", 0));
        host.row("pageentity", 1);
        // Deleting processentry row 0 shifts page 2's operation from index 2 to index 1, and row3
        // follows it.
        host.delRow("processentry", 0);
        assertEquals(1, model().getValue("row3", 0));
    }

    @Test
    void hoursFlowIntoThePageTotals() {
        host.open("mpdm_mrocardroute", 501L);
        host.row("pageentity", 1);
        // Mirror row 0 of page 2 is processentry row 2. Custom hours follow the new standard
        // hours, and both page totals become 6.
        host.set("standardhours3", 6, 0);
        assertEquals(6, decimal("customhours", 2));
        assertEquals(6, decimal("pagesumhours", 1));
        assertEquals(6, decimal("calsumhours", 1));
        // 9 exceeds the page's custom-hours sum of 6, so a tip is shown and the value goes back to
        // 6.
        host.set("customesumhours", 9, 1);
        assertEquals("tip: 9大于页面工序.自定义工时之和6", host.last("tip"));
        assertEquals(6, decimal("customesumhours", 1));
    }

    @Test
    void pageNumbersAreCheckedAndFollowedByTheOperations() {
        host.open("mpdm_mrocardroute", 501L);
        // A page number must be greater than the row above it (1). After the tip, the old "2" is
        // restored.
        host.set("pageseq", "1", 1);
        assertEquals("tip: 页面工时.页码必须大于1", host.last("tip"));
        assertEquals("2", model().getValue("pageseq", 1));
        // An accepted page number is copied into pageseq1 of that page's operation.
        host.set("pageseq", "5", 1);
        assertEquals("5", model().getValue("pageseq1", 2));
        // The card number is copied into workcardno of the page-version rows.
        host.set("number", "MC5A");
        assertEquals("MC5A", model().getValue("workcardno", 0));
        host.set("cardversion", "V2");
        assertEquals("1", host.view().getPageCache().get("cardversion"));
    }

    @Test
    void materialTypeClearsForeignZoneAndPanelsUnlessReferenced() {
        host.open("mpdm_mrocardroute", 501L);
        // M3 differs from zone Z1's material type 1, so the zone is cleared. Of the two panels, P2
        // (type 1) is removed and P1 (no type) stays.
        host.set("materialtype", 3L);
        assertNull(model().getValue("zone"));
        assertEquals(1, model().getEntryRowCount("entryentity1"));
        host.open("mpdm_mrocardroute", 502L);
        // Card 502 is referenced by a tool-demand row, so the change is refused and material type
        // 1 is restored.
        host.set("materialtype", 3L);
        assertTrue(host.last("tip").startsWith("tip: 工卡被引用，不能修改“物料”、“工卡类型”、“客户”、“维修型号”"));
        assertEquals(1L, ((DynamicObject) model().getValue("materialtype")).getPkValue());
    }

    @Test
    void pickersFollowTheCard() {
        host.open("mpdm_mrocardroute", 501L);
        host.f7("mulzone", -1);
        // The multi-zone picker requires the card's material type and leaves out the current zone
        // 601. Nothing in DATA matches.
        assertEquals("f7 mulzone: mpdm_functionlocation filters [enable = 1 and (status = C) and (materialtype = 1) "
                + "and (id != 601)] rows []", host.last("f7"));
        host.f7("panelnumber", -1);
        assertTrue(host.last("f7").endsWith("rows [P1, P2]"));
        host.f7("refwordcard", -1);
        // Cards with no material type, type 0, or the card's own type can be referenced.
        assertTrue(host.last("f7").contains("(materialtype = 0 or (materialtype is null) or (materialtype = 1))"));
        host.f7("mulworkarea", -1);
        // The multi-work-area picker leaves out the card's own work area 611.
        assertTrue(host.last("f7").contains("[enable = 1 and (id != 611)]"));
    }

    @Test
    void pageAndOperationRowsKeepTheirLinks() {
        host.open("mpdm_mrocardroute", 501L);
        host.selectRows("pageentity");
        // With no page row selected, adding is refused with a tip.
        host.op("donothing_addnew");
        assertEquals("tip: 请先选中一行页面工时信息分录。", host.last("tip"));
        // A new page gets the next number ("3"), and a matching page-version row gets its id and
        // the same processseq.
        host.addRow("pageentity");
        Object pageId = model().getEntryRowEntity("pageentity", 2).getPkValue();
        assertEquals("3", model().getValue("pageseq", 2));
        assertEquals(pageId, model().getValue("pageversionid", 2));
        assertEquals("3", model().getValue("processseq", 2));
        host.row("pageentity", 2);
        // A new operation takes the selected page's number and id and the default machining type.
        // row3 is 3 because it is the fourth processentry row.
        host.addRow("processentry");
        assertEquals("3", model().getValue("pageseq1", 3));
        assertEquals(pageId, model().getValue("versionid", 3));
        assertEquals("1001", model().getValue("machiningtype", 3));
        assertEquals(3, model().getValue("row3", 0));
        // A page that still has operations can't be deleted. Once its operation is removed, the
        // delete also drops its page-version row.
        host.op("deleteentry_page");
        assertEquals("tip: 该页面工时下存在工序,不允许删除。", host.last("tip"));
        host.delRow("processentry", 3);
        host.op("deleteentry_page");
        assertEquals(2, model().getEntryRowCount("pageentity"));
        assertEquals(2, model().getEntryRowCount("entryentity"));
    }

    @Test
    void saveTellsTheOperationWhatChangedAndGuardsReferencedCards() {
        host.open("mpdm_mrocardroute", 501L);
        host.set("remark1", "x", 0);
        OperateOption option = OperateOption.create();
        // Saving refreshes the form and shows the first page's first operation, at index 0. The
        // same option object is read after each save.
        host.view().invokeOperation("save", option);
        assertEquals("op refresh: success", host.last("op refresh"));
        assertEquals(0, model().getValue("row3", 0));
        // A remark edit alone leaves both flags at "0". The next save, after a cardversion change,
        // sets both to "1".
        assertEquals("0", option.getVariableValue("ischangedata"));
        assertEquals("0", option.getVariableValue("cardversionchange"));
        assertTrue(((Long) model().getValue("mroid")) != 0L);
        host.set("cardversion", "V9");
        host.view().invokeOperation("save", option);
        assertEquals("1", option.getVariableValue("ischangedata"));
        assertEquals("1", option.getVariableValue("cardversionchange"));
        host.open("mpdm_mrocardroute", 502L);
        // A customer change on the referenced card 502 makes the save cancel.
        host.set("customer", 2L);
        host.op("save");
        assertEquals("op save: cancelled", host.last("op"));
    }

    @Test
    void closingAsksOnlyAfterARealEdit() {
        host.open("mpdm_mrocardroute", 501L);
        // An edit to the remark alone closes without asking, while a header edit, a deleted panel
        // row, or an edit on a new card asks first.
        host.set("remark1", "x", 0);
        host.close();
        assertEquals("closed: mpdm_mrocardroute", host.last("closed"));
        host.open("mpdm_mrocardroute", 501L);
        host.set("name", "x");
        host.close();
        assertEquals("closed: mpdm_mrocardroute (unsaved changes)", host.last("closed"));
        host.open("mpdm_mrocardroute", 501L);
        host.delRow("entryentity1", 1);
        host.close();
        assertEquals("closed: mpdm_mrocardroute (unsaved changes)", host.last("closed"));
        host.open("mpdm_mrocardroute");
        host.set("name", "x");
        host.close();
        assertEquals("closed: mpdm_mrocardroute (unsaved changes)", host.last("closed"));
    }

    @Test
    void snapshotsSyncAndHistoryOpenTheirForms() {
        host.open("mpdm_mrocardroute", 501L);
        host.op("viewphoto");
        // The snapshot picker is filtered to the open card.
        assertEquals("form: mpdm_photoselect params {\"filter\":\"cardid = 501\"}", host.last("form"));
        host.child();
        java.util.Map<String, Object> chosen = new java.util.HashMap<>();
        chosen.put("operatekey", "view");
        chosen.put("maxphotoid", 5000000002L);
        // Returning "view" with the chosen history id opens that snapshot, and navigation covers
        // both of card 501's history ids.
        host.returnData(chosen);
        assertEquals("form: mpdm_mrocardroute_h params {\"formId\":\"mpdm_mrocardroute_h\","
                + "\"navigation_billids\":\"[5000000001,5000000002]\"} pk 5000000002", host.last("form"));
        host.op("syncoverhaulscheme");
        assertEquals("form: mpdm_syncoverhaulscheme params {\"workcardids\":[501],\"createorg\":1}", host.last("form"));
        host.row("pageentity", 1);
        // History hours are queried by the selected page's number, "2", and the card id.
        host.op("queryhistoryhour");
        assertEquals("form: mpdm_historyprojecthour params {\"workcardpageseq\":\"2\",\"workcardid\":501}", host.last("form"));
    }

    @Test
    void copyGivesNewPagesSequencesAndNumbers() {
        host.open("mpdm_mrocardroute", 501L);
        // The copy gets new page ids, and the page links, parents and per-page operation numbers
        // are rebuilt to match. Page 1 still totals 1 + 2 = 3.
        host.op("copy");
        Object page2 = model().getEntryRowEntity("pageentity", 1).getPkValue();
        assertFalse(Long.valueOf(5102L).equals(page2));
        assertEquals(page2, model().getValue("pageversionid", 1));
        assertEquals(page2, model().getValue("versionid", 2));
        assertEquals("2", model().getValue("parent", 2));
        assertEquals("20", model().getValue("operationno", 1));
        assertEquals("10", model().getValue("operationno", 2));
        assertEquals(3, decimal("pagesumhours", 0));
    }
}
