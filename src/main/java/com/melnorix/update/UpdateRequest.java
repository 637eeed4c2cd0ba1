/*
 * Holds the fields of one update request. Defaults are device software with requesting version
 * 113, updating version 5, the PROD environment and no forced update.
 */
package com.melnorix.update;

public class UpdateRequest {
	public UpdateRequest()
	{
		requestingSoftwareInfo = new SoftwareInfo(SoftwareInfo.SoftwareCode.DEVICE2XX, 113);
		updatingSoftwareInfo = new SoftwareInfo(SoftwareInfo.SoftwareCode.DEVICE2XX, 5);

		this.forceUpdate = false;
		softwareCode = SoftwareInfo.SoftwareCode.DEVICE2XX;
	}
	
	public Environment environment = Environment.PROD;
	public SoftwareInfo requestingSoftwareInfo;
	/**
	 * Boxed, so a null here makes HttpUpdateRequest's request methods throw internally and return
	 * an empty string.
	 */
	public Boolean forceUpdate;
	public SoftwareInfo.SoftwareCode softwareCode;
	public SoftwareInfo updatingSoftwareInfo;
	public enum Environment {
		PROD(0, "PROD"),
		TEST(1, "TEST"),
		DEV(2, "DEV");
		
		private int value;
		private String name;
		private Environment(int value, String name)
		{
			this.value = value;
			this.name = name;
		}
		public final int getValue() { return value;}
		public final String getValueStr() { return Integer.toString(value); }
		public final String getName() { return name; }
	};

	
	public int id;
}
