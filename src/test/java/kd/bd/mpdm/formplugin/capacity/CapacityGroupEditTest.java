/*
 * Opens capacity group 1 from JSON data and drives its capacity-item grid through Host. The tests
 * cover the formula editor round trip and name validation, and how new item codes are numbered.
 * They also cover how renaming or retyping an item clears the formulas that use it, and how
 * deleting an item still in use is refused. Type A rows are plain items; type B rows carry a
 * formula by item names (capacitycal) and by codes (capacitycalen).
 */
package kd.bd.mpdm.formplugin.capacity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.Host;

class CapacityGroupEditTest {
    private Host host;

    @BeforeEach
    void openGroup() {
        host = Host.start();
        // Row 2 uses param_0 and param_1, and row 4 uses param_10, the highest code suffix.
        host.dataJson("{\"mpdm_capacitygroup\":[{\"id\":1,\"entryentity\":["
                + "{\"id\":11,\"capacitytype\":\"A\",\"capacityname\":\"人数\",\"capacitynumber\":\"param_0\"},"
                + "{\"id\":12,\"capacitytype\":\"A\",\"capacityname\":\"工时\",\"capacitynumber\":\"param_1\"},"
                + "{\"id\":13,\"capacitytype\":\"B\",\"capacityname\":\"产能\",\"capacitynumber\":\"param_2\","
                + "\"capacitycal\":\"人数*工时\",\"capacitycalen\":\"param_0*param_1\"},"
                + "{\"id\":14,\"capacitytype\":\"A\",\"capacityname\":\"班次\",\"capacitynumber\":\"param_10\"},"
                + "{\"id\":15,\"capacitytype\":\"B\",\"capacityname\":\"总产能\",\"capacitynumber\":\"param_3\","
                + "\"capacitycal\":\"班次*2\",\"capacitycalen\":\"param_10*2\"}]}]}");
        host.open("mpdm_capacitygroup", 1L);
    }

    private Object value(String field, int row) {
        return host.view().getModel().getValue(field, row);
    }

    @Test
    void formulaEditorOpensForTheRowAndItsResultComesBack() {
        // Row 4 is 总产能. The editor receives its name and formula, plus a code-to-name map of the
        // type A items only.
        host.row("entryentity", 4);
        host.click("capacitycal");
        FormShowParameter shown = host.lastShown();
        assertEquals("mpdm_capacomplete", shown.getFormId());
        assertEquals("总产能", shown.getCustomParam("targetVariable"));
        assertEquals("班次*2", shown.getCustomParam("expression"));
        assertEquals("{param_0=人数, param_1=工时, param_10=班次}", ((Map<?, ?>) shown.getCustomParam("fixedValues")).toString());
        host.child();
        // The returned array is written back as the name formula followed by the code formula.
        host.returnData(new String[] {"ABS(班次)", "ABS(param_10)"});
        assertEquals("ABS(班次)", value("capacitycal", 4));
        assertEquals("ABS(param_10)", value("capacitycalen", 4));
    }

    @Test
    void badNamesAreRevertedWithATip() {
        // Pure digits, text containing "max" and an existing name are each rejected and reverted.
        // Row 2's formula is left intact because the name never actually changed.
        host.set("capacityname", "12", 1);
        assertEquals("tip: 能力项名称不允许输入纯数字、函数。", host.last("tip"));
        host.set("capacityname", "max速度", 1);
        assertEquals("tip: 能力项名称不能带\"max\"的字符。", host.last("tip"));
        host.set("capacityname", "人数", 1);
        assertEquals("tip: 能力项名称不允许重复。", host.last("tip"));
        assertEquals("工时", value("capacityname", 1));
        assertEquals("param_0*param_1", value("capacitycalen", 2));
    }

    @Test
    void newRowsGetTheNextNumberOneAfterAnother() {
        // Numbering continues from the highest existing suffix 10, not from the row count, so the
        // new rows get param_11 and then param_12.
        host.addRow("entryentity");
        host.set("capacityname", "设备", 5);
        host.addRow("entryentity");
        host.set("capacityname", "面积", 6);
        assertEquals("param_11", value("capacitynumber", 5));
        assertEquals("param_12", value("capacitynumber", 6));
    }

    @Test
    void renamingOrRetypingAnItemClearsOnlyTheFormulasUsingIt() {
        // Renaming 人数 clears only row 2's formula, which used param_0. Retyping 班次 to B clears row
        // 4, which used param_10.
        host.set("capacityname", "人员", 0);
        assertEquals("", value("capacitycalen", 2));
        assertEquals("", value("capacitycal", 2));
        assertEquals("param_10*2", value("capacitycalen", 4));
        host.set("capacitytype", "B", 3);
        assertEquals("", value("capacitycalen", 4));
    }

    @Test
    void deletingAnItemInUseIsRefused() {
        // Row 0 is used by row 2's formula, so deletion is cancelled.
        host.row("entryentity", 0);
        host.item("deleteentry");
        assertEquals("tip: 该能力项被引用，不能删除。", host.last("tip"));
        assertEquals("item deleteentry: cancelled", host.last("item"));
        host.set("capacityname", "人员", 0);
        // The log is cleared so that a null last "item" entry proves the next delete went through;
        // row 1 is free once row 2's formula has been cleared.
        host.log().clear();
        host.row("entryentity", 1);
        host.item("deleteentry");
        assertNull(host.last("item"));
        // Row 3 (班次) is still used by row 4, so deletion is cancelled.
        host.row("entryentity", 3);
        host.item("deleteentry");
        assertEquals("item deleteentry: cancelled", host.last("item"));
    }
}
