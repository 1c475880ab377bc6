/*
 * Stand-in for the HR base library's structure projects a user may operate.
 */
package kd.hr.hbp.common.model;

import java.util.List;

public class AuthorizedStructResult {
    private final boolean all;
    private final List<Long> structProjectIds;

    public AuthorizedStructResult(boolean all, List<Long> structProjectIds) {
        this.all = all;
        this.structProjectIds = structProjectIds;
    }

    public boolean isAll() {
        return all;
    }

    public List<Long> getStructProjectIds() {
        return structProjectIds;
    }
}
