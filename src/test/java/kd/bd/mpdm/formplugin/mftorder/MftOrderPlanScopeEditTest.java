/*
 * Exercises the production order edit form with plan scopes switched on through the msplan
 * parameter isuseplanscope. Setup layers onto ORDERS a supply network SN1 with enable '0' and a
 * material plan tying M3's master to it. It also adds three scopes of org 1: default PS1 whose
 * inbound row is O1/W1/L1, PS2 with inbound row O2/W2, and PS4 of type B listing M1's master.
 * Tests change fields with host.set and answer message boxes. They read values back as text
 * through v for entry rows and h for header fields, where a missing value reads as "null".
 */
package kd.bd.mpdm.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class MftOrderPlanScopeEditTest {
    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        host.dataJson(MftOrderTestData.ORDERS);
        host.dataJson("{bos_sysparameter:[{id:9,appid:'msplan',paramkey:'isuseplanscope',paramvalue:'true'}],"
                + "msplan_supplynetwork:[{id:191,number:'SN1',status:'C',enable:'0'}],mpdm_materialplan:[{id:82,"
                + "masterid:23,createorg:1,status:'C',enable:'1',supplynetwork:191}],msplan_planscope:["
                + "{id:121,number:'PS1',name:'一厂',createorg:1,type:'A',isdefault:true,status:'C',enable:'1',"
                + "entryentity:[{id:1211,inwarorg:1,warehouse:101,location:111,defaultinware:true}]},"
                + "{id:122,number:'PS2',name:'辅料',createorg:1,type:'A',status:'C',enable:'1',"
                + "entryentity:[{id:1221,inwarorg:2,warehouse:102}]},{id:124,number:'PS4',createorg:1,type:'B',"
                + "status:'C',enable:'1',materialentry:[{id:1241,material:21}]}]}");
    }

    /**
     * Reads an entry field of the given row as text, so assertions can join several fields with
     * "|" into one string.
     */
    private String v(String field, int row) {
        return Host.text(host.view().getModel().getValue(field, row));
    }

    private String h(String field) {
        return Host.text(host.view().getModel().getValue(field));
    }

    /** A new bill, row 0 selected, with material M1 (its default scope's inbound row filled in). */
    private FormView newOrderWithMaterial() {
        FormView view = host.open("pom_mftorder");
        // Row 0 is selected before the material is set, so the header's entry fields follow that
        // row.
        host.row("treeentryentity", 0);
        host.set("material", "M1", 0);
        return view;
    }

    @Test
    void newBillTakesTheOrgsDefaultPlanScopeWhichIsRequired() {
        // PS1 is org 1's default scope, so a new bill's first row takes it. The field is required
        // and editable, while supplyrule starts disabled.
        FormView view = host.open("pom_mftorder");
        assertEquals("PS1", v("planscope", 0));
        assertTrue(((FieldEdit) view.getControl("planscope")).isMustInput());
        assertTrue(view.isEnabled("planscope", 0));
        assertFalse(view.isEnabled("supplyrule", 0));
    }

    @Test
    void pickerNeedsAMaterialAndOffersTheOrgsAndTheMaterialsScopes() {
        host.open("pom_mftorder");
        host.f7("planscope", 0);
        assertEquals("tip: 请先录入物料。", host.last("tip"));
        host.row("treeentryentity", 0);
        host.set("material", "M1", 0);
        // The filter joins org 1's type A scopes 121 and 122 with the type B scope 124, whose
        // material list holds M1's master 21.
        assertEquals("[id in [121, 122] or (id in [124])]", host.f7("planscope", 0).toString());
    }

    @Test
    void consigningOrgChangeClearsTheRowsOnlyWhenConfirmed() {
        newOrderWithMaterial();
        // Changing the consigning org asks first. Cancel sets it back to empty and keeps the
        // single row.
        host.set("entrustdept", "O2");
        host.answer(MessageBoxResult.Cancel);
        assertEquals("null|1", h("entrustdept") + "|" + host.view().getModel().getEntryRowCount("treeentryentity"));
        host.set("entrustdept", "O2");
        // the OK button of the OK/Cancel box reports Yes
        host.answer(MessageBoxResult.OK);
        // Confirming clears every row, so the header's entry mirror shows seq -1 and no material.
        assertEquals("O2|0|-1|null", h("entrustdept") + "|" + host.view().getModel().getEntryRowCount("treeentryentity")
                + "|" + h("entryseq") + "|" + h("entrymaterial"));
    }

    @Test
    void supplyRuleClearsTheMaterialAndItsScope() {
        newOrderWithMaterial();
        // Supply rule C clears both the material and its scope on that row.
        host.set("supplyrule", "C", 0);
        assertEquals("null|null", v("material", 0) + "|" + v("planscope", 0));
    }

    @Test
    void materialTakesTheDefaultScopesInboundRowOrIsRefused() {
        newOrderWithMaterial();
        assertEquals("PS1|O1|W1|L1", v("planscope", 0) + "|" + v("inwardept", 0) + "|" + v("warehouse", 0) + "|"
                + v("location", 0));
        assertEquals("O1|W1|L1", h("entryinwardept") + "|" + h("entrywarehouse") + "|" + h("entrylocation"));
        // the edit form still hears the next change
        host.set("qty", "2", 0);
        // M1 is made in BOX, and conversion 15 turns one BOX into 12 PCS, so qty 2 gives base qty
        // 2 × 12 / 1 = 24.
        assertEquals("24", v("baseqty", 0));
        // M3's material plan points to SN1, whose enable flag is '0'. So M3 is refused with a tip
        // and the row's material is cleared.
        host.set("material", "M3", 0);
        assertEquals("tip: 物料M3在组织一厂的供应网络SN1未审核或已禁用，请重新选择物料。", host.last("tip"));
        assertEquals("null", v("material", 0));
    }

    @Test
    void withoutPlanScopesTheMaterialTakesTheOrgAsInboundOrg() {
        // Turning the parameter off drops the scope. The inbound org becomes the bill's org O1,
        // and the warehouse comes from the material's inventory info record, W2.
        host.dataJson("{bos_sysparameter:[{id:9,appid:'msplan',paramkey:'isuseplanscope',paramvalue:'false'}],"
                + "bd_materialinvinfo:[{id:201,masterid:21,createorg:1,status:'C',enable:'1',warehouse:102}]}");
        newOrderWithMaterial();
        assertEquals("null|O1|W2", v("planscope", 0) + "|" + v("inwardept", 0) + "|" + v("warehouse", 0));
    }

    @Test
    void planScopeFillsTheRowsInboundOrgAndWarehouse() {
        newOrderWithMaterial();
        // PS2's inbound row has no location, so the row's location is cleared, and the header
        // fields mirror the new org and warehouse.
        host.set("planscope", "PS2", 0);
        assertEquals("O2|W2|null", v("inwardept", 0) + "|" + v("warehouse", 0) + "|" + v("location", 0));
        assertEquals("O2|W2", h("entryinwardept") + "|" + h("entrywarehouse"));
    }

    @Test
    void headerWarehouseOfAnotherScopeAsksBeforeMovingTheRow() {
        FormView view = newOrderWithMaterial();
        // W2 belongs to PS2, not to the row's PS1, so the change waits on a confirm, and the
        // header keeps W1 until then.
        host.set("entrywarehouse", "W2");
        assertEquals("confirm: 入库仓库[辅料仓]属于[辅料]计划范围，如修改入库仓库，计划范围也会修改，请确认是否修改入库仓库？",
                host.last("confirm"));
        assertEquals("W1", h("entrywarehouse"));
        host.answer(MessageBoxResult.Yes);
        assertEquals("PS2|O2|W2|null", v("planscope", 0) + "|" + v("inwardept", 0) + "|" + v("warehouse", 0) + "|"
                + v("location", 0));
        // W2 does not open locations, unlike W1, so the header location is disabled after the
        // move.
        assertFalse(view.isEnabled("entrylocation"));
        // Clearing the header warehouse clears the row's warehouse too.
        host.set("entrywarehouse", null);
        assertEquals("null|null", v("warehouse", 0) + "|" + h("entrywarehouse"));
    }

    @Test
    void aRowClickShowsTheRowsWarehouseWithoutAsking() {
        newOrderWithMaterial();
        // The row's warehouse is set directly. Clicking another row and back only copies it to the
        // header, without a confirm.
        host.set("warehouse", "W2", 0);
        host.op("newentry");
        host.row("treeentryentity", 1);
        host.row("treeentryentity", 0);
        assertEquals("W2", h("entrywarehouse"));
    }

    @Test
    void storedRowsLockSupplyRuleAndScopeAndNewRowsOfAConsignedBillAreSuppliedByIt() {
        // Stored rows keep their scope locked. After consigning to O2 and confirming the clear, a
        // new row takes supply rule C with rule and scope both editable. On bill 1005, already
        // consigned to org 2, the stored row's rule stays locked while a new row's rule is open.
        FormView view = host.open("pom_mftorder", 1001L);
        assertFalse(view.isEnabled("planscope", 0));
        host.set("entrustdept", "O2");
        host.answer(MessageBoxResult.OK);
        host.op("newentry");
        assertEquals("C", v("supplyrule", 0));
        assertTrue(view.isEnabled("supplyrule", 0) && view.isEnabled("planscope", 0));
        host.dataJson("{pom_mftorder:[{id:1005,billno:'MO-5',billstatus:'A',org:1,transactiontype:41,entrustdept:2,"
                + "treeentryentity:[{id:1151,producttype:'C'}]}]}");
        view = host.open("pom_mftorder", 1005L);
        host.op("newentry");
        assertFalse(view.isEnabled("supplyrule", 0));
        assertTrue(view.isEnabled("supplyrule", 1));
    }
}
