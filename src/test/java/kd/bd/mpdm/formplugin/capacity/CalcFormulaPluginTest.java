/*
 * Drives the capacity formula dialog opened from row 2 of a capacity group. The group's first two
 * rows are type A variables param_0 and param_1, and its third row is type B with a formula. Each
 * test starts with that dialog as the host's current view. The helpers read labels, the formula
 * field and tree contents, rendering a tree as node ids with their children in brackets. On OK a
 * valid formula is written back to the row in both display and parameter form.
 */
package kd.bd.mpdm.formplugin.capacity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.standin.Host;

class CalcFormulaPluginTest {
    private Host host;

    /** The formula dialog as the capacity group form opens it for row 2 (产能). */
    @BeforeEach
    void openDialog() {
        host = Host.start();
        host.dataJson("{\"mpdm_capacitygroup\":[{\"id\":1,\"entryentity\":["
                + "{\"id\":11,\"capacitytype\":\"A\",\"capacityname\":\"人数\",\"capacitynumber\":\"param_0\"},"
                + "{\"id\":12,\"capacitytype\":\"A\",\"capacityname\":\"工时\",\"capacitynumber\":\"param_1\"},"
                + "{\"id\":13,\"capacitytype\":\"B\",\"capacityname\":\"产能\",\"capacitynumber\":\"param_2\","
                + "\"capacitycal\":\"人数*工时\",\"capacitycalen\":\"param_0*param_1\"}]}]}");
        host.open("mpdm_capacitygroup", 1L);
        host.row("entryentity", 2);
        host.click("capacitycal");
        // child() makes the dialog, not the group form, the host's current view for every test.
        host.child();
    }

    private String text(String label) {
        return ((Label) host.view().getControl(label)).getText();
    }

    private String formula() {
        return (String) host.view().getModel().getValue("formula");
    }

    /**
     * Renders a node as its id followed by its children's renderings in brackets, treating null
     * children as none; a root with leaves 人数 and 工时 becomes root[人数, 工时].
     */
    private static String tree(TreeNode n) {
        List<String> kids = new ArrayList<>();
        for (TreeNode c : n.getChildren() == null ? Collections.<TreeNode>emptyList() : n.getChildren()) {
            kids.add(tree(c));
        }
        return n.getId() + (kids.isEmpty() ? "" : kids.toString());
    }

    /**
     * Renders from the first top-level node of the tree control.
     */
    private String tree(String key) {
        return tree(((TreeView) host.view().getControl(key)).getNodes().get(0));
    }

    /**
     * Only the type A rows appear as variables, and the function tree holds just ABS and the four
     * set functions. With no function clicked, the name label shows a prompt and the return type
     * is blank.
     */
    @Test
    void opensWithTheRowAndOnlyTheCapacityFunctions() {
        assertEquals("产能", host.view().getModel().getValue("target"));
        assertEquals("人数*工时", formula());
        assertEquals("root[group_Math[func_ABS], group_Set[func_sum, func_min, func_max, func_avg]]", tree("functree"));
        assertEquals("root[人数, 工时]", tree("abilitytree"));
        assertEquals("请选择函数", text("funcname"));
        assertEquals("", text("returntype"));
    }

    @Test
    void clickingAFunctionShowsItsInfo() {
        host.treeClick("functree", "func_ABS");
        assertEquals("ABS(num)", text("funcname"));
        assertEquals("返回值：Number", text("returntype"));
        assertEquals("返回数值的绝对值。\n示例：ABS(-2) = 2", host.view().getModel().getValue("funcdesc"));
    }

    /**
     * Cursor index 4 from the view state puts 人数 inside sum( ). The multiply and 2 buttons send no
     * cursor state, so they land at the end. Index 0 puts the bracket first, and the last client
     * action moves the cursor to 1, just after the inserted character.
     */
    @Test
    void doubleClicksAndKeysInsertAtTheCursor() {
        host.click("btn_clear");
        assertEquals("", formula());
        host.treeDoubleClick("functree", "func_sum");
        assertEquals("sum( )", formula());
        host.viewState("abilitytree", Collections.singletonMap("focus", Collections.singletonMap("formula", 4)));
        host.treeDoubleClick("abilitytree", "人数");
        host.click("btn_multiply");
        host.click("btn_2");
        assertEquals("sum(人数 )*2", formula());
        host.viewState("btn_leftbracket", Collections.singletonMap("formula", 0));
        host.click("btn_leftbracket");
        assertEquals("(sum(人数 )*2", formula());
        List<Object[]> actions = host.view().getProxy().actions;
        assertEquals("setTextareaCursorPosition", actions.get(actions.size() - 1)[0]);
        assertEquals("{ctrlKey=formula, cursorIndex=1}", actions.get(actions.size() - 1)[1].toString());
    }

    /**
     * Search matches function names: c matches none, while m matches sum, min and max and focuses
     * sum. Repeating it steps to min and shows its info. Starting from avg, which comes after the
     * last match, it wraps back to sum.
     */
    @Test
    void searchSuggestsByNameOrIdAndMovesToTheNextMatch() {
        assertEquals(Collections.emptyList(), host.search("searchap", "c"));
        assertEquals("[sum, min, max]", host.search("searchap", "m").toString());
        assertEquals("func_sum", ((TreeView) host.view().getControl("functree")).getFocusNodeId());
        host.search("searchap", "m");
        assertEquals("min(number[])", text("funcname"));
        host.treeClick("functree", "func_avg");
        host.search("searchap", "m");
        assertEquals("func_sum", ((TreeView) host.view().getControl("functree")).getFocusNodeId());
    }

    /**
     * 小时 is not a row name, and an empty formula and a trailing operator are refused as well. A
     * valid formula closes the dialog, and row 2 receives both texts, with 人数 and 工时 mapped to
     * param_0 and param_1.
     */
    @Test
    void okRefusesBadFormulasAndReturnsAGoodOne() {
        host.set("formula", "人数+小时");
        host.click("btnok");
        assertEquals("error: 变量：\"小时\"无法识别，请更改。", host.last("error"));
        host.set("formula", "");
        host.click("btnok");
        assertEquals("error: 表达式为空，请填写表达式。 ", host.last("error"));
        host.set("formula", "sum(人数,工时)+");
        host.click("btnok");
        assertTrue(host.last("error").startsWith("error: 表达式有语法错误："));
        host.set("formula", "ABS(人数-1.5)*工时");
        host.click("btnok");
        assertEquals("mpdm_capacitygroup", host.view().getEntityId());
        assertArrayEquals(new Object[] {"ABS(人数-1.5)*工时", "ABS(param_0-1.5)*param_1"},
                new Object[] {host.view().getModel().getValue("capacitycal", 2),
                    host.view().getModel().getValue("capacitycalen", 2)});
    }

    /**
     * Opened directly with only an expression, the dialog has no variables, so 人数 is reported as
     * unknown and the dialog stays open.
     */
    @Test
    void withoutAbilityValuesAVariableIsRefusedNotDropped() {
        host.openWith("mpdm_capacomplete", Collections.<String, Object>singletonMap("expression", "1-人数-2"));
        host.click("btnok");
        assertEquals("error: 变量：\"人数\"无法识别，请更改。", host.last("error"));
        assertEquals("mpdm_capacomplete", host.view().getEntityId());
    }
}
