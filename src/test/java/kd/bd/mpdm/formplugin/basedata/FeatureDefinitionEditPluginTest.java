/*
 * Drives the feature definition form through the Host harness and checks how it reacts to each
 * edit. Before every test a new host is loaded with entity objects, colour and shade values,
 * assistant data, auxiliary properties, config rules and one stored feature. Each test then opens
 * the form, sets values, clicks controls or runs operations, and reads back the model, control
 * states, the last tip or the last dialog shown. The helpers read the current view on each call,
 * so after child() they follow the opened dialog, and after its OK they follow the parent again.
 * Row indexes given to set, selectRows and getValue are zero-based.
 */
package kd.bd.mpdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class FeatureDefinitionEditPluginTest {
    private Host host;

    @BeforeEach
    void load() {
        // Each test starts its own host and reloads the data below before opening any form.
        host = Host.start();
        // Builds 51 shade records, one more than the selector limit of 50 asserted later. For i =
        // 1 this gives id 1001 and number S1 with no leading comma; for i = 51 it gives id 1051
        // and number S51.
        StringBuilder shades = new StringBuilder();
        for (int i = 1; i <= 51; i++) {
            shades.append(i > 1 ? "," : "").append("{\"id\":").append(1000 + i).append(",\"number\":\"S").append(i)
                    .append("\",\"name\":\"n").append(i).append("\",\"status\":\"C\",\"enable\":\"1\"}");
        }
        // Colour 903 has status B and assistant value 913 belongs to group 62 rather than 61, so
        // neither should reach the value rows. Aux property 81 reads colours (object 72), 82 reads
        // assistant group 61, and 83 reads the 51 shades (object 73).
        host.dataJson("{\"bos_entityobject\":[{\"id\":71,\"number\":\"pdm_mftbom\"},{\"id\":72,\"number\":\"mpdm_colour\"},"
                + "{\"id\":73,\"number\":\"mpdm_shade\"}],"
                + "\"mpdm_colour\":[{\"id\":901,\"number\":\"R\",\"name\":\"红\",\"status\":\"C\",\"enable\":\"1\"},"
                + "{\"id\":902,\"number\":\"B\",\"name\":\"蓝\",\"status\":\"C\",\"enable\":\"1\"},"
                + "{\"id\":903,\"number\":\"X\",\"name\":\"废\",\"status\":\"B\",\"enable\":\"1\"}],"
                + "\"mpdm_shade\":[" + shades + "],"
                + "\"bos_assistantdatagroup\":[{\"id\":61,\"number\":\"SIZE\"}],"
                + "\"bos_assistantdata_detail\":[{\"id\":911,\"number\":\"S\",\"name\":\"小\",\"group\":61,\"status\":\"C\",\"enable\":\"1\"},"
                + "{\"id\":913,\"number\":\"M\",\"name\":\"中\",\"group\":62,\"status\":\"C\",\"enable\":\"1\"}],"
                + "\"bd_auxproperty\":[{\"id\":81,\"valuetype\":\"1\",\"valuesource\":72},{\"id\":82,\"valuetype\":\"2\",\"assistanttype\":61},"
                + "{\"id\":83,\"valuetype\":\"1\",\"valuesource\":73}],"
                + "\"pdm_configrule\":[{\"id\":41,\"number\":\"R1\"},{\"id\":42,\"number\":\"R2\"}],"
                + "\"pdm_featuredefinition\":[{\"id\":1,\"number\":\"F1\",\"featuretype\":\"C\",\"fieldname\":\"entryauxproperty\"}]}");
    }

    /**
     * Looks the view up on every call instead of caching it, because child() and closing a dialog
     * change which view the host exposes.
     */
    private IDataModel model() {
        return host.view().getModel();
    }

    /**
     * Returns entryvalue of every value row in display order, for comparison with expected lists.
     */
    private List<String> values() {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : model().getEntryEntity("treeentryentity")) {
            values.add(row.getString("entryvalue"));
        }
        return values;
    }

    /**
     * Casts the control to FieldEdit, so it only suits keys that are field editors.
     */
    private boolean mustInput(String key) {
        return ((FieldEdit) host.view().getControl(key)).isMustInput();
    }

    /**
     * Without a business object the field picker only shows a tip. With object 71 it opens
     * botp_selectfield modally and passes a tree whose root and single entry node are disabled and
     * whose leaves are just the three entry fields, in this order.
     */
    @Test
    void fieldTreeNeedsTheBusinessObjectAndKeepsOnlyTheThreeEntryFields() {
        host.open("pdm_featuredefinition");
        host.click("fieldname");
        assertEquals("tip: 请先选择业务对象。", host.last("tip"));
        host.set("bos_entityobject", 71L);
        host.click("fieldnameshow");
        FormShowParameter shown = host.lastShown();
        assertEquals("botp_selectfield", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("pdm_featuredefinition", shown.getCloseCallBack().getActionId());
        JSONObject root = JSON.parseObject((String) shown.getCustomParam("treenodes"));
        assertTrue(root.getBooleanValue("disabled"));
        assertEquals(1, root.getJSONArray("children").size());
        JSONObject entry = root.getJSONArray("children").getJSONObject(0);
        assertEquals("treeentryentity", entry.getString("id"));
        assertTrue(entry.getBooleanValue("disabled"));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < entry.getJSONArray("children").size(); i++) {
            ids.add(entry.getJSONArray("children").getJSONObject(i).getString("id"));
        }
        assertEquals(java.util.Arrays.asList("entryauxproperty", "entryqtynumerator", "entryqtydenominator"), ids);
    }

    /**
     * Choosing the quantity numerator field forces type B, shows its caption, removes the row
     * added by newentry and disables all row operations, while precision becomes visible and
     * required. Blanking the caption clears fieldname and re-enables adding rows.
     */
    @Test
    void pickedFieldSetsTheTypeAndLocksTheRowsUntilItIsCleared() {
        FormView form = host.open("pdm_featuredefinition");
        host.set("bos_entityobject", 71L);
        host.op("newentry");
        host.click("fieldname");
        // child() switches the host to the field picker dialog so that returnData answers it.
        host.child();
        host.returnData("entryqtynumerator");
        assertEquals("B", model().getValue("featuretype"));
        assertEquals("数量分子", model().getValue("fieldnameshow"));
        assertEquals(0, model().getEntryRowCount("treeentryentity"));
        assertFalse(form.isEnabled("newentry") || form.isEnabled("deleteentry") || form.isEnabled("insertentry"));
        assertTrue(form.isVisible("precision") && mustInput("precision"));
        host.set("fieldnameshow", "");
        assertEquals("", model().getValue("fieldname"));
        assertTrue(form.isEnabled("newentry"));
    }

    /**
     * Feature 1 is stored as type C bound to entryauxproperty, so loading it alone should show the
     * caption, lock the rows and switch to the auxiliary-property layout.
     */
    @Test
    void openingABoundFeatureShowsItsFieldAndLocksTheRows() {
        FormView form = host.open("pdm_featuredefinition", 1L);
        assertEquals("辅助属性", model().getValue("fieldnameshow"));
        assertFalse(form.isEnabled("newentry"));
        assertTrue(form.isVisible("bd_auxproperty") && mustInput("bd_auxproperty"));
        assertFalse(form.isVisible("length") || form.isVisible("isvalueshow"));
        assertTrue(form.isVisible("isvaluemust"));
    }

    /**
     * Each type switch clears the bound field and resets which fields show and which are required:
     * A needs a length, B hides value names and requires the negative flag, and D requires both
     * the field name and the business object.
     */
    @Test
    void typeChangeClearsRowsAndFieldAndSetsRequiredFields() {
        FormView form = host.open("pdm_featuredefinition", 1L);
        host.set("featuretype", "A");
        assertEquals("", model().getValue("fieldname"));
        assertTrue(form.isVisible("length") && mustInput("length"));
        assertFalse(form.isVisible("bd_auxproperty") || mustInput("bd_auxproperty"));
        assertTrue(form.isEnabled("newentry"));
        host.set("featuretype", "B");
        assertFalse(form.isVisible("entryvaluename") || mustInput("entryvaluename"));
        assertTrue(mustInput("isallownegative"));
        host.set("featuretype", "D");
        assertTrue(mustInput("fieldname") && mustInput("bos_entityobject") && form.isVisible("isvalueshow"));
    }

    /**
     * Property 81 writes colours R and B but not X (status B); row 1 holds id 902 and both value
     * cells are locked. Switching to 82 replaces them with S alone, because 913 sits in another
     * group.
     */
    @Test
    void auxPropertyWritesItsEnabledAuditedValuesAndLocksThem() {
        FormView form = host.open("pdm_featuredefinition");
        host.set("featuretype", "C");
        host.set("bd_auxproperty", 81L);
        assertEquals(java.util.Arrays.asList("R", "B"), values());
        assertEquals("902", model().getValue("featurevalueid", 1));
        assertFalse(form.isEnabled("entryvalue", 1) || form.isEnabled("entryvaluename", 1));
        host.set("bd_auxproperty", 82L);
        assertEquals(java.util.Arrays.asList("S"), values());
    }

    /**
     * With 51 candidate values nothing is written and the earlier rows from property 81 are
     * removed; a selector limited to 50 picks opens instead. Rows 2 and 4 of its list are shades i
     * = 3 and i = 5, hence S3 and S5, and id 1005 on the second row.
     */
    @Test
    void moreThanFiftyValuesGoThroughTheSelectorWhichReplacesTheRows() {
        host.open("pdm_featuredefinition");
        host.set("featuretype", "C");
        host.set("bd_auxproperty", 81L);
        host.set("bd_auxproperty", 83L);
        assertEquals(0, model().getEntryRowCount("treeentryentity"));
        FormShowParameter shown = host.lastShown();
        assertEquals("itemselector", shown.getCloseCallBack().getActionId());
        assertEquals(Integer.valueOf(50), shown.getCustomParam("selectrowcount"));
        assertEquals(51, ((List<?>) shown.getCustomParam("list")).size());
        host.child();
        host.selectRows("entryentity", "2", "4");
        host.click("btnok");
        assertEquals(java.util.Arrays.asList("S3", "S5"), values());
        assertEquals("1005", model().getValue("featurevalueid", 1));
    }

    /**
     * On an auxiliary feature newentry is cancelled and a selector with no pick limit (-1) opens.
     * Its chosen row B is appended after the existing R and B and is locked like them.
     */
    @Test
    void newRowsOfAnAuxFeatureAreAppendedFromTheSelector() {
        host.open("pdm_featuredefinition");
        host.set("featuretype", "C");
        host.set("bd_auxproperty", 81L);
        host.op("newentry");
        assertEquals("op newentry: cancelled", host.last("op"));
        assertEquals("addentrycallback", host.lastShown().getCloseCallBack().getActionId());
        assertEquals(Integer.valueOf(-1), host.lastShown().getCustomParam("selectrowcount"));
        host.child();
        host.selectRows("entryentity", "1");
        host.click("btnok");
        assertEquals(java.util.Arrays.asList("R", "B", "B"), values());
        assertFalse(((FormView) host.view()).isEnabled("entryvalue", 2));
    }

    /**
     * With length 3, ABCDE raises a tip and is stored cut to ABC. Lowering the length to 1 cuts
     * the existing values to A and X, and a null length removes the limit so XYZ stays whole.
     */
    @Test
    void textValuesFollowTheLength() {
        host.open("pdm_featuredefinition");
        host.set("featuretype", "A");
        host.set("length", 3);
        host.op("newentry");
        host.op("newentry");
        host.set("entryvalue", "ABCDE", 0);
        assertEquals("tip: 字符长度不能超过设定长度。", host.last("tip"));
        host.set("entryvalue", "XY", 1);
        assertEquals(java.util.Arrays.asList("ABC", "XY"), values());
        host.set("length", 1);
        assertEquals(java.util.Arrays.asList("A", "X"), values());
        host.set("length", null);
        host.set("entryvalue", "XYZ", 1);
        assertEquals(java.util.Arrays.asList("A", "XYZ"), values());
    }

    /**
     * Precision 2 rounds 1.005 up to 1.01. -1 is refused with a tip and leaves the cell empty
     * until negatives are allowed, after which -2.5 is padded to -2.50. Lowering precision to 1
     * re-rounds the stored values to 1.0 and -2.5.
     */
    @Test
    void numericValuesAreCheckedAndRoundedToThePrecision() {
        host.open("pdm_featuredefinition");
        host.set("featuretype", "B");
        host.set("precision", 2);
        host.op("newentry");
        host.op("newentry");
        host.set("entryvalue", "1.005", 0);
        host.set("entryvalue", "-1", 1);
        assertEquals("tip: 请输入数值。", host.last("tip"));
        assertEquals(java.util.Arrays.asList("1.01", ""), values());
        host.set("isallownegative", true);
        host.set("entryvalue", "-2.5", 1);
        assertEquals("-2.50", model().getValue("entryvalue", 1));
        host.set("precision", 1);
        assertEquals(java.util.Arrays.asList("1.0", "-2.5"), values());
    }

    /**
     * Marking a second row as default clears the flag on the first, so only one row stays default.
     */
    @Test
    void onlyOneRowIsTheDefault() {
        host.open("pdm_featuredefinition");
        host.set("featuretype", "A");
        host.op("newentry");
        host.op("newentry");
        host.set("isdefaultvalue", true, 0);
        host.set("isdefaultvalue", true, 1);
        assertEquals(false, model().getValue("isdefaultvalue", 0));
        assertEquals(true, model().getValue("isdefaultvalue", 1));
    }

    /**
     * A-1 is accepted. 123 raises the tip, and both 123 and ___ are rejected, leaving A-1 in
     * place.
     */
    @Test
    void numberMustNotBeOnlyDigitsOrUnderscores() {
        host.open("pdm_featuredefinition");
        host.set("number", "A-1");
        host.set("number", "123");
        assertTrue(host.last("tip").startsWith("tip: “编码”只可以输入字母"));
        assertEquals("A-1", model().getValue("number"));
        host.set("number", "___");
        assertEquals("A-1", model().getValue("number"));
    }

    /**
     * Row 1's rule lookup excludes rule 41, which row 0 already holds. Row 0 gets no filter,
     * because no other row holds a rule.
     */
    @Test
    void configRulePickerLeavesOutTheRulesOfOtherRows() {
        host.open("pdm_featuredefinition");
        host.addRow("configentity");
        host.addRow("configentity");
        host.set("featurerule", 41L, 0);
        assertTrue(host.f7("featurerule", 1).toString().contains("id not in [41]"));
        assertTrue(host.f7("featurerule", 0).isEmpty());
    }
}
