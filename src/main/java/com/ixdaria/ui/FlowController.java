package com.ixdaria.ui;

import com.ixdaria.util.UnZip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * FlowControl class, which is used to unzip the gz file and add the
 * startup items for the program.
 */
public class FlowController {
	/**
	 * The user selected installation directory
	 */
	private File insDir;

	/**
	 * The path of zip file (gz file) for controller.
	 */
	private File zipPath;

	/**
	 * The startup item name of OBM
	 */
	private String obmName;

	/**
	 * Constructor for this class
	 * @param insDirStr The directory path
	 * @param packagePathStr The package installer zip path
	 * @param obmName The startup item name of OBM
	 */
	public FlowController(String insDirStr, String packagePathStr,
			String obmName) {
		// obmName must be assigned before initZipPath runs, because the archive path is built from
		// it. If the calls were swapped, the path would end in "null.gz".
		this.obmName = obmName;

		initInsDir(insDirStr);

		initZipPath(packagePathStr);
	}

	/**
	 * Start the OBM install flow.
	 * @param args The install directory, the installer package path and the startup item name
	 * @throws Exception If the installation fails
	 */
	public static void main(String[] args) throws Exception {
		new FlowController(args[0], args[1], args[2]).installOBM();
	}

	/**
	 * Initialize the installation directory
	 * @param insDirStr The path for installation
	 */
	private void initInsDir(String insDirStr) {
		insDir = new File(insDirStr);
	}

	/**
	 * Initialize the path of zip file for controller.
	 * @param packagePathStr The path of whole package
	 */
	private void initZipPath(String packagePathStr) {
		File p = new File(packagePathStr);
		// The leading slash does not make the child absolute, because java.io.File joins it under
		// the package directory on Unix. For example, package "/Volumes/Inst/Setup.app" and
		// obmName "Foo" give "/Volumes/Inst/Setup.app/Contents/Resources/Foo.gz".
		zipPath = new File(p, new StringBuffer("/Contents/Resources/").append(
				obmName).append(".gz").toString());
	}

	/**
	 * OBM installer
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void installOBM() throws IOException, InterruptedException {

		//Unzip the main program
		System.out.println("Unzipping...");
		// Order matters because the startup script points at insDir/obmName, which exists only
		// after unzipping. If unzip throws, writeStartup is never reached.
		unzip();

		//write the startup items
		writeStartup();

		// This is printed even when adding the startup item failed, since addStartupItem reports
		// errors by dialog and never throws.
		System.out.println("Finished...");

	}

	/**
	 * Unzip the gz file
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	private void unzip() throws IOException, InterruptedException {

		//Unzip the program first.
		FileInputStream fis = new FileInputStream(zipPath);
		UnZip.unzip(fis, insDir);

		// Set the permission for this directory
		String shellCmd[] = new String[4];
		shellCmd[0] = "/bin/chmod";
		shellCmd[1] = "-R";
		shellCmd[2] = "755";
		// The target is the archive name with its last extension cut off, so "Foo.gz" gives insDir
		// + "/Foo" and "A.B.gz" gives insDir + "/A.B". chmod only reaches the unpacked files if
		// the archive holds a top-level folder of that name.
		shellCmd[3] = new StringBuffer(
				insDir.getAbsolutePath()).append("/").append(
				zipPath.getName().substring(0,
						zipPath.getName().lastIndexOf("."))).toString();
		Runtime rt = Runtime.getRuntime();
		Process proc = rt.exec(shellCmd);
		int retVal = proc.waitFor();

		// A non-zero chmod status aborts installOBM before any startup item is written.
		if (retVal != 0) {
			throw new IOException("Can not set permission");
		}
	}

	/**
	 * Write the StartupItems for Mac to startup the program.
	 */
	void writeStartup() {
		addStartupItem();
	}

