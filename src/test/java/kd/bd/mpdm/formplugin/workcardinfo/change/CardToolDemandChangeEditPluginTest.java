/*
 * Exercises the tool-demand change form mpdm_ctoolchange on the data set shared with
 * CardToolDemandEditPluginTest, loaded again before each test. Tests open change 601 or a new
 * bill, set values, answer message boxes and run entry operations. They then compare the entry
 * rows printed by CardToolDemandEditPluginTest.rows, which are shown as material/group/tool. The
 * cases cover clearing tool lists, close prompts, unit conversion, group-driven rows, picker
 * filters, and deleting or refreshing grouped rows.
 */
package kd.bd.mpdm.formplugin.workcardinfo.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.formplugin.workcardinfo.CardToolDemandEditPluginTest;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.Host;

class CardToolDemandChangeEditPluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.dataJson(CardToolDemandEditPluginTest.DATA);
    }

    private String text(String key, int row) {
        return Host.text(host.view().getModel().getValue(key, row));
    }

    @Test
    void turningNeedToolOffAsksAndOnlyYesClearsTheToolLists() {
        host.open("mpdm_ctoolchange", 601L);
        host.set("isneedtool", false);
        // Cancel on the prompt puts isneedtool back to true.
        host.answer(MessageBoxResult.Cancel);
        assertEquals(true, host.view().getModel().getValue("isneedtool"));
        host.set("isneedtool", false);
        // OK keeps false and empties both tool entries, entryentity and entryentity1.
        host.answer(MessageBoxResult.OK);
        assertEquals("false 0 0", host.view().getModel().getValue("isneedtool") + " "
                + host.view().getModel().getEntryRowCount("entryentity") + " "
                + host.view().getModel().getEntryRowCount("entryentity1"));
    }

    @Test
    void closingAsksAboutChangesOnlyForAnUnsavedDraft() {
        host.open("mpdm_ctoolchange", 601L);
        host.set("entryqty", 5, 2);
        // Closing after an unsaved edit is reported with the unsaved-changes note.
        host.close();
        assertEquals("closed: mpdm_ctoolchange (unsaved changes)", host.last("closed"));
        host.open("mpdm_ctoolchange", 601L);
        host.set("entryqty", 6, 2);
        // After a save, the same close passes without the note.
        host.op("save");
        host.close();
        assertEquals("closed: mpdm_ctoolchange", host.last("closed"));
    }

    @Test
    void baseQuantityIsConvertedFromTheRowsUnit() {
        host.open("mpdm_ctoolchange", 601L);
        host.set("entryqty", "3", 0);
        host.set("enrtyunit", "BOX", 0);
        // A quantity of 3 in BOX gives a base quantity of 36, so the data's box converts at 12
        // base units.
        assertEquals("36", text("entrybaseqty", 0));
    }

    @Test
    void toolSubgroupFillsTheRowAndAddsARowPerOtherTool() {
        host.open("mpdm_ctoolchange");
        host.addRow("entryentity");
        // Group TG1 fills row 0 and appends a row for the group's other tool; that row carries
        // version 2024010100002 and unit KG.
        host.set("toolsubgroup", "TG1", 0);
        assertEquals("M1/TG1/3011 M2/TG1/3013", CardToolDemandEditPluginTest.rows(host));
        assertEquals("2024010100002 KG", text("groupversion", 1) + " " + text("enrtyunit", 1));
    }

    @Test
    void pickersAreFilteredByTheChangeOrgWarehouseAndCard() {
        host.open("mpdm_ctoolchange");
        host.f7("supplyorg", -1);
        // The supply-org picker refuses to open until the change org is set.
        assertEquals("error: 请先填写变更组织!", host.last("error"));
        host.set("org", "O1");
        // Each picker is narrowed by the field set before it: org O1 allows supply org 3, that
        // supply org allows warehouse 61, and warehouse W1 allows location 71.
        assertEquals("[id in [3]]", host.f7("supplyorg", -1).toString());
        host.set("supplyorg", "O3");
        assertEquals("[id in [61]]", host.f7("warehouse", -1).toString());
        host.set("warehouse", "W1");
        assertEquals("[id in [71]]", host.f7("location", -1).toString());
        host.set("workcard", "WK1");
        host.addRow("entryentity");
        host.row("entryentity", 0);
        host.set("entrymaterial", "M1", 0);
        host.f7("toolsubgroup", 0);
        // With card WK1 and material M1, the group picker lists TG1 and TG4, and the unit picker
        // offers only unit 33.
        assertTrue(host.last("f7").endsWith("rows [TG1, TG4]"));
        assertEquals("[id in [33]]", host.f7("enrtyunit", 0).toString());
        host.set("entryownertype", "bd_supplier", 0);
        // For a supplier owner, the owner picker filters on create org 1.
        assertEquals("[createorg = 1]", host.f7("entryowner", 0).toString());
    }

    @Test
    void deletingGroupedRowsAsksThenDeletesAllOrOnlyTheUngrouped() {
        host.open("mpdm_ctoolchange", 601L);
        host.selectRows("entryentity", "1", "2");
        host.op("deleteentry");
        // Index 1 has a group, so the prompt names it as row 2.
        assertEquals("confirm: 第2行，工具件号存在替代组，是否确认删除？", host.last("confirm"));
        host.answer(MessageBoxResult.Cancel);
        // Cancel still deletes selected index 2, which has no group, and keeps grouped index 1.
        assertEquals("M1/TG1/3011 M2/TG1/3012", CardToolDemandEditPluginTest.rows(host));
        host.selectRows("entryentity", "0");
        host.op("deleteentry");
        // OK deletes the grouped row 0 as well.
        host.answer(MessageBoxResult.OK);
        assertEquals("M2/TG1/3012", CardToolDemandEditPluginTest.rows(host));
    }

    @Test
    void deletingGroupsDeletesEveryRowOfTheSelectedRowsGroups() {
        host.open("mpdm_ctoolchange", 601L);
        host.selectRows("entryentity", "2");
        host.op("repdeleterow");
        // Index 2 has no group, so repdeleterow only tips the user toward the plain row delete.
        assertEquals("tip: 第3行分录，“替代组”为空，请使用“删除行”进行行删除。", host.last("tip"));
        host.selectRows("entryentity", "0");
        host.op("repdeleterow");
        // Selecting row 0 of group TG1 deletes every TG1 row, leaving only the ungrouped M2 row.
        assertEquals("M2/null/0", CardToolDemandEditPluginTest.rows(host));
    }

    @Test
    void refreshingGroupsDropsRemovedToolsAndAddsNewOnesAtTheCurrentVersion() {
        host.open("mpdm_ctoolchange", 601L);
        host.op("repupdaterow");
        // The refresh picker is limited to group id 301, the only group on the entry.
        assertEquals("form: bos_listf7 of mpdm_toolsubgroup filters [id in [301]]", host.last("form"));
        host.child();
        host.selectRows("list", "301");
        host.returnRows();
        // Returning group 301 drops tool 3012, keeps 3011 and the ungrouped row, and adds 3013.
        assertEquals("M1/TG1/3011 M2/null/0 M2/TG1/3013", CardToolDemandEditPluginTest.rows(host));
        // The kept row stays at version 2024010100001, while the added row takes 2024010100002.
        assertEquals("2024010100001 2024010100002", text("groupversion", 0) + " " + text("groupversion", 2));
    }
}
