/*
 * Describes one piece of software in an update request: its code, its version, and optional serial
 * and licence numbers.
 */
package com.melnorix.update;

public class SoftwareInfo {
	public enum SoftwareCode {
		CALIB(0, "CALIB"),
		DATADUMP(1, "DATADUMP"),
		UAS(2, "UAS"),
		UPDATE(3, "UPDATE"),
		VIRTUAL(4, "VIRTUAL"),
		DEVICE2XX(5, "DEVICE2XX"),
		SHERLOG(6, "SHERLOG"),
		TANKTESTREP(7, "TANKTESTREP");
		
		private int value;
		private String name;
		
		private SoftwareCode(int value, String name)
		{
			this.value = value;
			this.name = name;
		}
		public final int getValue() { return value;}
		public final String getValueStr() { return Integer.toString(value); }
		/**
		 * Returns the text HttpUpdateRequest sends as a software code; for each constant it equals
		 * the constant's own name.
		 */
		public final String getName() { return name; }
	};
	
	public SoftwareInfo(SoftwareCode code, int version_no)
	{
		this.softwareCode = code;
		this.versionNo = version_no;
		this.serialNo = 0; // No serial number by default.
		// As with serialNo, zero here means HttpUpdateRequest leaves the field out.
		this.licenseNo = 0;
	}
	
  	public SoftwareCode softwareCode;
 	public long serialNo;
	public long licenseNo;
	public long versionNo;
}
