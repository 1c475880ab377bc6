/*
 * Stand-in for the platform's application log record.
 */
package kd.bos.log.api;

public class AppLogInfo {
}
