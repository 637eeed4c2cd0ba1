/*
 * Example of the calling program's part: reads a device's description, asks the extranet for a
 * device update, downloads the update package, asks for a software update and checks the stored
 * licence. Run it while the stand-ins in stubs/ run (see README).
 */
package com.melnorix.example;

import java.io.File;
import java.nio.file.Paths;

import com.melnorix.license.LicenseLogic;
import com.melnorix.update.DeviceInfo;
import com.melnorix.update.DeviceUpdate;
import com.melnorix.update.SoftwareInfo;
import com.melnorix.update.SoftwareUpdate;

/**
 * Runs the client flow in a fixed order: parse the device JSON, request a device update, download
 * the package, read the licence, then post a software update request.
 */
public class UpdateClientExample {
	public static void main(String[] args) throws Exception {
		// The same device JSON that DeviceInfoTest parses: "firmware" 1.0.4 becomes firmwareNo
		// 104, and "updatepackage_version" 1.1.0 becomes updatePackageNo 110, the version that the
		// device update request reports.
		String json = "{\"kernel\":3,\"fpga\":12,\"uboot\":2,\"firmware\":\"1.0.4\",\"pcbissue\":2,\"pcbnr\":340,"
			+ "\"eqnr\":4711,\"serialnr\":\"SDT340-000815\",\"batchnr\":7,\"batchmonth\":5,\"batchyear\":24,"
			+ "\"mac\":\"00:1a:2b:3c:4d:5e\",\"calibrated\":1,\"calibratedate\":\"2024/05/17\",\"updatepackage_version\":\"1.1.0\"}";
		DeviceInfo info = new DeviceInfo();
		// fullParse returns false on malformed JSON or when updatepackage_version is missing, but
		// the example carries on and prints whatever the fields then hold.
		System.out.println("fullParse: " + info.fullParse(json));
		System.out.println("device: kernel " + info.kernel + ", fpga " + info.fpga + ", uboot " + info.uboot
			+ ", firmware " + info.firmware + ", pcb " + info.pcb_num + " issue " + info.pcb_issue
			+ ", equipment " + info.eq_num + ", serial id " + info.pcb_SerialID + ", batch " + info.batch_nr
			+ "/" + info.batch_month + "/" + info.batch_year + ", mac " + info.mac_address
			+ ", calibrated " + info.calibrated + " " + info.calibrate_date
			+ ", update package " + info.updatepackage_version);

		DeviceUpdate deviceUpdate = new DeviceUpdate(info);
		// The path has to be set before downloadUpdatePackage. The relative "target" folder is
		// resolved against the working directory.
		deviceUpdate.localupdatePackageFilePath = Paths.get("target", "updatePackage.self");
		// updateRequest has to run first. It fills in the image name and FTP account that the
		// download uses, and if no newer image is offered, the download returns false and writes
		// no file.
		deviceUpdate.updateRequest();
		boolean downloaded = deviceUpdate.downloadUpdatePackage();
		// File.length gives 0 for a file that does not exist, so a failed download prints 0 bytes.
		System.out.println("downloadUpdatePackage: " + downloaded + ", " + deviceUpdate.localupdatePackageFilePath
			+ " (" + new File(deviceUpdate.localupdatePackageFilePath.toString()).length() + " bytes)");

		// The licence file is the first program argument, or target/license.xml when none is
		// given.
		LicenseLogic licence = new LicenseLogic(args.length > 0 ? args[0] : "target/license.xml");
		System.out.println("CheckForValidLicence: " + licence.CheckForValidLicence()
			+ ", active " + licence.CheckActiveLicence() + ", serial " + licence.Serial()
			+ " (" + licence.SerialNumber() + "), licence " + licence.LicenseNumber()
			+ ", user " + licence.UserName() + ", company " + licence.Company()
			+ ", hardware code " + licence.HardwareCode() + ", type " + licence.LicenseTypeId()
			+ " " + licence.LicenseDescription());

		// With 0 as the last argument, as in UpdateClientTest, no request_license_no is posted.
		// 113 is sent as the requested software version and the licence serial as the request
		// serial.
		new SoftwareUpdate(113, SoftwareInfo.SoftwareCode.UAS, licence.Serial(), 0).updateRequest();
	}
}
