/*
 * Runs DialogSetUName's whole flow with its own layout, edit field and empty-text message, reading
 * the "lable" extra and storing under "user_lable".
 */
package com.selvarel.chaoke.dialog;

import com.selvarel.trainingbox.ui.R;

/**
 * 修改个性签名对话框: saves the signature (bio) at the server and returns it to MenuActivity with
 * result code 90 and the extra "bio".
 */
public class DialogSetULable extends DialogSetUName {
	public static final int RESULT_LABLE = 90;

	public DialogSetULable() {
		super(R.layout.activity_setuserlable, R.id.userlable, R.string.userinfo_fill_info, RESULT_LABLE, "lable",
				"bio", "user_lable");
	}
}
