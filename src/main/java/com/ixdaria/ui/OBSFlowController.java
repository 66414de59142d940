package com.ixdaria.ui;

import com.ixdaria.util.UnZip;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

/**
 * FlowControl class, which is used to unzip the gz file and add the
 * startup items for the program.
 */
public class OBSFlowController {
	/**
	 * The user selected installation directory
	 */
	private File insDir;

	/**
	 * The path of zip file (gz file) for controller.
	 */
	private File zipPath;

	/**
	 * The startup item name of OBS
	 */
	private String obsName;

	/**
	 * Constructor for this class
	 * @param insDirStr
	 *            The directory path
	 * @param packagePathStr
	 *            The package installer zip path
	 */
	public OBSFlowController(String insDirStr, String packagePathStr,
			String obsName) {
		// obsName must be assigned before initZipPath runs, because the archive path is built from
		// it. If the calls were swapped, the path would end in "null.gz".
		this.obsName = obsName;

		initInsDir(insDirStr);

		initZipPath(packagePathStr);
	}

	/**
	 * Copies one stream of a process line by line to System.out. isError selects stderr instead of
	 * stdout, but both end up on standard output.
	 */
	private class OutHolder extends Thread {
		private Process p;
		private boolean isError;

		public OutHolder(Process p, boolean isError) {
			this.p = p;
			this.isError = isError;
		}

