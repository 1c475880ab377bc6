/*
 * Stand-in for the platform's form view: it keeps the notifications shown and counts the form
 * actions sent, so a form helper can be called as a form plug-in would call it.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class IFormView {
    private final List<String> notifications = new ArrayList<>();
    private int actionsSent;

    public void showSuccessNotification(String message, int milliseconds) {
        notifications.add(message);
    }

    public void sendFormAction(IFormView view) {
        view.actionsSent++;
    }

    public List<String> getNotifications() {
        return notifications;
    }
}
