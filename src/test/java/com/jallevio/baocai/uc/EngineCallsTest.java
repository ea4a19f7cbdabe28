/*
 * Drives GameClientActivity through EngineRunner, which in start() launches a fresh activity and
 * game server and clears Engine.received. Each test plays script lines, then checks what the
 * engine received, the posted notifications, or the answer string play returns. Errors thrown by a
 * call come back as "error ..." strings rather than failing the test.
 */
package com.jallevio.baocai.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.Engine;
import engine.EngineRunner;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's direct calls and the notification file, through GameClientActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
	EngineRunner engine = new EngineRunner();

	@Before
	public void start() throws Exception {
		engine.start();
	}

	@After
	public void stop() {
		engine.stop();
	}

	@Test
	public void notificationFilePostsEachOfItsLines() throws Exception {
		// play turns each "\\n" into a newline, so the file holds three lines with a blank middle
		// one, and only two notifications appear.
		engine.play("send 7 第一条\\n\\n第二条");
		assertEquals(Arrays.asList("第一条", "第二条"), engine.notifications());
		// The service cancels the earlier two before posting, so only the new line is left.
		engine.play("send 7 第三条");
		assertEquals(Arrays.asList("第三条"), engine.notifications());
		// split(" ", 3) keeps the trailing empty word, so the file is written empty and nothing is
		// posted.
		engine.play("send 7 ");
		assertEquals(Arrays.asList(), engine.notifications());
	}

	@Test
	public void halfScreenInputSendsEachTypedAndDeletedChar() throws Exception {
		// Typed before input is enabled, so "x" never reaches the engine.
		engine.play("type x");
		engine.play("input 1");
		engine.play("type ab");
		// The backspace becomes KEYCODE_DEL down and up, and reaches the engine as a single NUL
		// char, printed as [\0].
		engine.play("type \\b");
		engine.play("input 0");
		assertEquals(Arrays.asList("OnInputMgrShow true", "OnInputText 1 [a]", "OnInputText 1 [b]", "OnInputText 1 [\\0]",
				"OnInputMgrShow false"), Engine.received);
	}

	@Test
	public void fullScreenInputSendsTheWholeTextOnDone() throws Exception {
		// In full-screen mode the typed chars are not sent one by one. IME_ACTION_DONE sends the
		// whole "hi!" with a count of 3.
		engine.play("input 1 hi");
		engine.play("type !");
		engine.play("action");
		assertEquals(Arrays.asList("OnInputMgrShow true", "OnInputText 3 [hi!]", "OnInputMgrShow false"), Engine.received);
	}

	@Test
	public void fontDrawsRealGlyphs() throws Exception {
		String a = (String) engine.play("font 24 A");
		// A glyph must have a positive width and, for "A", at least one pixel above 0x7F, drawn as
		// '#'. A space must be all '.'.
		assertTrue(a, a.matches("(?s)offset \\d+, width [1-9]\\d*\n.*#.*"));
		// Quoted so the third word is "' '", three chars long, from which font takes charAt(1).
		String space = (String) engine.play("font 24 ' '");
		assertTrue(space, space.matches("(?s)offset \\d+, width [1-9]\\d*\n[.\n]*"));
	}

	@Test
	public void libIsCopiedFromBinToModulesAndLoaded() throws Exception {
		File modules = new File(engine.activity.getFilesDir(), "modules/" + System.mapLibraryName("ShellClient"));
		// A non-library file is copied from bin to files/modules and then fails to load there. The
		// error names the modules path, which shows the copy ran first.
		assertTrue((engine.play("lib pom.xml") + "").startsWith("error java.lang.UnsatisfiedLinkError: " + modules.getPath()));
		// With no argument the bin copy is deleted, so copyShellLib has no source.
		assertEquals("error java.lang.RuntimeException: Error getting activity info caused by java.lang.Exception: "
				+ "source shell lib not exist!!!", engine.play("lib"));
		// 最后才加载真的库：已加载的库不能再被覆盖
		assertEquals("loaded " + modules.getPath(), engine.play("lib ${java.home}/lib/libzip.so"));
	}

	@Test
	public void rebootInstallsAnApkOrRelaunches() throws Exception {
		// The relative name is resolved under the external files dir and shared through the
		// FileProvider with flag 0x1, FLAG_GRANT_READ_URI_PERMISSION. A plain reboot uses
		// 0x14000000, which is NEW_TASK | CLEAR_TOP.
		assertEquals("started android.intent.action.VIEW content://com.jallevio.baocai.aligames.fileprovider/update/x.apk "
				+ "application/vnd.android.package-archive flags 0x1, process ended true", engine.play("reboot x.apk"));
		assertEquals("started android.intent.action.MAIN null null flags 0x14000000, process ended true", engine.play("reboot"));
	}

	@Test
	public void exitFinishesAndEndsTheProcess() throws Exception {
		assertEquals("finishing true, process ended true", engine.play("exit"));
	}

	@Test
	public void networkIsAvailable() throws Exception {
		assertEquals(true, engine.play("net"));
	}
}
