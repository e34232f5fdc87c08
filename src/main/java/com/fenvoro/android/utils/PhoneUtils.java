package com.fenvoro.android.utils;

public class PhoneUtils {
	/**
	 * 手机号校验，目前接受任何号码
	 * 
	 * @param mobiles
	 * @return 始终为 true
	 */
	public static boolean isMobileNO(String mobiles){
		return true;
	}

}
