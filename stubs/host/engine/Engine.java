// Stand-in for the native game engine (a host program, not rebuilt): Robolectric shadows for NativeActivity,
// whose onCreate would load the engine's library, and for the native methods through which the engine gets
// the app's answers. What the engine receives is printed and kept in order in Engine.received.
package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import com.jallevio.gammacommon.GammaActivity;
import com.jallevio.shellclient.ShellClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class Engine {
	public static final List<String> received = new ArrayList<String>();

	static void receive(String what) {
		received.add(what);
		System.out.println("engine <- " + what);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}

	/** NativeActivity's onCreate does the Activity part and loads no library. */
	@Implements(NativeActivity.class)
	public static class NativeActivityShadow extends ShadowActivity {
		@RealObject
		NativeActivity activity;

		@Implementation
		protected void onCreate(Bundle savedInstanceState) {
			reflector(ActivityReflector.class, activity).onCreate(savedInstanceState);
		}
	}

	@Implements(GammaActivity.class)
	public static class GammaActivityShadow extends NativeActivityShadow {
		@Implementation
		protected void OnInputText(char[] szInputText, int nParamNum) {
			StringBuilder chars = new StringBuilder();
			for (int i = 0; i < nParamNum; i++)
				chars.append(szInputText[i] == 0 ? "\\0" : String.valueOf(szInputText[i]));
			receive("OnInputText " + nParamNum + " [" + chars + "]");
		}

		@Implementation
		protected void OnInputMgrShow(boolean bEnableInput) {
			receive("OnInputMgrShow " + bEnableInput);
		}
	}

	@Implements(ShellClient.class)
	public static class ShellClientShadow extends GammaActivityShadow {
		/** result ends with the NUL that ShellClient adds, which is left out here. */
		@Implementation
		protected void postResult(int resultID, char[] result) {
			receive("result " + resultID + " " + new String(result, 0, result.length - 1));
		}
	}
}
