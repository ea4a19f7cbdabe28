/*
 * Checks GameClientActivity's sendCommand numbers against the UCGameSdk class and the game server
 * that EngineRunner starts. Results reach the test three ways: as "result N text" entries in
 * Engine.received, as ShadowLog lines under the tags SDK_LOG and UCGameSdk, and as the int
 * sendCommand returns. The last test calls the static sign directly, without the engine.
 */
package com.jallevio.baocai.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import engine.Engine;
import engine.EngineRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The engine's commands, through GameClientActivity as the launcher starts it, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameClientActivityTest {
	/**
	 * Order payload that tests vary by plain string replace: money changed, rate dropped, or
	 * charid blanked.
	 */
	static final String PAY = "{\"money\":\"6\",\"charid\":\"1001\",\"charname\":\"张三\",\"charlevel\":\"12\",\"serverid\":\"1\","
			+ "\"servername\":\"一区\",\"channel\":\"uc\",\"producename\":\"60钻石\",\"accountname\":\"acc01\",\"rate\":\"10\","
			+ "\"paytype\":\"1\",\"chargetype\":\"1\",\"viplevel\":\"2\",\"szGuildName\":\"龙门\"}";
	/**
	 * Role payload; dropping totalpower is the invalid case in the submit test.
	 */
	static final String ROLE = "{\"ntype\":1,\"charid\":\"1001\",\"charname\":\"张三\",\"charlevel\":\"12\",\"serverid\":\"1\","
			+ "\"servername\":\"一区\",\"totalpower\":\"3000\",\"viplevel\":\"2\",\"charcreatetime\":\"1700000000\"}";

	EngineRunner engine = new EngineRunner();

	@Before
	public void start() throws Exception {
		engine.start();
	}

	@After
	public void stop() {
		engine.stop();
	}

	/**
	 * Messages logged under one tag, in logging order.
	 */
	static List<String> logs(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	/**
	 * Gives the last line with the prefix, or null when none matches; tests use null to prove a
	 * call never happened.
	 */
	static String last(List<String> lines, String prefix) {
		String found = null;
		for (String line : lines)
			if (line.startsWith(prefix))
				found = line;
		return found;
	}

	@Test
	public void startsWithSdkInitialisedAndUnregistersOnDestroy() throws Exception {
		assertEquals(Arrays.asList("初始化成功"), logs("SDK_LOG"));
		assertTrue((engine.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		ViewGroup content = engine.activity.findViewById(android.R.id.content);
		// The second child of the content view is hidden at start.
		assertEquals(View.INVISIBLE, content.getChildAt(1).getVisibility());
		// Stops early to see the receiver unregistered on destroy, then starts a new runner so
		// @After has a live controller to stop.
		engine.stop();
		assertTrue(last(logs("UCGameSdk"), "unregisterSDKEventReceiver") != null);
		engine = new EngineRunner();
		engine.start();
	}

	@Test
	public void querySdkInfoAnswersIdsFromResources() throws Exception {
		// Command 4 returns 2, and the ids come back as result 6.
		assertEquals(2, engine.play("send 4"));
		assertEquals(Arrays.asList("result 6 {\"GID\":\"1001\", \"PID\":\"2001\"}"), Engine.received);
	}

	@Test
	public void logoutAnswersResult7() throws Exception {
		// UCGameSdk's logout posts event 13 to the main looper; settle runs it, and that yields
		// result 7 with empty text.
		assertEquals(0, engine.play("send 2"));
		assertTrue(logs("UCGameSdk").contains("logout null"));
		assertEquals(Arrays.asList("result 7 "), Engine.received);
	}

	@Test
	public void exitConfirmedAnswersResult10() throws Exception {
		assertEquals(0, engine.play("send 11"));
		assertEquals(Arrays.asList("result 10 "), Engine.received);
	}

	@Test
	public void commandsOverElevenAreInvalidAndOthersReachEmptyHooks() throws Exception {
		// Command 12 returns 1; commands 6, 8, 9 and 10 return 0 and answer nothing.
		assertEquals(1, engine.play("send 12"));
		for (int command : new int[] { 6, 8, 9, 10 })
			assertEquals(0, engine.play("send " + command + " x"));
		assertTrue(Engine.received.isEmpty());
	}

	@Test
	public void submitRoleHandsTheSixRoleKeysToUc() throws Exception {
		engine.play("send 5 " + ROLE);
		assertEquals("submitRoleData {roleCTime=1700000000, roleId=1001, roleName=张三, zoneId=1, roleLevel=12, zoneName=一区}",
				last(logs("UCGameSdk"), "submitRoleData"));

		// Without totalpower the activity logs a param error and skips the SDK, so only one
		// submitRoleData line exists.
		engine.play("send 5 " + ROLE.replace("\"totalpower\":\"3000\",", ""));
		assertEquals("Game SubmitChar Param Error!!!", last(logs("SDK_LOG"), "Game"));
		assertEquals(1, logs("UCGameSdk").stream().filter(line -> line.startsWith("submitRoleData")).count());
	}

	@Test
	public void loginAnswersTheServersAccount() throws Exception {
		// The SDK gives a random UUID token, and the server derives the username as "uc_" plus the
		// first 12 hex digits of its MD5.
		engine.play("send 1");
		assertEquals(1, Engine.received.size());
		JSONObject login = new JSONObject(Engine.received.get(0).substring("result 2 ".length()));
		assertTrue(login.getString("username").matches("uc_[0-9a-f]{12}"));
		assertEquals("2001", login.getString("pid"));
		assertEquals("1001", login.getString("gid"));
		assertTrue(login.getString("token").matches("[0-9a-f]{32}"));
	}

	@Test
	public void payOrdersSignsAndHandsTheSignedOrderToUc() throws Exception {
		engine.play("send 3 " + PAY);
		String pay = last(logs("UCGameSdk"), "pay");
		// The sign is the server's 32-hex MD5 from encodeSign. cpOrderId comes from the server's
		// voucher counter, which rises per order, so the 30-unit order gets a different id.
		assertTrue(pay, pay.matches("pay \\{accountId=acc01, amount=6, roleId=1001, grade=12, callbackInfo=1001, roleName=张三, "
				+ "sign=[0-9a-f]{32}, signType=MD5, cpOrderId=\\d+, serverId=0\\}"));
		// The order callback reports the amount parsed as a float, so "6" shows as 6.0.
		assertTrue(last(logs("SDK_LOG"), "此处为订单生成回调").contains("'orderAmount':'6.0'"));
		assertTrue(last(logs("SDK_LOG"), "支付界面关闭") != null);

		engine.play("send 3 " + PAY.replace("\"6\"", "\"30\""));
		String second = last(logs("UCGameSdk"), "pay");
		assertTrue(second.contains("amount=30"));
		assertFalse(second.replaceAll(".*cpOrderId=", "").equals(pay.replaceAll(".*cpOrderId=", "")));

		// A missing rate stops the order before pay, leaving the pay count at 2.
		engine.play("send 3 " + PAY.replace("\"rate\":\"10\",", ""));
		assertEquals("Game Payment Param Error!!!", last(logs("SDK_LOG"), "Game"));
		assertEquals(2, logs("UCGameSdk").stream().filter(line -> line.startsWith("pay")).count());
	}

	@Test
	public void orderRefusedByServerOrFailedLogsItsErrorAndDoesNotPay() throws Exception {
		// The server rejects an empty charid with "charid is missing", which the app logs, and no
		// pay follows.
		engine.play("send 3 " + PAY.replace("\"charid\":\"1001\"", "\"charid\":\"\""));
		assertEquals("charid is missing", last(logs("SDK_LOG"), "charid"));

		// With the server gone the order request fails, so pay is never called.
		engine.server.stop();
		engine.play("send 3 " + PAY);
		assertEquals("Game Payment Order Request Error!!!", last(logs("SDK_LOG"), "Game"));
		assertEquals(null, last(logs("UCGameSdk"), "pay"));
	}

	@Test
	public void signSortsKeysSkipsThreeKeysAndNullsAndRemovesAmpersands() {
		Map<String, String> order = new HashMap<String, String>();
		order.put("roleName", "x");
		order.put("sign", "s");
		order.put("signType", "MD5");
		order.put("cpOrderId", "A&1");
		order.put("amount", "6");
		order.put("grade", null);
		order.put("Zone", "z");
		// Keys sorted by String order, so "Zone" precedes "amount". sign, signType and roleName
		// are dropped, as is the null grade. Pairs are joined with no separator, and "A&1" loses
		// its ampersand, giving "Zone=zamount=6cpOrderId=A1".
		assertEquals("Zone=zamount=6cpOrderId=A1", GameClientActivity.sign(order));
	}
}
