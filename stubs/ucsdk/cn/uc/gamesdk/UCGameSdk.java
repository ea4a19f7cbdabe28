// Stand-in for the UC game SDK (a sign-in and billing service that no registry serves; not the real SDK).
// Each call logs what it got under the tag UCGameSdk and answers with events, posted to the main thread
// after the call returns, to the @Subscribe methods of each registered receiver. It never pays.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.exception.AliNotInitException;
import cn.uc.gamesdk.open.GameParamInfo;
import cn.uc.gamesdk.open.OrderInfo;
import cn.uc.gamesdk.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UCGameSdk {
	private static final String TAG = "UCGameSdk";
	private static final UCGameSdk sdk = new UCGameSdk();

	private final List<SDKEventReceiver> receivers = new ArrayList<SDKEventReceiver>();
	private boolean inited;

	public static UCGameSdk defaultSdk() {
		return sdk;
	}

	public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
		Log.d(TAG, "initSdk " + params);
		if (activity == null)
			throw new AliLackActivityException();
		inited = params != null && params.get("gameParams") instanceof GameParamInfo;
		if (inited)
			post(1, null);
		else
			post(2, "gameParams is not a GameParamInfo");
	}

	public void registeSDKEventReceiver(SDKEventReceiver receiver) {
		Log.d(TAG, "registeSDKEventReceiver " + receiver);
		receivers.add(receiver);
	}

	public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
		Log.d(TAG, "unregisterSDKEventReceiver " + receiver);
		receivers.remove(receiver);
	}

	public void login(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
		check("login", activity, params);
		post(4, UUID.randomUUID().toString());
	}

	public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check("logout", activity, params);
		post(13, "logout");
	}

	public void pay(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
		check("pay", activity, params);
		OrderInfo order = new OrderInfo(UUID.randomUUID().toString(), Float.parseFloat((String) params.get("amount")));
		post(7, order);
		// 玩家离开支付界面
		post(8, order);
	}

	public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
		check("exit", activity, params);
		// 玩家确认退出
		post(15, null);
	}

	public void submitRoleData(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
		check("submitRoleData", activity, params);
	}

	private void check(String call, Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
		Log.d(TAG, call + " " + params);
		if (activity == null)
			throw new AliLackActivityException();
		if (!inited)
			throw new AliNotInitException();
	}

	private void post(final int event, final Object data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (SDKEventReceiver receiver : new ArrayList<SDKEventReceiver>(receivers)) {
					for (Method method : receiver.getClass().getDeclaredMethods()) {
						Subscribe subscribe = method.getAnnotation(Subscribe.class);
						if (subscribe == null || subscribe.event() != event)
							continue;
						try {
							method.setAccessible(true);
							if (method.getParameterTypes().length == 0)
								method.invoke(receiver);
							else
								method.invoke(receiver, data);
						} catch (Exception e) {
							throw new RuntimeException("event " + event, e);
						}
					}
				}
			}
		});
	}
}
