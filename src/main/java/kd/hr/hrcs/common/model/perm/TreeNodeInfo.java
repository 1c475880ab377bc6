/*
 * A node of a tree dimension (an org structure or a tree base data): its id, its parent (null or 0
 * for a root), its long structure number (an ancestor's is a prefix of it) and its children.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.ArrayList;
import java.util.List;

public class TreeNodeInfo {

    private final Long id;

    private final Long parentId;

    private final String longStructNumber;

    private final List<TreeNodeInfo> children = new ArrayList<>();

    public TreeNodeInfo(Long id, Long parentId, String longStructNumber) {
        this.id = id;
        this.parentId = parentId;
        this.longStructNumber = longStructNumber;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public List<TreeNodeInfo> getChildren() {
        return children;
    }
}
