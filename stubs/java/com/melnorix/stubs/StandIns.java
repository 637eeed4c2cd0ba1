/*
 * Stand-ins, for tests and the example only, of the maker's extranet server and FTP server, which
 * can't be had here. The extranet stand-in (the JDK's HTTP server) takes the form POSTs of
 * HttpUpdateRequest: /pcbs/index.xml answers the id of a PCB serial id that stand-ins.properties
 * knows, and /update_requests/save.xml keeps the request and answers the newest update image of
 * the requested software that is newer than the requested version, with the FTP account. The FTP
 * stand-in (Apache FtpServer) serves that account, whose home holds the images, a folder per
 * software code, each file name ending in its version number. Run main to start both.
 */
package com.melnorix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandIns {
	public final Properties settings = new Properties();
	/** The update requests the extranet stand-in kept, as posted. */
	public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private HttpServer extranet;
	private FtpServer ftp;

	public static void main(String[] args) throws Exception {
		new StandIns().start();
		System.out.println("Extranet and FTP stand-ins are running; Ctrl+C stops them.");
	}

	public void start() throws Exception {
		InputStream in = StandIns.class.getResourceAsStream("/stand-ins.properties");
		settings.load(in);
		in.close();

		extranet = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("http.port"))), 0);
		extranet.createContext("/pcbs/index.xml", exchange -> reply(exchange, pcbIndex(readForm(exchange))));
		extranet.createContext("/update_requests/save.xml", exchange -> reply(exchange, saveUpdateRequest(readForm(exchange))));
		extranet.start();

		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(settings.getProperty("ftp.host"));
		listenerFactory.setPort(Integer.parseInt(settings.getProperty("ftp.port")));
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName(settings.getProperty("ftp.username"));
		user.setPassword(settings.getProperty("ftp.password"));
		user.setHomeDirectory(new File(settings.getProperty("ftp.home")).getAbsolutePath());
		serverFactory.getUserManager().save(user);
		ftp = serverFactory.createServer();
		ftp.start();
	}

	public void stop() {
		extranet.stop(0);
		ftp.stop();
	}

	private String pcbIndex(Map<String, String> form) {
		String id = settings.getProperty("pcb." + form.get("data[Pcb][pcb_serial_id]"));
		return "<pcbs>" + (id == null ? "" : "<pcb id=\"" + id + "\"/>") + "</pcbs>";
	}

	private synchronized String saveUpdateRequest(Map<String, String> form) {
		requests.add(form);
		String reply = "<update_request id=\"" + requests.size() + "\"/>";

		// a device request names the device's update package, a software request its own version
		String requested = form.containsKey("data[UpdateRequestDevice][kernel_version_no]")
			? form.get("data[UpdateRequestDevice][update_package_version_no]")
			: form.get("data[UpdateRequest][request_software_version_no]");
		long newest = requested == null ? 0 : Long.parseLong(requested);
		String code = form.get("data[Software][code]");
		File image = null;
		File[] images = new File(settings.getProperty("ftp.home"), code).listFiles();
		for (int i = 0; images != null && i < images.length; i++) {
			long version = Long.parseLong(images[i].getName().replaceAll("^.*?(\\d+)\\.\\w+$", "$1"));
			if (version > newest) {
				newest = version;
				image = images[i];
			}
		}
		if (image != null) {
			reply += "<update_image path=\"" + code + "\" file_name=\"" + image.getName() + "\" version_no=\"" + newest + "\"/>"
				+ "<ftp_account host=\"" + settings.getProperty("ftp.host") + "\" username=\"" + settings.getProperty("ftp.username")
				+ "\" password=\"" + settings.getProperty("ftp.password") + "\"/>";
		}
		return "<response>" + reply + "</response>";
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws java.io.IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		InputStream in = exchange.getRequestBody();
		for (int n = in.read(buffer); n > 0; n = in.read(buffer))
			body.write(buffer, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2)
				form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		return form;
	}

	private static void reply(HttpExchange exchange, String xml) throws java.io.IOException {
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
