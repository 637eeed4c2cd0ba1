/*
 * Runs SoftwareUpdate and DeviceUpdate against the local extranet and FTP servers from StandIns,
 * started once for the class. The HTTP server records each posted form in requests, and
 * lastRequest reads the newest one, so the tests inspect exactly what the client sent.
 * updateRequest stores the reply's image and FTP account in private fields, read here by
 * reflection, and downloadUpdatePackage then fetches that image over FTP. Tests vary the PCB
 * serial id, the package version and the FTP password to cover an unknown PCB, no newer image and
 * a failed login.
 */
package com.melnorix.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melnorix.stubs.StandIns;

/** The update client against the extranet and FTP stand-ins, which SDTDeviceController.properties points at. */
public class UpdateClientTest {
	private static final StandIns standIns = new StandIns();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIns() throws Exception {
		standIns.start();
	}

	@AfterClass
	public static void stopStandIns() {
		standIns.stop();
	}

	@Test
	public void softwareUpdatePostsTheRequest() {
		new SoftwareUpdate(113, SoftwareInfo.SoftwareCode.UAS, 123456789L, 0L).updateRequest();

		Map<String, String> request = lastRequest();
		assertEquals("SDTDeviceController", request.get("param[app]"));
		assertEquals("UAS", request.get("data[Software][code]"));
		assertEquals("113", request.get("data[UpdateRequest][request_software_version_no]"));
		assertEquals("123456789", request.get("data[UpdateRequest][request_serial_no]"));
		assertFalse(request.containsKey("data[UpdateRequest][request_license_no]"));
	}

	@Test
	public void deviceUpdateReadsTheImageAndAccount() throws Exception {
		DeviceUpdate update = new DeviceUpdate(device("SDT340-000815", "1.1.0"));
		update.updateRequest();

		Map<String, String> request = lastRequest();
		// 17 is the id that pcbIndex answers for this serial id from its settings.
		assertEquals("17", request.get("data[UpdateRequestDevice][pcb_id]"));
		// "1.1.0" is posted as 110, and the server picks the newest image above it:
		// update_package_120.self, whose trailing digits give version 120.
		assertEquals("110", request.get("data[UpdateRequestDevice][update_package_version_no]"));
		// The server uses the posted software code as the image folder and returns it as the path.
		assertEquals("DEVICE2XX", field(update, "updateDirectory"));
		assertEquals("update_package_120.self", field(update, "updateFileName"));
		assertEquals(120L, field(update, "updateVersion"));
		assertEquals("localhost", field(update, "ftpHost"));
		assertEquals("update", field(update, "ftpUsername"));
		assertTrue(update.sdt340_update_available);
	}

	@Test
	public void downloadFetchesTheImage() throws Exception {
		DeviceUpdate update = newUpdate(device("SDT340-000815", "1.1.0"));
		update.updateRequest();

		assertTrue(update.downloadUpdatePackage());
		// The path is relative, so the test must run from the project root for the served file to
		// be found.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/ftp/DEVICE2XX/update_package_120.self")),
			Files.readAllBytes(update.localupdatePackageFilePath));
	}

	@Test
	public void anUnknownPcbIsRequestedWithoutId() throws Exception {
		// pcbIndex answers an empty pcbs element for an unknown serial id, and the client then
		// leaves pcb_id out of the form.
		new DeviceUpdate(device("SDT340-999999", "1.1.0")).updateRequest();
		assertFalse(lastRequest().containsKey("data[UpdateRequestDevice][pcb_id]"));
	}

	@Test
	public void withoutANewerImageNothingIsDownloaded() throws Exception {
		// "1.2.0" posts 120, which equals the newest image; the server requires a strictly newer
		// one, so it sends no image and no account.
		DeviceUpdate update = newUpdate(device("SDT340-000815", "1.2.0"));
		update.updateRequest();
		assertFalse(update.sdt340_update_available);
		assertFalse(update.downloadUpdatePackage());
		assertFalse(new File(update.localupdatePackageFilePath.toString()).exists());
	}

	@Test
	public void aWrongFtpPasswordFailsTheDownload() throws Exception {
		DeviceUpdate update = newUpdate(device("SDT340-000815", "1.1.0"));
		String password = standIns.settings.getProperty("ftp.password");
		// Only the reply carries the wrong password; the FTP server keeps the one it started with,
		// so the login in the download fails. finally restores the setting for later tests.
		standIns.settings.setProperty("ftp.password", "wrong");
		try {
			update.updateRequest();
		} finally {
			standIns.settings.setProperty("ftp.password", password);
		}
		assertFalse(update.downloadUpdatePackage());
	}

	private static DeviceInfo device(String pcbSerialId, String updatePackageVersion) throws Exception {
		DeviceInfo info = new DeviceInfo();
		// fullParse's result is ignored here; DeviceInfoTest already covers it.
		info.fullParse(DeviceInfoTest.DEVICE_JSON.replace("SDT340-000815", pcbSerialId).replace("1.1.0", updatePackageVersion));
		return info;
	}

	private DeviceUpdate newUpdate(DeviceInfo info) {
		DeviceUpdate update = new DeviceUpdate(info);
		// Points the download into the temporary folder so tests do not write into target.
		update.localupdatePackageFilePath = new File(folder.getRoot(), "updatePackage.self").toPath();
		return update;
	}

	private static Map<String, String> lastRequest() {
		// Reads the form posted by the call just before; requests must not be empty.
		return standIns.requests.get(standIns.requests.size() - 1);
	}

	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
