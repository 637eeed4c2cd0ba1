/*
 * Holds the version, pcb, batch, MAC address and calibration details a device reports, filled from
 * JSON text by fullParse. The constructor runs clear, which resets most fields to neutral values.
 * fullParse then overwrites only the fields whose keys are present, and the two setters derive
 * numeric forms of the firmware and update-package version strings. Any error makes fullParse
 * return false, but fields assigned before the error keep their new values.
 */
package com.melnorix.update;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DeviceInfo {
    public int kernel;
    public int fpga;
    public int uboot;
    public int pcb_issue;
    public int pcb_num;
    public int eq_num;
    public String pcb_SerialID;
    public String updatepackage_version;
    public long pcbId;
    public int firmwareNo;
    public int updatePackageNo;
    public String firmware;
    public byte batch_nr;
    public byte batch_month;
    public byte batch_year;
    public String mac_address;

    public Boolean calibrated;
    public Date calibrate_date;

    public DeviceInfo() {
        clear();
    }

    public void clear() {
        kernel = 0;
        fpga = 0;
        uboot = 0;
        firmware = "";
        // firmwareNo stays -1 until setfirmwareVersionAsInt runs, which uses 0 when the string
        // cannot be parsed.
        firmwareNo = -1;
        pcb_issue = 0;
        pcb_num = 0;
        eq_num = 0;
        pcb_SerialID = "";
        batch_nr = 0;
        batch_month = 0;
        batch_year = 0;
        mac_address = "";
        calibrated = false;
        // Date(0) is the epoch, the same fallback that fullParse uses for an unparseable
        // calibration date.
        calibrate_date = new Date(0);
    }

    /**
     * Removes every dot and reads the rest as an int: firmware "1.2.3" becomes 123 and "1.20"
     * becomes 120. An empty or non-numeric string, or one too large for an int, gives 0.
     */
    protected void setfirmwareVersionAsInt() {
        firmwareNo = 0;
        try {
            this.firmwareNo = Integer.parseInt(this.firmware.replace(".", ""));
        }
        catch (Exception e) {
            firmwareNo = 0;
        }
    }

    /**
     * Same conversion for updatepackage_version, so "2.0.1" gives 201; a null string also ends in
     * 0.
     */
    protected void setupdatePackageVersionAsInt() {
        updatePackageNo = 0;
        try {
            updatePackageNo = Integer.parseInt(this.updatepackage_version.replace(".", ""));
        }
        catch (Exception e) {
            updatePackageNo = 0;
        }
    }

    /**
     * Returns true only if the text parses as a JSON object and every present field converts. A
     * ParseException from the parser is also caught here, so false is returned rather than thrown.
     */
    public Boolean fullParse(String rxData) throws ParseException {
        Boolean parsed = false;
        try {
            JSONParser parser = new JSONParser();
            JSONObject config = (JSONObject) parser.parse(rxData);
            String config_string;

            // Each key is optional: an absent key keeps the field's current value, while a present
            // value that is not a valid integer throws and ends the parse with false.
            if(config.get("kernel") != null) {
                config_string = config.get("kernel").toString();
                kernel = Integer.parseInt(config_string);
            }
            if(config.get("fpga") != null) {
                config_string = config.get("fpga").toString();
                fpga = Integer.parseInt(config_string);
            }
            if(config.get("uboot") != null) {
                config_string = config.get("uboot").toString();
                uboot = Integer.parseInt(config_string);
            }
            if(config.get("firmware") != null) {
                config_string = config.get("firmware").toString();
                firmware = config_string;
            }
            // Runs even when firmware is absent, recomputing firmwareNo from the current string;
            // after clear that string is empty, giving 0.
            setfirmwareVersionAsInt();

            if(config.get("pcbissue") != null) {
                config_string = config.get("pcbissue").toString();
                pcb_issue = Integer.parseInt(config_string);
            }
            if(config.get("pcbnr") != null) {
                config_string = config.get("pcbnr").toString();
                pcb_num = Integer.parseInt(config_string);
            }
            if(config.get("eqnr") != null) {
                config_string = config.get("eqnr").toString();
                eq_num = Integer.parseInt(config_string);
            }
            if (config.get("serialnr") != null) {
                config_string = config.get("serialnr").toString();
                pcb_SerialID = config_string;
            }
            // Batch values must fit a byte, -128 to 127; 200, for example, makes parseByte throw
            // and fullParse return false.
            if (config.get("batchnr") != null) {
                config_string = config.get("batchnr").toString();
                batch_nr = Byte.parseByte(config_string);
            }
            if (config.get("batchmonth") != null) {
                config_string = config.get("batchmonth").toString();
                batch_month = Byte.parseByte(config_string);
            }
            if (config.get("batchyear") != null) {
                config_string = config.get("batchyear").toString();
                batch_year = Byte.parseByte(config_string);
            }
            if (config.get("mac") != null) {
                config_string = config.get("mac").toString();
                mac_address = config_string;
            }
            if (config.get("calibrated") != null) {
                config_string = config.get("calibrated").toString();
                // Only the integer 1 counts as calibrated; 0 or any other integer gives false, and
                // a non-integer fails the parse.
                calibrated = Integer.parseInt(config_string) == 1;
            }
            if (config.get("calibratedate") != null) {
                config_string = config.get("calibratedate").toString();
                // Expects year/month/day separated by slashes; text that SimpleDateFormat cannot
                // parse sets the epoch date instead of failing the whole parse.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                try {
                    calibrate_date = formatter.parse(config_string);
                }
                catch (java.text.ParseException e) {
                    calibrate_date = new Date(0);
                }
            }
            config_string = config.get("updatepackage_version").toString();
            if(config_string != null) {
                updatepackage_version = config_string;
                // Keeps updatePackageNo in step with the string just stored.
                setupdatePackageVersionAsInt();
            }
            parsed = true;
        }
        catch (Exception ex) {
            parsed = false;
        }
        return parsed;
    }
}
