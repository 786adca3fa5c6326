/*
 * Checks the dialog that syncs overhaul schemes with work cards. The dialog is opened by running
 * syncoverhaulscheme on card 501 and then stepping into it as the current view. The data maps each
 * card's materialtype to a maintenance model (M2's parent is M1), gives cards customers, and holds
 * two audited M1 schemes, one already listing card MC7. A test fills workcards, customers and
 * mrtypes, runs search to fill entryentity with scheme and card rows, may set applicablerule per
 * row, then runs synchronize to write the schemes.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;

class WorkCardSyncOverhaulPluginTest {
    private Host host;

    @BeforeEach
    void openFromTheCard() {
        host = Host.start();
        // CU2 and CU3 both have create org 2, but only CU2 has ctrlstrategy 5. The coding rule
        // numbers new schemes as OS- followed by three digits.
        host.dataJson("{\"bos_org\":[{\"id\":1}],\"bd_customer\":[{\"id\":1,\"number\":\"CU1\",\"name\":\"客户一\",\"createorg\":1},"
                + "{\"id\":2,\"number\":\"CU2\",\"createorg\":2,\"ctrlstrategy\":\"5\"},{\"id\":3,\"number\":\"CU3\",\"createorg\":2}],"
                + "\"mpdm_maintenequipgroup\":[{\"id\":1,\"number\":\"modelmpdone\"}],"
                + "\"mpdm_maintenequipmodel\":[{\"id\":1,\"number\":\"M1\",\"group\":1},{\"id\":2,\"number\":\"M2\",\"parent\":1},"
                + "{\"id\":3,\"number\":\"M3\",\"group\":1}],\"mpdm_ata\":[{\"id\":1,\"name\":\"21\"},{\"id\":2,\"name\":\"05\"}],"
                + "\"mpdm_mrocardroute\":[{\"id\":501,\"number\":\"MC5\",\"createorg\":1,\"materialtype\":1,\"customer\":1,\"baseata\":1},"
                + "{\"id\":503,\"number\":\"MC7\",\"materialtype\":2,\"customer\":1,\"baseata\":2},{\"id\":505,\"number\":\"MC9\",\"materialtype\":3}],"
                + "\"fmm_applicablerule\":[{\"id\":1},{\"id\":2}],"
                + "\"bos_coderule\":[{\"id\":801,\"bizobject\":\"fmm_overhaulscheme\",\"prefix\":\"OS-\",\"length\":3}],"
                + "\"fmm_overhaulscheme\":[{\"id\":701,\"number\":\"S1\",\"status\":\"C\",\"enable\":\"1\",\"createorg\":1,\"customers\":[1],"
                + "\"mrtype\":1,\"entryentity\":[{\"id\":7011,\"entryworkcard\":503,\"entryapplicablerule\":[1]}]},"
                + "{\"id\":702,\"number\":\"S2\",\"status\":\"C\",\"enable\":\"1\",\"createorg\":1,\"customers\":[1,2],\"mrtype\":1}]}");
        host.open("mpdm_mrocardroute", 501L);
        host.op("syncoverhaulscheme");
        host.child();
    }

    private IDataModel model() {
        return host.view().getModel();
    }

    @Test
    void cardsArePreloadedAndCustomersFollowTheOrg() {
        // The card the dialog was opened from comes preselected.
        assertEquals("[MC5]", Host.text(model().getValue("workcards")));
        host.f7("customers", -1);
        // The customer picker offers CU1 of org 1 and CU2 with ctrlstrategy 5, leaving out CU3.
        assertTrue(host.last("f7").endsWith("rows [CU1, CU2]"));
    }

    @Test
    void searchNeedsTheCardsCustomersAndTypesThenPairsCardsWithSchemes() {
        // Two gaps are set up here. Card 503 is on model M2, whose L1 parent M1 is missing from
        // mrtypes 3, and card 501's customer is not selected. Search is therefore cancelled with a
        // tip naming each gap.
        host.set("workcards", "501,503,505");
        host.set("mrtypes", "3");
        host.op("search");
        assertEquals("op search: cancelled", host.last("op"));
        assertTrue(host.last("tip").contains("不包含所选工卡“MC7“的维修型号“M2“对应的检修型号L1层级的“M1“"));
        assertTrue(host.last("tip").contains("“客户”：不包含所选工卡“MC5“的客户“客户一“"));
        host.set("customers", "1");
        // With customer 1 and models M1 and M3 selected, the search goes through.
        host.set("mrtypes", "1,3");
        host.op("search");
        List<String> rows = host.printValues("entryentity");
        assertEquals(5, rows.size());
        // Scheme 701 is listed with its existing entry for MC7 and applicable rule 1.
        assertTrue(rows.get(0).contains("id=701, number=S1, materiel=null, entrycustormer=[CU1], entrymrtype=M1, cardroute=MC7, applicablerule=[1]"));
        assertTrue(rows.get(3).contains("id=702") && rows.get(3).contains("cardroute=MC5"));
        // A row with an empty id and number stands for a scheme still to be created, here for MC9
        // on model M3, which no stored scheme covers.
        assertTrue(rows.get(4).contains("id= , number= , materiel=null, entrycustormer=[CU1], entrymrtype=M3, cardroute=MC9"));
    }

    @Test
    void synchronizeUpdatesSchemesAndCreatesAuditedOnes() {
        host.set("workcards", "501,505");
        host.set("customers", "1");
        host.set("mrtypes", "1,3");
        host.op("search");
        // Row 2 is the new-scheme row for MC9, as the created scheme's rule 1 below confirms.
        host.set("applicablerule", "2", 1);
        host.set("applicablerule", "1", 2);
        host.op("synchronize");
        assertEquals("success: 同步完成", host.last("success"));
        // A successful sync empties the result grid.
        assertEquals(0, model().getEntryRowCount("entryentity"));
        DynamicObject s2 = host.store().load("fmm_overhaulscheme", 702L);
        // Scheme 702 had no entry, so its first entry now holds card 501.
        assertEquals(501L, s2.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("entryworkcard").getPkValue());
        // The new scheme's number comes from the coding rule (prefix OS-, length 3, hence OS-001),
        // and the scheme is saved audited (C) with model M3.
        DynamicObject created = host.store().find("fmm_overhaulscheme", new QFilter("number", "=", "OS-001")).get(0);
        assertEquals("C", created.getString("status"));
        assertEquals(3L, created.getDynamicObject("mrtype").getPkValue());
        assertEquals(1L, created.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("entryapplicablerule")
                .get(0).getDynamicObject("fbasedataid").getPkValue());
    }
}
