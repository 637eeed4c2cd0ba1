/*
 * Checks that DeviceInfo.fullParse fills every field from one JSON device description, and that it
 * returns false both for truncated JSON and for JSON without updatepackage_version.
 */
package com.melnorix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DeviceInfoTest {
	/**
	 * Shared with UpdateClientTest, which swaps the serial id and "1.1.0" by plain string
	 * replacement; each substring occurs only once.
	 */
	static final String DEVICE_JSON = "{\"kernel\":3,\"fpga\":12,\"uboot\":2,\"firmware\":\"1.0.4\",\"pcbissue\":2,"
		+ "\"pcbnr\":340,\"eqnr\":4711,\"serialnr\":\"SDT340-000815\",\"batchnr\":7,\"batchmonth\":5,\"batchyear\":24,"
		+ "\"mac\":\"00:1a:2b:3c:4d:5e\",\"calibrated\":1,\"calibratedate\":\"2024/05/17\",\"updatepackage_version\":\"1.1.0\"}";

	@Test
	public void fullParseFillsTheFields() throws Exception {
		DeviceInfo info = new DeviceInfo();
		assertTrue(info.fullParse(DEVICE_JSON));
		assertEquals(3, info.kernel);
		assertEquals(12, info.fpga);
		assertEquals(2, info.uboot);
		// Firmware "1.0.4" becomes 104 by joining its digits; "1.1.0" likewise becomes 110 below.
		assertEquals(104, info.firmwareNo);
		assertEquals(2, info.pcb_issue);
		assertEquals(340, info.pcb_num);
		assertEquals(4711, info.eq_num);
		assertEquals("SDT340-000815", info.pcb_SerialID);
		assertEquals(7, info.batch_nr);
		assertEquals(5, info.batch_month);
		assertEquals(24, info.batch_year);
		assertEquals("00:1a:2b:3c:4d:5e", info.mac_address);
		assertTrue(info.calibrated);
		// Parsed with the same pattern and default time zone, so both Date values match.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd").parse("2024/05/17"), info.calibrate_date);
		assertEquals("1.1.0", info.updatepackage_version);
		assertEquals(110, info.updatePackageNo);
	}

	@Test
	public void fullParseRefusesBadJsonAndAMissingPackageVersion() throws Exception {
		assertFalse(new DeviceInfo().fullParse("{\"kernel\":3,"));
		// The JSON is well formed but lacks updatepackage_version, and fullParse still returns
		// false.
		assertFalse(new DeviceInfo().fullParse("{\"kernel\":3}"));
	}
}
