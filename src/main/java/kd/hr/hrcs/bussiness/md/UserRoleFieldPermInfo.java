/*
 * A field permission of a role assignment on the page: whether the field may be read and written.
 */
package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;

public class UserRoleFieldPermInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean canRead;

    private boolean canWrite;

    public boolean isCanRead() {
        return canRead;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }
}
