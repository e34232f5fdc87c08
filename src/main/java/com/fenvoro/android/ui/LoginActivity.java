/*
 * Signs a user in with a name and password and opens HomeActivity on success. onCreate picks one
 * of three paths: finish at once when EXIT is set, log in with the account and password passed for
 * an account switch, or fill the fields from the options preferences and log in automatically when
 * autologin was saved with both values non-empty. The login button, the keyboard Done action and
 * those paths all go through login, which posts the request and, on the success literal, stores
 * the credentials in preferences and MyApp. A barcode scan can fill the user name field.
 */
package com.fenvoro.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.TypeTextAnimation;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录界面管理类
 *
 */
public class LoginActivity extends BaseActivity implements TextView.OnEditorActionListener {
	private SharedPreferences sp;
	private EditText txt_username;
	private EditText txt_password;
	private CheckBox cbk_remenber_password;
	private Button btn_login;
	/**
	 * Request code matched in onActivityResult to recognise the scanner's result.
	 */
	private final int REQUEST_BARCODE = 20;
	private TypeTextAnimation mAnim;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// An EXIT extra finishes the activity before views are bound or preferences are read.
		boolean exit=this.getIntent().getBooleanExtra("EXIT", false);  
        if (exit) {  
            finish();  
        }else{
		sp = getSharedPreferences("options", MODE_PRIVATE);
        initViews();
		//切换不同账号登陆
		if(this.getIntent().getBooleanExtra("ALTER_LOGIN", false)){
		    // Account-switch branch: the credentials come from the intent, and the checkbox is not
		    // loaded from preferences, so login reads it in the state the layout gives it.
		    String username = this.getIntent().getStringExtra("account");
		    String password = this.getIntent().getStringExtra("password");
		    if(username.length()>0&&password.length()>0){
		    	login(username,password);
		 }
		}
		else{
			boolean is_remenber_password = sp.getBoolean("autologin", false);
			String username = sp.getString("tsn", "");
			txt_username.setText(username);
			String password = sp.getString("pwd", "");
			txt_password.setText(password);
			cbk_remenber_password.setChecked(is_remenber_password);
			// Auto-login only when the box was saved checked and both stored values are non-empty;
			// otherwise the fields are just prefilled.
			if (is_remenber_password&&username.length()>0&&password.length()>0) {
				login(username, password);
			}
	    }
     }
	}
	private void initViews() {
		txt_username = (EditText) findViewById(R.id.txt_username);
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_password.setOnEditorActionListener(this);
		cbk_remenber_password = (CheckBox) findViewById(R.id.ckb_remenber_password);
	    btn_login = (Button) findViewById(R.id.btn_login);
	
	}

	public void doClick(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.btn_scan_barcode:
			intent.setClass(this, BarcodeScanActivity.class);
			startActivityForResult(intent, REQUEST_BARCODE);
			break;
		case R.id.btn_login:
			String username = txt_username.getText().toString();
			String password = txt_password.getText().toString();
			login(username, password);
			break;
		case R.id.tv_forgotpwd:
			Toast.makeText(this, "请后台提供忘记密码接口或相应的功能说明", Toast.LENGTH_SHORT)
					.show();
			break;
		case R.id.tv_register:
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void login(String username, String password) {
		
	    // Read when login starts and captured for the reply, so toggling the box while the request
	    // is pending has no effect.
	    final boolean remenberPassword = cbk_remenber_password.isChecked();
		// An empty name or password shows input_usernameorpwd and sends nothing.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userName", username);
			params.put("psw", password);
			
			// Animates the login button text while the request is pending; the reply callback
			// stops it before checking the result.
			mAnim = new TypeTextAnimation(btn_login, this.getResources().getString(R.string.login),
	                this.getResources().getStringArray(R.array.login)); 
			mAnim.startAnimation();
			
			MyApp.post("UserLoginStr", "login", params,
					new MyResponseListener(this, new VolleyCallback() {

				@Override
				public void onResponse(JSONObject result) {
					mAnim.stopAnimation();
					if (result != null) {
						String response = result.optString("d");
						if ("登录成功".equals(response)) {
							if (remenberPassword) {								
								// The user name is always stored as tsn; the password and the
								// autologin flag are kept only when remember is checked, otherwise
								// pwd is cleared and autologin is set false.
								getSharedPreferences("options", MODE_PRIVATE).edit().putString("tsn", username)
										.putString("pwd", password).putBoolean("autologin", true)
										.commit();
							} else {
								getSharedPreferences("options", MODE_PRIVATE).edit().putString("tsn", username)
										.putString("pwd", "").putBoolean("autologin", false)
										.commit();
							}
							// LocateActivity and MessageActivity read tsn from MyApp for their
							// requests.
							MyApp.getInstance().setTsn(username);
							MyApp.getInstance().setPwd(password);
							
								Intent intent = new Intent(LoginActivity.this,
										HomeActivity.class);
								startActivity(intent);
							
						} else {
							// Any other reply text is shown to the user as is.
							showAppMsg(response, AppMsg.STYLE_INFO);
						}
					}
				}
			}));
		} else {
			String msg = getString(R.string.input_usernameorpwd);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
		}
		
		 
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
			String username = txt_username.getText().toString();
			String password = txt_password.getText().toString();
			login(username, password);
			break;
		}
		// Returning false leaves the event unconsumed, so the default Done handling still runs.
		return false;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result from the scanner request with RESULT_BARCODE is used; a null or empty scan
		// result leaves the name unchanged.
		if(requestCode == REQUEST_BARCODE&& resultCode == BarcodeScanActivity.RESULT_BARCODE){
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			if(scanResult!=null&&!scanResult.isEmpty()){
				txt_username.setText(scanResult);
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