	/**
	 * Method for Mac Code to put the launch file into /Library/StartupItems/.
	 */
	private void addStartupItem() {

		// The folder name, script name, Provides entry and SystemStarter argument all come from
		// obmName and must stay equal. SystemStarter finds the item by its folder and runs the
		// executable of the same name inside it.
		File fStartupDir = new File("/Library/StartupItems", obmName);

		// Create this new directory if it does not exist.
		if (!fStartupDir.exists()) {
			// This is only reached when the folder is missing, so false means creation failed.
			// Nothing is written in that case.
			boolean success = fStartupDir.mkdirs();
			if (!success) {
				JOptionPane.showMessageDialog(null,
						new StringBuffer(
								"You don't have the right to create directory in \n")
								.append(fStartupDir.getAbsolutePath())
								.toString());
				return;
			}
		}

		// The files are written before chmod and chown so that the recursive calls also cover
		// them.
		try {
			// Create the parameter file.
			writeMacParamFile(fStartupDir);

			// Create the scheduler file.
			writeMacSchedulerFile(fStartupDir, new StringBuffer(
					insDir.getAbsolutePath()).append("/").append(
					obmName).toString());

			//Create the Localizable file
			writeMacResources(fStartupDir);

			// Set permission for this directory
			System.out.println(new StringBuffer("chmod -R 755 ").append(
					fStartupDir.getAbsolutePath()).toString());
			String asCmd[] = new String[4];
			asCmd[0] = "/bin/chmod";
			asCmd[1] = "-R";
			asCmd[2] = "755";
			asCmd[3] = fStartupDir.getAbsolutePath();
			Process p = Runtime.getRuntime().exec(asCmd);
			int retVal = p.waitFor();
			// The exit status of each chmod and chown is only logged, and a non-zero status does
			// not stop the later steps.
			System.out.println(new StringBuffer("Return: ").append(retVal)
					.toString());
			Thread.sleep(1000);

			// Set the owner to root.
			System.out.println(new StringBuffer("chown -R root:wheel ").append(
					fStartupDir.getAbsolutePath()).toString());
			String oCmd[] = new String[4];
			oCmd[0] = "chown";
			oCmd[1] = "-R";
			oCmd[2] = "root:wheel";
			oCmd[3] = fStartupDir.getAbsolutePath();
			p = Runtime.getRuntime().exec(oCmd);

			retVal = p.waitFor();
			System.out.println(new StringBuffer("Return: ").append(retVal)
					.toString());
			Thread.sleep(1000);

			// Set the owner to root also on the parent directory.
			System.out
					.println(new StringBuffer("chown root:wheel ")
							.append(fStartupDir.getParentFile()
									.getAbsolutePath()).toString());
			// There is no -R here, so only /Library/StartupItems itself changes owner, not the
			// other items inside it.
			String o2Cmd[] = new String[3];
			o2Cmd[0] = "chown";
			o2Cmd[1] = "root:wheel";
			o2Cmd[2] = fStartupDir.getParentFile().getAbsolutePath();
			p = Runtime.getRuntime().exec(o2Cmd);

			retVal = p.waitFor();
			System.out.println(new StringBuffer("Return: ").append(retVal)
					.toString());
			Thread.sleep(1000);

			// Run this scheduler on Mac.
			File install_dir = new File(new StringBuffer(
					insDir.getAbsolutePath()).append("/").append(
					obmName).toString());
			String programName = install_dir.getName();
			String runCmd[] = new String[3];
			runCmd[0] = "/sbin/SystemStarter";
			runCmd[1] = "start";
			runCmd[2] = programName;
			// This process is not waited for and its output is not read, so the method returns
			// without knowing whether the item started.
			Runtime.getRuntime().exec(runCmd);
		} catch (Exception e) {
			// Any failure above, including one from the file writers, ends here and is shown in
			// two dialogs instead of being thrown to the caller.
			JOptionPane.showMessageDialog(null,
					"Can not add startup files to /Library/StartupItems");
			JOptionPane.showMessageDialog(null, e.getMessage());
		}
		System.out.println("Finished adding startup items");
	}

