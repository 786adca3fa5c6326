/*
 * Checks that the workstation form's work-centre picker filters on the chosen create org.
 */
package kd.bd.mpdm.formplugin.workstation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class WorkstationFormEditPluginTest {

    @Test
    void workCentrePickerListsOnlyTheCreateOrgsWorkCentres() {
        Host host = Host.start();
        host.dataJson("{\"bos_org\":[{\"id\":1,\"number\":\"O1\"},{\"id\":2,\"number\":\"O2\"}],"
                + "\"mpdm_workcentre\":[{\"id\":11,\"number\":\"WC1\",\"createorg\":1},"
                + "{\"id\":12,\"number\":\"WC2\",\"createorg\":2}]}");
        host.open("mpdm_workstation");
        // With no create org set, the filter uses 0. After O2 is chosen it uses org 2 and lists
        // only WC2, not org 1's WC1.
        assertEquals("[createorg = 0]", host.f7("workcenter", -1).toString());
        host.set("createorg", "O2");
        assertEquals("[createorg = 2]", host.f7("workcenter", -1).toString());
        assertEquals("f7 workcenter: mpdm_workcentre filters [createorg = 2] rows [WC2]", host.last("f7"));
    }
}
