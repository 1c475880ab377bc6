/*
 * Stand-in for the platform's tree-node label: a text and its colour.
 */
package kd.bos.entity.tree;

public class TreeNodeLabel {
    private String color;
    private String label;

    public void setColor(String color) {
        this.color = color;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label + "(" + color + ")";
    }
}
