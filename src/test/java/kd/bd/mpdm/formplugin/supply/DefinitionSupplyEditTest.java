/*
 * Drives the supply-definition edit form. Its material tab shows materialentry1, a filtered copy
 * of materialentry, driven by a tree of org types taken from orgentry. Clicking a node rebuilds
 * the copy, and each copy row keeps a "row" index to its source row, so edits, additions and
 * deletions reach materialentry as well. The tests also cover the guards: org types still used by
 * materials resist change or deletion, row operations need a detail node, the default type comes
 * from the selected org row, and only drafts check for unsaved changes on close.
 */
package kd.bd.mpdm.formplugin.supply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.standin.Host;

class DefinitionSupplyEditTest {
    private Host host;

    /** Org rows of types 1, 2, 1; material rows M1 (type 1), M2 (type 2), M3 (type 1). */
    @BeforeEach
    void openDefinition() {
        host = Host.start();
        // T3 is used by no org row and M4 by no material row. The tests use both as replacement
        // values.
        host.dataJson("{\"mpdm_supplyorgtype\":[{\"id\":1,\"number\":\"T1\",\"name\":\"自制\"},"
                + "{\"id\":2,\"number\":\"T2\",\"name\":\"委外\"},{\"id\":3,\"number\":\"T3\",\"name\":\"采购\"}],"
                + "\"bd_material\":[{\"id\":101,\"number\":\"M1\"},{\"id\":102,\"number\":\"M2\"},"
                + "{\"id\":103,\"number\":\"M3\"},{\"id\":104,\"number\":\"M4\"}],"
                + "\"mpdm_definitionsupply\":[{\"id\":1,\"number\":\"S1\",\"status\":\"A\","
                + "\"orgentry\":[{\"id\":11,\"supplyorgtype\":1},{\"id\":12,\"supplyorgtype\":2},{\"id\":13,\"supplyorgtype\":1}],"
                + "\"materialentry\":[{\"id\":21,\"material\":101,\"supplytype\":1},{\"id\":22,\"material\":102,\"supplytype\":2},"
                + "{\"id\":23,\"material\":103,\"supplytype\":1}]}]}");
        host.open("mpdm_definitionsupply", 1L);
    }

