/*
 * Stand-in for the HR base library's entity templates: the one template called here, the common
 * (non-historical) one, by its metadata number.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    COMMON_TPL("hbp_commontpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
