/*
 * Stand-in for the platform's form view: its page id, show parameters and data model; it keeps the
 * notifications shown and counts the form actions sent, so a form helper can be called as a form
 * plug-in would call it.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

public class IFormView {
    private final List<String> notifications = new ArrayList<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final IDataModel model = new IDataModel();
    private final String pageId;
    private int actionsSent;

    public IFormView() {
        this(java.util.UUID.randomUUID().toString());
    }

    public IFormView(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public void showTipNotification(String message) {
        notifications.add(message);
    }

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