		public void run() {
			if (p == null) {
				return;
			}

			InputStream is = null;
			
			if (isError){
				is = p.getErrorStream();
			}else {
				is = p.getInputStream();
			}

			// When the stream is null, this polls 20 times at 500 ms, about 10 s in all, then
			// returns without reading anything.
			if (is == null) {
				int count = 20; // delay 10 s

				while (count > 0) {
					try {
						Thread.sleep(500);
					} catch (Exception exp) {
						exp.printStackTrace();
					}

					if (isError){
						is = p.getErrorStream();
					}else {
						is = p.getInputStream();
					}
					
					if (is != null) {
						break;
					}

					System.out.println("Can't get input stream");
					count--;
				}

				if (is == null)
					return;
			}

			String temp = null;

			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			try {
				while ((temp = br.readLine()) != null) {
					if (!isError){
						System.out.println(temp);
					}else{
						System.out.println(temp);
					}
				}
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Start the OBS install flow.
	 * @param args
	 *            The install directory, the installer package path and the startup item name
	 * @throws Exception
	 *             If the installation fails
	 */
	public static void main(String[] args) throws Exception {
		new OBSFlowController(args[0], args[1], args[2]).installOBM();
	}

	/**
	 * Initialize the installation directory
	 * @param insDirStr
	 *            The path for installation
	 */
	private void initInsDir(String insDirStr) {
		insDir = new File(insDirStr);
	}

	/**
	 * Initialize the path of zip file for controller.
	 * @param packagePathStr
	 *            The path of whole package
	 */
	private void initZipPath(String packagePathStr) {
		File p = new File(packagePathStr);
		// The leading slash is joined under the package directory. For example, package
		// "/Volumes/Inst/Setup.app" and obsName "Foo" give
		// "/Volumes/Inst/Setup.app/Contents/Resources/Foo.gz".
		zipPath = new File(p, new StringBuffer("/Contents/Resources/").append(
				obsName).append(".gz").toString());
	}

	/**
	 * OBS installer
	 * @throws IOException 
	 * @throws InterruptedException 
	 */
	public void installOBM() throws IOException, InterruptedException {

		//Unzip the main program
		unzip();

		//write the startup items
		writeStartup();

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
		// The archive name loses its last extension, so "Foo.gz" gives insDir + "/Foo". This only
		// covers the files if the archive unpacks into a folder of that name.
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
	private void writeStartup() {
		addStartupItem();
	}

	/**
	 * Method for Mac Code to put the launch file into /Library/StartupItems/.
	 */
	private void addStartupItem() {

		// The folder name, script name, Provides entry, string keys and SystemStarter argument all
		// derive from obsName and must stay equal, because SystemStarter runs the executable named
		// after its folder.
		File fStartupDir = new File("/Library/StartupItems", obsName);

		// Create this new directory if it does not exist.
		if (!fStartupDir.exists()) {
			// This is only reached when the folder is missing, so false means creation failed and
			// nothing is written.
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
					obsName).toString());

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
			// Each exit status is only logged, and a non-zero status does not stop the later
			// steps.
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
			// There is no -R here, so only /Library/StartupItems itself changes owner.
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
					obsName).toString());
			String programName = install_dir.getName();
			String runCmd[] = new String[3];
			runCmd[0] = "/sbin/SystemStarter";
			runCmd[1] = "start";
			runCmd[2] = programName;
			// This process is not waited for, so the method returns without knowing whether the
			// service started. Its output and errors are copied to System.out by OutHolder.
			Process sp = Runtime.getRuntime().exec(runCmd);
			new OutHolder(sp, false).start();
			new OutHolder(sp, true).start();
		} catch (Exception e) {
			// Failures are shown in dialogs and not thrown, so installOBM returns normally even
			// when no startup item was added.
			JOptionPane.showMessageDialog(null,
					"Can not add startup files to /Library/StartupItems");
			JOptionPane.showMessageDialog(null, e.getMessage());
		}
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
			wri.write(". /etc/rc.common");
			wri.newLine();
			wri.newLine();
			// The variable is exported because startup.sh and shutdown.sh run as separate sh
			// processes and need OBS_HOME in their environment.
			wri.write("export OBS_HOME=\"");
			wri.write(new StringBuffer(sInstallDir).append(
					"\"").toString());
			wri.newLine();
			wri.newLine();
			wri.write("StartService ()");
			wri.newLine();
			wri.write("{");
			wri.newLine();
			// The message text is "Start" + name with no space, and it must match the key written
			// to Localizable.strings.
			wri.write(new StringBuffer("    ConsoleMessage \"Start").append(
					sProductName).append("\"").toString());
			wri.newLine();
			wri.write("    sh \"$OBS_HOME/bin/startup.sh\"");
			wri.newLine();
			// The 10-second waits after each script also space out RestartService, so StartService
			// begins only after shutdown.sh has had 10 s.
			wri.write("    sleep 10");
			wri.newLine();
			wri.write("}");
			wri.newLine();
			wri.newLine();
			wri.write("StopService ()");
			wri.newLine();
			wri.write("{");
			wri.newLine();
			wri.write(new StringBuffer("    ConsoleMessage \"Stop")
					.append(sProductName).append("\"").toString());
			wri.newLine();
			wri.write("    sh \"$OBS_HOME/bin/shutdown.sh\"");
			wri.newLine();
			wri.write("    sleep 10;");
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
			// RunService, from rc.common, hands the start, stop or restart argument to the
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
			wri.write(new StringBuffer("\tDescription = \"").append(
					sProductName).append("\";").toString());
			wri.newLine();
			wri.write(new StringBuffer("\tProvides = (\"").append(
					sProductName).append("\");").toString());
			wri.newLine();
			wri.write("\tRequires = ();");
			wri.newLine();
			// Uses names soft dependencies: these services start first when available, but their
			// absence does not block this item.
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
		// English.lproj is a folder and must exist before the strings file can be created inside
		// it.
		fResourceProj.mkdirs();

		File fResourceFile = new File(fResourceProj, "Localizable.strings");
		BufferedWriter wri = new BufferedWriter(new FileWriter(fResourceFile));
		try {
			// Keys equal the ConsoleMessage texts in the script, and values are what gets
			// displayed. For example, the name "Foo" maps key "StartFoo" to "Starting Foo".
			wri.write(new StringBuffer("Start").append(sProductName).
					append("=\"Starting ").append(
					sProductName).append("\";").toString());
			wri.newLine();
			wri.write(new StringBuffer("Stop").append(sProductName).
					append("=\"Stopping ").append(
					sProductName).append("\";").toString());
			wri.newLine();
		} finally {
			wri.flush();
			wri.close();
		}
	}

}
