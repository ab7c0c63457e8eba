package com.obdera.chinaacc.exam.chuji.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 网络提示
 */
public class LoginHelper {

	/**
	 * Tells the user that the network is down.
	 */
	public static void showNoNetwork(Context context) {
		new AlertDialog.Builder(context).setTitle("网络提示")
				.setMessage("当前网络不可用，请检查网络设置后重试")
				.setPositiveButton("确定", null).show();
	}
}
