/*
 * Tests the work-card tool demand edit form. It covers the need-tool switch, the close check,
 * base-unit quantities, expanding a tool subgroup into rows, the picker filters, and the two
 * deletes for rows in a replacement group. DATA and rows(Host) are public static so the change
 * bill's test can reuse the same records and row rendering. Each test loads DATA into a fresh
 * Host, opens demand 401, demand 402 or a new bill, then sets fields, runs operations and answers
 * confirmations.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.Host;

public class CardToolDemandEditPluginTest {
    /** Shared with the change bill's test: units, tool subgroups, work cards, a demand (401) and a change bill (601). */
    public static final String DATA = ("{'bos_org':[{'id':1,'number':'O1','fisinventory':false},{'id':3,'number':'O3'}],"
            + "'bos_org_relation':[{'id':801,'fromorg':1,'fromview':'04','toorg':3,'toview':'05'},"
            + "{'id':802,'fromorg':1,'fromview':'04','toorg':1,'toview':'05'}],"
            + "'bd_location':[{'id':71,'number':'L1'}],'bd_warehouse':[{'id':61,'number':'W1','entryentity':[{'id':611,'location':71}]},{'id':62,'number':'W2'}],"
            + "'im_warehousesetup':[{'id':701,'warehouse':61,'org':3,'enable':'1','initstatus':'B','startstatus':'B'},"
            + "{'id':702,'warehouse':62,'org':3,'enable':'1','initstatus':'B','startstatus':'A'}],"
            + "'bd_measureunits':[{'id':31,'number':'PCS','precision':0},{'id':33,'number':'BOX','precision':2},"
            + "{'id':34,'number':'KG','precision':1,'precisionaccount':'2'}],"
            + "'bd_material':[{'id':1001,'number':'M1','baseunit':31},{'id':1002,'number':'M2','baseunit':34}],"
            + "'bd_multimeasureunit':[{'id':1201,'materialid':1001,'measureunitid':33,'numerator':12,'denominator':1}],"
            + "'bd_supplier':[{'id':1301,'number':'S1','createorg':1}],'bd_customer':[{'id':1311,'number':'C1','createorg':1}],"
            + "'mpdm_maintenequipmodel':[{'id':1501,'number':'A320'},{'id':1502,'parent':1501},{'id':1510},{'id':1503,'parent':1510}],"
            + "'mpdm_worktypectrl':[{'id':901,'entryentity':[{'id':9011,'basedata':'mpdm_cardtooldemand'}]}],"
            + "'mpdm_jobcardtype':[{'id':911,'number':'JT1','worktypectrl':901},{'id':912,'number':'JT2'}],"
            + "'mpdm_mrocardroute':[{'id':951,'number':'WK1','createorg':1,'material':1001,'materialtype':1501,"
            + "'cardtype':911,'enable':'1','cardintegrity':'B'},"
            + "{'id':952,'number':'WK2','createorg':1,'cardtype':912,'enable':'1','cardintegrity':'B'},"
            + "{'id':953,'number':'WK3','createorg':1,'cardtype':911,'enable':'1','cardintegrity':'A'}],"
            + "'mpdm_toolsubgroup':[{'id':301,'number':'TG1','groupversion':'2024010100002','entryentity':["
            + "{'id':3011,'seq':1,'material':1001,'unit':31,'qty':2,'baseunit':31,'baseqty':2,'entryownertype':'bd_supplier',"
            + "'entryowner':1301,'entrymaterialtype':[1502],'entrymaterialtypetwo':[1502]},"
            + "{'id':3013,'seq':2,'material':1002,'unit':34,'qty':2.5,'baseunit':34,'baseqty':2.5}]},"
            + "{'id':302,'number':'TG2','entryentity':[{'id':3021,'seq':1,'material':1001,'entrymaterialtypetwo':[1503]}]},"
            + "{'id':303,'number':'TG3','entryentity':[{'id':3031,'seq':1,'material':1002}]},"
            + "{'id':304,'number':'TG4','entryentity':[{'id':3041,'seq':1,'material':1001}]}],"
            + "'mpdm_cardtooldemand':[{'id':401,'number':'CTD1','status':'A','createorg':1,'workcard':951,'isneedtool':true,"
            + "'entryentity':[{'id':4011,'seq':1,'entrymaterial':1001,'toolsubgroup':301,'repgrpentryid':3011},"
            + "{'id':4012,'seq':2,'entrymaterial':1002,'toolsubgroup':301,'repgrpentryid':3012},"
            + "{'id':4013,'seq':3,'entrymaterial':1002}],'entryentity1':[{'id':4014}]},"
            + "{'id':402,'number':'CTD2','status':'C','createorg':1}],"
            + "'mpdm_ctoolchange':[{'id':601,'billno':'CC1','billstatus':'A','org':1,'workcard':951,'isneedtool':true,"
            + "'entryentity':[{'id':6011,'seq':1,'entrymaterial':1001,'toolsubgroup':301,'groupversion':'2024010100001',"
            + "'repgrpentryid':3011},{'id':6012,'seq':2,'entrymaterial':1002,'toolsubgroup':301,'repgrpentryid':3012},"
            + "{'id':6013,'seq':3,'entrymaterial':1002}],'entryentity1':[{'id':6014}]}]}").replace('\'', '"');
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.dataJson(DATA);
    }

    /** The entry rows as "material/group/repgrpentryid" items. */
    public static String rows(Host host) {
        StringBuilder sb = new StringBuilder();
        // Each row reads "material/group/repgrpentryid" and rows are space-separated. A row with
        // no group shows null and 0.
        for (DynamicObject row : host.view().getModel().getEntryEntity("entryentity")) {
            sb.append(sb.length() > 0 ? " " : "").append(Host.text(row.get("entrymaterial"))).append('/')
                    .append(Host.text(row.get("toolsubgroup"))).append('/').append(row.get("repgrpentryid"));
        }
        return sb.toString();
    }

    private String text(String key, int... row) {
        // With no row index, the header value is read; otherwise the value comes from that entry
        // row.
        return Host.text(row.length == 0 ? host.view().getModel().getValue(key) : host.view().getModel().getValue(key, row[0]));
    }

    @Test
    void turningNeedToolOffAsksAndOnlyYesClearsTheToolLists() {
        host.open("mpdm_cardtooldemand", 401L);
        host.set("isneedtool", false);
        // The switch is not applied yet; it waits for the answer to this confirmation.
        assertTrue(host.last("confirm").startsWith("confirm: “需要工具”为否"));
        host.answer(MessageBoxResult.Cancel);
        // Cancel restores true and keeps all three tool rows.
        assertEquals("true 3", text("isneedtool") + " " + host.view().getModel().getEntryRowCount("entryentity"));
        host.set("isneedtool", false);
        host.answer(MessageBoxResult.OK);
        // OK clears both entryentity and entryentity1.
        assertEquals("false 0 0", text("isneedtool") + " " + host.view().getModel().getEntryRowCount("entryentity")
                + " " + host.view().getModel().getEntryRowCount("entryentity1"));
    }

    @Test
    void closingAsksAboutChangesOnlyForAnUnsavedDraft() {
        host.open("mpdm_cardtooldemand", 401L);
        // Demand 401 is status A (a draft), so this unsaved edit is reported on close.
        host.set("entryqty", 5, 2);
        host.close();
        assertEquals("closed: mpdm_cardtooldemand (unsaved changes)", host.last("closed"));
        host.open("mpdm_cardtooldemand", 401L);
        host.set("entryqty", 6, 2);
        // After the save, closing finds nothing unsaved.
        host.op("save");
        host.close();
        assertEquals("closed: mpdm_cardtooldemand", host.last("closed"));
        host.open("mpdm_cardtooldemand", 402L);
        // Demand 402 is status C, so even an unsaved edit is not checked on close.
        host.set("isneedtool", true);
        host.close();
        assertEquals("closed: mpdm_cardtooldemand", host.last("closed"));
    }

    @Test
    void workCardBringsItsMaterialsBaseUnit() {
        host.open("mpdm_cardtooldemand");
        host.set("workcard", "WK1");
        // WK1's material M1 has base unit PCS. WK2 has no material, so the unit is left empty.
        assertEquals("PCS", text("materialunit"));
        host.set("workcard", "WK2");
        assertEquals("null", text("materialunit"));
    }

    @Test
    void baseQuantityIsRoundedInTheBaseUnitOrConverted() {
        host.open("mpdm_cardtooldemand");
        host.addRow("entryentity");
        host.set("entrymaterial", "M2", 0);
        host.set("enrtyunit", "KG", 0);
        host.set("entryqty", "1.57", 0);
        // In KG (precision 1), 1.57 becomes 1.5: the extra digit is cut off, not rounded up.
        assertEquals("1.5", text("entrybaseqty", 0));
        host.set("entrymaterial", "M1", 0);
        host.set("enrtyunit", "BOX", 0);
        // Switching to M1 keeps the quantity 1.57, now in BOX at 12:1: 1.57 × 12 = 18.84, which
        // becomes 19 in PCS (precision 0).
        assertEquals("19", text("entrybaseqty", 0));
    }

    @Test
    void toolSubgroupFillsTheRowAndAddsARowPerOtherTool() {
        host.open("mpdm_cardtooldemand");
        host.addRow("entryentity");
        host.set("toolsubgroup", "TG1", 0);
        // TG1 has two entries. The first fills row 0 and a new row is added for M2, each row
        // keeping its group entry id.
        assertEquals("M1/TG1/3011 M2/TG1/3013", rows(host));
        // Row 0 takes the group entry's unit PCS, base quantity 2, owner S1 and model [1502]. Row
        // 1 carries the group's current version.
        assertEquals("PCS 2 S1 [1502] 2024010100002", text("enrtyunit", 0) + " " + text("entrybaseqty", 0) + " "
                + text("entryowner", 0) + " " + text("entrymaterialtype", 0) + " " + text("groupversion", 1));
    }

    @Test
    void pickersAreFilteredByOrgWarehouseCardAndRow() {
        host.open("mpdm_cardtooldemand");
        host.f7("workcard", -1);
        // The work-card picker requires a create org first.
        assertEquals("error: 请先填写创建组织!", host.last("error"));
        host.set("createorg", "O1");
        host.f7("workcard", -1);
        // Of O1's three cards only WK1 is offered. WK2 differs in card type and WK3 in
        // cardintegrity.
        assertTrue(host.last("f7").endsWith("rows [WK1]"));
        // The relations lead from org 1 to orgs 3 and 1, but only org 3 is offered; org 1 is
        // seeded with fisinventory false.
        assertEquals("[id in [3]]", host.f7("supplyorg", -1).toString());
        host.set("supplyorg", "O3");
        // Only W1 is offered. W2's setup for org 3 has startstatus A.
        assertEquals("[id in [61]]", host.f7("warehouse", -1).toString());
        host.set("warehouse", "W1");
        // The location picker offers the locations listed in W1's entries.
        assertEquals("[id in [71]]", host.f7("location", -1).toString());
        host.addRow("entryentity");
        host.f7("toolsubgroup", 0);
        // The group picker requires a work card first.
        assertEquals("tip: 请先选择“工卡编码”。", host.last("tip"));
        host.set("workcard", "WK1");
        host.row("entryentity", 0);
        host.f7("toolsubgroup", 0);
        // TG2 is left out: its entry's model 1503 sits under 1510, while WK1's model is 1501.
        assertTrue(host.last("f7").endsWith("rows [TG1, TG3, TG4]"));
        host.set("entrymaterial", "M1", 0);
        // Only M1's multi-unit BOX is offered. M1 has no multi-unit row for PCS.
        assertEquals("[id in [33]]", host.f7("enrtyunit", 0).toString());
        host.f7("toolsubgroup", 0);
        // With M1 on the row, TG3, whose only material is M2, drops out.
        assertTrue(host.last("f7").endsWith("rows [TG1, TG4]"));
        host.set("entryownertype", "bd_supplier", 0);
        // Owner choices are limited to the create org, org 1.
        assertEquals("[createorg = 1]", host.f7("entryowner", 0).toString());
        host.set("entryownertype", "bd_customer", 0);
        host.f7("entryowner", 0);
        assertEquals("f7 entryowner: bd_customer filters [createorg = 1] rows [C1]", host.last("f7"));
    }

    @Test
    void deletingGroupedRowsAsksThenDeletesAllOrOnlyTheUngrouped() {
        host.open("mpdm_cardtooldemand", 401L);
        // Row 0 belongs to group TG1; row 2 has no group.
        host.selectRows("entryentity", "0", "2");
        host.op("deleteentry");
        // The confirmation names only the grouped row, numbered 1-based.
        assertEquals("confirm: 第1行，工具件号存在替代组，是否确认删除？", host.last("confirm"));
        host.answer(MessageBoxResult.Cancel);
        // Cancel still deletes the ungrouped row 2 and keeps grouped row 0.
        assertEquals("M1/TG1/3011 M2/TG1/3012", rows(host));
        host.selectRows("entryentity", "0");
        host.op("deleteentry");
        host.answer(MessageBoxResult.OK);
        // OK deletes just the selected grouped row; the other TG1 row stays.
        assertEquals("M2/TG1/3012", rows(host));
    }

    @Test
    void deletingGroupsNeedsGroupedRowsAndDeletesTheWholeGroup() {
        host.open("mpdm_cardtooldemand", 401L);
        host.op("repdeleterow");
        assertEquals("tip: 请先选中要删除的行。", host.last("tip"));
        host.selectRows("entryentity", "1", "2");
        host.op("repdeleterow");
        // The selection includes row 2 (3rd, 1-based), which has no group, so the group delete is
        // refused.
        assertEquals("tip: 第3行分录，“替代组”为空，请使用“删除行”进行行删除。", host.last("tip"));
        host.selectRows("entryentity", "1");
        host.op("repdeleterow");
        // Deleting by group on row 1 removes every TG1 row, leaving only the ungrouped row.
        assertEquals("M2/null/0", rows(host));
    }
}
