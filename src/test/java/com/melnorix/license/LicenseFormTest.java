/*
 * Drives the real LicenseForm through its private fields, which component() reads by reflection,
 * and runs every action on the Swing event thread with invokeAndWait. Each test gets a fresh,
 * visible form from openForm, and closeForm disposes it afterwards. type() sets a field's text and
 * then fires a key release to the field's listeners, because button states follow that event and
 * not setText alone. pressForDialog uses a helper thread that finds the modal message dialog,
 * records its title and message, and disposes it, so the click that opened the dialog can return.
 */
package com.melnorix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The licence tool's window, built for real (under Xvfb here), its fields typed and buttons pressed. */
public class LicenseFormTest {
	/**
	 * Created and disposed on the event thread; every helper reads its components through this
	 * reference.
	 */
	private LicenseForm form;

	@Before
	public void openForm() throws Exception {
		// invokeAndWait makes sure the form exists and is showing before the test body runs, and
		// it builds the form on the event thread as Swing requires.
		SwingUtilities.invokeAndWait(() -> {
			form = new LicenseForm();
			form.setVisible(true);
		});
	}

	@After
	public void closeForm() throws Exception {
		SwingUtilities.invokeAndWait(form::dispose);
	}

	@Test
	public void generateShowsAndCopiesTheHardwareCode() throws Exception {
		type("serialNumberField", "123456789");
		assertTrue(component("generateButton", JButton.class).isEnabled());
		// invokeAndWait returns only after the action handler has finished, so the checks below
		// see its result.
		SwingUtilities.invokeAndWait(component("generateButton", JButton.class)::doClick);

		// The expected code is computed separately on the same machine, and the form must both
		// show it and place it on the system clipboard.
		String hardwareCode = Integer.toString(new LicenseEncrypt().GenerateHardwareCode());
		assertEquals(hardwareCode, text("hardwareCodeField"));
		assertEquals(hardwareCode, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		// The licence field opens only after a successful generate;
		// serialNumberMustHaveNineCharacters shows that it stays disabled when generating fails.
		assertTrue(component("licenceNumberField", JTextField.class).isEnabled());
	}

	@Test
	public void serialNumberMustHaveNineCharacters() throws Exception {
		// With eight characters, the key release leaves the button disabled.
		type("serialNumberField", "12345678");
		assertFalse(component("generateButton", JButton.class).isEnabled());

		type("serialNumberField", "123456789");
		// setText without a key release keeps the button enabled while the text is "1234", so the
		// click reaches the handler's own length check.
		component("serialNumberField", JTextField.class).setText("1234");
		assertEquals("Invalid Serial Number: Serial number must be 9 digits!", pressForDialog("generateButton"));
		assertFalse(component("licenceNumberField", JTextField.class).isEnabled());
	}

	@Test
	public void enterRefusesAWrongLicenceNumber() throws Exception {
		// 111111111 is nine digits and parses, but it does not verify, so the dialog reports an
		// invalid licence.
		fillActivation("Jane Doe", "Acme", "111111111");
		assertEquals("Error: Invalid license", pressForDialog("enterButton"));
	}

	@Test
	public void enterChecksUserCompanyAndNumber() throws Exception {
		// Each call refills every field, so only one input is wrong at a time: an empty user, then
		// an empty company, then a non-digit licence number.
		fillActivation("", "Acme", "111111111");
		assertEquals("Empty User Name: No valid user name.", pressForDialog("enterButton"));
		fillActivation("Jane Doe", "", "111111111");
		assertEquals("Empty Company Name: No valid company name.", pressForDialog("enterButton"));
		fillActivation("Jane Doe", "Acme", "11111111x");
		assertEquals("Error: Error parsing the license code.", pressForDialog("enterButton"));
	}

	@Test
	public void setLicenceInfoFillsTheForm() throws Exception {
		LicenseInfo info = new LicenseInfo();
		info.SerialNr = "123456789";
		info.HardwareCode = "987654321";
		info.LicenseNr = "1234567890";
		info.Username = "Jane Doe";
		info.Company = "Acme";
		SwingUtilities.invokeAndWait(() -> form.setLicenceInfo(info, false));

		assertEquals("123456789", text("serialNumberField"));
		assertEquals("987654321", text("hardwareCodeField"));
		assertEquals("1234567890", text("licenceNumberField"));
		assertEquals("Jane Doe", text("usernameField"));
		assertEquals("Acme", text("companyField"));
		assertTrue(component("generateButton", JButton.class).isEnabled());
		assertTrue(component("enterButton", JButton.class).isEnabled());
	}

	/**
	 * Generates first, because the licence number field is enabled only after that.
	 */
	private void fillActivation(String username, String company, String licenceNumber) throws Exception {
		type("serialNumberField", "123456789");
		SwingUtilities.invokeAndWait(component("generateButton", JButton.class)::doClick);
		type("usernameField", username);
		type("companyField", company);
		type("licenceNumberField", licenceNumber);
	}

	/** Sets the text as typed, ending with the key release the form listens to. */
	private void type(String fieldName, String text) throws Exception {
		JTextField field = component(fieldName, JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			field.setText(text);
			// The same '9' key is sent whatever the text, yet outcomes differ by text, so the
			// listeners go by the field's content.
			KeyEvent release = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_9, '9');
			// Calling the listeners directly, rather than posting the event, runs them at once
			// inside invokeAndWait.
			for (KeyListener listener : field.getKeyListeners())
				listener.keyReleased(release);
		});
	}

	/** Presses the button and returns "title: message" of the message dialog it opens, then closes that. */
	private String pressForDialog(String buttonName) throws Exception {
		// A one-element array lets the closer thread hand its result back out of the lambda.
		String[] seen = new String[1];
		// doClick blocks the event thread while the modal dialog is open, so the dialog has to be
		// found from another thread. The loop polls up to 100 times, 50 ms apart (about 5 s); if
		// no dialog appears, seen[0] stays null.
		Thread closer = new Thread(() -> {
			for (int i = 0; i < 100 && seen[0] == null; i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						// The message is taken from the JOptionPane expected as the dialog's first
						// content component.
						JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						seen[0] = ((JDialog) window).getTitle() + ": " + pane.getMessage();
						// Disposing on the event thread ends the modal loop inside doClick, so
						// invokeAndWait below returns.
						SwingUtilities.invokeLater(window::dispose);
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		SwingUtilities.invokeAndWait(component(buttonName, JButton.class)::doClick);
		// The loop stops once seen[0] is set, so after join the result is final.
		closer.join();
		return seen[0];
	}

	private String text(String fieldName) throws Exception {
		return component(fieldName, JTextField.class).getText();
	}

	/**
	 * Looks fields up by their declared names; renaming one in LicenseForm makes getDeclaredField
	 * throw NoSuchFieldException.
	 */
	private <T> T component(String name, Class<T> type) throws Exception {
		Field field = LicenseForm.class.getDeclaredField(name);
		field.setAccessible(true);
		return type.cast(field.get(form));
	}
}
