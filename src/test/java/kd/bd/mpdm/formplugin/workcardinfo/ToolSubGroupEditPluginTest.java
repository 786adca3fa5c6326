/*
 * Tests the tool-subgroup edit form. It covers the version given to a new group, units and base
 * quantities, the unit and owner pickers, and the close setting. It also covers the modifytool
 * flow: status A plus page-cache flags, then a save of changed rows that stamps a new version and
 * offers change bills. updatectd pushes demands whose version differs from the group's.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;

class ToolSubGroupEditPluginTest {
    /**
     * TG1 is enabled, created and used by org 1. TG2 is disabled with use org 2. TG3 is at
     * 2024020100002, while demand 403 still carries 2024020100001. Demands 401 and 402 carry TG1's
     * current version. M1 has multi-units BOX at 12:1 and PCS at 1:1.
     */
    static final String DATA = ("{'bos_org':[{'id':1,'number':'O1'},{'id':2,'number':'O2'}],"
            + "'bd_measureunits':[{'id':31,'number':'PCS','precision':0,'precisionaccount':'1'},"
            + "{'id':33,'number':'BOX','precision':2,'precisionaccount':'1'},"
            + "{'id':34,'number':'KG','precision':1,'precisionaccount':'2'}],"
            + "'bd_material':[{'id':1001,'number':'M1','baseunit':31},{'id':1002,'number':'M2','baseunit':34}],"
            + "'bd_multimeasureunit':[{'id':1201,'materialid':1001,'measureunitid':33,'numerator':12,'denominator':1},"
            + "{'id':1202,'materialid':1001,'measureunitid':31,'numerator':1,'denominator':1}],"
            + "'bd_supplier':[{'id':1301,'number':'S1','createorg':1},{'id':1302,'number':'S2','createorg':2}],"
            + "'mpdm_maintenequipmodel':[{'id':1501,'number':'T1'},{'id':1502,'number':'T2'}],"
            + "'mpdm_toolsubgroup':[{'id':301,'number':'TG1','status':'C','enable':'1','createorg':1,'useorg':1,"
            + "'groupversion':'2024010100001','entryentity':[{'id':3011,'seq':1,'material':1001,'unit':31,'qty':2,"
            + "'baseunit':31,'baseqty':2,'entrymaterialtype':[1501]},"
            + "{'id':3012,'seq':2,'material':1002,'unit':34,'qty':1.5,'baseunit':34,'baseqty':1.5}]},"
            + "{'id':302,'number':'TG2','status':'C','enable':'0','createorg':1,'useorg':2},"
            + "{'id':303,'number':'TG3','status':'C','enable':'1','groupversion':'2024020100002',"
            + "'entryentity':[{'id':3031,'seq':1,'material':1002,'unit':34,'qty':1,'baseunit':34,'baseqty':1}]}],"
            + "'mpdm_cardtooldemand':[{'id':401,'number':'CTD1','status':'C','enable':'1','entryentity':["
            + "{'id':4011,'seq':1,'entrymaterial':1001,'toolsubgroup':301,'groupversion':'2024010100001','repgrpentryid':3011}]},"
            + "{'id':402,'number':'CTD2','status':'C','enable':'1','entryentity':["
            + "{'id':4021,'seq':1,'entrymaterial':1002,'toolsubgroup':301,'groupversion':'2024010100001','repgrpentryid':3012}]},"
            + "{'id':403,'number':'CTD3','status':'C','enable':'1','entryentity':["
            + "{'id':4031,'seq':1,'entrymaterial':1002,'entryqty':1,'toolsubgroup':303,'groupversion':'2024020100001',"
            + "'repgrpentryid':3031}]}]}").replace('\'', '"');
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.dataJson(DATA);
    }

    private IDataModel model() {
        return host.view().getModel();
    }

    private String text(String key, int... row) {
        return Host.text(row.length == 0 ? model().getValue(key) : model().getValue(key, row[0]));
    }

    @Test
    void newGroupGetsTodaysFirstVersion() {
        host.open("mpdm_toolsubgroup");
        // A new group starts with today's first version.
        assertEquals(TODAY + "00001", text("groupversion"));
    }

    @Test
    void materialBringsItsBaseUnitAndTheBaseQuantityFollowsUnitAndQuantity() {
        host.open("mpdm_toolsubgroup");
        host.addRow("entryentity");
        host.set("material", "M1", 0);
        host.set("qty", "3", 0);
        // The row's unit is M1's base unit, so the base quantity equals the quantity.
        assertEquals("PCS 3", text("unit", 0) + " " + text("baseqty", 0));
        host.set("unit", "BOX", 0);
        // BOX converts at 12:1, so 3 × 12 = 36.
        assertEquals("36", text("baseqty", 0));
        host.set("material", "M2", 0);
        host.set("qty", "1.57", 0);
        // KG has precision 1, and 1.57 becomes 1.5.
        assertEquals("KG 1.5", text("unit", 0) + " " + text("baseqty", 0));
    }

    @Test
    void unitPickerOffersTheMaterialsUnitsOrNone() {
        host.open("mpdm_toolsubgroup");
        host.addRow("entryentity");
        // With no material on the row, the filter matches no unit.
        assertEquals("[id in 0]", host.f7("unit", 0).toString());
        host.set("material", "M1", 0);
        host.addRow("entryentity");
        // Row 0 now has M1, so its multi-unit rows 1201 and 1202 give units 33 and 31, in that
        // order.
        assertEquals("[id in [33, 31]]", host.f7("unit", 0).toString());
    }

    @Test
    void ownerPickerOffersTheCreateOrgsSuppliers() {
        host.open("mpdm_toolsubgroup");
        host.set("createorg", "O1");
        host.addRow("entryentity");
        host.set("entryownertype", "bd_supplier", 0);
        host.f7("entryowner", 0);
        // S2 belongs to org 2 and is left out.
        assertEquals("f7 entryowner: bd_supplier filters [createorg = 1] rows [S1]", host.last("f7"));
    }

    @Test
    void closingSkipsUnboundFields() {
        host.open("mpdm_toolsubgroup");
        BeforeClosedEvent e = new BeforeClosedEvent(host.view());
        // Calls the form's first plug-in directly to inspect the event it fills in.
        host.view().getPlugins().get(0).beforeClosed(e);
        assertTrue(e.isSkipNoField());
    }

    @Test
    void modifyNeedsAnEnabledGroupOfTheCreateOrgAndKeepsStatusAOverTheRefresh() {
        host.open("mpdm_toolsubgroup", 302L);
        host.op("modifytool");
        // TG2 trips both guards, each showing its tip in turn, and the operation is cancelled.
        assertEquals("[tip: 禁用数据不允许修改。, tip: 当前组织不是基础数据的创建组织,修改失败。, op modifytool: cancelled]",
                host.log().subList(host.log().size() - 3, host.log().size()).toString());
        host.open("mpdm_toolsubgroup", 301L);
        host.op("modifytool");
        // Modify mode returns the status to A, hides delete and submit, and marks modifycg "1" in
        // the page cache.
        assertEquals("A", text("status"));
        assertFalse(host.view().isVisible("bar_delete") || host.view().isVisible("bar_submit"));
        assertEquals("1", host.view().getPageCache().get("modifycg"));
    }

    @Test
    void saveOfChangedRowsInModifyModeGivesANewVersionAndOffersChangeBills() {
        host.open("mpdm_toolsubgroup", 301L);
        host.op("modifytool");
        // A save with no changed rows asks nothing and keeps the version.
        host.op("save");
        assertNull(host.last("confirm"));
        assertEquals("2024010100001", text("groupversion"));
        host.op("modifytool");
        // Changing a row's equipment models counts as a row change.
        host.set("entrymaterialtype", new Object[] {1502L}, 0);
        host.op("save");
        assertEquals("confirm: 是否同步生成变更单，更新工卡工具需求？", host.last("confirm"));
        // The stored group gets today's first version and is back at status C, and modifycg is
        // reset.
        assertEquals(TODAY + "00001", host.store().load("mpdm_toolsubgroup", 301L).getString("groupversion"));
        assertEquals("C", host.store().load("mpdm_toolsubgroup", 301L).getString("status"));
        assertEquals("0", host.view().getPageCache().get("modifycg"));
    }

    @Test
    void confirmedChangePushesTheDemandsWithAnOldVersionToChangeBills() {
        host.open("mpdm_toolsubgroup", 301L);
        host.op("modifytool");
        host.set("qty", "4", 0);
        host.op("save");
        // Yes pushes demands 401 and 402, whose version is now older than TG1's, into change bills
        // and records two links.
        host.answer(MessageBoxResult.Yes);
        assertTrue(host.last("form").startsWith("form: bos_list of mpdm_ctoolchange filters [id in ["));
        assertEquals(2, host.store().find("botp_link", new QFilter("targetentity", "=", "mpdm_ctoolchange")).size());
        assertEquals("0", host.view().getPageCache().get("modifyFlag"));
        host.open("mpdm_toolsubgroup", 303L);
        // Demand 403 lags TG3's version, so updatectd opens a change bill for it.
        host.op("updatectd");
        host.child();
        assertEquals("mpdm_ctoolchange", host.view().getEntityId());
        assertEquals("M2 TG3 2024020100001 3031", text("entrymaterial", 0) + " " + text("toolsubgroup", 0) + " "
                + text("groupversion", 0) + " " + text("repgrpentryid", 0));
    }

    @Test
    void noChangeBillWithoutDemandsOrWhenTheirVersionIsCurrent() {
        host.open("mpdm_toolsubgroup", 302L);
        // No demand references TG2.
        host.op("updatectd");
        assertEquals("tip: 不存在引用该工具替代组的工卡工具需求。", host.last("tip"));
        host.open("mpdm_toolsubgroup", 301L);
        // Both TG1 demands already carry its current version.
        host.op("updatectd");
        assertEquals("tip: 不存在引用该工具替代组版本不一致的工卡工具需求。", host.last("tip"));
    }
}
