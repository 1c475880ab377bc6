/*
 * Stand-in for the HR base library's authorised orgs with their include-subordinates flags: all
 * orgs, or these.
 */
package kd.hr.hbp.common.model;

import java.util.ArrayList;
import java.util.List;

public class AuthorizedOrgResultWithSub {
    private final boolean hasAllOrgPerm;
    private final List<OrgSubInfo> hasPermOrgsWithSub;

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm) {
        this(hasAllOrgPerm, new ArrayList<>());
    }

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }
}
