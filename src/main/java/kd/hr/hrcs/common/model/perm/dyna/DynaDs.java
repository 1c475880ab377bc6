/*
 * A data source of dynamic permissions (hrcs_dynads): where the persons to assign ("assign") or to
 * check for cancelling ("cancel") come from, for the bill the change came with.
 */
package kd.hr.hrcs.common.model.perm.dyna;

public class DynaDs {

    private final Long id;

    private final String billSource;

    public DynaDs(Long id, String billSource) {
        this.id = id;
        this.billSource = billSource;
    }

    public Long getId() {
        return id;
    }

    public String getBillSource() {
        return billSource;
    }
}
