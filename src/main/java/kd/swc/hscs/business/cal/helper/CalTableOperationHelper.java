/*
 * Declares an empty helper class with no fields or methods.
 */
package kd.swc.hscs.business.cal.helper;

public class CalTableOperationHelper {
}
