/*
 * A role as a permission log records it before and after an operation, written as JSON.
 */
package kd.hr.hrcs.common.constants.perm.log;

public class RoleInfoLogModel {

    private String number;

    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
