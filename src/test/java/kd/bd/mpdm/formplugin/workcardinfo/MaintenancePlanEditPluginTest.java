/*
 * Tests the maintenance-plan edit form. dismounthours is kept as the sum of the sumhours rows. A
 * changed save or submit writes a numbered snapshot to mpdm_maintenanceplan_h, and viewphoto opens
 * a selector whose returned choice opens a snapshot in view mode. The seed gives plan 501 two
 * snapshots, 601 and 602, both dated on other days.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Runner;

class MaintenancePlanEditPluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.dataJson(("{'mpdm_maintenanceplan':[{'id':501,'billno':'MP1','dismounthours':3,"
                + "'entryentity':[{'id':5011,'sumhours':1},{'id':5012,'sumhours':2}]}],"
                + "'mpdm_maintenanceplan_h':[{'id':601,'cardid':501,'moddate':'2024-01-01','photoversion':'2024010100001'},"
                + "{'id':602,'cardid':501,'moddate':'2024-01-02','photoversion':'2024010200001'}]}").replace('\'', '"'));
    }

    @Test
    void dismountHoursAddUpTheRows() {
        host.open("mpdm_maintenanceplan", 501L);
        // Row 1 changes from 2 to 4.5, so the total is 1 + 4.5 = 5.5.
        host.set("sumhours", "4.5", 1);
        assertEquals("5.5", host.view().getModel().getValue("dismounthours").toString());
    }

    @Test
    void changedSaveOrSubmitWritesANumberedSnapshotAndAnUnchangedSaveNone() {
        host.open("mpdm_maintenanceplan", 501L);
        host.set("sumhours", "4", 1);
        // The first save writes a snapshot. The second save, with no change, writes none.
        host.op("save");
        host.op("save");
        host.set("sumhours", "5", 0);
        host.op("submit");
        // Ids above the seeded 602 are the snapshots this test wrote.
        List<DynamicObject> snaps = host.store().find("mpdm_maintenanceplan_h",
                new kd.bos.orm.query.QFilter("id", ">", 602));
        // One snapshot comes from the first save and one from the submit.
        assertEquals(2, snaps.size());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        DynamicObject last = snaps.get(1);
        // The seeded versions belong to other days, so today's counter runs 00001, then 00002. The
        // snapshot copies status C after submit and dismounthours 4 + 5 = 9.
        assertEquals(today + "00002 C MP1 9 501", last.getString("photoversion") + " " + last.getString("status") + " "
                + last.getString("billno") + " " + last.getBigDecimal("dismounthours") + " " + last.getLong("cardid"));
        // Snapshot rows copy sumhours and link back to their source row 5011 through cardentryid.
        assertEquals("5 5011", last.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("sumhours") + " "
                + last.getDynamicObjectCollection("entryentity").get(0).getLong("cardentryid"));
    }

    @Test
    void viewingSnapshotsNeedsASavedPlanAndOpensTheSelector() {
        host.open("mpdm_maintenanceplan");
        host.op("viewphoto");
        // A new, unsaved plan has no snapshots, so the operation is cancelled after the tip.
        assertEquals("tip: 不存在维修计划工卡历史快照。", host.last("tip"));
        assertEquals("op viewphoto: cancelled", host.last("op"));
        host.open("mpdm_maintenanceplan", 501L);
        host.op("viewphoto");
        // The selector is filtered to this plan's snapshots.
        assertEquals("form: mpdm_mentaincardselect params {\"filter\":\"cardid = 501\"}", host.last("form"));
    }

    @Test
    void chosenSnapshotOpensInViewWithTheSnapshotIdsAndForAnAnalysisTheTwoToCompare() {
        host.open("mpdm_maintenanceplan", 501L);
        host.op("viewphoto");
        host.child();
        // Feeds the selector's return data: an analysis of snapshot 602 against 601.
        new Runner(host).run("returndata {\"operatekey\": \"analysis\", \"maxphotoid\": 602, \"cphotoid\": 601}");
        BillShowParameter shown = (BillShowParameter) host.lastShown();
        // The newer snapshot opens read-only, and navigation lists both ids in ascending order.
        assertEquals("mpdm_maintenanceplan_h 602 VIEW [601,602]", shown.getFormId() + " " + shown.getPkId() + " "
                + shown.getStatus() + " " + shown.getCustomParam("navigation_billids"));
        // The larger and smaller ids pass as maxphotoid and minphotoid, along with the operation
        // key.
        assertEquals("602 601 analysis", shown.getCustomParam("maxphotoid") + " " + shown.getCustomParam("minphotoid")
                + " " + shown.getCustomParam("analysis"));
        host.child();
        // The opened snapshot form is in VIEW status.
        assertEquals(OperationStatus.VIEW, host.view().getStatus());
    }
}
