package gov.va.mobilehealth.ncptsd.aims.anger;

/**
 * Has no members, and final prevents subclassing.
 */
public final class UtilityHolder {
}
