/*
 * Stand-in for the HR base platform's marker that keeps a type or method out of coverage reports.
 */
package kd.hr.hbp.business.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ExcludeFromJacocoGeneratedReport {
}
