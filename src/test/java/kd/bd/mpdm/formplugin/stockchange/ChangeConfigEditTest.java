/*
 * Runs the resetconfig operation on a change-configuration record and checks the billentry rows it
 * leaves. Each test seeds one mpdm_changeconfig record as JSON, opens it, runs the operation, and
 * reads the rows from the view's model or from the store. The tests show three things: rows
 * flagged isprein are replaced by a generated preset list, rows the user added are kept, and the
 * preset list depends on the record's number.
 */
package kd.bd.mpdm.formplugin.stockchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Host;

class ChangeConfigEditTest {

    @Test
    void resetReplacesPresetRowsAndKeepsTheUsersOwn() {
        Host host = Host.start();
        // Row 1 is a preset row (isprein true, sign "old"). Row 2 is a user row (isprein false),
        // so only row 2 should survive the reset.
        host.dataJson("{\"mpdm_changeconfig\":[{\"id\":1597891449775488000,\"number\":\"pom_xmftorder\","
                + "\"billentry\":[{\"id\":1,\"fieldsign\":\"old\",\"isprein\":true},"
                + "{\"id\":2,\"fieldname\":\"备注\",\"fieldsign\":\"remark\",\"isprein\":false}]}]}");
        host.open("mpdm_changeconfig", 1597891449775488000L);
        host.op("resetconfig");
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("billentry");
        // The total is eight rows: the kept user row plus seven generated presets, with the old
        // preset row gone.
        assertEquals(8, rows.size());
        // The kept user row is placed ahead of the generated presets, so the first preset starts
        // at index 1.
        assertEquals("remark", rows.get(0).getString("fieldsign"));
        DynamicObject qty = rows.get(1);
        assertEquals("qty", qty.getString("fieldsign"));
        assertEquals("数量", qty.getString("fieldname"));
        // Generated rows come out flagged both isprein and ischange.
        assertEquals(true, qty.getBoolean("isprein") && qty.getBoolean("ischange"));
        assertEquals("processroute", rows.get(7).getString("fieldsign"));
    }

    @Test
    void componentListChangeBillPresetsItsOwnFieldsWithTheirCaptions() {
        Host host = Host.start();
        host.dataJson("{\"mpdm_changeconfig\":[{\"id\":1599429157245179904,\"number\":\"pom_xmftstock\"}]}");
        host.open("mpdm_changeconfig", 1599429157245179904L);
        host.op("resetconfig");
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("billentry");
        assertEquals("materialid 组件编码", rows.get(0).getString("fieldsign") + " " + rows.get(0).getString("fieldname"));
        assertEquals("warehouseid 供货仓库", rows.get(4).getString("fieldsign") + " " + rows.get(4).getString("fieldname"));
    }

    @Test
    void anotherEntityPresetsTheDefaultFieldsOnItsOwnRecord() {
        Host host = Host.start();
        host.dataJson("{\"mpdm_changeconfig\":[{\"id\":5,\"number\":\"pom_mftorder\"}]}");
        host.open("mpdm_changeconfig", 5L);
        host.op("resetconfig");
        // The rows are read back from the store, not the view, so this shows that the reset result
        // is saved on record 5 itself.
        DynamicObjectCollection rows = host.store().load("mpdm_changeconfig", 5L).getDynamicObjectCollection("billentry");
        assertEquals("qty", rows.get(0).getString("fieldsign"));
    }
}