    /** Each row of the entry as "field value/field value...", base data by number. */
    private List<String> rows(String entry, String... fields) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : host.view().getModel().getEntryEntity(entry)) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                // Host.text renders base data by number, so a row reads like "M1/T1/0".
                sb.append(sb.length() > 0 ? "/" : "").append(Host.text(row.get(f)));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    void materialTabBuildsOneNodePerOrgType() {
        host.tab("tabap", "materialtab");
        // The first top-level node is the root "0", and the org-type nodes hang beneath it.
        TreeNode root = ((TreeView) host.view().getControl("tree")).getNodes().get(0);
        List<String> kids = new ArrayList<>();
        for (TreeNode n : root.getChildren()) {
            kids.add(n.getId() + " " + n.getText());
        }
        assertEquals("0 全部", root.getId() + " " + root.getText());
        // The three org rows carry types 1, 2 and 1, which collapse to one node per type in
        // first-seen order. T3 gets no node because no org row uses it.
        assertEquals("[1 自制, 2 委外]", kids.toString());
        // The added org row has no supply org type, so rebuilding the tree shows a tip instead of
        // a node.
        host.addRow("orgentry");
        host.tab("tabap", "materialtab");
        assertEquals("tip: 请先完善组织设置中的供应组织分类,以便生成分组分组结构。", host.last("tip"));
    }

    @Test
    void nodeFiltersTheCopyAndEditsGoBackToTheSource() {
        host.tab("tabap", "materialtab");
        host.treeClick("tree", "0");
        // The "row" column is the source index in materialentry: M2 is 1 and M3 is 2.
        assertEquals("[M1/T1/0, M2/T2/1, M3/T1/2]", rows("materialentry1", "material1", "supplytype1", "row").toString());
        host.treeClick("tree", "1");
        // Node 1 keeps only the type-1 materials, and they keep their source indexes 0 and 2.
        assertEquals("[M1/T1/0, M3/T1/2]", rows("materialentry1", "material1", "supplytype1", "row").toString());
        // Copy row 1 maps to source row 2, so M3 becomes M4 in materialentry as well.
        host.set("material1", "M4", 1);
        assertEquals("[M1, M2, M4]", rows("materialentry", "material").toString());
        host.f7("material1", 0);
        // The picker excludes every material already in materialentry (101, 102 and now 104), so
        // only M3, freed by the edit, is offered.
        assertEquals("f7 material1: bd_material filters [id not in [101, 102, 104]] rows [M3]", host.last("f7"));
    }

    @Test
    void addingAndDeletingMaterialRowsKeepsBothEntriesInStep() {
        host.op("addentryrow");
        // No tree node has been clicked yet.
        assertEquals("tip: 请先选中左侧节点信息。", host.last("tip"));
        host.tab("tabap", "materialtab");
        host.treeClick("tree", "0");
        host.op("addentryrow");
        // The root node covers all types, so it does not count as a detail node.
        assertEquals("tip: 请选中详细节点。", host.last("tip"));
        host.treeClick("tree", "2");
        host.op("addentryrow");
        // The new row is appended to materialentry with the clicked node's type T2. In the copy it
        // carries source index 3.
        assertEquals("[M1/T1, M2/T2, M3/T1, null/T2]", rows("materialentry", "material", "supplytype").toString());
        assertEquals("[M2/T2/1, null/T2/3]", rows("materialentry1", "material1", "supplytype1", "row").toString());
        host.op("deleteentryrow");
        // Nothing is selected in the copy.
        assertEquals("tip: 请选中需要删除的数据。", host.last("tip"));
        host.selectRows("materialentry1", "0");
        host.op("deleteentryrow");
        // Deleting copy row 0 (M2, source 1) removes source row 1. Later source indexes shift
        // down, so the new row's index becomes 2.
        assertEquals("[M1/T1, M3/T1, null/T2]", rows("materialentry", "material", "supplytype").toString());
        assertEquals("[null/T2/2]", rows("materialentry1", "material1", "supplytype1", "row").toString());
        host.tab("tabap", "orgtab");
        host.op("addentryrow");
        // After switching to the org tab, addentryrow gives the same tip as before any node was
        // chosen.
        assertEquals("tip: 请先选中左侧节点信息。", host.last("tip"));
    }

    @Test
    void anOrgTypeUsedByMaterialsIsKept() {
        // Org row 1 holds T2, which M2 uses, so the change to T3 is refused.
        host.set("supplyorgtype", "T3", 1);
        assertEquals("tip: 供应组织分类下存在物料设置,请先清除物料设置。", host.last("tip"));
        // Row 2 is a second T1 row while row 0 still holds T1, and this change goes through.
        host.set("supplyorgtype", "T3", 2);
        assertEquals("[T1, T2, T3]", rows("orgentry", "supplyorgtype").toString());
        host.selectRows("orgentry", "0");
        // Row 0 is now the only T1 row and M1 and M3 use T1, so the delete is refused. The tip
        // names the row 1-based.
        host.op("deleteentry_org");
        assertEquals("tip: 组织设置第[1]行,存在物料设置信息,请先清空物料设置信息。", host.last("tip"));
        host.selectRows("orgentry", "2");
        // Row 2 now holds T3, which no material uses, so it is deleted.
        host.op("deleteentry_org");
        assertEquals("[T1, T2]", rows("orgentry", "supplyorgtype").toString());
    }

    @Test
    void defaultTypeComesFromTheSelectedOrgRow() {
        // No org row is selected.
        host.op("default");
        assertEquals("tip: 请选中需要设置默认分类的数据。", host.last("tip"));
        host.selectRows("orgentry", "1");
        host.op("default");
        // The selected org row 1 carries T2, which becomes the default type.
        assertEquals("T2", Host.text(host.view().getModel().getValue("defsupplytype")));
    }

    @Test
    void onlyADraftChecksForUnsavedChangesOnClose() {
        // The seeded status A makes the definition a draft, so an edit counts as unsaved on close.
        host.set("defsupplytype", "T2");
        host.close();
        assertEquals("closed: mpdm_definitionsupply (unsaved changes)", host.last("closed"));
        host.open("mpdm_definitionsupply", 1L);
        // With status C, closing skips the unsaved-changes check even though status itself was
        // just edited.
        host.set("status", "C");
        host.close();
        assertEquals("closed: mpdm_definitionsupply", host.last("closed"));
    }
}
