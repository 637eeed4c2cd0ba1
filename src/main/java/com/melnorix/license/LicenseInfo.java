/*
 * Holds six public, mutable string fields, with no methods or validation.
 */
package com.melnorix.license;

public class LicenseInfo {

	public String SerialNr;
	public String HardwareCode;
	public String LicenseNr;
	public String Username;
	public String Company;
	public String LicenseDescription;
	
}
