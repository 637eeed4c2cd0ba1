/*
 * Tests LicenseLogic on license.xml files in a temporary folder, using licence numbers that never
 * verify. It checks four things: that reading a file fills in the serial, hardware code, user and
 * company even when the check fails; that a missing file is refused and not created; that
 * CreateLicence writes the full XML layout and, when called again, replaces values rather than
 * appending them; and that LicenseLogic and LicenseEncrypt both classify a wrong code as unknown.
 */
package com.melnorix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/** The licence check as a host program calls it; every licence number here is a wrong one. */
public class LicenseLogicTest {
	/**
	 * A fresh directory for each test, removed afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void checkRefusesALicenceOfAnotherPcAndReadsItsData() throws Exception {
		File file = folder.newFile("license.xml");
		// Written by hand in the same UAS4Configuration/LicenseParameters layout that
		// createLicenceWritesANewFileThenUpdatesIt expects CreateLicence to produce.
		Files.write(file.toPath(), ("<UAS4Configuration><LicenseParameters><SerialNr>123456789</SerialNr>"
			+ "<HardwareCode>987654321</HardwareCode><LicenseNr>111111111</LicenseNr><Username>Jane Doe</Username>"
			+ "<Company>Acme</Company></LicenseParameters></UAS4Configuration>").getBytes(StandardCharsets.UTF_8));

		LicenseLogic logic = new LicenseLogic(file.getPath());
		assertFalse(logic.CheckForValidLicence());
		assertFalse(logic.CheckActiveLicence());
		// Serial returns SerialNr as a number, and SerialNumber returns the same value as text.
		assertEquals(123456789, logic.Serial());
		assertEquals("123456789", logic.SerialNumber());
		assertEquals("987654321", logic.HardwareCode());
		assertEquals("Jane Doe", logic.UserName());
		assertEquals("Acme", logic.Company());
	}

	@Test
	public void checkRefusesAMissingFileAndALicenceStoredHere() throws Exception {
		File missing = new File(folder.getRoot(), "missing/license.xml");
		// The parent directory does not exist either; the check returns false, and the next line
		// confirms it does not create the file.
		assertFalse(new LicenseLogic(missing.getPath()).CheckForValidLicence());
		assertFalse(missing.exists());

		File stored = new File(folder.getRoot(), "license.xml");
		// Arguments are serial, licence number, company and user. The stored file carries this
		// machine's hardware code, yet it is refused because 111111111 does not verify.
		new LicenseLogic(stored.getPath()).CreateLicence(123456789L, 111111111L, "Acme", "Jane Doe");
		assertFalse(new LicenseLogic(stored.getPath()).CheckForValidLicence());
	}

	@Test
	public void createLicenceWritesANewFileThenUpdatesIt() throws Exception {
		// None of these directories exists yet, so CreateLicence is expected to create them.
		File file = new File(folder.getRoot(), "Documents/Acme/UAS4/license.xml");
		new LicenseLogic(file.getPath()).CreateLicence(123456789L, 111111111L, "Acme", "Jane Doe");

		Document doc = parse(file);
		assertEquals("UAS4Configuration", doc.getDocumentElement().getNodeName());
		assertEquals(1, doc.getElementsByTagName("Time").getLength());
		assertEquals("Licence information", text(doc, "Note"));
		assertEquals("123456789", text(doc, "SerialNr"));
		// The hardware code is not passed in; it is this machine's generated code.
		assertEquals(Integer.toString(new LicenseEncrypt().GenerateHardwareCode()), text(doc, "HardwareCode"));
		assertEquals("111111111", text(doc, "LicenseNr"));
		assertEquals("Jane Doe", text(doc, "Username"));
		assertEquals("Acme", text(doc, "Company"));
		assertEquals("Unknown", text(doc, "LicenseDescription"));

		// The second call on the existing file must leave exactly one LicenseParameters and one
		// Company element, holding the new values.
		new LicenseLogic(file.getPath()).CreateLicence(123456789L, 222222222L, "Acme Two", "John Doe");
		doc = parse(file);
		assertEquals(1, doc.getElementsByTagName("LicenseParameters").getLength());
		assertEquals(1, doc.getElementsByTagName("Company").getLength());
		assertEquals("Acme Two", text(doc, "Company"));
		assertEquals("222222222", text(doc, "LicenseNr"));
	}

	@Test
	public void aWrongCodeIsClassifiedUnknown() {
		LicenseLogic logic = new LicenseLogic();
		// Uses the same triple as the file above (serial, hardware code, licence number); after a
		// failed verify, LicenseDescription reports "Unknown".
		assertFalse(logic.VerifyLicenceCode(123456789L, 987654321L, 111111111L));
		assertEquals("Unknown", logic.LicenseDescription());

		LicenseEncrypt encrypt = new LicenseEncrypt();
		assertEquals("Unknown", encrypt.licenseDescription(123456789L, 987654321L, 111111111L));
		// Type id 0 goes with the "Unknown" description, and all four licence kinds refuse this
		// triple.
		assertEquals(0, encrypt.getLicenseTypeId(123456789L, 987654321L, 111111111L));
		assertFalse(encrypt.verifyStandaloneLicenseCode(123456789L, 987654321L, 111111111L));
		assertFalse(encrypt.verifyLocalServerLicenseCode(123456789L, 987654321L, 111111111L));
		assertFalse(encrypt.verifyLocalServerUserLicenseCode(123456789L, 987654321L, 111111111L));
		assertFalse(encrypt.verifyCloudLicenseCode(123456789L, 987654321L, 111111111L));
	}

	private static Document parse(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	private static String text(Document doc, String tag) {
		// Returns the first element's text; if the tag is missing, item(0) is null and this throws
		// NullPointerException.
		return doc.getElementsByTagName(tag).item(0).getTextContent();
	}
}
