/*
 * Stand-in for the HR base library's authorised org teams: all, or the org teams per structure
 * project.
 */
package kd.hr.hbp.common.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizedOrgTeamResult {
    private final boolean all;
    private final Map<Long, List<Long>> orgTeams;

    public AuthorizedOrgTeamResult(boolean all) {
        this(all, new HashMap<>());
    }

    public AuthorizedOrgTeamResult(boolean all, Map<Long, List<Long>> orgTeams) {
        this.all = all;
        this.orgTeams = orgTeams;
    }

    public static AuthorizedOrgTeamResult allOrg() {
        return new AuthorizedOrgTeamResult(true);
    }

    public boolean isAll() {
        return all;
    }

    public Map<Long, List<Long>> getOrgTeams() {
        return orgTeams;
    }
}
