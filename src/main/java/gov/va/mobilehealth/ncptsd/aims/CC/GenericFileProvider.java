/*
 * Subclasses FileProvider without changes, giving the app its own provider class.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
