/*
 * Connects the shared SDKAdapter flow to the UC game SDK: onCreate initialises the SDK and
 * registers eventReceiver, whose @Subscribe methods take SDK results by event number and mostly
 * just log them through appendText. Login and payment each need a round trip to a URL held in a
 * string resource: the session id from event 4 goes to the GetAccount URL, and OnPayment sends the
 * order fields to the encodeSign URL. Both replies come back through the Callback handler, keyed
 * by GETACCOUNT or ENCODESIGN, which either completes login through the adapter or starts the SDK
 * payment. Exit, logout and role data are passed straight to the SDK.
 */
package com.jallevio.baocai.uc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.uc.gamesdk.UCGameSdk;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.open.UCOrientation;
import cn.uc.gamesdk.param.SDKParams;

import com.jallevio.baocai.aligames.R;
import com.jallevio.sdkadapter.util.SDKHelp;
import com.jallevio.sdkadapter.SDKAdapter;
import com.jallevio.sdkadapter.SDKParam;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GameClientActivity  extends SDKAdapter {

	/**
	 * 连接JAVA 请求信息的消息代号
	 */
	final int GETACCOUNT = 1;
	/**
	 * Each request code is passed to SDKHelp.RequestURL and comes back as message.what in
	 * Callback, so the two values must stay distinct.
	 */
	final int ENCODESIGN = 2;
	private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
		/**
		 * 当initSDK 被调用，初始化成功时，触发此事件回调
		 */
		@Subscribe(event = 1)
		private void onInitSucc() {
			appendText("初始化成功");
		}

		/**
		 * 当initSDK 被调用，初始化失败时，触发此事件回调
		 * 
		 * @参数 代表初始化回调的失败信息
		 */
		@Subscribe(event = 2)
		private void onInitFailed(String data) {
			appendText("初始化失败:" + data);
		}
		
		/**
		 * 当initSDK 被调用，初始化成功，调用login弹出登录框登录游戏时，触发此事件回调
		 * 
		 * @参数sid 登录成功后的会话ID
		 */
		@Subscribe(event = 4)
		private void onLoginSucc(String sid) {
			// The adapter is not told of the login here; that happens only in Callback, once the
			// GetAccount reply for this session id returns result 0.
			appendText("登录成功");
			//GetAccount
			SDKHelp.RequestURL(
					GETACCOUNT,
					true,
					getResources().getString(R.string.ucsdk_GetAccount_url)
							+ "?token=" + sid, Callback);
		}
		
		/**
		 * 当initSDK 被调用，初始化成功，调用login弹出登录框登录游戏后，用户失败时，触发此事件回调
		 * 
		 * @参数 失败信息
		 */
		@Subscribe(event = 5)
		private void onLoginFailed(String data) {
			appendText("登录失败:" + data);
		}
		
		/**
		 * 当initSDK 被调用，初始化成功，调用login弹出登录框登录成功后，用户登出游戏或切换用户时，触发此事件回调
		 * 
		 * @参数 登出信息
		 */
		@Subscribe(event = 13)
		private void onLogoutSucc(String data) {
			appendText("退出登录成功:" + data);
		}
		
		/**
		 * 当initSDK 被调用，初始化成功，调用login弹出登录框登录成功后，用户切换用户但登出失败时，触发此事件回调
		 * 
		 * @参数 登出信息
		 */
		@Subscribe(event = 14)
		private void onLogoutFailed(String data) {
			appendText("退出登录失败:" + data);
		}
		
		/**
		 * 当initSDK 被调用，初始化成功，调用login弹出登录框登录成功后，调用pay弹出支付框，用户获取订单信息成功时，触发此事件回调
		 * 
		 * @参数 要获取的订单信息
		 */
		@Subscribe(event = 7)
		private void onCreateOrderSucc(OrderInfo data) {
			// A null OrderInfo logs nothing.
			if (data != null) {
				StringBuilder buffer = new StringBuilder();
				buffer.append(String.format("'orderId':'%s'", data.getOrderId()));
				buffer.append(String.format("'orderAmount':'%s'",
						data.getOrderAmount()));
				buffer.append(String.format("'payWay':'%s'", data.getPayWay()));
				buffer.append(String.format("'payWayName':'%s'",
						data.getPayWayName()));

				appendText("此处为订单生成回调，客户端无支付成功回调，订单是否成功以服务端回调为准: callback orderInfo = "
						+ buffer);
			}

		}

		/**
		 * 当initSDK 被调用，初始化成功，调用login弹出登录框登录成功后，调用pay弹出支付框，用户对支付框进行退出时，触发此事件回调
		 * 
		 * @参数 要获取的订单信息
		 */
		@Subscribe(event = 8)
		private void onPayUserExit(OrderInfo data) {
			if (data != null) {
				StringBuilder buffer = new StringBuilder();
				buffer.append(String.format("'orderId':'%s'", data.getOrderId()));
				buffer.append(String.format("'orderAmount':'%s'",
						data.getOrderAmount()));
				buffer.append(String.format("'payWay':'%s'", data.getPayWay()));
				buffer.append(String.format("'payWayName':'%s'",
						data.getPayWayName()));

				appendText("支付界面关闭: callback orderInfo = " + buffer);
			}
		}

		/**
		 * 当initSDK 被调用，初始化成功，调用login弹出登录框登录成功后，或者initSDK参数debug为true时，调用exit可触发此事件回调
		 */
		@Subscribe(event = 15)
		private void onExitSucc() {
			// The SDK's exit confirmation is handed on to the adapter's onExitGameSucc.
			onExitGameSucc();
		}

		/**
		 * 当initSDK 被调用，初始化成功，调用login弹出登录框登录成功后，或者initSDK参数debug为true时，调用exit弹出退出框，在退出框上点击放弃退出，触发此事件回调
		 */
		@Subscribe(event = 16)
		private void onExitCanceled() {
			appendText("放弃退出，继续游戏");
		}
	};

	/**
	 * Created while the activity is constructed, so it binds to the main thread's looper, and both
	 * replies and the pay call it makes are handled there.
	 */
	Handler Callback = new Handler() {
		@Override
		public void handleMessage(Message message) {
			JSONObject jsonData;
			switch (message.what) {
			case GETACCOUNT:

				try {
					// message.obj is taken as the reply text. Only result 0 completes the login.
					// A failed request, a parse error or a missing key answers login failed.
					jsonData = new JSONObject((String) message.obj);
					if (jsonData.getInt("result") == 0) {
						// 登陆成功
						onLoginSuccess(jsonData.getString("username"),
								jsonData.getString("signed"));
					} else {
						appendText(jsonData.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					onLoginFailed(e.toString());
				}
				break;
			case ENCODESIGN:
				// 请求失败时 message.obj 为 null
				if (message.obj == null) {
					appendText("encodeSign Request Error!!!");
					break;
				}
				try {
					// The reply must carry all eight order fields plus sign; any missing key
					// throws JSONException, which is only printed, so no payment starts.
					jsonData = new JSONObject((String) message.obj);
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("callbackInfo",
							jsonData.getString("callbackInfo"));
					paramMap.put("serverId", jsonData.getString("serverId"));
					paramMap.put("roleId", jsonData.getString("roleId"));
					paramMap.put("roleName", jsonData.getString("roleName"));
					paramMap.put("grade", jsonData.getString("grade"));
					paramMap.put("amount", jsonData.getString("amount"));
					paramMap.put("accountId", jsonData.getString("accountId"));
					paramMap.put("cpOrderId", jsonData.getString("cpOrderId"));
					// signType is fixed to MD5 here, as in OnPayment, rather than read from the
					// reply.
					paramMap.put("signType", "MD5");
					paramMap.put("sign", jsonData.getString("sign"));
					SDKParams orderParams = new SDKParams();
					orderParams.putAll(paramMap);

					// An uninitialised SDK is caught and printed here, while
					// AliLackActivityException falls through to the outer catch; in both cases
					// nothing else happens.
					try {
						UCGameSdk.defaultSdk().pay(GameClientActivity.this,
								orderParams);
					} catch (AliNotInitException e) {
						e.printStackTrace();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} catch (AliLackActivityException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	
	
	/**
	 * All status text, SDK errors included, only goes to the debug log under SDKParam.LOGNAME.
	 */
	private void appendText(String data) {
		Log.d(SDKParam.LOGNAME, data);
	}
	
	


	@Override
	protected void logout(String info)
	{
		
		// Exceptions from the SDK logout are printed, and super.logout still runs afterwards; the
		// SDK's own result arrives later as event 13 or 14.
		try {
			UCGameSdk.defaultSdk().logout(GameClientActivity.this, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}
		

		super.logout(info);
	    
	}
	

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The adapter's onCreate receives the gid and pid string resources before any SDK setup.
		super.onCreate(savedInstanceState,GetGameID(),GetPID());

		/* 设置调用sdk功能初始参数 */
		GameParamInfo gpi = new GameParamInfo();
		// cpId and gameId are string resources that must parse as integers, or parseInt throws
		// NumberFormatException out of onCreate.
		gpi.setCpId(Integer
				.parseInt(getResources().getString(R.string.ucsdk_cpId)));
		gpi.setGameId(Integer.parseInt(getResources().getString(
				R.string.ucsdk_gameId)));
		// Server id 0 matches the fixed serverId "0" that OnPayment sends.
		gpi.setServerId(0);
		gpi.setOrientation(UCOrientation.LANDSCAPE);

		// UC SDK初始化参数
		SDKParams sdkParams = new SDKParams();
		/* 必须传入在上述对象中设置的游戏参数信息 */
		sdkParams.put("gameParams", gpi);
		/* 是否打开调试模式 */
		sdkParams.put("debugMode", false);

		// AliLackActivityException is printed and setup continues, so the receiver is still
		// registered; the init result arrives as event 1 or 2.
		try {
			UCGameSdk.defaultSdk().initSdk(this, sdkParams);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		}

		/* 注册监听接受SDK返回的事件 */
		UCGameSdk.defaultSdk().registeSDKEventReceiver(eventReceiver);
	}

	@Override
	protected void onDestroy() {
		/* 取消监听，Activity销毁时请执行此操作 */
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);

		super.onDestroy();
	}

	
	
	/**
	 * Opens the SDK exit flow, which answers with event 15 on confirm or 16 on cancel; if the SDK
	 * throws, the exception is printed and the game stays open.
	 */
	@Override
	protected void ExitGame(String info) {
		try {
			UCGameSdk.defaultSdk().exit(GameClientActivity.this, null);
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		} catch (AliNotInitException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Reports to the adapter that an exit window exists, namely the one ExitGame opens through the
	 * SDK.
	 */
	@Override
	protected boolean IsHavaExitWnd() {
		return true;
	}



	/**
	 * The login result arrives as event 4 or 5. If the SDK refuses the call, login failed is answered.
	 */
	@Override
	protected void OnLogin() {
		try {
			UCGameSdk.defaultSdk().login(GameClientActivity.this, null);
		} catch (AliNotInitException e) {
			onLoginFailed(e.toString());
		} catch (AliLackActivityException e) {
			onLoginFailed(e.toString());
		}
	}

	
	/**
	 * 生成待签名的字符串：按键名排序拼接 key=value，
	 * 跳过 sign、signType、roleName 以及空值，并去掉其中的 '&'
	 * 
	 * @param reqMap
	 *            支付请求参数
	 * @return 待签名的字符串
	 */
	public static String sign(Map<String, String> reqMap) {

		/* 将请求数据按有序输出到字符串中 */
		TreeMap<String, String> sortedRequestDataMap = new TreeMap<String, String>(
				reqMap);
		// Worked example: for {grade=3, amount=6, accountId=u1, roleName=R, signType=MD5} the
		// TreeMap order gives accountId=u1amount=6grade=3, with pairs joined without a separator.
		// A null map or a null key makes TreeMap throw NullPointerException.
		StringBuilder builder = new StringBuilder(1024);
		for (Map.Entry<String, String> entry : sortedRequestDataMap.entrySet()) {
			if (!"sign".equals(entry.getKey())
					&& !"signType".equals(entry.getKey())
					&& !"roleName".equals(entry.getKey())
					&& entry.getValue() != null) {
				builder.append(entry.getKey()).append("=")
						.append(entry.getValue());
			}
		}
		
		// replaceAll takes a regex, but '&' has no special meaning in it, so every ampersand in
		// keys or values is dropped, e.g. a&b becomes ab.
		return builder.toString().replaceAll("&", "");


	}

	

	/**
	 * Reads charid, charname, charlevel, money, accountname and voucherid from PayInfo; an absent
	 * key stores null, which sign() skips. callbackInfo carries the gid resource.
	 */
	@Override
	protected void OnPayment(HashMap PayInfo) {
		Map<String, String> paramMap = new HashMap<String, String>();
		// #游戏自定义字段
		paramMap.put("callbackInfo", GetGameID());
		// #游戏区/服ID
		paramMap.put("serverId", "0");
		// #游戏用户角色ID
		paramMap.put("roleId", (String) PayInfo.get("charid"));
		// #游戏用户角色名称
		paramMap.put("roleName", (String) PayInfo.get("charname") );
		// #游戏用户角色等级
		paramMap.put("grade", (String) PayInfo.get("charlevel"));
		// #需支付的金额
		paramMap.put("amount", (String) PayInfo.get("money"));
		// #游戏用户账户id
		paramMap.put("accountId", (String) PayInfo.get("accountname"));
		// #外部订单号
		paramMap.put("cpOrderId", (String) PayInfo.get("voucherid"));
		// sign() runs while the map already holds signType but not yet sign, so the sign field is
		// set to the unsigned string.
		paramMap.put("signType", "MD5");
		// #支付签名sign
		paramMap.put("sign", sign(paramMap));
		// The JSON holds that string under sign; the reply handled under ENCODESIGN supplies the
		// sign that is then passed to pay.
		String szData = SDKHelp.hashMapToJson((HashMap) paramMap);

		// URLEncoder.encode(String) encodes with the platform default charset.
		SDKHelp.RequestURL(
				ENCODESIGN,
				true,
				getResources().getString(R.string.ucsdk_encodeSign_url)
						+ "?data=" + URLEncoder.encode(szData), Callback);

	}

	@Override
	protected void OnSubmitChar(HashMap CharInfo) {
		// Values are turned into strings with "" +, so a missing key becomes the text null.
		// charlevel and charcreatetime must parse as int, or NumberFormatException escapes before
		// submitRoleData is reached.
		SDKParams sdkParams = new SDKParams();
		// 角色Id
		sdkParams.put("roleId", "" + CharInfo.get("charid"));
		// 角色名称
		sdkParams.put("roleName", "" + CharInfo.get("charname"));
		// 角色等级
		sdkParams.put("roleLevel", (long)Integer.parseInt(""+CharInfo.get("charlevel")));
		// 创建时间
		sdkParams.put("roleCTime", (long)Integer.parseInt(""+CharInfo.get("charcreatetime")));
		// 区ID
		sdkParams.put("zoneId", ""+CharInfo.get("serverid"));
		// 区名称
		sdkParams.put("zoneName", ""+CharInfo.get("servername"));
		appendText("提交游戏扩展数据功能调用成功");

		try {
			UCGameSdk.defaultSdk().submitRoleData(this, sdkParams);
		} catch (AliNotInitException e) {
			e.printStackTrace();
		} catch (AliLackActivityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The gid resource serves both as the adapter's game id in onCreate and as the callbackInfo of
	 * each payment.
	 */
	private String GetGameID(){
		return getResources().getString(R.string.gid);
	}
	
	private String GetPID(){
		return getResources().getString(R.string.pid);
	}
	
	

}
