/*
 * Drives the install window through its buttons from the test thread: click posts presses to the
 * event thread, dialog and answer poll every open window for a chooser or message pane, and find
 * walks the component tree. eachButtonDoesItsStep presses Browse, List, Unzip and Write Startup in
 * that order on one window, and the Unzip and Write Startup results are checked against the folder
 * chosen by Browse. The @After hook disposes every window and deletes the IxdariaOBM startup item
 * so each test starts without leftovers.
 */
package com.ixdaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the window that InstallControl's start opens; needs a display (Xvfb). */
public class InstallControlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		// The name matches the zip made in eachButtonDoesItsStep, not FlowControllerTest.NAME.
		FlowControllerTest.removeStartupItem("IxdariaOBM");
	}

	@Test
	public void eachButtonDoesItsStep() throws Exception {
		InstallControl frame = open(FlowControllerTest.makePackage(tmp.newFolder("Setup.app"),
				"IxdariaOBM.zip", "IxdariaOBM/run.txt", "run"));
		File folder = tmp.newFolder("apps");
		// A null text picks the first text field in component order, which is taken as the path
		// field.
		JTextField pathField = find(frame, JTextField.class, null);

		click(find(frame, JButton.class, "Browse"));
		JFileChooser chooser = dialog(JFileChooser.class);
		// The chooser is changed on the event thread; approveSelection closes it as if its approve
		// button were pressed.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		// Waits up to 50 times 100 ms, about 5 s, for the window to put the chosen path into the
		// field.
		for (int i = 0; i < 50 && pathField.getText().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(folder.getAbsolutePath(), pathField.getText());

		click(find(frame, JButton.class, "List"));
		assertEquals("The zip file has been listed", answer());
		assertEquals("IxdariaOBM/run.txt\n", find(frame, JTextArea.class, null).getText());

		click(find(frame, JButton.class, "Unzip"));
		assertEquals("The zip file has been extracted, code0", answer());
		assertEquals("run", FlowControllerTest.read(new File(folder, "IxdariaOBM/run.txt")));

		click(find(frame, JButton.class, "Write Startup"));
		// An empty task queued after the click returns only once the click has run on the event
		// thread, so the script is read after Write Startup was handled.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(FlowControllerTest.read(new File("/Library/StartupItems/IxdariaOBM/IxdariaOBM"))
				.contains("OBM_HOME=\"" + folder.getAbsolutePath() + "/IxdariaOBM\""));
	}

	@Test
	public void listSaysWhenThePackageHasNoZip() throws Exception {
		InstallControl frame = open(tmp.newFolder("Empty.app").getAbsolutePath());

		click(find(frame, JButton.class, "List"));
		assertEquals("Can not list the resources!", answer());
		// A second message dialog is expected after the first; answer fails after about 10 s if
		// none appears, and closing it keeps it out of later tests.
		answer();
	}

	private static InstallControl open(String pkg) {
		InstallControl.main(new String[] { pkg });
		for (Frame f : Frame.getFrames()) {
			if (f instanceof InstallControl && f.isShowing()) {
				return (InstallControl) f;
			}
		}
		throw new AssertionError("the start opened no window");
	}

	private static void click(JButton button) {
		// invokeLater rather than invokeAndWait: a click that opens a modal dialog does not return
		// until the dialog closes, and the test thread must stay free to close it.
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a shown dialog holding a component of this type, and returns that component. */
	private static <T extends Component> T dialog(Class<T> type) throws Exception {
		// Polls 100 times at 100 ms, about 10 s; the main window is skipped so its own fields and
		// buttons are never returned.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() && !(w instanceof InstallControl) ? find(w, type, null) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	/** Waits for a message dialog, closes it and returns what it said. */
	private static String answer() throws Exception {
		JOptionPane pane = dialog(JOptionPane.class);
		// Disposing the dialog's window closes it without pressing a button; the message is still
		// read from the pane afterwards.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		return String.valueOf(pane.getMessage());
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		// Depth first search that returns the first match in component order, or null when none is
		// found.
		for (Component child : c.getComponents()) {
			// A non-null text is compared with the button label, so it may only be passed with a
			// button type; any other type fails the AbstractButton cast.
			if (type.isInstance(child)
					&& (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
