/*
 * Connects shell client callbacks to payment, login and role hooks, using a game ID and channel ID
 * that onCreate stores and requires to be non-null. pay turns the game's JSON into a key map, adds
 * both IDs, and sends it to the order URL on a background thread. The reply comes back to the
 * OrderCall handler, which parses it and passes the order fields through CallFunc to OnPayment.
 * OnLogin, OnPayment and OnSubmitChar have empty bodies here, so login, payment and role events do
 * nothing further unless a subclass overrides them.
 */
package com.jallevio.sdkadapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jallevio.sdkadapter.util.SDKHelp;
import com.jallevio.shellclient.ShellClient;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKAdapter extends ShellClient {
	private String m_strGameID = null;
	private String m_strChannelID = null;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this adapter, so
	 * handleMessage runs there and not on the request thread.
	 */
	Handler OrderCall = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 请求失败时 msg.obj 为 null
			if (msg.obj == null) {
				Log.e(SDKParam.LOGNAME, "Game Payment Order Request Error!!!");
				return;
			}
			try {
				// A reply that is not a JSON object, or that lacks any field read below, throws
				// JSONException; only a stack trace follows, and OnPayment is not called.
				JSONObject tmpData = new JSONObject((String) msg.obj);
				HashMap eventParams = new HashMap();

				// Only a status of exactly "ok" goes on to payment; any other status logs the
				// reply's errormsg.
				if (!tmpData.getString("status").equals("ok")) {
					Log.e(SDKParam.LOGNAME, tmpData.getString("errormsg"));
				} else {
					eventParams.put(SDKParam.MONEY, tmpData.getString("money"));
					eventParams.put(SDKParam.CHARID, tmpData.getString("charid"));
					eventParams.put(SDKParam.CHARNAME, tmpData.getString("charname"));
					eventParams.put(SDKParam.CHARLEVEL, tmpData.getString("charlevel"));
					eventParams.put(SDKParam.SERVERID, tmpData.getString("serverid"));
					eventParams.put(SDKParam.SERVERNAME, tmpData.getString("servername"));
					eventParams.put(SDKParam.CHANNEL, tmpData.getString("channel"));
					eventParams.put(SDKParam.PRODUCENAME, tmpData.getString("producename"));
					eventParams.put(SDKParam.ACCOUNT, tmpData.getString("accountname"));
					eventParams.put(SDKParam.RATE, tmpData.getString("rate"));
					eventParams.put(SDKParam.PAYTYPE, tmpData.getString("paytype"));
					eventParams.put(SDKParam.CHARGETYPE, tmpData.getString("chargetype"));
					eventParams.put(SDKParam.VIPLEVEL, tmpData.getString("viplevel"));
					eventParams.put(SDKParam.GUILDNAME, tmpData.getString("guildname"));
					// The reply's szVoucherID field is stored under the voucherid key.
					eventParams.put(SDKParam.VOUCHERID, tmpData.getString("szVoucherID"));

					CallFunc(eventParams);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	public void onCreate(Bundle savedInstanceState,String strGameID,String strChannelID) {
		super.onCreate(savedInstanceState);

		m_strGameID = strGameID;
		m_strChannelID = strChannelID;
		
		// The check runs after super.onCreate, so the base class is already set up when a null ID
		// throws.
		if(m_strGameID==null || m_strChannelID==null)
		{
			throw new NullPointerException("strGameID and strChannelID Not NULL!!!");
		}
	}

	protected void onLoginSuccess(String AccountID, String Exttend) {
		// For account "u1", token "t", channel "c" and game "g" this sends
		// {"username":"u1","pid":"c","gid":"g","token":"t"}.
		onLoginSuccess("{\"username\":\"" + AccountID + "\"," + "\"pid\":\"" + m_strChannelID + "\"," + "\"gid\":\""
				+ m_strGameID + "\"," + "\"token\":\"" + Exttend + "\"}");
	}

	protected void OnLogin() {

	}

	protected void logout(final String logoutInfo) {
		super.logout(logoutInfo);
	}

	protected void OnPayment(HashMap PayData) {

	}

	protected void OnSubmitChar(HashMap CharInfo) {

	}
	
	protected void ExitGame(String gameInfo) {
		super.onExitGameSucc();
	}

	/**
	 * The GID and PID arguments are ignored; the IDs stored by onCreate are passed instead.
	 */
	protected void onSDKInfo(String GID, String PID) {
		super.onSDKInfo(m_strGameID, m_strChannelID);
	}
	
	/**
	 * loginInfo is not used; login only triggers the OnLogin hook.
	 */
	protected void login(String loginInfo) {
		OnLogin();
	}

	private void CallFunc(HashMap param) {
		OnPayment(param);
	}

	@Override
	protected void pay(final String payInfo) {
		try {
			JSONObject tmpData = new JSONObject(payInfo);
			HashMap eventParams = new HashMap();

			eventParams.put(SDKParam.MONEY, tmpData.getString("money"));
			eventParams.put(SDKParam.CHARID, tmpData.getString("charid"));
			eventParams.put(SDKParam.CHARNAME, tmpData.getString("charname"));
			eventParams.put(SDKParam.CHARLEVEL, tmpData.getString("charlevel"));
			eventParams.put(SDKParam.SERVERID, tmpData.getString("serverid"));
			eventParams.put(SDKParam.SERVERNAME, tmpData.getString("servername"));
			eventParams.put(SDKParam.CHANNEL, tmpData.getString("channel"));
			eventParams.put(SDKParam.PRODUCENAME, tmpData.getString("producename"));
			eventParams.put(SDKParam.ACCOUNT, tmpData.getString("accountname"));
			eventParams.put(SDKParam.RATE, tmpData.getString("rate"));
			eventParams.put(SDKParam.PAYTYPE, tmpData.getString("paytype"));
			eventParams.put(SDKParam.CHARGETYPE, tmpData.getString("chargetype"));
			eventParams.put(SDKParam.VIPLEVEL, tmpData.getString("viplevel"));
			// Guild name is read from szGuildName here, while the order reply supplies it as
			// guildname.
			eventParams.put(SDKParam.GUILDNAME, tmpData.getString("szGuildName"));
			eventParams.put(SDKParam.GAMEID, m_strGameID);
			eventParams.put(SDKParam.CHANNELID, m_strChannelID);

			// The map becomes a flat JSON string, is URL-encoded, and is sent as the szData query
			// parameter.
			String szUrl = SDKParam.ORDERURL + "?szData=" + URLEncoder.encode(SDKHelp.hashMapToJson(eventParams));

			// What value 0 and POST are passed; OrderCall gets the reply body, or null if the
			// request failed.
			SDKHelp.RequestURL(0, true, szUrl, OrderCall);

		} catch (JSONException e) {
			Log.e(SDKParam.LOGNAME, "Game Payment Param Error!!!");
			e.printStackTrace();
		}
	}

	protected void submitRoleInfo(final String roleInfo) {
		try {
			JSONObject tmpData = new JSONObject(roleInfo);
			HashMap eventParams = new HashMap();

			// ntype 0 to 3 map to the four state values; any other number leaves STATE unset, and
			// the role info is still submitted.
			switch (tmpData.getInt("ntype")) {
			case 0:
				eventParams.put(SDKParam.STATE, SDKParam.ENTERSERVER);
				break;
			case 1:
				eventParams.put(SDKParam.STATE, SDKParam.CREATECHAR);
				break;
			case 2:
				eventParams.put(SDKParam.STATE, SDKParam.LEVELUP);
				break;
			case 3:
				eventParams.put(SDKParam.STATE, SDKParam.EXITSERVER);
				break;
			}

			eventParams.put(SDKParam.CHARID, tmpData.getString("charid"));
			eventParams.put(SDKParam.CHARNAME, tmpData.getString("charname"));
			eventParams.put(SDKParam.CHARLEVEL, tmpData.getString("charlevel"));
			eventParams.put(SDKParam.SERVERID, tmpData.getString("serverid"));
			eventParams.put(SDKParam.SERVERNAME, tmpData.getString("servername"));
			eventParams.put(SDKParam.TOTALPOWER, tmpData.getString("totalpower"));
			eventParams.put(SDKParam.VIPLEVEL, tmpData.getString("viplevel"));
			eventParams.put(SDKParam.CHARCREATETIME, tmpData.getString("charcreatetime"));

			OnSubmitChar(eventParams);

		} catch (JSONException e) {
			Log.e(SDKParam.LOGNAME, "Game SubmitChar Param Error!!!");
			e.printStackTrace();
		}
	}

}
