/*
 * Drives the configuration matrix form, which turns a matrix's feature rows into one grid column
 * per feature and its stored cell rows into grid rows keyed by group. The fixtures hold three
 * features (501 of type C with three values, 502 of type B with precision 2, 503 of type A) and
 * matrix 1, which has features 501 and 502 and three stored cells across groups 1 and 2. Tests
 * follow the grid through loading, feature list changes, new rows, the value selector opened from
 * a cell, and save.
 */
package kd.bd.mpdm.formplugin.productConfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class ConfigmatrixEditPluginTest {
    private Host host;
    private FormView form;

    @BeforeEach
    void open() {
        host = Host.start();
        host.dataJson("{\"pdm_featuredefinition\":["
                + "{\"id\":501,\"number\":\"Color\",\"name\":\"颜色\",\"featuretype\":\"C\",\"isallowmulvalue\":true,\"treeentryentity\":["
                + "{\"id\":5011,\"entryvalue\":\"R\",\"entryvaluename\":\"红\",\"featurevalueid\":\"901\"},"
                + "{\"id\":5012,\"entryvalue\":\"B\",\"entryvaluename\":\"蓝\"},{\"id\":5013,\"entryvalue\":\"G\",\"entryvaluename\":\"绿\"}]},"
                + "{\"id\":502,\"number\":\"len\",\"name\":\"长度\",\"featuretype\":\"B\",\"precision\":2},"
                + "{\"id\":503,\"number\":\"wt\",\"name\":\"重量\",\"featuretype\":\"A\"}],"
                + "\"mpdm_configmatrix\":[{\"id\":1,\"featureentry\":[{\"id\":11,\"featureid\":501},{\"id\":12,\"featureid\":502}],"
                + "\"matrixentry\":[{\"id\":21,\"rowindex\":1,\"featurecolumnid\":501,\"featurevalue\":\"R\",\"featurevalueid\":5011,"
                + "\"featurevaluename\":\"红\",\"group\":\"1\"},{\"id\":22,\"rowindex\":1,\"featurecolumnid\":502,\"featurevalue\":\"1.50\",\"group\":\"1\"},"
                + "{\"id\":23,\"rowindex\":2,\"featurecolumnid\":501,\"featurevalue\":\"B\",\"featurevalueid\":5012,\"group\":\"2\"}]}]}");
        form = host.open("mpdm_configmatrix", 1L);
    }

    private IDataModel model() {
        return form.getModel();
    }

    /**
     * Pairs each grid row's group_show with the named column, e.g. 1:R for the first row of column
     * color.
     */
    private List<String> column(String key) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : model().getEntryEntity("entryentity")) {
            values.add(row.getString("group_show") + ":" + row.getString(key));
        }
        return values;
    }

    /**
     * Column keys here are color and len for features Color and len, each with hidden _id and
     * _name companions. Group 2 has no len cell, so its value is blank. Building the grid on load
     * leaves the model unchanged.
     */
    @Test
    void columnsAreBuiltPerFeatureAndHoldTheStoredCells() {
        assertEquals(java.util.Arrays.asList("1:R", "2:B"), column("color"));
        assertEquals(java.util.Arrays.asList("1:1.50", "2:"), column("len"));
        assertEquals("5011", model().getValue("color_id", 0));
        assertEquals("颜色(Color)", form.getControl("color").getState().get("caption"));
        assertFalse(form.isVisible("color_id") || form.isVisible("len_name"));
        assertTrue(form.isVisible("color"));
        assertEquals("appendRow", form.getProxy().actions.get(0)[0]);
        assertFalse(model().getDataChanged());
    }

    /**
     * Feature row 0's lookup excludes 502, which row 1 already uses.
     */
    @Test
    void featurePickerLeavesOutTheFeaturesOfOtherRows() {
        assertTrue(host.f7("featureid", 0).toString().contains("id not in [502]"));
    }

    /**
     * Replacing feature 502 with 503 swaps the len column for an empty wt column, and deleting
     * feature row 1 removes wt. The color values survive each rebuild.
     */
    @Test
    void gridIsRebuiltWhenTheFeatureListChanges() {
        host.set("featureid", 503L, 1);
        assertEquals(java.util.Arrays.asList("1:R", "2:B"), column("color"));
        assertEquals(java.util.Arrays.asList("1:", "2:"), column("wt"));
        assertNull(model().getProperty("len"));
        host.selectRows("featureentry", "1");
        host.op("deleterow");
        assertNull(model().getProperty("wt"));
        assertEquals(java.util.Arrays.asList("1:R", "2:B"), column("color"));
    }

    @Test
    void cellRowCaptionFollowsItsFeature() {
        host.set("featurecolumnid", 503L, 0);
        assertEquals("重量(wt)", model().getValue("columnname", 0));
    }

    /**
     * The blank grid row added before save is dropped, leaving 2 rows. Each stored cell reads
     * rowindex, group, feature number, value and value id, so 11Color=R/5011 is grid row 1 in
     * group 1. Group 2's missing len is still stored, empty and with id 0.
     */
    @Test
    void saveDropsBlankRowsAndStoresOneCellPerFeatureAndRow() {
        host.addRow("entryentity");
        host.op("save");
        assertEquals(2, model().getEntryRowCount("entryentity"));
        List<String> cells = new ArrayList<>();
        for (DynamicObject cell : host.store().load("mpdm_configmatrix", 1L).getDynamicObjectCollection("matrixentry")) {
            cells.add(cell.getInt("rowindex") + cell.getString("group") + cell.getDynamicObject("featurecolumnid").getString("number")
                    + "=" + cell.getString("featurevalue") + "/" + cell.getLong("featurevalueid"));
        }
        java.util.Collections.sort(cells);
        assertEquals(java.util.Arrays.asList("11Color=R/5011", "11len=1.50/0", "22Color=B/5012", "22len=/0"), cells);
        assertEquals("颜色(Color)", model().getValue("columnname", 0));
    }

    /**
     * Groups follow a counter rather than position: the appended row gets 3 and the row inserted
     * at the top then gets 4.
     */
    @Test
    void newGridRowGetsTheNextGroup() {
        host.addRow("entryentity");
        host.insertRow("entryentity", 0);
        assertEquals(java.util.Arrays.asList("4:", "1:R", "2:B", "3:"), column("color"));
    }

    /**
     * The color cell of a type C feature opens the selector read-only with the feature's three
     * values; the first carries aux value id 901 parsed from the stored string, and the cell's
     * current entry 5011 is preselected. The len cell of type B opens it editable, with len 2
     * taken from the feature's precision.
     */
    @Test
    void cellButtonOpensTheSelectorWithTheFeatureValuesAndTheGroupsCells() {
        host.selectRows("entryentity", "0");
        host.click("color");
        FormShowParameter shown = host.lastShown();
        assertEquals("mpdm_featurevalselector", shown.getFormId());
        assertEquals("itemselector", shown.getCloseCallBack().getActionId());
        assertEquals(false, shown.getCustomParam("isedit"));
        assertEquals(501L, (Long) shown.getCustomParam("featurepkvalue"));
        List<Map<String, Object>> list = shown.getCustomParam("list");
        assertEquals(3, list.size());
        assertEquals(901L, list.get(0).get("entryauxvalueid"));
        List<Map<String, Object>> selectData = shown.getCustomParam("selectData");
        assertEquals("5011", selectData.get(0).get("entryid"));
        host.selectRows("entryentity", "0");
        host.click("len");
        assertEquals(true, host.lastShown().getCustomParam("isedit"));
        assertEquals(2, (int) host.lastShown().getCustomParam("len"));
    }

    /**
     * Picking B and G for group 1 puts B in its row and G in a new row directly after it in the
     * same group, with len kept only on the first row. Choosing R alone from the G row then
     * shrinks group 1 back to one row.
     */
    @Test
    void selectedValuesFillTheGroupAndExtraValuesGetRowsAfterIt() {
        host.selectRows("entryentity", "0");
        host.click("color");
        host.child();
        host.selectRows("entryentity", "1", "2");
        host.click("btnok");
        assertEquals(java.util.Arrays.asList("1:B", "1:G", "2:B"), column("color"));
        assertEquals(java.util.Arrays.asList("1:1.50", "1:", "2:"), column("len"));
        assertEquals("5013", model().getValue("color_id", 1));
        host.selectRows("entryentity", "1");
        host.click("color");
        host.child();
        host.selectRows("entryentity", "0");
        host.click("btnok");
        assertEquals(java.util.Arrays.asList("1:R", "2:B"), column("color"));
    }

    /**
     * From a stored cell row, the first pick, B with id 5012, goes into that cell row. After save
     * the grid lists group 1's extra G row after group 2.
     */
    @Test
    void storedCellButtonOpensTheSelectorAndWritesTheCellRow() {
        host.selectRows("matrixentry", "0");
        host.selectRows("entryentity", "0");
        host.click("featurevalue");
        assertEquals("featurevalue", host.lastShown().getCloseCallBack().getActionId());
        host.child();
        host.selectRows("entryentity", "1", "2");
        host.click("btnok");
        assertEquals("B/5012", model().getValue("featurevalue", 0) + "/" + model().getValue("featurevalueid", 0));
        host.op("save");
        assertEquals(java.util.Arrays.asList("1:B", "2:B", "1:G"), column("color"));
    }

    /**
     * A hand-entered 3 for len in group 2 is stored as 3.00 because of precision 2. Reopening that
     * cell offers only that one remembered value, not group 1's 1.50.
     */
    @Test
    void manualValuesAreRememberedPerFeatureAndGroup() {
        host.selectRows("entryentity", "1");
        host.click("len");
        host.child();
        host.row("entryentity", 0);
        host.set("entryvalue", "3", 0);
        host.selectRows("entryentity", "0");
        host.click("btnok");
        assertEquals(java.util.Arrays.asList("1:1.50", "2:3.00"), column("len"));
        host.selectRows("entryentity", "1");
        host.click("len");
        List<Map<String, Object>> list = host.lastShown().getCustomParam("list");
        assertEquals(1, list.size());
        assertEquals("3.00", String.valueOf(list.get(0).get("entryvalue")));
    }
}
