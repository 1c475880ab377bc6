/*
 * Stand-in for the form event raised before an F7 (lookup) list opens: the field it is raised for.
 */
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeF7SelectEvent {
    private final IDataEntityProperty property;

    public BeforeF7SelectEvent(IDataEntityProperty property) {
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
