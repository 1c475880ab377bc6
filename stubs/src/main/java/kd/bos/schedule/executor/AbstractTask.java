/*
 * Stand-in for the platform's scheduled task: the scheduler (here the host) sets the task id and
 * calls execute with the job's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
