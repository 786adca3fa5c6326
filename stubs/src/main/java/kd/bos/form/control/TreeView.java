/* Stand-in for the platform's tree control: its nodes, focus and listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private String focusNodeId;
    private boolean multi;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public void showNode(String nodeId) {
        state.put("shownNode", nodeId);
    }

    /** The client's state of the tree: its focused node. */
    public TreeState getTreeState() {
        return new TreeState(focusNodeId);
    }

    /** The client's state of a tree. */
    public static class TreeState {
        private final String focusNodeId;

        public TreeState(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    /** A click on a node: it takes the focus and the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public void treeNodeDoubleClick(String parentId, String nodeId) {
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeDoubleClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }
}
