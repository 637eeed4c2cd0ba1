/*
 * Builds and sends a plain update request on behalf of the update software, keeping
 * UpdateRequest's defaults of the PROD environment and no forced update.
 */
package com.melnorix.update;

public class SoftwareUpdate {
	
	private long softwareVersionNo;
	private SoftwareInfo.SoftwareCode softwareCode;
	private long serialNo;
	private long licenseNo;
	
	public SoftwareUpdate(
			long _softwareVersionNo,
			SoftwareInfo.SoftwareCode _software_code,
			long _serialNo,
			long _licenceNo)
	{
		this.softwareVersionNo = _softwareVersionNo;
		this.softwareCode = _software_code;
		this.serialNo = _serialNo;
		this.licenseNo = _licenceNo;
	}
	
	/**
	 * Both the requesting and the updating info carry the UPDATE code; only softwareCode comes
	 * from the constructor. The returned reply text is discarded, and errors are only printed
	 * inside HttpUpdateRequest.
	 */
	public void updateRequest()
	{
		HttpUpdateRequest http_request = new HttpUpdateRequest("SDTDeviceController");
		UpdateRequest updateRequest = new UpdateRequest();
		updateRequest.requestingSoftwareInfo.softwareCode = SoftwareInfo.SoftwareCode.UPDATE;
		updateRequest.requestingSoftwareInfo.versionNo = this.softwareVersionNo;
		updateRequest.requestingSoftwareInfo.serialNo = this.serialNo;
		updateRequest.requestingSoftwareInfo.licenseNo = this.licenseNo;
		updateRequest.updatingSoftwareInfo.softwareCode = SoftwareInfo.SoftwareCode.UPDATE;
		updateRequest.updatingSoftwareInfo.versionNo = 5; // Update software.

		updateRequest.softwareCode = this.softwareCode;
		http_request.CreateUpdateRequest(updateRequest);
	}
}
