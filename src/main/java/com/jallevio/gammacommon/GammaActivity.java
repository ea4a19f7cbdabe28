/*
 * Hosts native code in a NativeActivity that draws on its own SurfaceView and uses a hidden
 * EditText to collect soft-keyboard text for the native side. enableInput may be called off the UI
 * thread; the Handler made in onCreate moves the request to the UI thread, where onEnableInput
 * shows the keyboard in half-screen or full-screen mode and reports this through OnInputMgrShow.
 * In half-screen mode each edit goes to OnInputText from onTextChanged as it happens; in
 * full-screen mode the whole text is sent on an editor action. FinishInput, run on Done, hides the
 * keyboard and returns focus to the surface.
 */
package com.jallevio.gammacommon;

import android.app.NativeActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class GammaActivity extends NativeActivity implements TextWatcher, TextView.OnEditorActionListener 
{
    // 接口JAVA调用函数定义
	private native void OnInputText(char[] szInputText , int nParamNum);
	private native void OnInputMgrShow(boolean bEnableInput);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		Log.i("GammaActivity" , "SD card state:" + Environment.getExternalStorageState());

		super.onCreate(savedInstanceState);
		// Stops NativeActivity from taking the window surface; m_mainView's holder reports to this
		// activity instead, through the SurfaceHolder callbacks that NativeActivity implements.
		getWindow().takeSurface(null);	// 直接获取SurfaceView不用这个函数
		
		m_mainView = new SurfaceView(this);
		m_mainView.getHolder().addCallback(this);
		setContentView(m_mainView);

		// 键盘管理器
		m_InputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m_inputMode = INPUT_DISABLE;
		// 创建个隐藏的输入控件
		m_editText = new EditText(GammaActivity.this);
		m_editText.addTextChangedListener(GammaActivity.this);
		m_editText.setOnEditorActionListener(GammaActivity.this);
		// Laid over the surface at full width and kept invisible until onEnableInput; it exists
		// only to take focus and receive IME text.
		this.addContentView(m_editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT));
		m_editText.setVisibility( View.INVISIBLE );           
		
		// 消息处理器
		m_hMessageReciever = new Handler() {
			public void handleMessage(Message msg) { 
				// what 1 enables and 0 disables input; obj is the full-screen start text, or null
				// for half-screen.
				onEnableInput((msg.what == 0) ? false:true, (String)msg.obj);
			}
		};
	}
	
	// 程序退出
	public void exit() {
		finish();
		// killProcess ends the whole process, native threads included, right after finish.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	//
	//  键盘输入 键盘处理相关的代码
	//  
	//  m_editText 输入框，只是判别是否有输入操作，输入的内容显示在调用native函数时有一个内容
	//
	//
	static final int INPUT_DISABLE = 0;
	static final int INPUT_HALFSCREEN = 1;
	static final int INPUT_FULLSCREEN = 2;

	private int m_inputMode = INPUT_DISABLE;// 当前输入模式
	private EditText m_editText;			// 隐藏编辑器，只是为了可以接受输入
	private Handler m_hMessageReciever;

	private SurfaceView m_mainView;
	private InputMethodManager m_InputMgr;	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With input off, keys take the superclass path. With input on, Activity's default routing
		// is repeated here so that keys reach the focused EditText through the window.
		boolean bRet = false;
		if(m_inputMode == INPUT_DISABLE)
			bRet = super.dispatchKeyEvent(event);
		else {
			onUserInteraction();
			Window win = getWindow();
			if(win.superDispatchKeyEvent(event))
				bRet = true;
			else {
				View decor = win.getDecorView();
				if (decor == null)
					bRet = event.dispatch(this, null, this);
				else
					bRet = event.dispatch(this, decor.getKeyDispatcherState(), this);
			}
		}
		return bRet;
	}

	// 输入是线程内调用的，需要通过消息机制
	public void enableInput(boolean bEnable , String sFullScreenInitText) {
		if (m_editText != null) {
			Message Msg = m_hMessageReciever.obtainMessage(bEnable ? 1 : 0, sFullScreenInitText);
			m_hMessageReciever.sendMessage(Msg);
		}
	}
	
	// 切换输入状态
	private void onEnableInput(boolean bEnable , String sFullScreenInitText) {
		if (m_editText == null) 
			return;

		// The view is made visible first so it can take focus; if requestFocus fails, the call
		// ends with mode and keyboard unchanged, even for a disable.
		m_editText.setVisibility(View.VISIBLE);
		if (!m_editText.requestFocus())
			return;		
		
		if (!bEnable) {
			m_inputMode = INPUT_DISABLE;
			m_editText.setVisibility( View.INVISIBLE );
			m_InputMgr.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
			OnInputMgrShow(false);
		} else {
			// Mode stays INPUT_DISABLE while the editor is reset, so the onTextChanged raised by
			// setText is not forwarded; the new mode is set only at the end.
			m_inputMode = INPUT_DISABLE;
			int nNewModel = INPUT_HALFSCREEN;
			
			// Half-screen keeps NO_EXTRACT_UI so the IME shows no extract text box, and y = 100000
			// moves the editor off-screen. Full-screen clears the flag, places the editor at y = 0
			// and puts the cursor after the start text, e.g. at 5 for hello.
			int nFlag = m_editText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			float y = 100000;
			int nSelectPos = 0;
			
			// 整屏输入
			if (sFullScreenInitText != null) {
				nFlag &= ~EditorInfo.IME_FLAG_NO_EXTRACT_UI;
				nSelectPos = sFullScreenInitText.length();
				y = 0;
				nNewModel = INPUT_FULLSCREEN;
			}

			// 配置编辑器
			m_editText.setImeOptions(nFlag);			
			m_editText.setInputType(InputType.TYPE_CLASS_TEXT);
			m_editText.setText(sFullScreenInitText);	// 半屏输入时为null
			m_editText.setY(y);
			m_editText.setSelection(nSelectPos, nSelectPos);

			// 软键盘 
			m_InputMgr.showSoftInput(m_editText, 0);
			OnInputMgrShow(true);
			
			m_inputMode = nNewModel;
		}
	}

	//
	// 
	//  接受键盘输入
	//
	//
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// 全屏时强制发送
		if(m_inputMode == INPUT_FULLSCREEN) {
			// The whole current text is copied and sent, so in this mode the native side gets the
			// final string rather than single edits.
			CharSequence s = v.getText();
			char[] buffer = new char[s.length()];
			for(int i = 0 ; i < s.length() ; i ++)
				buffer[i] = s.charAt(i);
			OnInputText(buffer , s.length());			
		}
		// enter键
		if (EditorInfo.IME_ACTION_DONE == actionId) 
			FinishInput();
		// 不吞事件
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Skips only the case where before and count are both 0. The buffer holds one NUL per
		// replaced char, then the inserted chars: typing b gives [b], deleting one char gives
		// ['\0'], and an IME turning ab into abc at start 0 gives ['\0','\0',a,b,c].
		if (before != count || count != 0 ) {
			if (m_inputMode != INPUT_HALFSCREEN) 
				return;
			char[] buffer = new char[before + count];
			for (int i = 0; i < before; i++) 
				buffer[i] = '\0';
			for (int i = 0; i < count; i++) 
				buffer[before + i] = s.charAt(start + i);
			OnInputText(buffer, before + count);
		}
	}
	
	// 输入结束
	public void FinishInput() {
		// Focus returns to m_mainView before the EditText is hidden and the keyboard closed, and
		// only then is the native side told.
		m_mainView.requestFocus();
		m_inputMode = INPUT_DISABLE;
		m_editText.setVisibility( View.INVISIBLE );
		m_InputMgr.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
		OnInputMgrShow(false);
	}
	
}
