/*
 * Opens mpdm_bomtemplet bills built from a JSON data set and drives them through Host to check how
 * the BOM template form reacts. The reactions covered are product, type, component and co-product
 * changes, row date and quantity rules, step-range and setup-quantity checks, sub-page visibility,
 * replace mode, picker filters and the close check. Each test reloads the same data in
 * @BeforeEach. Material ids 11 to 15 are manufacturing records whose masterid 1 to 5 decides unit,
 * auxiliary-property and version behaviour.
 */
package kd.bd.mpdm.formplugin.bomtemplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class BOMTplEditTest {
    private Host host;

    @BeforeEach
    void load() {
        host = Host.start();
        // Masters 1 and 3 use auxiliary properties and master 5 enables versions; units are PCS
        // (31, precision 0) and KG (32, precision 2). Versions 51 to 53 belong to master 5, with
        // 53 already expired, and 54 belongs to master 3. Template 1 (status A) has a co-product
        // row and two component rows: row 0 with a 1/3 quantity and a setup row, and row 1 of
        // quantity type C with a 0 to 10 batch row. Template 2 has status C.
        host.dataJson("{\"bos_org\":[{\"id\":100},{\"id\":200}],"
                + "\"bd_measureunits\":[{\"id\":31,\"number\":\"PCS\",\"precision\":0},"
                + "{\"id\":32,\"number\":\"KG\",\"precision\":2,\"precisionaccount\":\"2\"}],"
                + "\"bd_material\":[{\"id\":1,\"baseunit\":31,\"isuseauxpty\":true},{\"id\":2,\"baseunit\":32},"
                + "{\"id\":3,\"baseunit\":31,\"isuseauxpty\":true},{\"id\":4,\"baseunit\":32},"
                + "{\"id\":5,\"baseunit\":31,\"isenablematerialversion\":true}],"
                + "\"bd_materialmftinfo\":[{\"id\":11,\"number\":\"P1\",\"masterid\":1},{\"id\":12,\"number\":\"C1\",\"masterid\":2},"
                + "{\"id\":13,\"number\":\"C2\",\"masterid\":3},{\"id\":14,\"number\":\"CO1\",\"masterid\":4},"
                + "{\"id\":15,\"number\":\"P2\",\"masterid\":5}],"
                + "\"bd_bomversion\":[{\"id\":51,\"name\":\"V1\",\"material\":5,\"effectdate\":\"2020-01-01\",\"invaliddate\":\"2099-01-01\"},"
                + "{\"id\":52,\"name\":\"V2\",\"material\":5,\"effectdate\":\"2020-01-01\",\"invaliddate\":\"2099-01-01\"},"
                + "{\"id\":53,\"name\":\"V9\",\"material\":5,\"effectdate\":\"2020-01-01\",\"invaliddate\":\"2021-01-01\"},"
                + "{\"id\":54,\"name\":\"C2-V1\",\"material\":3,\"effectdate\":\"2020-01-01\",\"invaliddate\":\"2099-01-01\"}],"
                + "\"mpdm_bomtype\":[{\"id\":61,\"isversion\":false,\"purpose\":\"A\"},{\"id\":62,\"isversion\":true,\"purpose\":\"C\"}],"
                + "\"bd_configuredcode\":[{\"id\":71},{\"id\":72,\"number\":\"CC5\",\"material\":5},{\"id\":73,\"number\":\"CC3\",\"material\":3}],"
                + "\"mpdm_bomtemplet\":[{\"id\":1,\"status\":\"A\",\"createorg\":100,\"useorg\":100,\"type\":61,\"material\":11,"
                + "\"copentry\":[{\"id\":101,\"copentrymaterial\":14,\"copentryunit\":32,"
                + "\"copentryvaliddate\":\"2024-01-01\",\"copentryinvaliddate\":\"2029-01-01\"}],"
                + "\"entry\":[{\"id\":201,\"entrymaterial\":12,\"entryunit\":32,\"entrytype\":\"A\",\"entryqtytype\":\"A\","
                + "\"entryqtynumerator\":1,\"entryqtydenominator\":3,\"entryvaliddate\":\"2024-01-01\",\"entryinvaliddate\":\"2029-01-01\","
                + "\"setupentry\":[{\"id\":301,\"setupentrysetuplocation\":\"L1\",\"setupentryqty\":0.2}]},"
                + "{\"id\":202,\"entrymaterial\":13,\"entryunit\":31,\"entrytype\":\"A\",\"entryqtytype\":\"C\",\"entryversion\":54,"
                + "\"qtyentry\":[{\"id\":401,\"qtyentrybatchstartqty\":0,\"qtyentrybatchendqty\":10}]}]},"
                + "{\"id\":2,\"status\":\"C\",\"createorg\":100,\"type\":61,\"material\":11}]}");
    }

    private FormView open(long pk) {
        return host.open("mpdm_bomtemplet", pk);
    }

    private IDataModel model() {
        return host.view().getModel();
    }

    /**
     * Reads whether the named field is currently marked as required.
     */
    private boolean mustInput(String key) {
        return ((FieldEdit) host.view().getControl(key)).isMustInput();
    }

    @Test
    void shownBillSetsAuxPropertyVersionCoProductAndRowButtons() {
        FormView form = open(1L);
        // Product P1 maps to master 1, which uses auxiliary properties but not versions.
        // iscoproduct is true because the co-product row has a material.
        assertTrue(form.isEnabled("auxproperty") && mustInput("auxproperty"));
        assertFalse(mustInput("version"));
        assertEquals(true, model().getValue("iscoproduct"));
        // Row 0's C1 (master 2) has no auxiliary property while row 1's C2 (master 3) has one, so
        // the cell follows each row's own material.
        assertFalse(form.isEnabled("entryauxproperty", 0));
        assertTrue(form.isEnabled("entryauxproperty", 1));
        // each row's cell is required by its own material
        assertTrue(host.state("entryauxproperty", 0).contains("{mi=false"));
        assertTrue(host.state("entryauxproperty", 1).contains("{mi=true"));
        assertTrue(form.isVisible("acptbi_entry_new"));
        assertFalse(form.isEnabled("replaceno"));
        // Template 2 in status C hides the row buttons; returning status to A and unsubmitting
        // shows them again.
        form = open(2L);
        assertFalse(form.isVisible("acptbi_entry_new") || form.isVisible("acptbi_copentry_delete"));
        host.set("status", "A");
        host.op("unsubmit");
        assertTrue(form.isVisible("acptbi_entry_new"));
    }

    @Test
    void productChangeClearsAuxPropertyAndDefaultsTheCurrentVersion() {
        FormView form = open(1L);
        host.set("auxproperty", "red");
        host.set("configuredcode", 71L);
        // P2 maps to master 5, which is version-enabled and has no auxiliary property. Among its
        // versions, the valid 52 is defaulted rather than 51 or the expired 53, and the configured
        // code is cleared.
        host.set("material", "P2");
        assertEquals("", model().getValue("auxproperty"));
        assertFalse(form.isVisible("auxproperty"));
        assertTrue(mustInput("version"));
        assertEquals(52L, ((DynamicObject) model().getValue("version")).getPkValue());
        assertNull(model().getValue("configuredcode"));
        host.set("material", "P1");
        assertNull(model().getValue("version"));
        assertFalse(mustInput("version"));
    }

    @Test
    void typeChangeSetsVersionAndConfiguredCodeAndClearsRowAuxProperties() {
        open(1L);
        host.set("entryauxproperty", "blue", 1);
        // Type 62 has isversion true, so version and configured code become required and row
        // auxiliary properties are cleared; going back to 61 clears the configured code.
        host.set("type", 62L);
        assertTrue(mustInput("version") && mustInput("configuredcode"));
        assertEquals("", model().getValue("entryauxproperty", 1));
        host.set("configuredcode", 71L);
        host.set("type", 61L);
        assertFalse(mustInput("configuredcode"));
        assertNull(model().getValue("configuredcode"));
    }

    @Test
    void coProductChangeTakesTheUnitClearsTheVersionAndSetsTheFlag() {
        FormView form = open(1L);
        // Changing the co-product to C2 (master 3) takes its base unit 31, clears the version and
        // enables the auxiliary property. The iscoproduct flag tracks whether any co-product row
        // has a material.
        host.set("copentryversion", 51L, 0);
        host.set("copentrymaterial", "C2", 0);
        assertEquals(31L, ((DynamicObject) model().getValue("copentryunit", 0)).getPkValue());
        assertNull(model().getValue("copentryversion", 0));
        assertTrue(form.isEnabled("copentryauxproperty", 0));
        host.set("copentrymaterial", null, 0);
        assertEquals(false, model().getValue("iscoproduct"));
        host.op("newcopentry");
        host.set("copentrymaterial", "CO1", 1);
        assertEquals(true, model().getValue("iscoproduct"));
        host.op("deletecopentry");
        assertEquals(false, model().getValue("iscoproduct"));
    }

    @Test
    void componentChangeKeepsOnlyAVersionOfTheSameMaster() {
        open(1L);
        host.set("entryconfiguredcode", 71L, 1);
        // Switching row 1 to C1 (master 2) takes unit 32 and clears version and configured code.
        // Row 0 keeps version 54 because C2 shares its master 3.
        host.set("entrymaterial", "C1", 1);
        assertEquals(32L, ((DynamicObject) model().getValue("entryunit", 1)).getPkValue());
        assertNull(model().getValue("entryversion", 1));
        assertNull(model().getValue("entryconfiguredcode", 1));
        host.set("entryversion", 54L, 0);
        host.set("entrymaterial", "C2", 0);
        assertEquals(54L, ((DynamicObject) model().getValue("entryversion", 0)).getPkValue());
    }

    @Test
    void rowDatesMustBeSetAndOrdered() {
        open(1L);
        // An invalid date not after the valid date, or a cleared valid date, is rejected with a
        // 1-based row tip and the old value restored.
        host.set("entryinvaliddate", "2020-01-01", 0);
        assertEquals("tip: 组件分录第1行[失效日期]必须大于[生效日期]。", host.last("tip"));
        assertEquals("2029-01-01", Host.text(model().getValue("entryinvaliddate", 0)));
        host.set("copentryvaliddate", null, 0);
        assertEquals("tip: 联副产品分录第1行[生效日期]不能为空。", host.last("tip"));
        assertEquals("2024-01-01", Host.text(model().getValue("copentryvaliddate", 0)));
        host.set("entryvaliddate", "2024-06-01", 0);
        assertEquals("2024-06-01", Host.text(model().getValue("entryvaliddate", 0)));
    }

    @Test
    void quantityTypeEmptiesTheOtherSubEntry() {
        open(1L);
        // Quantity type C discards the setup rows; type A discards the step-quantity rows.
        host.set("entryqtytype", "C", 0);
        assertEquals(0, model().getEntryRowEntity("entry", 0).getDynamicObjectCollection("setupentry").size());
        host.set("entryqtytype", "A", 1);
        assertEquals(0, model().getEntryRowEntity("entry", 1).getDynamicObjectCollection("qtyentry").size());
    }

    @Test
    void quantityIsTheFractionRoundedUp() {
        open(1L);
        // The expected results show rounding up: 2/3 gives 1 and 1.00/3 gives 0.34. A zero
        // denominator yields zero rather than an error.
        host.set("entryqtynumerator", new BigDecimal("2"), 0);
        assertEquals(new BigDecimal("1"), model().getValue("entryqty", 0));
        host.set("entryqtynumerator", new BigDecimal("1.00"), 0);
        assertEquals(new BigDecimal("0.34"), model().getValue("entryqty", 0));
        host.set("entryqtydenominator", BigDecimal.ZERO, 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model().getValue("entryqty", 0)));
    }

    @Test
    void stepRangesChainOnAndMustNotOverlap() {
        open(1L);
        // Row 1 has quantity type C. A new batch row starts at the previous end 10 and ends at 11.
        // Start 5 would overlap 0 to 10 and is reverted, an end equal to the start is rejected,
        // and a negative start is rejected.
        host.row("entry", 1);
        host.addRow("qtyentry");
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) model().getValue("qtyentrybatchstartqty", 1)));
        assertEquals(0, new BigDecimal("11").compareTo((BigDecimal) model().getValue("qtyentrybatchendqty", 1)));
        host.row("qtyentry", 0);
        host.set("qtyentrybatchstartqty", new BigDecimal("5"), 1);
        assertEquals("tip: 第2行[批量开始]和[批量截止]与第1行重叠。", host.last("tip"));
        assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) model().getValue("qtyentrybatchstartqty", 1)));
        host.set("qtyentrybatchendqty", new BigDecimal("10"), 1);
        assertEquals("tip: 第2行[批量截止]必须大于[批量开始]。", host.last("tip"));
        host.set("qtyentrybatchendqty", new BigDecimal("20"), 1);
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) model().getValue("qtyentrybatchendqty", 1)));
        host.set("qtyentrybatchstartqty", new BigDecimal("-1"), 0);
        assertEquals("tip: 第1行[批量开始]必须大于等于0。", host.last("tip"));
    }

    @Test
    void setupRowsNeedALocationAndStayWithinTheQuantity() {
        open(1L);
        // With denominator 4 the component quantity is 0.25. The existing 0.2 plus 0.05 fits, but
        // 0.2 plus 0.1 exceeds it and is reverted to 0.05.
        host.set("entryqtydenominator", new BigDecimal("4"), 0);
        host.tab("tab_entry", "tabpage_setupentry");
        assertEquals(new BigDecimal("0.25"), model().getValue("entryqty_set"));
        host.addRow("setupentry");
        host.set("setupentryqty", new BigDecimal("0.05"), 1);
        assertEquals(0, new BigDecimal("0.05").compareTo((BigDecimal) model().getValue("setupentryqty", 1)));
        host.set("setupentryqty", new BigDecimal("0.1"), 1);
        assertEquals("tip: [组件数量]之合不能大于[总数量]。", host.last("tip"));
        assertEquals(0, new BigDecimal("0.05").compareTo((BigDecimal) model().getValue("setupentryqty", 1)));
        host.set("setupentrysetuplocation", "", 0);
        assertEquals("tip: 第1行[安装位置]不能为空。", host.last("tip"));
        assertEquals("L1", Host.text(model().getValue("setupentrysetuplocation", 0)));
    }

    @Test
    void subPagesNeedAFittingComponentRow() {
        FormView form = open(1L);
        // Row 0 is not of type C, so the step page shows a tip and stays hidden; row 1 shows it
        // with its 1-based sequence 2. The setup page appears only for row 0, which nextentry and
        // preventry step away from and back to.
        host.tab("tab_entry", "tabpage_qtyentry");
        assertTrue(host.last("tip").contains("第1行组件的“用量类型”≠阶梯"));
        assertFalse(form.isVisible("flex_qtyentry"));
        host.row("entry", 1);
        host.tab("tab_entry", "tabpage_qtyentry");
        assertTrue(form.isVisible("flex_qtyentry"));
        assertEquals(2, model().getValue("entryseq_qty"));
        assertEquals(13L, ((DynamicObject) model().getValue("entrymaterial_qty")).getPkValue());
        host.tab("tab_entry", "tabpage_setupentry");
        assertFalse(form.isVisible("flex_setupentry") || form.isVisible("acptb_setupentry"));
        host.row("entry", 0);
        host.op("nextentry");
        assertFalse(form.isVisible("flex_setupentry"));
        host.op("preventry");
        assertTrue(form.isVisible("flex_setupentry"));
        assertEquals(1, model().getValue("entryseq_set"));
    }

    @Test
    void replaceNeedsTheUseOrgToBeTheCreateOrgOfBillAndList() {
        // Replace is refused when the list cache holds no create org. With create org 100 and use
        // org 200 it is cancelled. With use org 100 it enters replace mode, which locks material
        // and create org through save until delete clears the replace cache.
        FormView list = host.list("mpdm_bomtemplet");
        host.openFrom("mpdm_bomtemplet", 1L, Collections.<String, Object>emptyMap());
        host.op("replace");
        assertEquals("error: 不是当前组织创建的数据，无法进行BOM替代。", host.last("error"));
        host.close();
        list.getPageCache().put("createOrg", "100");
        FormView form = host.openFrom("mpdm_bomtemplet", 1L, Collections.<String, Object>singletonMap("useorgId", "200"));
        host.op("replace");
        assertEquals("op replace: cancelled", host.last("op"));
        host.close();
        form = host.openFrom("mpdm_bomtemplet", 1L, Collections.<String, Object>singletonMap("useorgId", "100"));
        host.op("replace");
        assertTrue(form.isEnabled("replaceno"));
        assertFalse(form.isEnabled("material") || form.isEnabled("createorg", 0));
        host.op("save");
        assertFalse(form.isEnabled("material"));
        host.op("delete");
        assertTrue(form.isEnabled("material"));
        assertNull(form.getPageCache().get("replace"));
    }

    @Test
    void pickersFilterVersionsByMaterialAndLeaveOutChosenMaterials() {
        open(1L);
        host.set("material", "P2");
        // Version pickers filter by the product's or row's master. Material pickers exclude
        // masters already used elsewhere: the product picker excludes components and co-products,
        // row 0's component picker excludes the product and co-product, and the co-product picker
        // excludes all of them.
        assertEquals("[material = 5]", host.f7("version", -1).toString());
        assertEquals("[material = 3]", host.f7("entryversion", 1).toString());
        assertEquals("[masterid not in [2, 3, 4]]", host.f7("material", -1).toString());
        assertEquals("[masterid not in [5, 4]]", host.f7("entrymaterial", 0).toString());
        assertEquals("[masterid not in [5, 2, 3, 4]]", host.f7("copentrymaterial", 0).toString());
        host.f7("configuredcode", -1);
        assertEquals("f7 configuredcode: bd_configuredcode filters [material = 5] rows [CC5]", host.last("f7"));
        host.row("entry", 1);
        host.f7("entryconfiguredcode", 1);
        assertEquals("f7 entryconfiguredcode: bd_configuredcode filters [material = 3] rows [CC3]", host.last("f7"));
    }

    @Test
    void closingChecksChangesOnlyForSavedStatus() {
        // Template 1 in status A reports unsaved changes on close, while template 2 in status C
        // closes without that check.
        open(1L);
        host.set("yieldrate", new BigDecimal("5"));
        host.close();
        assertEquals("closed: mpdm_bomtemplet (unsaved changes)", host.last("closed"));
        open(2L);
        host.set("yieldrate", new BigDecimal("5"));
        host.close();
        assertEquals("closed: mpdm_bomtemplet", host.last("closed"));
    }
}
