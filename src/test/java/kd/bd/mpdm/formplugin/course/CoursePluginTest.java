/*
 * Checks a course form plugin against a Host seeded with two courses. Course 1 has status A,
 * withoutcourse set and two enabled apply-type rows. Course 2 has status C, and its coursenumberid
 * points at course 1. Each test opens one course and drives the view through host calls such as
 * set, selectRows, item, op and close. It then reads mandatory flags, entry values, the stored
 * bill, and the last tip, op or close message.
 */
package kd.bd.mpdm.formplugin.course;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.standin.Host;

class CoursePluginTest {
    private Host host;

    @BeforeEach
    void loadCourses() {
        host = Host.start();
        // Course 2's coursenumberid of 1 is what makes course 1 referenced in the delete tests.
        // Only row 11 carries applyisquote A, so only the first row is named in the refusal tip.
        host.dataJson("{\"mpdm_course\":[{\"id\":1,\"number\":\"C1\",\"status\":\"A\",\"withoutcourse\":true,"
                + "\"applytype\":[{\"id\":11,\"applystatus\":true,\"applyisquote\":\"A\"},"
                + "{\"id\":12,\"applystatus\":true,\"applyisquote\":\"B\"}]},"
                + "{\"id\":2,\"number\":\"C2\",\"status\":\"C\",\"coursenumberid\":1,"
                + "\"applytype\":[{\"id\":21,\"applyisquote\":\"A\"}]}]}");
    }

    /**
     * Throws ClassCastException instead of returning false when the key's control is not a
     * FieldEdit.
     */
    private boolean mustInput(String key) {
        return ((FieldEdit) host.view().getControl(key)).isMustInput();
    }

    @Test
    void mandatoryFieldsFollowTheFlags() {
        host.open("mpdm_course", 1L);
        assertTrue(mustInput("wocoursecode"));
        assertFalse(mustInput("client"));
        // Both flags are flipped before any check, so the assertions that follow see the combined
        // effect of clearing withoutcourse and setting retrainingcourse.
        host.set("withoutcourse", false);
        host.set("retrainingcourse", true);
        assertFalse(mustInput("wocoursecode"));
        assertTrue(mustInput("retrainingcycle") && mustInput("cycleunit") && mustInput("coursenumberid"));
        assertTrue(mustInput("insclassstatus"));
    }

    @Test
    void disablingRowsSetsTheModelAndTheStoredRows() {
        host.open("mpdm_course", 1L);
        host.selectRows("applytype", "0", "1");
        host.item("applyforbidden");
        assertEquals(false, host.view().getModel().getValue("applystatus", 1));
        // Reloading from the store shows that the action wrote both selected rows through to the
        // saved bill, not only to the model.
        DynamicObject stored = host.store().load("mpdm_course", 1L);
        assertFalse(stored.getDynamicObjectCollection("applytype").get(0).getBoolean("applystatus"));
        assertFalse(stored.getDynamicObjectCollection("applytype").get(1).getBoolean("applystatus"));
    }

    @Test
    void disablingAnUnsavedRowLeavesTheStoredRowsAlone() {
        host.open("mpdm_course", 1L);
        int row = host.addRow("applytype");
        host.selectRows("applytype", String.valueOf(row));
        host.item("applyforbidden");
        assertEquals(false, host.view().getModel().getValue("applystatus", row));
        DynamicObject stored = host.store().load("mpdm_course", 1L);
        // Both saved rows stay enabled, so disabling a row that exists only in the model leaves
        // the store untouched.
        assertTrue(stored.getDynamicObjectCollection("applytype").get(0).getBoolean("applystatus"));
        assertTrue(stored.getDynamicObjectCollection("applytype").get(1).getBoolean("applystatus"));
    }

    @Test
    void referencedCourseKeepsRowsMarkedA() {
        host.open("mpdm_course", 1L);
        host.selectRows("applytype", "0", "1");
        host.op("applydeleteentry");
        assertEquals("tip: 分录第 [1] 行存在引用不能被删除。", host.last("tip"));
        assertEquals("op applydeleteentry: cancelled", host.last("op"));
        // The cancelled operation removes neither row, not even row 12, which carries applyisquote
        // B.
        assertEquals(2, host.view().getModel().getEntryRowCount("applytype"));
    }

    @Test
    void unreferencedCourseDeletesTheRows() {
        host.open("mpdm_course", 2L);
        host.selectRows("applytype", "0");
        host.op("applydeleteentry");
        assertEquals(0, host.view().getModel().getEntryRowCount("applytype"));
    }

    @Test
    void closingAnAuditedCourseSkipsTheUnsavedChangeCheck() {
        // Course 2 has status C and closes after an edit without the unsaved-change note, while
        // course 1, status A, reports it.
        host.open("mpdm_course", 2L);
        host.set("name", "changed");
        host.close();
        assertEquals("closed: mpdm_course", host.last("closed"));
        host.open("mpdm_course", 1L);
        host.set("name", "changed");
        host.close();
        assertEquals("closed: mpdm_course (unsaved changes)", host.last("closed"));
    }
}