	/**
	 * Method to create the shell script for Mac
	 * 
	 * @param  fStartupDir
	 *            Startup item directory in /Library/StartupItems
	 * @param  sInstallDir
	 *            Directory where the program is installed
	 * @throws IOException
	 *             If this method fails to create the shell script.
	 */
	private void writeMacSchedulerFile(File fStartupDir, String sInstallDir)
			throws IOException {
		String sProductName = fStartupDir.getName();

		File fStartupFile = new File(fStartupDir, sProductName);
		BufferedWriter wri = new BufferedWriter(new FileWriter(fStartupFile));
		try {
			wri.write("#!/bin/sh");
			wri.newLine();
			wri.newLine();
			// rc.common supplies ConsoleMessage and RunService, which the functions below rely on.
			wri.write(". /etc/rc.common");
			wri.newLine();
			wri.newLine();
			// The install path is wrapped in double quotes so that a path containing spaces stays
			// one value.
			wri.write("OBM_HOME=\"");
			wri.write(new StringBuffer(sInstallDir).append(
					"\"").toString());
			wri.newLine();
			wri.newLine();
			wri.write("StartService ()");
			wri.newLine();
			wri.write("{");
			wri.newLine();
			wri.write(new StringBuffer("    ConsoleMessage \"Starting ").append(
					sProductName).append("\"").toString());
			wri.newLine();
			wri.write("    open \"$OBM_HOME/BackupScheduler.app\"");
			wri.newLine();
			wri.write("}");
			wri.newLine();
			wri.newLine();
			wri.write("StopService ()");
			wri.newLine();
			wri.write("{");
			wri.newLine();
			wri.write(new StringBuffer("    ConsoleMessage \"Stopping ")
					.append(sProductName).append("\"").toString());
			wri.newLine();
			// Stop is signalled by creating a file under $OBM_HOME/ipc/Scheduler rather than by
			// ending a process. The 2-second sleep delays the StartService call that follows in
			// RestartService.
			wri.write("    touch \"$OBM_HOME/ipc/Scheduler/stop\"");
			wri.newLine();
			wri.write("    sleep 2;");
			wri.newLine();
			wri.write("}");
			wri.newLine();
			wri.newLine();
			wri.write("RestartService ()");
			wri.newLine();
			wri.write("{");
			wri.newLine();
			wri.write("    StopService;");
			wri.newLine();
			wri.write("    StartService;");
			wri.newLine();
			wri.write("}");
			wri.newLine();
			wri.newLine();
			// RunService hands the start, stop or restart argument given by SystemStarter to the
			// matching function above.
			wri.write("RunService \"$1\"");
			wri.newLine();
		} finally {
			wri.close();
		}
	}

	/**
	 * Writes the StartupParameters.plist file
	 * 
	 * @param fStartupDir
	 *            Startup item directory in /Library/StartupItems
	 * @throws IOException
	 *             If this method fails to call the writer.
	 */
	private void writeMacParamFile(File fStartupDir) throws IOException {

		String sProductName = fStartupDir.getName();

		File fParamFile = new File(fStartupDir, "StartupParameters.plist");

		BufferedWriter wri = new BufferedWriter(new FileWriter(fParamFile));
		try {

			wri.write("{");
			wri.newLine();
			// This is an old-style property list. Provides must equal the name later passed to
			// SystemStarter start.
			wri.write(new StringBuffer("\tDescription = \"").append(
					sProductName).append("\";").toString());
			wri.newLine();
			wri.write(new StringBuffer("\tProvides = (\"").append(
					sProductName).append("\");").toString());
			wri.newLine();
			wri.write("\tRequires = ();");
			wri.newLine();
			// Uses names soft dependencies: these services are started first when available, but
			// their absence does not block this item.
			wri.write("\tUses = (\"Disks\", \"Network\");");
			wri.newLine();
			wri.write("\tOrderPreference = \"None\";");
			wri.newLine();
			wri.write("}");
			wri.newLine();
		} finally {
			wri.close();
		}
	}

	/**
	 * Method to create the Localizable file
	 * 
	 * @param  fStartupDir
	 *            Startup item directory in /Library/StartupItems
	 * @throws IOException
	 *             If this method fails to create the resource file.
	 */
	private void writeMacResources(File fStartupDir) throws IOException {
		String sProductName = fStartupDir.getName();

		File fResourceDir = new File(fStartupDir, "Resources");
		fResourceDir.mkdirs();

		File fResourceProj = new File(fResourceDir, "English.lproj");
		fResourceProj.mkdirs();
		File fResourceFile = new File(fResourceProj, "Localizable.strings");
		BufferedWriter wri = new BufferedWriter(new FileWriter(fResourceFile));
		try {
			wri.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			wri.newLine();
			wri
					.write("<!DOCTYPE plist SYSTEM \"file://localhost/System/Library/DTDs/PropertyList.dtd\">");
			wri.newLine();
			wri.write("<plist version=\"0.9\">");
			wri.newLine();
			wri.write("<dict>");
			wri.newLine();
			// The key is the exact text the script passes to ConsoleMessage ("Starting " + name),
			// which is how the message is looked up.
			wri.write(new StringBuffer("\t<key>Starting ").append(
					sProductName).append("</key>").toString());
			wri.newLine();
			wri.write(new StringBuffer("\t<string>Starting ").append(
					sProductName).append("</string>").toString());
			wri.newLine();
			wri.write("</dict>");
			wri.newLine();
			wri.write("</plist>");
			wri.newLine();
		} finally {
			wri.close();
		}
	}

}
