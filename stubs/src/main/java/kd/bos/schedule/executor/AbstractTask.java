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

    public void stop() throws KDException {
        System.out.println("task " + taskId + " stopped");
    }

    /** Reports the task's progress (percent) to the scheduler; here it is printed. */
    protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        System.out.println("task " + taskId + " progress: " + progress + "% " + desc);
    }

    /** Reports the task's custom data to the scheduler; here it is printed. */
    protected void feedbackCustomdata(Map<String, Object> customData) {
        System.out.println("task " + taskId + " custom data: " + customData);
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
