/*
 * Bridges an activity and a native library, passing commands in and results back out. copyShellLib
 * copies the library into the private "modules" directory, taking it from an external "bin" folder
 * if present or else from the app's native library directory, and loadShellLib loads it.
 * sendCommand queues each command ID and string on a Handler, and handleMessage runs the matching
 * hook on that Handler's thread. Hooks report back through the onXxx callbacks, which all go
 * through onResult to the native postResult. onCreate must run before sendCommand, because the
 * Handler is created there.
 */
package com.jallevio.shellclient;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;

import com.jallevio.gammacommon.GammaActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShellClient extends GammaActivity {

	/**
	 * Built in onCreate and used by sendCommand, so sendCommand throws NullPointerException if
	 * called earlier; a Handler made without a Looper binds to the creating thread's Looper.
	 */
	private Handler 	m_cmdHandler;
	//========================================================================
	// 命令定义
	//========================================================================
	/// 登陆
	static final int		LOGIN					= 1;
	/// 注销
	static final int		LOGOUT					= 2;
	/// 切换账号
	static final int		SWITCHACCOUNT			= 6;

	/// 充值
	static final int		PAY						= 3;
	
	/// 提交角色信息
	static final int		SUBMITROLEINFO			= 5;
	/// 创建角色
	static final int		CREATEROLE				= 8;
	/// 分享
	static final int 	SHARE = 9;
	/// 邀请
	static final int 		INVITE = 10;
	/// ExitGame
	static final int 		EXIT = 11;
	/// 初始化
	static final int		QuerySDKInfo			= 4;
	/// 更新公告文件
	static final int		UPDATENOTIFICATIONFILE	= 7;
	/**
	 * sendCommand rejects only IDs above this value, so an ID of 0 or below is still queued and
	 * then ignored by the default branch of handleMessage.
	 */
	static final int		MAX_CMD					= 11;
	
	/**
	 * Return codes of sendCommand; 0 means the command was accepted or queued, not that it
	 * finished.
	 */
	static final int		CMD_ERROR_SUCC=0;
	static final int		CMD_ERROR_INVALID_CMD=1;
	static final int		CMD_ERROR_INVALID_SDKINFO=2;
	static final int		CMD_ERROR_NO_EXIT_WND=3;
	//========================================================================
	// 结果定义
	//========================================================================
	static final int		SWITH_ACCOUNT_SUCCESS	= 0;
	/**
	 * These IDs, with SWITH_ACCOUNT_SUCCESS above, are the resultID values that onResult hands to
	 * postResult.
	 */
	static final int		SWITH_ACCOUNT_FAILED	= 1;
	static final int		LOGIN_SUCCESS			= 2;
	static final int		LOGIN_FAILED			= 3;
	static final int		PAY_SUCCESS				= 4;
	static final int		PAY_FAILED				= 5;
	static final int		ANSWER_SDK_INFO			= 6;
	static final int		LOGOUT_SUCCESS			= 7;
	static final int		ON_SHARE					= 8;
	static final int		ON_INVITE					= 9;
	static final int		EXITSUCC                    =10;
	//========================================================================
	// 错误定义
	//========================================================================
	static final int		ACCOUNT_INVALID			= 1;
	static final int		NETWORK_INVALID			= 3;
	static final int		CONTEXT_INVALID			= 4;
	static final int		USER_CANCEL				= 5;
	static final int		UNKNOW					= 6;
	static final int		TIME_OUT				= 2;
		
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The anonymous subclass passes each message to the outer private handleMessage, qualified
    	// with ShellClient.this because Handler has its own handleMessage.
    	m_cmdHandler = new Handler() { 
        	public void handleMessage(Message msg) { 
        		ShellClient.this.handleMessage(msg);
        	} 
        };
        
        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }
    
    // 复制Shell库到私有目录,返回目标路径
    public String copyShellLib() {
    	// Stays null only if an exception is thrown, and every exception is rethrown, so a normal
    	// return always gives a path.
    	String strDestFileName = null;
    	try {
    		PackageManager pm = this.getPackageManager();
    		// Only applicationInfo.nativeLibraryDir is read from this result, found through the
    		// component of the launching intent.
    		ActivityInfo ai = pm.getActivityInfo(this.getIntent().getComponent(), PackageManager.GET_META_DATA);
    		
        	File fileExt = this.getExternalFilesDir(null);
        	File fileDes = new File(this.getFilesDir(), "modules");
        	// getExternalFilesDir returns null when shared storage is unavailable, so "bin" is
        	// then looked for under the internal files directory.
        	if(fileExt == null) {
        		fileExt = this.getFilesDir();
        	}
        	File fileSrc = new File(fileExt, "bin");
        	// mkdir creates one level only, which is enough because its parent, getFilesDir,
        	// already exists.
        	if(!fileDes.exists())
        	fileDes.mkdir();
        	
        	String strShellLibName = System.mapLibraryName("ShellClient");
        	File fileDesLib = new File(fileDes, strShellLibName);
        	
    		File fileSrcLib;
        	// If "bin" exists but lacks the library, or "bin" does not exist, the packaged copy in
        	// nativeLibraryDir is used instead.
        	if(fileSrc.exists()) {
        		fileSrcLib = new File(fileSrc, strShellLibName);
        		if(!fileSrcLib.exists()) {
        			fileSrcLib = new File(ai.applicationInfo.nativeLibraryDir, strShellLibName);
        		}
        	} else {
        		fileSrcLib = new File(ai.applicationInfo.nativeLibraryDir, strShellLibName);
        	}
        	if(!fileSrcLib.exists()) {
        		throw new Exception("source shell lib not exist!!!");
        	}
        	
    		// read returns -1 at end of stream, which ends the loop; FileOutputStream truncates
    		// any older copy at the destination first.
    		int byteread = 0; 
    	    try (InputStream inStream = new FileInputStream(fileSrcLib); 
    	    	FileOutputStream outStream = new FileOutputStream(fileDesLib)) {
    	    	byte[] buffer = new byte[1024]; 
    	    	while ( (byteread = inStream.read(buffer)) > 0) {
    	    		outStream.write(buffer, 0, byteread);
    	    	}
    	    }
        	strDestFileName = fileDesLib.getPath();
    	
			
		} catch (Exception e) {
			// Every failure, including the missing-source case above, is wrapped in this one
			// RuntimeException.
			throw new RuntimeException("Error getting activity info", e);
		}
        
        return strDestFileName;
    }
    
    public void loadShellLib(String strLibName) {
	    // System.load needs an absolute file path, such as the value returned by copyShellLib, not
	    // a bare library name.
	    System.load(strLibName);
    }
    
    public void rebootByUpdated(String apkPath) {
    	
    	Intent reboot;
    	
    	// Any path containing ".apk" opens the package installer; null or any other value
    	// relaunches this app instead.
    	if(apkPath != null && apkPath.indexOf(".apk") >= 0) {
    		reboot = new Intent(Intent.ACTION_VIEW);
    		File apkInfo = new File(apkPath);
    		Uri apkUri = null;
    		
    		if(Build.VERSION.SDK_INT < 24) {
    			apkUri = Uri.fromFile(apkInfo);
    		} else {
    			try {
        			String strPackageName = this.getPackageName();
    				PackageInfo pi = this.getPackageManager().getPackageInfo(strPackageName, PackageManager.GET_PROVIDERS);
    				if(pi.providers == null || pi.providers.length == 0) {
    		    		throw new RuntimeException("Error getting providers info");
    				}
    				// The first provider the package declares supplies the authority;
    				// getUriForFile throws IllegalArgumentException if that provider does not
    				// serve the APK's directory.
    				ProviderInfo provider = pi.providers[0];
    				String strAuth = provider.authority;
    				apkUri = FileProvider.getUriForFile(this, strAuth, apkInfo);
    				reboot.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    			} catch (PackageManager.NameNotFoundException e) {
    	    		throw new RuntimeException("Error getting activity info", e);
    			}
    		}
    		reboot.setDataAndType(apkUri, "application/vnd.android.package-archive");
    	} else {
    		reboot = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
    		reboot.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	}
	startActivity(reboot);
	exit();
    }

    //========================================================================
    //命令处理
    //========================================================================
    // 执行命令
    private void handleMessage(Message msg) {
    	// msg.obj is the cmdValue string from sendCommand; QuerySDKInfo never arrives here because
    	// sendCommand answers it directly.
    	switch (msg.what) {
        case LOGIN:
        	login((String)(msg.obj));
            break;
        case LOGOUT:
        	logout((String)(msg.obj));
        	break;
        case SWITCHACCOUNT:
        	switchAccount();
        	break;
        case PAY:
        	pay((String)(msg.obj));
            break;
        case SUBMITROLEINFO:
        	submitRoleInfo((String)(msg.obj));
        	break;
        case CREATEROLE:
        	createRole((String)(msg.obj));
        	break;
        case UPDATENOTIFICATIONFILE:
        	updateNotificationFile((String)(msg.obj));
        	break;
        case SHARE:
        	share((String)(msg.obj));
        	break;
        case INVITE:
        	invate((String)(msg.obj));
        	break;
        case EXIT:
        	ExitGame((String)(msg.obj));
        	break;
        default:
        	break;
        }
    }
    
    
    // 是否有退出窗口,需要应用方实现
    protected boolean IsHavaExitWnd(){
	    // With this default, sendCommand refuses EXIT with CMD_ERROR_NO_EXIT_WND; a subclass must
	    // return true for ExitGame to be reached.
	    return false;
    }
    
    // 发送命令
    public int sendCommand(int cmdID, String cmdValue) {
        
        // For example, cmdID 12 returns CMD_ERROR_INVALID_CMD (1) and nothing is queued.
        if (cmdID > MAX_CMD)
        {
        	return CMD_ERROR_INVALID_CMD;
        }
        
        // 初始化直接返回
        if (cmdID == QuerySDKInfo)
        {
        	// Answers at once with empty IDs, {"GID":"", "PID":""}, then returns 2 rather than 0
        	// to the caller.
        	onSDKInfo("", "");
        	return CMD_ERROR_INVALID_SDKINFO;
        }
        
        if( cmdID == EXIT)
        {
        	if(IsHavaExitWnd()==false){
    		    return CMD_ERROR_NO_EXIT_WND;
    	    }
        }
        
        // Delivery is asynchronous, so the hook runs later on the Handler's thread, not inside
        // this call.
        m_cmdHandler.sendMessage(m_cmdHandler.obtainMessage(cmdID, cmdValue));
		
        return CMD_ERROR_SUCC;
    }
    
    // 返回结果
    private void onResult(int resultID, String resultValue) {
        // A null value gives a one-element array holding only the terminator; "ok" gives
        // {'o','k',0}.
        int length = (resultValue !=null) ? resultValue.length() : 0 ;
    	char[] buffer = new char[length + 1];
    	if (resultValue != null)
    	{
    		resultValue.getChars(0, resultValue.length(), buffer, 0);
    	}

    	buffer[length] = 0;
    	postResult(resultID, buffer);
    }
    
    //========================================================================
    // 操作 以下函数由应用实现 Begin
    //========================================================================
    
    // 登陆
    protected void login(String loginInfo)
    {    
    	// By default a login succeeds at once and echoes its input as the result.
    	onLoginSuccess(loginInfo);
    }
    
    // 设置当前的服务器信息
    protected void setCurServer(String serverInfo){
		
    }
    
    // 被分享
    protected void share(String info){
    	    
    }
    
    // 被邀请
    protected void invate(String info){
    	   
    }

    
    // 退出游戏
    protected void ExitGame(String info){
    	// By default exiting reports success at once with a null value.
    	onExitGameSucc();
    }

    
    // 注销
    protected void logout(String logoutInfo)
    {
    	// By default logging out reports success with a null value.
    	onLogoutSuccess();
    }
    
    // 付费
    protected void pay(String payInfo)
    {
    	// By default a payment succeeds at once and echoes its input as the result.
    	onPaySuccess(payInfo);
    }
    
    // 提交角色信息
    protected void submitRoleInfo(String roleInfo)
    {
    	;
    }
    
    // 创建角色
    protected void createRole(String createInfo)
    {
    	;
    }
    
    // 切换账号
    protected void switchAccount()
    {
    	;
    }
    
    //得到消息服务Intent
    protected Intent getNotifyServiceIntent(){
    	return new Intent(this, NotificationService.class);
    }
    
    // 更新通知scheme文本
    protected void updateNotificationFile(String fileContext){
    	// The service is stopped before NotificationCfg.txt is rewritten and started again
    	// afterwards, so it is not running while the file changes.
    	Intent intent = getNotifyServiceIntent();
		stopService(intent);
    	
		try (FileOutputStream fos = this.openFileOutput("NotificationCfg.txt", MODE_PRIVATE)) {
            // MODE_PRIVATE truncates the file, and getBytes uses the platform default charset; I/O
            // errors are only printed, yet the service still restarts.
            fos.write(fileContext.getBytes());
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	startService(intent);
    }
    
    //========================================================================
    // 操作 回调函数 Begin
    //========================================================================
    
    // 切换账号成功
    protected void onSwitchAccountSuccess(String result) {
    	onResult(SWITH_ACCOUNT_SUCCESS, result);
    }
    
    // 切换账号失败
    protected void onSwitchAccountFailed(String result) {
    	onResult(SWITH_ACCOUNT_FAILED, result);
    }
    
    // 登陆成功
    protected void onLoginSuccess(String result) {
    	onResult(LOGIN_SUCCESS, result);
    }
    
    // 登陆失败
    protected void onLoginFailed(String result) {
    	onResult(LOGIN_FAILED, result);
    }
    
    // 充值成功
    protected void onPaySuccess(String result) {
    	onResult(PAY_SUCCESS, result);
    }
    
    // 充值失败
    protected void onPayFailed(String result) {
    	onResult(PAY_FAILED, result);
    }
    
    // 注销成功
    protected void onLogoutSuccess()
    {
    	onResult(LOGOUT_SUCCESS, null);
    }
    
    // 应答SDK信息
    protected void onSDKInfo(String GID, String PID) {
    	
    	// GID and PID are inserted as given; onSDKInfo("1","2") yields {"GID":"1", "PID":"2"}.
    	String result = "{\"GID\":\"" + GID + "\", \"PID\":\"" + PID + "\"}";
    	onResult(ANSWER_SDK_INFO, result);
    }
    
    // 分享回调
    protected void onShare(int error, String msg)
    {
    	// Backslashes are escaped before quotes so the new escapes are not doubled; error 0 and
    	// msg a"b give {"error":"0", "msg":"a\"b"}, and a null msg becomes "null".
    	String strResult = "{\"error\":\"" + error + "\", \"msg\":\"" + String.valueOf(msg).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    	onResult(ON_SHARE, strResult);
    }
    
    // 邀请回调
    protected void onInvite(int error, String msg)
    {
    	// Builds the same JSON as onShare, escaping msg the same way, but reports it under
    	// ON_INVITE.
    	String strResult = "{\"error\":\"" + error + "\", \"msg\":\"" + String.valueOf(msg).replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    	onResult(ON_INVITE, strResult);
    }
    
    protected void onExitGameSucc()
    {
    	// Sends EXITSUCC with a null value, which onResult turns into an array holding only the
    	// terminator.
    	onResult(EXITSUCC, null);
    }

    /**
     * Provided by the loaded native library; calling it before a library that provides it is
     * loaded throws UnsatisfiedLinkError.
     */
    private native void postResult(int resultID, char [] result);
}
