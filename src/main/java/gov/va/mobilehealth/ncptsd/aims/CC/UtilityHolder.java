/*
 * Declares an empty final class with no fields or methods.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

public final class UtilityHolder {
}
