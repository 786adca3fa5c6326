/*
 * Covers the list's changelog button. It turns the selected list rows into a pom_stockchangelog
 * list that is filtered by entry ids and by the orgs of the chosen bills. pom_xmftstock bills
 * filter on stockchangeentryid, and pom_mftstock bills filter on entryidf. If any selected row
 * lacks an entry key, an error is shown and no form opens.
 */
package kd.bd.mpdm.formplugin.stockchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.standin.Host;

class StockChangeTplListTest {
    private Host host;

    @BeforeEach
    void loadBills() {
        host = Host.start();
        // Bills 5 and 6 belong to different orgs, so selecting rows from both yields two org ids.
        host.dataJson("{\"bos_org\":[{\"id\":1,\"number\":\"O1\"},{\"id\":2,\"number\":\"O2\"}],"
                + "\"pom_xmftstock\":[{\"id\":5,\"billno\":\"X5\",\"org\":1,\"stockentry\":[{\"id\":51},{\"id\":52}]},"
                + "{\"id\":6,\"billno\":\"X6\",\"org\":2,\"stockentry\":[{\"id\":61}]}],"
                + "\"pom_mftstock\":[{\"id\":7,\"billno\":\"S7\",\"org\":1,\"stockentry\":[{\"id\":71}]}]}");
    }

    @Test
    void changeLogOfChangeBillsFiltersOnEntryKeysAsText() {
        host.list("pom_xmftstock");
        // Row keys read "billId/entryId". A key with no part after the slash carries no entry id.
        host.selectRows("list", "5/51", "5/52", "6/61");
        host.item("changelog");
        ListShowParameter shown = (ListShowParameter) host.lastShown();
        assertEquals("bos_list", shown.getFormId());
        assertEquals("pom_stockchangelog", shown.getBillFormId());
        // The org ids arrive as strings, one per distinct org of the selected bills: org 1 for
        // bill 5 and org 2 for bill 6.
        assertEquals(Arrays.asList("1", "2"), shown.getCustomParam("useorgIdFilter"));
        // The entry ids of both bills are gathered in selection order: 51, 52 from bill 5 and 61
        // from bill 6.
        assertEquals("[stockchangeentryid in [51, 52, 61]]", shown.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void changeLogOfOrdinaryBillsFiltersOnEntryIds() {
        host.list("pom_mftstock");
        host.selectRows("list", "7/71");
        host.item("changelog");
        ListShowParameter shown = (ListShowParameter) host.lastShown();
        assertEquals("pom_stockchangelog", shown.getBillFormId());
        assertEquals("[entryidf in [71]]", shown.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void rowWithoutEntryKeyShowsTheErrorAndOpensNothing() {
        host.list("pom_xmftstock");
        // "6" names bill 6 without an entry, so this selection includes one row with no entry key.
        host.selectRows("list", "5/51", "6");
        host.item("changelog");
        // One bad row blocks the whole action, even though 5/51 alone would have been valid.
        assertNull(host.lastShown());
        assertEquals("error: 无法获取单据分录主键，请检查列表数据显示的准确性。", host.last("error"));
    }
}
