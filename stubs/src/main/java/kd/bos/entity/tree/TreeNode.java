/*
 * Stand-in for the platform's tree node: id, parent id, text, children and display settings.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private boolean isParent;
    private List<TreeNode> children;
    private List<TreeNodeLabel> labelPara;
    private int labelShowType;
    private String icon;
    private boolean disabled;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isParent = isParent;
    }

    public String getId() {
        return id;
    }

    public String getParentid() {
        return parentid;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public List<TreeNodeLabel> getLabelPara() {
        return labelPara;
    }

    public void setLabelPara(List<TreeNodeLabel> labelPara) {
        this.labelPara = labelPara;
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    @Override
    public String toString() {
        return "TreeNode{id=" + id + ", parent=" + parentid + ", text=" + text + ", parent node=" + isParent
                + ", disabled=" + disabled + ", opened=" + isOpened + ", icon=" + icon + ", labelShowType=" + labelShowType
                + ", labels=" + labelPara + ", children=" + children + "}";
    }
}
