/*
 * Keeps a LicenseInfo's six license fields in an XML file through one in-memory DOM held in
 * document. OpenDocument parses the file at filePath or, when that file is missing, builds a fresh
 * document whose root holds a Time and a Note element. One of these must run first, since every
 * read and write dereferences document. The load methods copy the text of matching elements into
 * the LicenseInfo. StoreLicenceParameters writes each field under a LicenseParameters element and
 * then serializes the whole document back to filePath, the only place the XML file is written.
 */
package com.melnorix.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLLicenseInfo {

	/**
	 * Shared by every method; null until OpenDocument or CreateNewDocument assigns it.
	 */
	private Document document;
	private String filePath;
	/**
	 * Text placed in the Note element of a newly created document.
	 */
	private String fileDescription;

	/**
	 * StoreLicenceParameters creates or reuses a parent element with this name; the names below
	 * are its children.
	 */
	private String parametersElementName = "LicenseParameters";
	private String serialNrElementName = "SerialNr";
	private String hardwareCodeElementName = "HardwareCode";
	private String licenseNrElementName = "LicenseNr";
    private String usernameElementName = "Username";
	private String companyElementName = "Company";
	private String licenseDescriptionElementName = "LicenseDescription";
    /**
     * Name of the root element that CreateNewXML creates; being protected, a subclass can replace
     * it before a document is created.
     */
    protected String m_rootElement = "UAS4Configuration";
    
    /**
     * Read once when the class loads; the default constructor resolves the license file path
     * beneath this directory.
     */
    private static String publicDirectory = System.getenv("PUBLIC");

    public XMLLicenseInfo() {
		filePath = Paths.get(publicDirectory, "/Documents/Acme/UAS4/license.xml").toString();
		fileDescription = "Licence information";
		System.out.println("licence file: "+filePath);
	};
	
	public XMLLicenseInfo(String fullFileName) {
		filePath = fullFileName;
		fileDescription = "Licence information";
		System.out.println("licence file: "+ filePath);
	};
	
	public void OpenDocument() throws Exception {
	    try {
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// reject DOCTYPE declarations so no external entities are resolved
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	// Opening the stream is what raises FileNotFoundException for a missing file, which
	    	// routes control to the first catch below instead of the generic one.
	    	FileInputStream is = new FileInputStream(filePath);
	    	document = builder.parse(is);
	        // normalize merges adjacent text nodes and drops empty ones throughout the tree before
	        // any element is read.
	        document.getDocumentElement().normalize();
	        System.out.println("Opening XML file "+filePath);
	    }
	    catch (FileNotFoundException e1) {
			System.out.println("XML file "+filePath+ " not found");
	        try {
	    		CreateNewDocument();
	    	} catch (Exception e) {
	    		throw new Exception("OpenDocument.CreateNewDocument: " + e.getMessage());
	    	}
	    }
        catch (Exception ex2) {
        	throw new Exception("OpenDocument: " + ex2.getMessage());
	    }
	}

	public void CreateNewDocument() throws Exception {
		try {
    		Path path = Paths.get(filePath);
    		// Creates missing parent folders now, so the later transform in StoreLicenceParameters
    		// can create the file.
    		if (Files.exists(path.getParent()) == false) {
    			Files.createDirectories(path.getParent());
    		}
    		System.out.println("Creating new XML file "+filePath);
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder builder = factory.newDocumentBuilder();
        	document = builder.newDocument();
        	document.setDocumentURI(filePath);
        	// Gives document a root element before WriteSubElement looks for one.
        	CreateNewXML();
	    }
	    catch (Exception ex) {
			System.err.println("CreateNewDocument: " + ex.getMessage());
        	throw new Exception(ex.getMessage());
    	}
	}

	/**
	 * Refreshes only LicenseNr; a read failure is printed, and the other LicenseInfo fields keep
	 * their values.
	 */
	public void LoadUpdateLicenceParameters(LicenseInfo licenseInfo) {
		try {
    		licenseInfo.LicenseNr = ReadSubElement(licenseNrElementName);
    	}
    	catch (Exception ex2) {
            System.out.println(ex2.getMessage());
    	}
	}
	
	/**
	 * Each field receives the text of the first element with that tag, or null when the document
	 * has none. An exception stops the sequence silently, keeping the fields already assigned.
	 */
	public void LoadLicenceParameters(LicenseInfo licenseInfo) {
		try {
			licenseInfo.Company = ReadSubElement(companyElementName);
			licenseInfo.Username = ReadSubElement(usernameElementName);
    		licenseInfo.HardwareCode = ReadSubElement(hardwareCodeElementName);
    		licenseInfo.SerialNr = ReadSubElement(serialNrElementName);
    		licenseInfo.LicenseNr = ReadSubElement(licenseNrElementName);
    		licenseInfo.LicenseDescription = ReadSubElement(licenseDescriptionElementName);
    	}
		catch (Exception ex2) {
        }
	}

	/**
	 * The first write creates LicenseParameters if it is absent; later ones add or update its
	 * children.
	 */
	public void StoreLicenceParameters(LicenseInfo licenseInfo) {
		try {
    		WriteSubElement(parametersElementName, serialNrElementName, licenseInfo.SerialNr);
    		WriteSubElement(parametersElementName, hardwareCodeElementName, licenseInfo.HardwareCode);
    		WriteSubElement(parametersElementName, licenseNrElementName, licenseInfo.LicenseNr);
    		WriteSubElement(parametersElementName, usernameElementName, licenseInfo.Username);
    		WriteSubElement(parametersElementName, companyElementName, licenseInfo.Company);
    		WriteSubElement(parametersElementName, licenseDescriptionElementName, licenseInfo.LicenseDescription);

    		// Rewrites the whole file from the DOM, so Time, Note and anything else in the
    		// document is saved along with the license fields.
    		try {
    	    	Transformer transformer = TransformerFactory.newInstance().newTransformer();
    	    	transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    	    	// Sets an indentation width of two spaces through a processor-specific property
    	    	// key that OutputKeys has no constant for.
    	    	transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    	    	DOMSource source = new DOMSource(document);
    	    	File file = new File(filePath);
    	    	StreamResult result = new StreamResult(file);
    	    	transformer.transform(source, result);
    		}
    		catch (Exception ex) {
    			throw new Exception(ex.getMessage());
       	    }
    		System.out.println("Writing: " + ToString(licenseInfo));
		}
		catch (Exception ex2) {
			System.err.println("Error writing analysis license parameters: " + ex2.getMessage());
		}
	} 
	
	protected void CreateNewXML() throws Exception {
		String logstr = "new XML header: ";
		try {
			Element root = document.createElement(m_rootElement);
			Element newNode = document.createElement("Time");
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
            newNode.appendChild(document.createTextNode(sdf.format(System.currentTimeMillis())));
            root.appendChild(newNode);
            logstr += "Time "; logstr += newNode.getTextContent() + " ";
			newNode = document.createElement("Note");
			newNode.appendChild(document.createTextNode(fileDescription));
			root.appendChild(newNode);
			logstr += "Note "; logstr += newNode.getTextContent();
			// The root is attached after its children are built, and it becomes the document's
			// first child, which WriteSubElement relies on.
			document.appendChild(root);     		
			System.out.println(logstr);
		}
		catch (Exception ex) {
    		throw new Exception(ex.getMessage());
   	    }
	}
	
	public String ToString(LicenseInfo licenseInfo) {
    	String tmp = "XMLAppConfig: ";
    	tmp += "LicenceNr "+licenseInfo.LicenseNr;
    	tmp += "LicenseDescription "+licenseInfo.LicenseDescription;
    	tmp += ", SerialNr "+licenseInfo.SerialNr;
    	tmp += ", HardwareCode "+licenseInfo.HardwareCode;
    	tmp += ", Username "+licenseInfo.Username;
    	tmp += ", Company "+licenseInfo.Company;
    	return tmp;
    }

    protected String ReadSubElement(String name) throws Exception {
		String tmp = null;
		try {
			// Searches the whole document in document order, not only under LicenseParameters, so
			// the first element with this tag anywhere wins; getElementsByTagName yields only
			// elements, so the cast holds.
			NodeList nList = document.getElementsByTagName(name);
			if ((nList != null) && (nList.getLength() > 0)) {
				Element nCommand = (Element) (nList.item(0));
				tmp = nCommand.getTextContent();
			}
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
    		throw new Exception(ex.getMessage());
    	}
		// Null means no element has that tag; an element with no text yields an empty string
		// instead.
		return tmp;
	}
    
	protected void WriteSubElement(String elementName, String name, String value) throws Exception {
		try {
			NodeList nList = document.getElementsByTagName(elementName);
			// With no parent yet, the parent and this child are created together under the
			// document's first child, which must be an element, as it is in documents built by
			// CreateNewXML.
			if ((nList == null) || (nList.getLength() == 0)) {
				// parent element missing: create it under the root element
				Element root = (Element)document.getFirstChild();
				Element parent = document.createElement(elementName);
				root.appendChild(parent);
				Element child = document.createElement(name);
				child.setTextContent(value);
				parent.appendChild(child);
			}
			else {
				Element parent = (Element) (nList.item(0));
		    	// Only direct element children are compared; the first whose name matches gets the
		    	// new value and the method returns, so any later duplicates are left untouched.
		    	for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
		    		if ( parent.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE ) {
		            	Element child = (Element)parent.getChildNodes().item(i);
		            	if (child.getNodeName().equals(name)) {
		            		// A null value removes the element's children, leaving it empty, so a
		            		// later ReadSubElement returns an empty string rather than null.
		            		child.setTextContent(value);
		            		return;
		            	}
		            }
		    	}
				// No child matched, so a new one is appended at the end of the parent.
				Element child = document.createElement(name);
				child.setTextContent(value);
				parent.appendChild(child);
			}
		}
		catch (Exception ex) {
			System.err.println(ex.getMessage());
    		throw new Exception(ex.getMessage());
    	}
	}
}
