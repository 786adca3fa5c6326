/*
 * Checks the pickers in the supply-definition list's filter panel. The create-org picker is
 * limited to orgs in status C, while the use-org picker gets no added filter. A row index of -1
 * targets a field outside any entry, and f7 returns the filters applied.
 */
package kd.bd.mpdm.formplugin.supply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class DefinitionSupplyListPluginTest {
    private Host host;

    @BeforeEach
    void openList() {
        host = Host.start();
        host.dataJson("{\"bos_org\":[{\"id\":1,\"number\":\"O1\",\"status\":\"C\"},"
                + "{\"id\":2,\"number\":\"O2\",\"status\":\"A\"}]}");
        host.list("mpdm_definitionsupply");
    }

    @Test
    void orgPickerInTheFilterPanelListsOnlyAuditedOrgs() {
        assertEquals("[status = C]", host.f7("createorg.name", -1).toString());
        // O2 has status A, so only O1 is listed.
        assertEquals("f7 createorg.name: bos_org filters [status = C] rows [O1]", host.last("f7"));
    }

    @Test
    void useOrgPickerKeepsItsFilters() {
        assertEquals("[]", host.f7("useorg.name", -1).toString());
    }
}
