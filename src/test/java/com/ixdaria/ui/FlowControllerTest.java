/*
 * Exercises the installer flow end to end: makePackage builds a fake installer package on disk,
 * FlowController is run on it, and the results are checked in a temporary install folder and under
 * /Library/StartupItems. The startup item lives outside the temporary folder, so the @After hook
 * deletes it after each test. The static helpers are shared by the other two test classes.
 */
package com.ixdaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlowControllerTest {
	static final String NAME = "IxdariaOBMTest";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Makes an installer package holding Contents/Resources/resource, a zip of the given
	 * entry names and texts, and returns its path.
	 */
	static String makePackage(File pkg, String resource, String... entries)
			throws IOException {
		File zip = new File(pkg, "Contents/Resources/" + resource);
		zip.getParentFile().mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// Entries come in pairs of name then text, so entries must have an even length; an odd
		// count throws ArrayIndexOutOfBoundsException at entries[i + 1].
		for (int i = 0; i < entries.length; i += 2) {
			zos.putNextEntry(new ZipEntry(entries[i]));
			zos.write(entries[i + 1].getBytes("UTF-8"));
		}
		zos.close();
		// Callers pass this absolute path as the package argument.
		return pkg.getAbsolutePath();
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static void removeStartupItem(String name) throws Exception {
		// Waits for rm -rf to finish so the folder is gone before the next test starts; a folder
		// that does not exist is not an error for rm -rf.
		Runtime.getRuntime().exec(new String[] { "rm", "-rf", "/Library/StartupItems/" + name })
				.waitFor();
	}

	@After
	public void removeStartupItem() throws Exception {
		removeStartupItem(NAME);
	}

	@Test
	public void installsTheProgramAndItsStartupItem() throws Exception {
		File ins = tmp.newFolder("apps");
		String pkg = makePackage(tmp.newFolder("Setup.app"), NAME + ".gz",
				NAME + "/lib/run.txt", "run");

		// Arguments go in the order install folder, package path, program name.
		FlowController.main(new String[] { ins.getPath(), pkg, NAME });

		File unpacked = new File(ins, NAME + "/lib/run.txt");
		assertEquals("run", read(unpacked));
		// The extracted file is expected to be rwxr-xr-x, octal 755.
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(
				Files.getPosixFilePermissions(unpacked.toPath())));
		File item = new File("/Library/StartupItems", NAME);
		assertTrue(read(new File(item, "StartupParameters.plist"))
				.contains("Provides = (\"" + NAME + "\");"));
		File script = new File(item, NAME);
		assertTrue(read(script).contains("OBM_HOME=\"" + ins.getAbsolutePath() + "/" + NAME + "\""));
		assertTrue(script.canExecute());
		assertTrue(new File(item, "Resources/English.lproj/Localizable.strings").isFile());
	}

	@Test
	public void archiveWithoutTopFolderStopsBeforeTheStartupItem() throws Exception {
		// The only entry sits under other/, so no NAME folder appears in the install folder.
		String pkg = makePackage(tmp.newFolder("Setup.app"), NAME + ".gz",
				"other/run.txt", "run");
		try {
			new FlowController(tmp.newFolder("apps").getPath(), pkg, NAME).installOBM();
			fail("installOBM must fail when chmod finds no " + NAME + " folder");
		} catch (IOException e) {
			assertEquals("Can not set permission", e.getMessage());
		}
		// The startup item must not exist, so the permission step has to run, and fail, before
		// anything is written under /Library/StartupItems.
		assertFalse(new File("/Library/StartupItems", NAME).exists());
	}
}
