/*
 * Shows a login dialog on start when the user is not logged in to the common account, checks the
 * entered credentials on a worker thread and reports the outcome with toasts. The positive button
 * runs invokeLogin, which keeps the dialog open and either shakes the entry view on blank input or
 * shows a progress dialog and starts loginRunnable. That runnable posts the code from
 * AccoutUtils.login to handler, which on the UI thread either closes the login dialog or leaves it
 * open for another try.
 */
package cn.com.fentara.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.PassportAccount;
import cn.com.fentara.android.common.utils.AccoutUtils;

import com.imofan.android.basic.Mofang;

import java.lang.reflect.Field;

public class CommonLoginActivity extends Activity {
	public PassportAccount account;//根基统一账号对象
	
	//显示/隐藏登陆内容ProgressDialog
	private ProgressDialog progressDialog;
	//登陆框内容item
	private View loginEntryView = null;
	//用户名
	private EditText usernameView;
	/**
	 * Trimmed input copied from the views on the UI thread in invokeLogin and read afterwards by
	 * loginRunnable on its own thread.
	 */
	private String username;
	//登陆口令
	private EditText passwordView;
	private String password;
	
	//提示框控制接口
	private DialogInterface dialogInterface;
	
    //登陆线程 
    private Runnable loginRunnable =  new Runnable() {
		// Runs on a new thread started by invokeLogin; it touches no views and passes the code
		// from AccoutUtils.login to handler.
		@Override
		public void run() {
			//登陆
			int loginErrorCode = AccoutUtils.login(username,password);
			
			//返回登陆结果
			Message msg = new Message();
			// what 0 marks a login result, the only case handler acts on; obj carries the boxed
			// int code that handler casts back.
			msg.what = 0;
			msg.obj = loginErrorCode;
			handler.sendMessage(msg);
		}
    };
 
    //登陆验证handler
    private Handler handler = new Handler(){
    	// Built on the thread that constructs the activity, so messages are handled on the UI
    	// thread, where dialogs and toasts may be touched.
    	@Override
		public void handleMessage(Message msg) {
    		//隐藏progressDialog
    		progressDialog.cancel();
    		//判断验证结果
    		switch (msg.what) {
			case 0:
				// Codes 1, -5, -4 and -2 close the login dialog; -3 and -1 only toast and leave it
				// open for a corrected retry; any other code just leaves the progress dialog
				// dismissed.
				switch((Integer)msg.obj){
					//登陆成功(获取账号信息)
					case 1:
						account = AccoutUtils.getAccout();
						if (account != null) {
							// The showing flag is set back to true first so that the cancel below
							// really closes the dialog; with it still false the dialog stays open.
							controlDialogSwitch(dialogInterface, true);
							dialogInterface.cancel();
							displayToastMessage("登录成功！");
						}
						break;
					//解析登陆信息失败
					case -5:
						controlDialogSwitch(dialogInterface, true);
						dialogInterface.cancel();
						displayToastMessage(getString(R.string.hit_prase_json_failure));
						break;
					//网络错误
					case -4:
						controlDialogSwitch(dialogInterface, true);
						dialogInterface.cancel();
						displayToastMessage(getString(R.string.hit_network_failure));
						break;
					//服务器错误
					case -2:
						controlDialogSwitch(dialogInterface, true);
						dialogInterface.cancel();
						displayToastMessage("服务器出错了，请稍候再试！");
						break;
					//未输入
					case -3:
						displayToastMessage("用户名或密码不能为空!");
						break;
					//登陆失败
					case -1:
						displayToastMessage("登录失败，用户名或密码不正确!");
						break;
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
    	}
    };
    
    /**
     * 控制DialogInterface的显示与隐藏 
     * @param dialog
     * @param show
     */
    public void controlDialogSwitch(DialogInterface dialog, boolean show){
    	// Looks up mShowing on the superclass of the dialog's runtime class; any failure, such as
    	// a missing field, is only printed and the flag is left unchanged.
    	try {
    		Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
    		field.setAccessible(true);
    		field.set(dialog, show);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    //显示Toast提示框
    public void displayToastMessage(String message){
    	Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
    }
    /**
     * 触发登录验证
     * @param dialog
     */
	public void invokeLogin(DialogInterface dialog){
		//保存提示框
		dialogInterface = dialog;
		// False keeps the dialog showing despite the button click: after empty input the user can
		// correct it, and a filled-in try stays until its result, whose case lets it close or not.
		controlDialogSwitch(dialog, false);
		//获取用户名和密码
		username = usernameView.getText().toString().trim();
		// Trimmed, so input made only of spaces counts as empty and takes the shake branch.
		password = passwordView.getText().toString().trim();
		//判断用户名和密码是否合法
		if ("".equals(username) || "".equals(password)) {
			//重置提示框，并添加抖动动画
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.login_shake);
			// No login runs; the dialog stays open because its flag is already false.
			loginEntryView.startAnimation(shake);
		}else {
			//启动线程自动登陆
			progressDialog.show();
	        // A new thread for each accepted click; handler cancels the progress dialog when the
	        // result arrives.
	        new Thread(loginRunnable).start();
		}
	}
	
	/**
	 * 获取根基统一账户信息
	 */
	public static PassportAccount getAccount(){
    	return AccoutUtils.getAccout();
    }
    
	/**
     * 判断用户是否登录到根基用户体系
     * @return boolean
     */
    public static boolean isFentaRaLogin(){
    	return AccoutUtils.isLogin("common");
    }
	
	//登陆提示框（登入/取消）
    public void login(){
    	//初始化提示框
        loginEntryView = LayoutInflater.from(this).inflate(
                R.layout.information_write_comment_login_entry, null);
        usernameView = (EditText)loginEntryView.findViewById(R.id.login_username_edit);
        passwordView = (EditText)loginEntryView.findViewById(R.id.login_password_edit);
        
        //初始化提示框属性
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.hit_app_login_title))
               .setView(loginEntryView)
               .setPositiveButton("登录", 
            		   new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								invokeLogin(dialog);
							}
				})
			   .setNegativeButton("取消", 
					   new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Flag back to true so cancel closes the dialog, then the activity
								// finishes.
								controlDialogSwitch(dialog, true);
								dialog.cancel();
								finish();
							}
				})
			   .setOnKeyListener(new DialogInterface.OnKeyListener() {
					// Consuming the back key leaves the two buttons and a login result as the only
					// ways to close the dialog.
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							return true;
						}
						return false;
					}
			   });
		builder.create().show();
    }

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		 //启动Activity时不完成登陆操作弹出登陆框
        if (!isFentaRaLogin()) {
        	// login() runs before progressDialog is created below; progressDialog is first used
        	// only after a button click.
        	login();
		}
		
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("登陆中");
        progressDialog.setMessage("正在验证用户名和密码...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		Mofang.onPause(this);
	}

	@Override
    protected void onResume() {
		super.onResume();
		Mofang.onResume(this,"Passport登录");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Finishes the activity on any focus change, whether hasFocus is true or false.
		finish();
	}
}
