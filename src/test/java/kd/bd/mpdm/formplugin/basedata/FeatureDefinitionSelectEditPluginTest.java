/*
 * Drives the mpdm_featurevalselector form through Host, opening it with custom parameters given as
 * key/value pairs. The tests check the value editor derived from feature type and length, which
 * rows are preselected in read-only and edit mode, and how edit mode keeps a trailing blank row.
 * They also cover case-insensitive duplicate rejection and the data the OK button returns. Each
 * test starts a fresh Host in @BeforeEach, so no view or log carries over between tests.
 */
package kd.bd.mpdm.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class FeatureDefinitionSelectEditPluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
    }

    /**
     * Builds one value row with keys entryvalue, entryvaluename and entryid. It is used both for
     * input lists and for expected return rows, where the id must be given as a string (e.g. "13")
     * to match what the form returns.
     */
    private static Map<String, Object> value(String value, String name, Object id) {
        Map<String, Object> row = new HashMap<>();
        row.put("entryvalue", value);
        row.put("entryvaluename", name);
        row.put("entryid", id);
        return row;
    }

    /**
     * Arguments are read as alternating key and value, so keys must be Strings and an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private FormView open(Object... params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mpdm_featurevalselector");
        for (int i = 0; i < params.length; i += 2) {
            param.setCustomParam((String) params[i], params[i + 1]);
        }
        return host.open(param, null);
    }

    private int[] selected(FormView view) {
        return ((EntryGrid) view.getControl("entryentity")).getSelectRows();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> ok(FormView view) {
        host.click("btnok");
        Object datas = view.getReturnData() == null ? null : ((Map<String, Object>) view.getReturnData()).get("datas");
        return datas instanceof List ? (List<Map<String, Object>>) datas : new ArrayList<>();
    }

    private List<Map<String, Object>> list() {
        // A new mutable list on each call, so a form that appends to it cannot affect later opens.
        return new ArrayList<>(Arrays.asList(value("R", "红", 11L), value("B", "蓝", 12L), value("G", "绿", 13L)));
    }

    @Test
    void editorFollowsTheFeatureType() {
        // Type A with length 0 falls back to a text editor of max length 1000.
        FormView view = open("isedit", true, "featuretype", "A", "len", 0);
        assertEquals(1000, ((Map<?, ?>) view.getControl("entryentity").getState().get("entryvalue.editor")).get("maxlength"));
        // Type B with length 3 and no negatives: scale 3, minimum 0, name column hidden, and type
        // and scale stored in the page cache as strings.
        view = open("isedit", true, "featuretype", "B", "len", 3, "isallownegative", false);
        Map<?, ?> editor = (Map<?, ?>) view.getControl("entryentity").getState().get("entryvalue.editor");
        assertEquals(3, editor.get("sc"));
        assertEquals(0, editor.get("min"));
        assertFalse(view.isVisible("entryvaluename"));
        assertEquals("B", view.getPageCache().get("featurevaluetype"));
        assertEquals("3", view.getPageCache().get("scale"));
        // Length 12 is capped at scale 10, and allowing negatives leaves no minimum.
        view = open("isedit", true, "featuretype", "B", "len", 12, "isallownegative", true);
        editor = (Map<?, ?>) view.getControl("entryentity").getState().get("entryvalue.editor");
        assertEquals(10, editor.get("sc"));
        assertNull(editor.get("min"));
    }

    @Test
    void fixedListIsShownLockedWithTheChosenValuesSelected() {
        // Read-only mode matches selectData by value, so G (row index 2) is selected even though
        // its id is passed as the string "13".
        FormView view = open("list", list(), "isedit", false, "isallowmulvalue", true,
                "selectData", Arrays.asList(value("G", "绿", "13")));
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(view.isEnabled("entryentity"));
        assertEquals(true, view.getControl("entryentity").getState().get("ismul"));
        assertArrayEquals(new int[] {2}, selected(view));
        // Without selectData, selectrowcount 2 preselects the first two rows.
        view = open("list", list(), "selectrowcount", 2);
        assertArrayEquals(new int[] {0, 1}, selected(view));
    }

    @Test
    void editModeAppendsAndSelectsTheChosenValuesLeavingABlankRow() {
        FormView view = open("list", list(), "isedit", true,
                "selectData", new ArrayList<>(Arrays.asList(value("B", "蓝", ""), value("Y", "黄", ""))));
        // the appended value fills the last row, which adds a blank row before the trailing one
        assertEquals(6, view.getModel().getEntryRowCount("entryentity"));
        // B already exists and is only selected at row 1; Y is new and lands at row 3, so rows 1
        // and 3 end up selected.
        assertEquals("Y", view.getModel().getValue("entryvalue", 3));
        assertEquals("", view.getModel().getValue("entryvalue", 5));
        int[] rows = selected(view);
        Arrays.sort(rows);
        assertArrayEquals(new int[] {1, 3}, rows);
        assertTrue(view.isEnabled("entryentity"));
    }

    @Test
    void duplicateValueIsUndoneIgnoringCase() {
        FormView view = open("list", list(), "isedit", true);
        // "r" equals row 0's "R" ignoring case, so the edit is undone and row 1 keeps "B".
        host.set("entryvalue", "r", 1);
        assertEquals("tip: 特征值应该唯一(不区分大小写)。", host.last("tip"));
        assertEquals("B", view.getModel().getValue("entryvalue", 1));
    }

    @Test
    void typingInTheLastRowAddsABlankRow() {
        FormView view = open("list", list(), "isedit", true);
        // Row 3 is the trailing blank row after the three list rows. Filling it adds a new blank
        // row (5 rows), and emptying it again removes that row (4 rows).
        host.row("entryentity", 3);
        host.set("entryvalue", "Y", 3);
        assertEquals(5, view.getModel().getEntryRowCount("entryentity"));
        assertArrayEquals(new int[] {3}, selected(view));
        host.set("entryvalue", "", 3);
        assertEquals(4, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("", view.getModel().getValue("entryvalue", 3));
    }

    @Test
    @SuppressWarnings("unchecked")
    void okReturnsTheSelectedRowsWithinTheLimit() {
        FormView view = open("list", list(), "selectrowcount", 1, "featurepkvalue", 7L);
        host.selectRows("entryentity", "0", "2");
        // Two selected rows exceed selectrowcount 1, so nothing is returned and a tip is shown.
        assertTrue(ok(view).isEmpty());
        assertEquals("tip: 选择行不能超过1行。", host.last("tip"));
        host.selectRows("entryentity", "2");
        List<Map<String, Object>> datas = ok(view);
        assertEquals(Arrays.asList(value("G", "绿", "13")), datas);
        assertEquals(7L, ((Map<String, Object>) view.getReturnData()).get("featurepkvalue"));
        // With nothing selected, datas is "" and featurepkvalue defaults to 0L.
        view = open("list", list());
        ok(view);
        assertEquals("", ((Map<String, Object>) view.getReturnData()).get("datas"));
        assertEquals(0L, ((Map<String, Object>) view.getReturnData()).get("featurepkvalue"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void numericEditReturnsScaledValuesAndAllManualRows() {
        // With scale 2, "1.5" returns 1.50 and "1.235" returns 1.24; the non-numeric "x" returns
        // "". cachemanualdata still carries all three manually entered rows.
        FormView view = open("isedit", true, "featuretype", "B", "len", 2, "list",
                new ArrayList<>(Arrays.asList(value("1.5", "", ""), value("x", "", ""), value("1.235", "", ""))));
        host.selectRows("entryentity", "0", "1", "2");
        List<Map<String, Object>> datas = ok(view);
        assertEquals(new BigDecimal("1.50"), datas.get(0).get("entryvalue"));
        assertEquals("", datas.get(1).get("entryvalue"));
        assertEquals(new BigDecimal("1.24"), datas.get(2).get("entryvalue"));
        assertEquals(3, ((List<?>) ((Map<String, Object>) view.getReturnData()).get("cachemanualdata")).size());
    }
}
