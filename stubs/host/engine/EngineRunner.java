// Stand-in for the native game engine (a host program, not rebuilt), and the app's start: it starts
// GameClientActivity as the launcher does, with the game server stand-in behind it, then plays a script of
// engine calls, one a line (-Dscript=FILE, else stubs/sample.script), printing what each call returns,
// what the engine receives, and the log lines of the app and of the stand-ins.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.jallevio.baocai.uc.GameClientActivity;
import com.jallevio.gammakernel.GammaFontModule;
import com.jallevio.sdkadapter.util.SDKHelp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class EngineRunner {
	public GameClientActivity activity;
	private ActivityController<GameClientActivity> controller;
	public GameServer server;

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "stubs/sample.script")))) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			System.out.println("= " + play(line));
		}
		stop();
	}

	/** Starts the game server stand-in, then GameClientActivity from the launcher's intent. */
	public GameClientActivity start() throws Exception {
		Engine.received.clear();
		server = new GameServer();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(GameClientActivity.class, launch).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	public void stop() {
		controller.pause().stop().destroy();
		server.stop();
	}

	/** Plays one line of a script and answers what the call returned, or the error it threw. */
	public Object play(String line) throws Exception {
		String[] words = line.split(" ", 3);
		String arg = words.length > 1 ? unescape(words[1]) : null;
		String rest = words.length > 2 ? unescape(words[2]) : null;
		ShadowProcess.clearKilledProcesses();
		Object answer;
		try {
			answer = call(words[0], arg, rest);
		} catch (Throwable e) {
			answer = "error " + e + (e.getCause() == null ? "" : " caused by " + e.getCause());
		}
		settle();
		return answer;
	}

	private Object call(String verb, String arg, String rest) throws Exception {
		switch (verb) {
		case "send":
			return activity.sendCommand(Integer.parseInt(arg), rest);
		case "input":
			activity.enableInput(!"0".equals(arg), rest);
			return null;
		case "type":
			for (char c : (arg + (rest == null ? "" : " " + rest)).toCharArray()) {
				KeyEvent[] keys = c == '\b' ? new KeyEvent[] { new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL),
						new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL) }
						: KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] { c });
				for (KeyEvent key : keys)
					activity.dispatchKeyEvent(key);
			}
			return null;
		case "action":
			((TextView) activity.getWindow().getDecorView().findFocus()).onEditorAction(EditorInfo.IME_ACTION_DONE);
			return null;
		case "font":
			return font(Integer.parseInt(arg), rest.length() == 3 && rest.charAt(0) == '\'' ? rest.charAt(1) : rest.charAt(0));
		case "lib":
			File bin = new File(activity.getExternalFilesDir(null), "bin/" + System.mapLibraryName("ShellClient"));
			bin.delete();
			if (arg != null) {
				bin.getParentFile().mkdirs();
				Files.copy(Paths.get(arg), bin.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			String copied = activity.copyShellLib();
			System.out.println("copyShellLib " + copied);
			activity.loadShellLib(copied);
			return "loaded " + copied;
		case "reboot":
			// 相对路径在外部私有文件目录下，更新包放在那里
			activity.rebootByUpdated(arg == null || new File(arg).isAbsolute() ? arg : new File(activity.getExternalFilesDir(null), arg).getPath());
			Intent started = shadowOf(activity).getNextStartedActivity();
			return "started " + started.getAction() + " " + started.getData() + " " + started.getType() + " flags 0x"
					+ Integer.toHexString(started.getFlags()) + ", process ended " + ShadowProcess.wasKilled(Process.myPid());
		case "exit":
			activity.exit();
			return "finishing " + activity.isFinishing() + ", process ended " + ShadowProcess.wasKilled(Process.myPid());
		case "net":
			return SDKHelp.isNetworkAvailable(activity);
		default:
			throw new IllegalArgumentException("unknown verb " + verb);
		}
	}

	/** Draws one glyph as the engine does and answers its rows of '#' and '.'. */
	private String font(int size, char c) {
		GammaFontModule font = GammaFontModule.CreateFont();
		StringBuilder glyph = new StringBuilder("offset " + font.SetTextSize(size));
		glyph.append(", width ").append(font.LoadChar(c));
		int[] pixels = font.GetBuffer();
		for (int i = 0; i < pixels.length; i++)
			glyph.append(i % GammaFontModule.MAX_FONT_SIZE == 0 ? "\n" : "").append((pixels[i] & 0xFF) > 0x7F ? '#' : '.');
		return glyph.toString();
	}

	/**
	 * Runs the main looper until the app's background requests have answered (at most 10 s), then, as Android
	 * would, starts each service that the app asked to start, and prints the notifications now posted.
	 */
	private void settle() throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!requestsUnderWay() && shadowOf(Looper.getMainLooper()).isIdle())
				break;
		}
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			System.out.println("service started " + intent.getComponent().getClassName() + ", NotificationCfg.txt: "
					+ new String(Files.readAllBytes(new File(app.getFilesDir(), "NotificationCfg.txt").toPath())));
			Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent)
					.create().startCommand(0, 1);
			System.out.println("notifications " + notifications());
		}
	}

	/** The texts of the notifications now posted. */
	public List<String> notifications() {
		List<String> texts = new ArrayList<String>();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : nm.getActiveNotifications())
			texts.add(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return texts;
	}

	/** A request thread of SDKHelp, or a thread just started that runs no frame yet. */
	private static boolean requestsUnderWay() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey().isDaemon())
				continue;
			if (thread.getValue().length == 0)
				return true;
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().startsWith(SDKHelp.class.getName()))
					return true;
		}
		return false;
	}

	private static String unescape(String text) {
		return text.replace("\\n", "\n").replace("\\b", "\b").replace("${java.home}", System.getProperty("java.home"));
	}
}
