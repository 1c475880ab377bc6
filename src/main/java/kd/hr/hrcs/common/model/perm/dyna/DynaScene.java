/*
 * A dynamic-permission scene (hrcs_dynascene): the personnel changes of one message publisher.
 */
package kd.hr.hrcs.common.model.perm.dyna;

public class DynaScene {

    private final Long id;

    public DynaScene(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
