/*
 * Sends update requests for this software, and optionally for a connected device, to an extranet
 * server as form POSTs and returns the server's XML reply as text. The base URL is read once in
 * the constructor. buildCommonParameters supplies the app name, credentials and host OS details,
 * and each public method adds its own request fields to that map before ParameterStringBuilder
 * turns it into the body. CreateDeviceUpdateRequest first calls lookupPcbId, a separate POST to
 * the PCB index, to turn the device's PCB serial ID into a numeric id. Failures are printed to
 * standard output rather than thrown, so the public methods then return an empty string.
 */
package com.melnorix.update;

import com.melnorix.update.utility.WinRegistry;

import java.io.DataOutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HttpUpdateRequest {
	/**
	 * Sent as user[username] and user[password] in every request body, including the PCB lookup.
	 */
	private String userName = "USERNAME_PLACEHOLDER";
	private String password = "PASSWORD_PLACEHOLDER";
	/**
	 * Sent as param[app] with every request.
	 */
	private String callingProjectName;
	/**
	 * Base for every endpoint. Paths such as /update_requests/save.xml are appended by string
	 * concatenation, so a configured value with a trailing slash yields a double slash.
	 */
	private URI extranetUrl;
	
	public HttpUpdateRequest(String _callingProjectName) {
		this.callingProjectName = _callingProjectName;
		
		try {
			// Get the region-specific extranet server URL from config.
			ResourceBundle r = ResourceBundle.getBundle("SDTDeviceController");
			// Any failure here falls through to the default below, whether the bundle or key is
			// missing or the value is not a valid URI.
			extranetUrl = URI.create(r.getString("ExtranetURL"));
		} catch (Exception e)
		{
			// Use default.
			extranetUrl = URI.create("https://extranet.example");
		}
	}
	
	/**
	 * Builds a fresh map on each call, so each request method adds its own keys without affecting
	 * another call. OS details come from JVM system properties, and Windows-only extras are added
	 * when the lowercased os.name contains "win".
	 */
	private Map<String, String> buildCommonParameters()
	{
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("param[app]", callingProjectName);
		parameters.put("user[username]", userName);
		parameters.put("user[password]", password);
		
		Properties pr = System.getProperties();
		String os_name = pr.getProperty("os.name");
		parameters.put("data[UpdateRequest][os_name]", os_name);
		parameters.put("data[UpdateRequest][os_version]", System.getProperty ("os.version"));
		// Only the architecture string is checked: amd64 or aarch64 gives 64, and x86 gives 32.
		parameters.put("data[UpdateRequest][os_bits]", pr.getProperty("os.arch").contains("64") ? "64" : "32");
		
		if(os_name.toLowerCase().contains("win"))
		{
			parameters.put("data[UpdateRequest][os_sp]", pr.getProperty("sun.os.patch.level"));
			// List dotnet.
			try
			{
					List<String> dotnetFrameworks = WinRegistry.readStringSubKeys(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\NET Framework Setup\\NDP");
					for(int i =0; i < dotnetFrameworks.size(); i++)
					{
						// Only subkey names containing a v are sent: a name like v4.0 passes, and
						// others are skipped.
						if(dotnetFrameworks.get(i).contains("v"))
						{
							parameters.put("data[UpdateRequest][dotnet_versions][" + i + "]", dotnetFrameworks.get(i));
						}
					}
			
			} catch (Exception e)
			{
				// A failed registry read is printed and the map is still returned, without dotnet
				// entries but with os_sp already set.
				System.out.println(e.getMessage());
			}
		}
			
		return parameters;
				
	}
	
	/**
	 * Posts an update request that also describes a device. Returns the reply body, or an empty
	 * string if any step throws, including a null forceUpdate or null software info.
	 */
	public String CreateDeviceUpdateRequest(UpdateRequest updateRequest, DeviceInfo device) {
		String response = "";
		String xml = "";
		
		try {
			URL site = new URL(extranetUrl.toString() + "/update_requests/save.xml");
		    
			HttpURLConnection con =  (HttpURLConnection)site.openConnection();
			con.setRequestMethod("POST");
			
			Map<String, String> parameters = buildCommonParameters();
			
			
			parameters.put("data[UpdateRequest][environment]", updateRequest.environment.getName());
			parameters.put("data[UpdateRequest][force_update]", updateRequest.forceUpdate ? Integer.toString(1) : Integer.toString(0));
			parameters.put("data[RequestingSoftware][code]", updateRequest.requestingSoftwareInfo.softwareCode.getName());
			parameters.put("data[UpdateRequest][request_software_version_no]", Long.toString(updateRequest.requestingSoftwareInfo.versionNo));
			
			// Serial and licence numbers of zero (the SoftwareInfo default) or below are left out
			// of the body.
			if(updateRequest.requestingSoftwareInfo.serialNo > 0)
				parameters.put("data[UpdateRequest][request_serial_no]", Long.toString(updateRequest.requestingSoftwareInfo.serialNo));
			if(updateRequest.requestingSoftwareInfo.licenseNo > 0)
				parameters.put("data[UpdateRequest][request_license_no]", Long.toString(updateRequest.requestingSoftwareInfo.licenseNo));
			
			// Runs its own POST before this request's body is written. Its results of -2, -1 and 0
			// all fail the check below, so pcb_id is then omitted.
			long pcbId = this.lookupPcbId(device.pcb_SerialID);
			
			if (device.eq_num > 0)
				parameters.put("data[UpdateRequestDevice][equipment_no]", Long.toString(device.eq_num));
			if (pcbId > 0)
				parameters.put("data[UpdateRequestDevice][pcb_id]", Long.toString(pcbId));
			if (device.pcb_issue > 0)
				parameters.put("data[UpdateRequestDevice][pcb_issue]", Long.toString(device.pcb_issue));
			
			// These four version numbers are always sent, even when zero, unlike the optional
			// fields around them.
			parameters.put("data[UpdateRequestDevice][kernel_version_no]", Long.toString(device.kernel));
			parameters.put("data[UpdateRequestDevice][fpga_version_no]", Long.toString(device.fpga));
			parameters.put("data[UpdateRequestDevice][firmware_version_no]", Long.toString(device.firmwareNo));
			parameters.put("data[UpdateRequestDevice][uboot_version_no]", Long.toString(device.uboot));
			if (device.updatePackageNo > 0)
				parameters.put("data[UpdateRequestDevice][update_package_version_no]", Long.toString(device.updatePackageNo));
						
			parameters.put("data[UpdatingSoftware][code]", updateRequest.updatingSoftwareInfo.softwareCode.getName());
			parameters.put("data[UpdateRequest][update_software_version_no]", Long.toString(updateRequest.updatingSoftwareInfo.versionNo));
			parameters.put("data[Software][code]", updateRequest.softwareCode.getName());

			// Output must be enabled before getOutputStream is called, or the body cannot be
			// written.
			con.setDoOutput(true);
			con.setConnectTimeout(5000); //set timeout to 5 seconds
			con.setReadTimeout(5000);
			byte[] params = ParameterStringBuilder.getParamsString(parameters);
			System.out.println(params);
		    DataOutputStream out = new DataOutputStream(con.getOutputStream());
		    out.write(params);
		    out.flush();
		    out.close();
		    
			// The status message is only printed; the method returns the body text.
			response = con.getResponseMessage();
			xml = FullResponseBuilder.getFullResponse(con);		    
			//Get Response	
			System.out.println(response + ": " + xml);
		    
		} catch(Exception e) {
			System.out.println("Error: " + e.getMessage());
		}
		
		return xml;
	}
	
	/**
	 * Same request as CreateDeviceUpdateRequest, but without the device fields and without the PCB
	 * lookup, so it makes a single POST.
	 */
	public String CreateUpdateRequest(UpdateRequest updateRequest) {
		String response = "";
		String xml = "";
		
		try {
			URL site = new URL(extranetUrl.toString() + "/update_requests/save.xml");
		    
			HttpURLConnection con =  (HttpURLConnection)site.openConnection();
			con.setRequestMethod("POST");
			
			Map<String, String> parameters = buildCommonParameters();
			
			
			parameters.put("data[UpdateRequest][environment]", updateRequest.environment.getName());
			parameters.put("data[UpdateRequest][force_update]", updateRequest.forceUpdate ? Integer.toString(1) : Integer.toString(0));
			parameters.put("data[RequestingSoftware][code]", updateRequest.requestingSoftwareInfo.softwareCode.getName());
			parameters.put("data[UpdateRequest][request_software_version_no]", Long.toString(updateRequest.requestingSoftwareInfo.versionNo));
			
			if(updateRequest.requestingSoftwareInfo.serialNo > 0)
				parameters.put("data[UpdateRequest][request_serial_no]", Long.toString(updateRequest.requestingSoftwareInfo.serialNo));
			if(updateRequest.requestingSoftwareInfo.licenseNo > 0)
				parameters.put("data[UpdateRequest][request_license_no]", Long.toString(updateRequest.requestingSoftwareInfo.licenseNo));
			
			parameters.put("data[UpdatingSoftware][code]", updateRequest.updatingSoftwareInfo.softwareCode.getName());
			parameters.put("data[UpdateRequest][update_software_version_no]", Long.toString(updateRequest.updatingSoftwareInfo.versionNo));
			parameters.put("data[Software][code]", updateRequest.softwareCode.getName());

			con.setDoOutput(true);
			con.setConnectTimeout(5000); //set timeout to 5 seconds
			con.setReadTimeout(5000);
			byte[] params = ParameterStringBuilder.getParamsString(parameters);
			System.out.println(params);
		    DataOutputStream out = new DataOutputStream(con.getOutputStream());
		    out.write(params);
		    out.flush();
		    out.close();
		    
			response = con.getResponseMessage();
			xml = FullResponseBuilder.getFullResponse(con);		    
			    
			//Get Response	
			System.out.println(response + ": " + xml);
		    
		} catch(Exception e) {
			System.out.println("Error: " + e.getMessage());
		}
		
		return xml;
	}	
	
	
	/**
	 * Looks up a PCB's numeric id by its serial ID. Returns the id attribute of the first pcb
	 * element in the reply, -1 if the reply has no pcb element, -2 if the node list is null, and 0
	 * if anything throws. For example, an empty or non-numeric id attribute makes parseLong fail,
	 * which gives 0.
	 */
	private long lookupPcbId(String pcbSerialID)
	{
		String response = "";
		long id = 0;
		
		try {
			URL site = new URL(extranetUrl.toString() + "/pcbs/index.xml");
		    
			HttpURLConnection con =  (HttpURLConnection)site.openConnection();
			con.setRequestMethod("POST");
			
			// Only the credentials and app name go with the serial ID here, not the OS details
			// from buildCommonParameters.
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("param[app]", callingProjectName);
			parameters.put("user[username]", userName);
			parameters.put("user[password]", password);
			
			parameters.put("data[Pcb][pcb_serial_id]", pcbSerialID);

			con.setDoOutput(true);
			con.setConnectTimeout(5000); //set timeout to 5 seconds
			con.setReadTimeout(5000);
			byte[] params = ParameterStringBuilder.getParamsString(parameters);
			System.out.println(params);
		    DataOutputStream out = new DataOutputStream(con.getOutputStream());
		    out.write(params);
		    out.flush();
		    out.close();
		    
			response = con.getResponseMessage();

			String xml = FullResponseBuilder.getFullResponse(con);		    
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations so the response cannot pull in external entities.
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(xml));
			Document doc = documentBuilder.parse(is);
		
			// Only the first match is used: if the reply has two pcb elements, the second is
			// ignored.
			NodeList list = doc.getElementsByTagName("pcb");
			if (list!=null)
			{
				if (list.getLength() > 0)
				{
					Node node = list.item(0);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) node; 
						id = Long.parseLong(element.getAttribute("id"));
					}
				}
				else
				{
					id = -1;
				}
			}
			else
			{
				id = -2;
			}
		   	    
		} catch(Exception e) {
			System.out.println(e.getMessage());
		}
		
	
		System.out.println(response + " ID = " + id);
		
		return id;
			
	}

	
}
