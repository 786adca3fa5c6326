/*
 * Stand-in for the platform's entity parser: the field tree of an entity. The root is the entity,
 * its children the header fields and the entries, an entry's children its fields and sub-entries;
 * a node's id is the field or entry key, its text the caption.
 */
package kd.bos.designer.botp;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter param) {
        MainEntityType type = param.getEntityType();
        TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().getLocaleValue());
        addChildren(root, type, param.isIncludePKField());
        return root;
    }

    private static void addChildren(TreeNode node, DynamicObjectType type, boolean includePK) {
        node.setChildren(new ArrayList<>());
        for (IDataEntityProperty p : type.getProperties()) {
            if (!includePK && type.getPrimaryKeyName().equals(p.getName())) {
                continue;
            }
            TreeNode child = new TreeNode(node.getId(), p.getName(), p.getDisplayName().getLocaleValue());
            if (p instanceof EntryProp) {
                addChildren(child, ((EntryProp) p).getItemType(), includePK);
            }
            node.addChild(child);
        }
    }
}
