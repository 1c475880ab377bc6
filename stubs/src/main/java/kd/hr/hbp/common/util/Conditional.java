/*
 * Stand-in for the HR base platform's condition chain: true as soon as one condition is true;
 * the later conditions are then not evaluated.
 */
package kd.hr.hbp.common.util;

import java.util.function.BooleanSupplier;

public final class Conditional {
    private boolean value;

    private Conditional(boolean value) {
        this.value = value;
    }

    public static Conditional getNew(BooleanSupplier condition) {
        return new Conditional(condition.getAsBoolean());
    }

    public Conditional or(BooleanSupplier condition) {
        value = value || condition.getAsBoolean();
        return this;
    }

    public boolean getValue() {
        return value;
    }
}
