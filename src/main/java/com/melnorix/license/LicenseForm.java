/*
 * Builds a three-column Swing form that activates a license. The user types a nine-character
 * serial number and presses Generate, which asks LicenseEncrypt for this PC's hardware code, shows
 * it and copies it to the clipboard. The user then fills in username, company and licence number
 * and presses Enter, which parses serial, hardware code and licence number as longs and passes
 * them to LicenseLogic for verification. On success, LicenseLogic creates the licence and the
 * window hides. Key listeners enable each button only while its field has the required length, and
 * setLicenceInfo refills every field from a LicenseInfo.
 */
package com.melnorix.license;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * <h1>LicenseForm</h1>
 * <p>
 * Class to enable entering serial number and license key for verification.
 * Generates the hardware code of this PC, invokes verification and on success
 * stores the license information within a XML file.
 * 
 */
public class LicenseForm extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPanel;
	private JTextField usernameField;
	private JTextField companyField;
	private JTextField licenceNumberField;
	private JTextField serialNumberField;
	private JTextField hardwareCodeField;
	private JButton generateButton;
	private JButton enterButton;


	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the frame on the event dispatch thread, where Swing components are
		// meant to be created. Any exception thrown during construction is printed, not rethrown.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					LicenseForm frame = new LicenseForm();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Create the frame.
	 */
	public LicenseForm() {
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage("D:\\Dev\\SmallSoftware\\SDT280\\SDTDeviceControllerTools\\SDTIcon.ico"));
		setType(Window.Type.UTILITY);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setBounds(100, 100, 451, 303);
		setMinimumSize(new Dimension(400, 303));
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		// Zero rows and three columns means each add call fills the next cell, left to right and
		// top to bottom, so the blank labels act as spacers. Adding, removing or reordering any
		// add call shifts every later cell. For example, label_1 to label_3 form the empty top
		// row.
		contentPanel.setLayout(new GridLayout(0, 3, 2, 1));
		
		JLabel label_1 = new JLabel("");
		contentPanel.add(label_1);
		
		JLabel label_2 = new JLabel("");
		contentPanel.add(label_2);
		
		JLabel label_3 = new JLabel("");
		contentPanel.add(label_3);
		
		JLabel lblSerialNumber = new JLabel("Serial Number:");
		lblSerialNumber.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(lblSerialNumber);
		
		serialNumberField = new JTextField();
		lblSerialNumber.setLabelFor(serialNumberField);
		// keyReleased runs after the character is in the field, so the length includes it.
		// "123456789" enables Generate, while "12345678" and "1234567890" disable it. Whether the
		// characters are digits is not checked here.
		serialNumberField.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyReleased(KeyEvent arg0) {
				generateButton.setEnabled(serialNumberField.getText().length() == 9);
			}
		});
		contentPanel.add(serialNumberField);
		serialNumberField.setColumns(10);
		
		JLabel label_4 = new JLabel("");
		contentPanel.add(label_4);
		
		generateButton = new JButton("Generate");
		generateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				
				// A wrong length shows an error and disables the licence number and hardware code
				// fields. Otherwise a fresh code is generated and both fields are enabled.
				if (serialNumberField.getText().length() != 9) {
					JOptionPane.showMessageDialog(null, "Serial number must be 9 digits!", "Invalid Serial Number", JOptionPane.ERROR_MESSAGE);
					licenceNumberField.setEnabled(false);
					hardwareCodeField.setEnabled(false);
				} else {
					LicenseEncrypt le = new LicenseEncrypt();
					// The int code is stored as decimal text; the Enter handler later reads it
					// back with Long.parseLong.
					hardwareCodeField.setText(Integer.toString(le.GenerateHardwareCode()));
					licenceNumberField.setEnabled(true);
					hardwareCodeField.setEnabled(true);
					
					// Focusing and selecting the code highlights it for the user. It also goes to
					// the system clipboard so it can be pasted elsewhere; the null owner means no
					// callback when the clipboard is later overwritten.
					hardwareCodeField.requestFocus();
					hardwareCodeField.selectAll();
					StringSelection stringSelection = new StringSelection(hardwareCodeField.getText());
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, null);
				}
			}
		});
		
		JLabel lblHardwareCode = new JLabel("Hardware PC Code:");
		lblHardwareCode.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(lblHardwareCode);
		
		hardwareCodeField = new JTextField();
		lblHardwareCode.setLabelFor(hardwareCodeField);
		hardwareCodeField.setEnabled(false);
		contentPanel.add(hardwareCodeField);
		hardwareCodeField.setColumns(10);
		
		// The serial field is still empty here, so Generate starts disabled.
		generateButton.setEnabled(serialNumberField.getText().length() == 9);
		contentPanel.add(generateButton);
		
		JLabel label_5 = new JLabel("");
		contentPanel.add(label_5);
		
		JLabel label = new JLabel("");
		contentPanel.add(label);
		
		JLabel label_6 = new JLabel("");
		contentPanel.add(label_6);
		
		// Three separators fill one whole grid row, drawing a line between the hardware code
		// section and the activation section.
		JSeparator separator_2 = new JSeparator();
		separator_2.setForeground(Color.BLACK);
		separator_2.setBackground(Color.BLACK);
		contentPanel.add(separator_2);
		
		JSeparator separator_1 = new JSeparator();
		separator_1.setForeground(Color.BLACK);
		separator_1.setBackground(Color.BLACK);
		contentPanel.add(separator_1);
		
		JSeparator separator = new JSeparator();
		separator.setForeground(Color.BLACK);
		separator.setBackground(Color.BLACK);
		contentPanel.add(separator);
		
		JLabel label_7 = new JLabel("");
		contentPanel.add(label_7);
		
		JLabel lblActivation = new JLabel("Activation");
		lblActivation.setVerticalAlignment(SwingConstants.TOP);
		lblActivation.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(lblActivation);
		
		JLabel label_8 = new JLabel("");
		contentPanel.add(label_8);
		
		JLabel lblUsername = new JLabel("Username:");
		lblUsername.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(lblUsername);
		lblUsername.setLabelFor(usernameField);
		
		usernameField = new JTextField();
		contentPanel.add(usernameField);
		usernameField.setColumns(10);
		
		JLabel label_9 = new JLabel("");
		contentPanel.add(label_9);
		
		JLabel lblCompany = new JLabel("Company:");
		lblCompany.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(lblCompany);
		lblCompany.setLabelFor(companyField);
		
		companyField = new JTextField();
		contentPanel.add(companyField);
		companyField.setColumns(10);
		
		JLabel label_10 = new JLabel("");
		contentPanel.add(label_10);
		
		JLabel lblLicenceNumber = new JLabel("Licence Number:");
		lblLicenceNumber.setHorizontalAlignment(SwingConstants.LEFT);
		contentPanel.add(lblLicenceNumber);
		lblLicenceNumber.setLabelFor(licenceNumberField);
		
		licenceNumberField = new JTextField();
		// The licence number only needs nine or more characters, unlike the serial's exact nine. A
		// ten-character licence number enables Enter here.
		licenceNumberField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				enterButton.setEnabled(licenceNumberField.getText().length() >= 9);
			}
		});
		contentPanel.add(licenceNumberField);
		licenceNumberField.setColumns(10);
		
		enterButton = new JButton("Enter");
		enterButton.setEnabled(licenceNumberField.getText().length() >= 9);
		enterButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent arg0) {
				// Username and company must be non-empty, checked in that order, and each failure
				// returns early with its own message. Any exception after that lands in the catch
				// block and shows the same parsing message. This includes a NumberFormatException
				// from empty, non-numeric or out-of-range text, and anything thrown by
				// LicenseLogic.
				try {
					if (usernameField.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "No valid user name.", "Empty User Name", JOptionPane.ERROR_MESSAGE);
						return;
					}
					if (companyField.getText().length() == 0) {
						JOptionPane.showMessageDialog(null, "No valid company name.", "Empty Company Name", JOptionPane.ERROR_MESSAGE);
						return;
					}
					LicenseLogic ll = new LicenseLogic();

					// The hardware code field is empty until Generate runs or setLicenceInfo fills
					// it. Until then, parsing it throws and the catch block reports a parsing
					// error.
					if (ll.VerifyLicenceCode(Long.parseLong(serialNumberField.getText()), Long.parseLong(hardwareCodeField.getText()), Long.parseLong(licenceNumberField.getText()))) {
						JOptionPane.showMessageDialog(null, "Valid update licence.", "Licence validation", JOptionPane.INFORMATION_MESSAGE);
						// The modal success dialog must be dismissed before CreateLicence runs.
						// The licence is created only after verification passes, using the serial
						// and licence numbers plus the company and user names; the window is then
						// hidden.
						ll.CreateLicence(Long.parseLong(serialNumberField.getText()), Long.parseLong(licenceNumberField.getText()), companyField.getText(), usernameField.getText());
						setVisible(false);
					} else {
						JOptionPane.showMessageDialog(null, "Invalid license", "Error", JOptionPane.ERROR_MESSAGE);
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, "Error parsing the license code.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		contentPanel.add(enterButton);
		
		JLabel label_11 = new JLabel("");
		contentPanel.add(label_11);
		
		JLabel label_12 = new JLabel("");
		contentPanel.add(label_12);
		
		JLabel label_13 = new JLabel("");
		contentPanel.add(label_13);
	}

	/**
	 * <h1>setLicenceInfo</h1>
	 * <p>
	 * Fills the form fields with the given license information and updates
	 * the enabled state of the buttons.
	 */
	public void setLicenceInfo(LicenseInfo licenseInfo, boolean valid) {
		// The text is copied straight from the LicenseInfo fields. setText fires no key events, so
		// the key listeners do not update the buttons here.
		serialNumberField.setText(licenseInfo.SerialNr);
		hardwareCodeField.setText(licenseInfo.HardwareCode);
		usernameField.setText(licenseInfo.Username);
		companyField.setText(licenseInfo.Company);
		licenceNumberField.setText(licenseInfo.LicenseNr);
		
		// The button states are recomputed here because the key listeners never saw the new text.
		generateButton.setEnabled(serialNumberField.getText().length() == 9);
		enterButton.setEnabled(licenceNumberField.getText().length() > 9);
	}

}
