/*
 * Checks for a device update over HTTP and downloads the offered package by FTP. updateRequest
 * sends a request describing this software and the DeviceInfo given to the constructor, then reads
 * the update_image and ftp_account elements of the XML reply into fields. It sets
 * sdt340_update_available once an account is present and the directory and file name form a path.
 * downloadUpdatePackage uses those stored host, credential, directory and file values to fetch the
 * package into localupdatePackageFilePath, so updateRequest must succeed first.
 */
package com.melnorix.update;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DeviceUpdate {
    /**
     * Reset at the start of each updateRequest, so a failed or empty reply leaves it false.
     */
    public Boolean sdt340_update_available = false;
    /**
     * Local target of downloadUpdatePackage, a fixed file in the user's home directory that each
     * download overwrites.
     */
    public Path localupdatePackageFilePath;
    private DeviceInfo deviceInfo;

    private int port = 21496;
    private String ftpHost;
    private String ftpUsername;
    private String ftpPassword;
    private String updateDirectory;
    private String updateFileName;
    /**
     * Combined remote directory and file name, used only in the download failure message.
     */
    private Path updateFilePath;
    private long updateVersion;

    public DeviceUpdate(DeviceInfo device) {
        deviceInfo = device;
        sdt340_update_available = false;
        localupdatePackageFilePath = Paths.get(System.getProperty("user.home"), "updatePackage.self");
    }

    public void updateRequest() {
        sdt340_update_available = false;
        HttpUpdateRequest http_request = new HttpUpdateRequest("AcmeDeviceController");
        UpdateRequest updateRequest = new UpdateRequest();
        updateRequest.requestingSoftwareInfo.softwareCode = SoftwareInfo.SoftwareCode.UPDATE;
        updateRequest.requestingSoftwareInfo.versionNo = 113L;
        updateRequest.requestingSoftwareInfo.serialNo = 0L;
        updateRequest.requestingSoftwareInfo.licenseNo = 0L;
        updateRequest.updatingSoftwareInfo.softwareCode = SoftwareInfo.SoftwareCode.UPDATE;
        updateRequest.updatingSoftwareInfo.versionNo = 5L;

        try {
            String xmlresponse = http_request.CreateDeviceUpdateRequest(updateRequest, deviceInfo);
            // An empty reply carries no update information; the method returns with the flag still
            // false.
            if (xmlresponse.length() <= 0) {
                return;
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations so no external entities are resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(xmlresponse));

            Document doc = db.parse(is);
            // Only the first update_image element is read; with none, the directory, name and
            // version fields keep whatever they held before.
            NodeList nodeList = doc.getElementsByTagName("update_image");
            if (nodeList != null && nodeList.getLength() > 0) {
                Node node = nodeList.item(0);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element updateFileElement = (Element) node;
                    updateDirectory = updateFileElement.getAttribute("path");
                    updateFileName = updateFileElement.getAttribute("file_name");
                    // A missing version_no attribute reads as an empty string, so parseLong throws
                    // and the catch below ends the method with the flag false.
                    updateVersion = Long.parseLong(updateFileElement.getAttribute("version_no"));
                }
            }
            nodeList = doc.getElementsByTagName("ftp_account");
            // Without ftp_account there is nothing to download from, so the method stops before
            // the flag can be set.
            if (nodeList == null || nodeList.getLength() <= 0) {
                return;
            }
            Node node = nodeList.item(0);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element accountElement = (Element) node;
                System.out.println("!!!! " + accountElement.getNodeName());
                ftpHost = accountElement.getAttribute("host");
                ftpUsername = accountElement.getAttribute("username");
                ftpPassword = accountElement.getAttribute("password");

                // Paths.get throws on a null directory or name, which is the case when no
                // update_image was ever read, so the flag below is set only when both are known.
                updateFilePath = Paths.get(updateDirectory, updateFileName);
                sdt340_update_available = true;
            }

            // The password is written as asterisks, while the other values are logged as received.
            System.out.println("ftp host: " + ftpHost + " " +
                "ftp user: " + ftpUsername + " " +
                "ftp pwd: " + "****" + " " +
                "file path: " + updateDirectory + " " +
                "file name: " + updateFileName + " " +
                "file version: " + updateVersion);
        }
        catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
    }

    public Boolean downloadUpdatePackage() {
        Boolean return_value = false;
        FTPClient ftpClient = new FTPClient();
        try {
            // Connects to the port held in the field rather than the standard FTP port.
            ftpClient.connect(ftpHost, port);

            if (ftpClient.login(ftpUsername, ftpPassword)) {
                // Binary mode keeps the package bytes unchanged, whereas ASCII mode may convert
                // line endings.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                // The slash prefix makes the directory from the reply resolve from the FTP root.
                if (ftpClient.changeWorkingDirectory("/" + updateDirectory)) {
                    // The local file is opened, and emptied if it exists, before the transfer
                    // starts; try-with-resources closes it before the finally block disconnects.
                    try (FileOutputStream outputStream = new FileOutputStream (
                        this.localupdatePackageFilePath.toString())) {

                        if (ftpClient.retrieveFile(updateFileName, outputStream)) {
                            return_value = true;
                            System.out.println("Download updatePackage successfully");
                        }
                        else {
                            System.out.println("Failed to download updatePackage " + updateFilePath.toString());
                        }
                    }
                }
                else {
                    System.out.println("failed to change ftp directory");
                }
            }
            else {
                System.out.println ("Failed to login to " + ftpHost);
            }
        }
        catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
        }
        finally {
            // Disconnect runs on every path, including failed connection or login, and its own
            // errors are only logged.
            try {
                ftpClient.disconnect();
            }
            catch (Exception e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        // True only when retrieveFile reported success; every other outcome returns false.
        return return_value;
    }
}
