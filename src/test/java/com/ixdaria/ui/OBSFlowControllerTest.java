/*
 * Installs a fake server package with OBSFlowController and checks what its start prints and the
 * startup item it leaves. The package's startup.sh and shutdown.sh only echo one line each, so
 * System.out is captured to see the start output and SystemStarter is run to see the stop output.
 * The startup item is removed after the test through FlowControllerTest's helper.
 */
package com.ixdaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OBSFlowControllerTest {
	static final String NAME = "OBSTest";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void removeStartupItem() throws Exception {
		FlowControllerTest.removeStartupItem(NAME);
	}

	@Test
	public void installsTheServerAndShowsWhatItsStartPrints() throws Exception {
		// The folder name holds a space, and the script is expected to carry the path inside
		// quotes.
		File ins = tmp.newFolder("my apps");
		String pkg = FlowControllerTest.makePackage(tmp.newFolder("Setup.app"), NAME + ".gz",
				NAME + "/bin/startup.sh", "echo server is up\n",
				NAME + "/bin/shutdown.sh", "echo server is down\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Auto-flushing, so printed lines reach the buffer at once; the loop below then waits up
		// to 100 times 100 ms, about 10 s, for the line from startup.sh.
		System.setOut(new PrintStream(out, true));
		try {
			OBSFlowController.main(new String[] { ins.getPath(), pkg, NAME });
			for (int i = 0; i < 100 && !out.toString().contains("server is up"); i++) {
				Thread.sleep(100);
			}
		} finally {
			// Restored in finally so later output goes to the real console even if main throws.
			System.setOut(stdout);
		}

		String shown = out.toString();
		assertTrue(shown, shown.contains("Start" + NAME + "\n"));
		assertTrue(shown, shown.contains("server is up\n"));
		File item = new File("/Library/StartupItems", NAME);
		File script = new File(item, NAME);
		assertTrue(FlowControllerTest.read(script).contains(
				"export OBS_HOME=\"" + ins.getAbsolutePath() + "/" + NAME + "\""));
		assertTrue(script.canExecute());
		String strings = FlowControllerTest.read(new File(item,
				"Resources/English.lproj/Localizable.strings"));
		assertTrue(strings.contains("Start" + NAME + "=\"Starting " + NAME + "\";"));
		assertTrue(strings.contains("Stop" + NAME + "=\"Stopping " + NAME + "\";"));
		assertTrue(new File(item, "StartupParameters.plist").isFile());

		Process stop = new ProcessBuilder("/sbin/SystemStarter", "stop", NAME)
				.redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(stop.getInputStream()));
		StringBuffer stopped = new StringBuffer();
		// Collects lines until end of output or the line printed by shutdown.sh, which is left
		// out; exactly one line is expected before it.
		for (String line; (line = in.readLine()) != null && !line.equals("server is down");) {
			stopped.append(line).append("\n");
		}
		// Destroys the process, since reading may stop at the shutdown line before SystemStarter
		// exits.
		stop.destroy();
		assertEquals("Stop" + NAME + "\n", stopped.toString());
	}
}
