/*
 * A data source of dynamic permissions (hrcs_dynads): where the persons to assign ("assign") or to
 * check for cancelling ("cancel") come from.
 */
package kd.hr.hrcs.common.model.perm.dyna;

public class DynaDs {

    private final Long id;

    public DynaDs(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
