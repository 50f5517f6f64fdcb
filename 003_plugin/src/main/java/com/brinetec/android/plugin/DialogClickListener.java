/*
 * Handles the pay dialog's buttons. Cancel closes the input dialogs and the pay dialog; in mode 1
 * it also aborts with 2013, which notifyError reports as a user exit. OK closes the pay dialog and
 * turns the inputs back on so the user can try again. Any other view is ignored.
 */
package com.brinetec.android.plugin;

import android.view.View;

import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.view.ConfirmDialog;

final class DialogClickListener implements ConfirmDialog.DialogClickListener {
	
	final BrinetecPluginPayIn payIn;

	/**
	 * 1：取消时提交确认交易
	 */
	private final int mode;
	
	DialogClickListener(BrinetecPluginPayIn in,int mode) {
		this.payIn=in;
		this.mode=mode;
	}
	
	@Override
	public final void onDialogClick(View view) {
		
		if (view.getId() == ResourceUtils.getResourceId(this.payIn.activity, "brinetec_dia_cancel", "id")) {
			this.payIn.dismissDialogs();
			this.payIn.payDialog.dismiss();
			//提交确认交易
			if(this.mode==1){
				this.payIn.abortPayment("2013", "用户主动退出插件！", null);
			}
			return;
		}

		if (view.getId() == ResourceUtils.getResourceId(this.payIn.activity, "brinetec_dia_ok", "id")) {
			this.payIn.payDialog.dismiss();
			this.payIn.setDialogsEnabled(true);
			return;
		}
	}

}
