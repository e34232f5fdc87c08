/*
 * Shows and edits the signed-in account's profile: name, gender, age, height, weight, a phone
 * number and a short number. On creation it opens a preferences file named after the account id,
 * loads the stored portrait, and asks the server for the profile to fill the fields. The action
 * bar button toggles edit mode, and leaving edit mode caches the fields and sends them to the
 * server. While editing, tapping the portrait or the gender, age, height and weight rows opens
 * pop-up pickers. Portrait changes go through the camera or the gallery and come back through
 * onActivityResult.
 */
package com.fenvoro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.bean.UserInfo;
import com.fenvoro.android.utils.ImgUtils;
import com.fenvoro.android.utils.MyResponseListener;
import com.fenvoro.android.utils.PhoneUtils;
import com.fenvoro.android.utils.VolleyCallback;
import com.fenvoro.android.widget.AppMsg;
import com.fenvoro.android.widget.CircleImageView;
import com.fenvoro.android.widget.ContextMenuPopWindow;
import com.fenvoro.android.widget.MyActionBar;
import com.fenvoro.android.widget.NumberPopWindow;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity
{
	/**
	 * Request codes that onActivityResult uses to tell the album pick (1), camera capture (2) and
	 * crop (3) results apart, so they must stay distinct.
	 */
	private final int TAKE_PICTURE_FROM_ALBUM = 1;
	private final int TAKE_PHOTO_WITH_DATA = 2;
	private final int CROP_PICTRUE = 3;

	/**
	 * Per-account preferences, opened in onCreate with the account id as the file name, so each
	 * account keeps its own cached profile, short number and monitor number.
	 */
	private SharedPreferences sp;

	private CircleImageView imgPortrait;
	private TextView tvAccount, tvGender, tvAge, tvHeight, tvWeight;
	private EditText txtUsername, txtShortnum, txtPhonenum;
	private MyActionBar myActionbar;
	/**
	 * True while the screen is in edit mode; setEnable and every picker branch in doClick read it,
	 * and only the action bar listener flips it.
	 */
	private boolean isEditing;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		// The preferences must be open before initViews, which reads the cached short number, and
		// before getUserinfo, whose callback reads and writes the monitor number.
		String prefName = MyApp.getInstance().getTsn();
		sp = getSharedPreferences(prefName, MODE_PRIVATE);
		initViews();
		setPortrait();
		getUserinfo();
	}

	private void initViews()
	{
		isEditing = false;

		imgPortrait = (CircleImageView) findViewById(R.id.img_portrait);
		tvAccount = (TextView) findViewById(R.id.tv_account);
		String account = MyApp.getInstance().getTsn();
		tvAccount.setText(account);

		txtUsername = (EditText) findViewById(R.id.txt_username);
		tvGender = (TextView) findViewById(R.id.tv_gender);
		tvAge = (TextView) findViewById(R.id.tv_age);
		tvHeight = (TextView) findViewById(R.id.tv_height);
		tvWeight = (TextView) findViewById(R.id.tv_weight);
		txtPhonenum = (EditText) findViewById(R.id.txt_phonenum);
		txtShortnum = (EditText) findViewById(R.id.txt_shortnum);
		// The short number is only restored from the local cache; the server reply in getUserinfo
		// never sets it.
		String shortNum = sp.getString("shortNum", "");
		txtShortnum.setText(shortNum);
		myActionbar = (MyActionBar) findViewById(R.id.myActionbar);

		setEnable(isEditing);
		myActionbar.setActionClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each tap flips the mode. Entering it relabels the button to save. Leaving it
				// relabels the button back and calls saveUserinfo, so saving happens on the tap
				// that ends editing.
				isEditing = !isEditing;
				setEnable(isEditing);
				if (isEditing)
				{
					myActionbar.setTitle(R.string.edit);
					myActionbar.setAction(MyActionBar.ActionBarType.TEXT, R.string.save);
				}
				else
				{
					myActionbar.setTitle(R.string.userinfo);
					myActionbar.setAction(MyActionBar.ActionBarType.TEXT, R.string.edit);
					saveUserinfo();
				}
			}
		});
	}

	/**
	 * Text inputs are enabled or disabled, while the portrait and picker rows only change
	 * clickability; doClick also checks isEditing, so those rows do nothing outside edit mode.
	 */
	private void setEnable(boolean enable)
	{
		if (enable)
		{
			imgPortrait.setClickable(true);
			txtUsername.setEnabled(true);
			tvGender.setClickable(true);
			tvAge.setClickable(true);
			tvHeight.setClickable(true);
			tvWeight.setClickable(true);
			txtPhonenum.setEnabled(true);

			txtShortnum.setEnabled(true);
		}
		else
		{
			imgPortrait.setClickable(false);
			txtUsername.setEnabled(false);
			tvGender.setClickable(false);
			tvAge.setClickable(false);
			tvHeight.setClickable(false);
			tvWeight.setClickable(false);
			txtPhonenum.setEnabled(false);

			txtShortnum.setEnabled(false);
		}
	}

	private void setPortrait()
	{
		// Loads the portrait saved under the account id; if none is found, the layout's default
		// image stays.
		Bitmap img = ImgUtils.getLocalImage("portrait", MyApp.getInstance().getTsn());
		if (img != null)
			imgPortrait.setImageBitmap(img);
	}

	private void getUserinfo()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("MemberName", MyApp.getInstance().getTsn());

		MyApp.post("GetMemberInfo", "getuserinfo", params, new MyResponseListener(this, new VolleyCallback()
		{
			@Override
			public void onResponse(JSONObject obj)
			{
				if (obj != null)
				{
					// The server wraps its payload in the "d" field as a JSON string, which Gson
					// maps onto UserInfo. An empty "d" shows a generic error, and a null reply
					// shows nothing.
					String result = obj.optString("d");
					if (!TextUtils.isEmpty(result))
					{
						UserInfo user = new Gson().fromJson(result, UserInfo.class);
						if (user != null)
						{
							txtUsername.setText(user.getName() == null ? "" : user.getName());
							tvGender.setText(user.getSex());
							// Zero counts as unset, so an age, height or weight of 0 shows an
							// empty field rather than "0".
							tvAge.setText(user.getAge() == 0 ? "" : user.getAge() + "");
							tvHeight.setText(user.getHeight() == 0 ? "" : user.getHeight() + "");
							tvWeight.setText(user.getWeight() == 0 ? "" : user.getWeight() + "");
							String phone = user.getPhone();
							// A valid phone from the server replaces the cached monitor number; an
							// invalid or missing one falls back to the cached value, or to empty
							// if nothing was cached.
							if (PhoneUtils.isMobileNO(phone))
							{
								txtPhonenum.setText(phone);
								sp.edit().putString("monitorNum", phone).commit();
							}
							else
							{
								txtPhonenum.setText(sp.getString("monitorNum", ""));
							}
						}
					}
					else
					{
						String msg = getString(R.string.generic_error);
						showAppMsg(msg, AppMsg.STYLE_ALERT);
					}
				}
			}
		}));
	}

	private void saveUserinfo()
	{
		String name = txtUsername.getText().toString();
		String gender = tvGender.getText().toString();
		String age = tvAge.getText().toString();
		String weight = tvWeight.getText().toString();
		String height = tvHeight.getText().toString();
		String phone = txtPhonenum.getText().toString();
		String shortNum = txtShortnum.getText().toString();
		// Nothing is cached or sent unless the phone number passes validation; otherwise only an
		// alert is shown.
		if (PhoneUtils.isMobileNO(phone))
		{
			// Values are cached before the network calls, so the pickers in doClick start from
			// these saved numbers even if the server update fails.
			sp.edit().putString("userinfo_name", name).putString("userinfo_gender", gender)
					.putString("userinfo_age", age).putString("userinfo_weight", weight)
					.putString("userinfo_height", height).putString("monitorNum", phone).putString("shortNum", shortNum)
					.commit();

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("MemberName", MyApp.getInstance().getTsn());
			params.put("Name", name);
			params.put("Sex", gender);
			params.put("Age", age);
			params.put("Weight", weight);
			params.put("Phone", phone);
			params.put("height", height);
			// The watch phone number goes out as its own request before the profile update; the
			// two replies arrive independently and each shows its own message.
			saveMonitorNumber(phone);

			MyApp.post("UpdateMember", "setuserinfo", params, new MyResponseListener(this, new VolleyCallback()
			{
				@Override
				public void onResponse(JSONObject obj)
				{
					if (obj != null)
					{
						String result = obj.optString("d");
						if (!TextUtils.isEmpty(result))
						{
							// Shows the server's "d" text after a fixed label, in the info style.
							showAppMsg("个人信息" + result, AppMsg.STYLE_INFO);
						}
						else
						{
							String msg = getString(R.string.generic_error);
							showAppMsg(msg, AppMsg.STYLE_ALERT);
						}
					}
				}
			}));
		}
		else
		{
			String msg = getString(R.string.invalid_num);
			showAppMsg(msg, AppMsg.STYLE_ALERT);
		}
	}

	/** 保存手表手机号码 */
	private void saveMonitorNumber(String phoneNum)
	{
		// Keyed by the account id as "tsn"; the reply is reported the same way as in saveUserinfo,
		// but with its own label.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tsn", MyApp.getInstance().getTsn());
		params.put("watchPhone", phoneNum);

		MyApp.post("SetWatchPhone", "setwatchphone", params, new MyResponseListener(this, new VolleyCallback()
		{
			@Override
			public void onResponse(JSONObject obj)
			{
				if (obj != null)
				{
					String result = obj.optString("d");
					if (!TextUtils.isEmpty(result))
					{
						showAppMsg("手表手机号码" + result, AppMsg.STYLE_INFO);
					}
					else
					{
						String msg = getString(R.string.generic_error);
						showAppMsg(msg, AppMsg.STYLE_ALERT);
					}
				}
			}
		}));
	}

	/**
	 * Dispatches taps by view id. Each picker branch runs only in edit mode and writes its choice
	 * straight into the row's text, which saveUserinfo later reads.
	 */
	public void doClick(View v)
	{
		switch (v.getId())
		{
			case R.id.img_portrait:
				if (isEditing)
				{
					// A three-button menu: album, camera, and a third listener that only closes
					// it.
					final ContextMenuPopWindow getPicPopwindow = new ContextMenuPopWindow(this);
					getPicPopwindow.setButtonOneText(getString(R.string.from_album));
					getPicPopwindow.setButtonTwoText(getString(R.string.from_camera));
					getPicPopwindow.setButtonsOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							pickPictureFromAlbum();
							getPicPopwindow.dismiss();
						}
					}, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							pickPictureFromCamera();
							getPicPopwindow.dismiss();
						}
					}, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							getPicPopwindow.dismiss();
						}
					});
					getPicPopwindow.setAnimationStyle(R.style.popWindow_animation);
					getPicPopwindow.showAtLocation((View) findViewById(R.id.layout_userinfo), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				break;

			case R.id.tv_gender:
				if (isEditing)
				{
					final ContextMenuPopWindow genderPopwindow = new ContextMenuPopWindow(this);
					genderPopwindow.setButtonOneText(getString(R.string.male));
					genderPopwindow.setButtonTwoText(getString(R.string.female));
					genderPopwindow.setButtonsOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							tvGender.setText(getString(R.string.male));
							genderPopwindow.dismiss();
						}
					}, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							tvGender.setText(getString(R.string.female));
							genderPopwindow.dismiss();
						}
					}, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							genderPopwindow.dismiss();
						}
					});
					genderPopwindow.setAnimationStyle(R.style.popWindow_animation);
					genderPopwindow.showAtLocation((View) findViewById(R.id.layout_userinfo), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				break;

			case R.id.tv_age:
				if (isEditing)
				{
					// The picker starts at the last value cached by saveUserinfo, not at the text
					// now shown, and starts at the minimum 3 when nothing is cached; the range is
					// 3 to 18.
					String userinfo_age = sp.getString("userinfo_age", "");
					int age = 3;
					if (!TextUtils.isEmpty(userinfo_age))
					{
						age = Integer.parseInt(userinfo_age);
					}
					final NumberPopWindow np = new NumberPopWindow(this);
					np.setValues(3, 18);
					np.setInitValue(age);
					np.setUnit(getResources().getString(R.string.age_unit));
					np.setButtonOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							tvAge.setText(np.getSelectedValue());
							np.dismiss();
						}
					});
					np.setAnimationStyle(R.style.popWindow_animation);
					np.showAtLocation((View) findViewById(R.id.layout_userinfo), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				break;

			case R.id.tv_height:
				if (isEditing)
				{
					// Same pattern as age, with a range of 30 to 180 that starts at 30 when
					// nothing is cached.
					String userinfo_height = sp.getString("userinfo_height", "");
					int height = 30;
					if (!TextUtils.isEmpty(userinfo_height))
					{
						height = Integer.parseInt(userinfo_height);
					}
					final NumberPopWindow np = new NumberPopWindow(this);
					np.setValues(30, 180);
					np.setInitValue(height);
					np.setUnit(getResources().getString(R.string.height_unit));
					np.setButtonOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							tvHeight.setText(np.getSelectedValue());
							np.dismiss();
						}
					});
					np.setAnimationStyle(R.style.popWindow_animation);
					np.showAtLocation((View) findViewById(R.id.layout_userinfo), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				break;

			case R.id.tv_weight:
				if (isEditing)
				{
					// Same pattern as age, with a range of 10 to 70 that starts at 10 when nothing
					// is cached.
					String userinfo_weight = sp.getString("userinfo_weight", "");
					int weight = 10;
					if (!TextUtils.isEmpty(userinfo_weight))
					{
						weight = Integer.parseInt(userinfo_weight);
					}
					final NumberPopWindow np = new NumberPopWindow(this);
					np.setValues(10, 70);
					np.setInitValue(weight);
					np.setUnit(getResources().getString(R.string.weight_unit));
					np.setButtonOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							tvWeight.setText(np.getSelectedValue());
							np.dismiss();
						}
					});
					np.setAnimationStyle(R.style.popWindow_animation);
					np.showAtLocation((View) findViewById(R.id.layout_userinfo), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
				break;

			default:
				break;
		}
	}

	private void pickPictureFromCamera()
	{
		// onActivityResult reads the capture result from its "data" extra and passes it to
		// doCropPhoto.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, TAKE_PHOTO_WITH_DATA);
	}

	private void doCropPhoto(Bitmap data)
	{
		// Asks for a square 1:1 crop scaled to 150 by 150 with return-data set, so the cropped
		// bitmap comes back in the result's "data" extra under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		intent.putExtra("data", data);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, CROP_PICTRUE);
	}

	private void pickPictureFromAlbum()
	{
		// Requests an image with the same crop extras as doCropPhoto, so the album result is
		// handled as an already-cropped bitmap in its "data" extra and saved directly.
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, TAKE_PICTURE_FROM_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Album and crop results are saved to storage under the account id and then read back for
		// display, so the portrait shown is the stored file. A camera result is only forwarded to
		// cropping. Cancelled results and other codes fall through to super.
		if ((resultCode == Activity.RESULT_OK) && (requestCode == TAKE_PICTURE_FROM_ALBUM))
		{
			if (data != null)
			{
				try
				{
					Bitmap image = data.getParcelableExtra("data");
					if (image != null)
					{
						ImgUtils.saveImage2Sdcard(image, "portrait", MyApp.getInstance().getTsn());
						imgPortrait.setImageBitmap(ImgUtils.getLocalImage("portrait", MyApp.getInstance().getTsn()));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else if ((resultCode == Activity.RESULT_OK) && (requestCode == TAKE_PHOTO_WITH_DATA))
		{
			if (data != null)
			{
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null)
				{
					doCropPhoto(photo);
				}
			}
		}
		else if ((resultCode == Activity.RESULT_OK) && (requestCode == CROP_PICTRUE))
		{
			if (data != null)
			{
				try
				{
					Bitmap image = data.getParcelableExtra("data");
					if (image != null)
					{
						ImgUtils.saveImage2Sdcard(image, "portrait", MyApp.getInstance().getTsn());
						imgPortrait.setImageBitmap(ImgUtils.getLocalImage("portrait", MyApp.getInstance().getTsn()));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
