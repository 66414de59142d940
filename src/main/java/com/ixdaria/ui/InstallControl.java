/*
 * Runs a small Swing window for testing install steps by hand against a package directory given on
 * the command line. The constructor derives the archive path from that directory and wires all
 * four buttons to one shared Handler, which tells them apart by event source. Browse fills the
 * read-only folder field. List and Unzip read the derived archive, and Unzip extracts it into the
 * chosen folder. Write Startup hands the folder and package path to FlowController.
 */
package com.ixdaria.ui;

import com.ixdaria.util.ZipUtil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class InstallControl extends JFrame {
	private static final long serialVersionUID = 1L;
	private JButton browseButton, listButton, unzipButton, writeStartupButton;
	private JTextField pathField;
	private JTextArea contentViewArea;
	/**
	 * Single listener for every button; actionPerformed picks its branch by comparing the event
	 * source with each button field.
	 */
	private Handler myHandler = new Handler();
	/**
	 * Package directory from the command line; zipFile is derived from it once, in the
	 * constructor.
	 */
	private String path;
	private File zipFile;

	private class Handler implements ActionListener {

		public void actionPerformed(ActionEvent e) {

			if (e.getSource() == browseButton) {

				JFileChooser jfc = new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				int reVal = jfc.showOpenDialog(null);
				// Cancel or an error leaves the folder field as it was.
				if (reVal != JFileChooser.APPROVE_OPTION) {
					return;
				}

				File folder = jfc.getSelectedFile();

				pathField.setText(folder.getAbsolutePath());
			} else if (e.getSource() == listButton) {

				System.out.println("List");
				contentViewArea.setText("");

				try {
					// Each entry name becomes one line of the text area, which was cleared above
					// so that repeated clicks don't add to old output.
					String strs[] = ZipUtil.listContent(zipFile);

					for (int i = 0; i < strs.length; i++) {
						contentViewArea.append(new StringBuffer(
								strs[i]).append("\n").toString());
					}

					JOptionPane.showMessageDialog(null,
							"The zip file has been listed");

				} catch (Exception exp) {
					System.err.println(exp.getMessage());

					JOptionPane.showMessageDialog(null,
							"Can not list the resources!");
					JOptionPane.showMessageDialog(null, exp.getMessage());
				}

			} else if (e.getSource() == unzipButton) {
				// This local path, the chosen folder, hides the field of the same name, the package
				// path.
				String path = pathField.getText();

				// With no folder chosen the click does nothing; the field is read-only, so only
				// Browse can fill it.
				if (path.trim().equals("")) {
					return;
				}

				try {
					File pathFile = new File(path);
					ZipUtil.unzip(zipFile, pathFile);

					String shellCmd[] = new String[4];
					shellCmd[0] = "/bin/chmod";
					shellCmd[1] = "-R";
					shellCmd[2] = "755";
					// Only the IxdariaOBM folder under the chosen directory gets mode 755;
					// choosing /Applications gives /Applications/IxdariaOBM.
					shellCmd[3] = new StringBuffer(pathFile
							.getAbsolutePath()).append("/IxdariaOBM").toString();
					Runtime rt = Runtime.getRuntime();
					Process proc = rt.exec(shellCmd);
					// waitFor blocks the event thread until chmod exits. The exit code only goes
					// into the message, so a nonzero code still shows this dialog.
					int retVal = proc.waitFor();

					JOptionPane.showMessageDialog(null, new StringBuffer(
							"The zip file has been extracted, code").append(
							retVal).toString());

				} catch (Exception exp) {
					System.err.println(exp.getMessage());

					JOptionPane.showMessageDialog(null,
							"Can not extract the resources!");
					JOptionPane.showMessageDialog(null, exp.getMessage());
				}

			} else if (e.getSource() == writeStartupButton) {
				// Here path is the package-path field, because the local of that name exists only
				// in the Unzip branch. Only writeStartup runs, and it uses the folder and the
				// name, not the archive path FlowController builds.
				new FlowController(pathField.getText(), path, "IxdariaOBM")
						.writeStartup();
			}

		}

	}

	/**
	 * Open the window for the installer package path in args[0].
	 * @param args The installer package path
	 */
	public static void main(String[] args) {
		// The constructor already shows the frame; closing it afterwards ends the program.
		new InstallControl(args[0]).setDefaultCloseOperation(EXIT_ON_CLOSE);
	}

	public InstallControl(String path) {

		this.path = path;
		// String.valueOf turns a null path into the text null instead of throwing. Package
		// /Volumes/Inst/Setup.app gives /Volumes/Inst/Setup.app/Contents/Resources/IxdariaOBM.zip.
		zipFile = new File(new StringBuffer(String.valueOf(this.path)).append(
				"/Contents/Resources/IxdariaOBM.zip").toString());

		getContentPane().setLayout(new FlowLayout());

		// Initialize the buttons.
		browseButton = new JButton("Browse");
		listButton = new JButton("List");
		unzipButton = new JButton("Unzip");
		writeStartupButton = new JButton("Write Startup");

		// Add action listener.
		browseButton.addActionListener(myHandler);
		listButton.addActionListener(myHandler);
		unzipButton.addActionListener(myHandler);
		writeStartupButton.addActionListener(myHandler);

		// Initialize the text fields.
		pathField = new JTextField(20);
		pathField.setEditable(false);

		contentViewArea = new JTextArea();
		contentViewArea.setColumns(20);
		contentViewArea.setRows(10);
		contentViewArea.setEditable(false);

		JScrollPane sp = new JScrollPane();
		sp.setViewportView(contentViewArea);
		sp
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		// Add components to this frame.
		getContentPane().add(pathField);
		getContentPane().add(browseButton);
		getContentPane().add(sp);
		getContentPane().add(listButton);
		getContentPane().add(unzipButton);
		getContentPane().add(writeStartupButton);

		setTitle("IxdariaOBM Tiger Installer Test");
		setSize(400, 280);
		setResizable(false);
		setVisible(true);
	}

}
