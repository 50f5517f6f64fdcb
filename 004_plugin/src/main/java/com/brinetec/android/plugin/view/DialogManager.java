/*
 * Keeps at most one dialog on screen through a lazily created singleton. Each show call first
 * dismisses the current dialog. It then builds a new Dialog from a named layout, tags the content
 * view with that layout name and gives it the caller's id, and shows it only while the app is
 * active and the context is an Activity that is not finishing. The id lets updateDialogText and
 * dismissById act only on the dialog the caller created. The tag makes fillDialogText act only on
 * the common-dialog layout.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brinetec.android.plugin.util.AppStateUtils;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.view.datepick.util.DisplayUtils;

/**
 * Dialog管理者-单例
 * 屏蔽具体实现，供外部接口调用
 *
 */
public class DialogManager {

	/**
	 * The current dialog, replaced by each show call and set to null by dismissDialog.
	 */
	private Dialog dialog;

	/**
	 * Root view of the current dialog. Its id is the caller's dialogId and its tag is the layout
	 * name, and later calls check both.
	 */
	private View dialogView;

	private static DialogManager instance;

	private DialogManager() {}

	public static DialogManager getInstance() {
		// The second check inside the lock stops a thread that waited on the lock from creating a
		// second instance.
		if (instance == null) {
			synchronized (DialogManager.class) {
				if (instance == null) {
					instance = new DialogManager();
				}
			}
		}
		return instance;
	}

	// 创建加载中Dialog
	private void buildWaitDialog(Context context, String msg) {
		dialog = new Dialog(context);
		dialogView = ResourceUtils.inflateLayout(context,"brinetec_plugin_wait_dialog");
		// This tag differs from the common-dialog tag, so fillDialogText leaves a wait dialog
		// unchanged.
		dialogView.setTag("brinetec_plugin_wait_dialog");
		TextView text = (TextView) dialogView.findViewById(ResourceUtils.getId(
				context, "brinetec_loading_text"));
		text.setText(msg);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
	}

	/**
	 * 创建普通对话框
	 *
	 * @param context
	 *            上下文
	 * @param se
	 *            文本列表
	 *   0 - 主标题
	 *   1 - 内容
	 *   2 - positive文本
	 *   3 -negative文本
	 * @param listeners
	 *            两个监听器
	 */
	private void buildCommonDialog(final Context context, String[] se,
			final View.OnClickListener... listeners) {
		dialog = new Dialog(context);
		// 采用整合后的布局
		dialogView = ResourceUtils.inflateLayout(context, "brinetec_com_dialog");
		dialogView.setTag("brinetec_com_dialog");
		// 初始数据处理
		fillDialogText(dialogView, se);
		// 设置按钮监听器
		if (!StringUtils.isEmptyArray(listeners)) {
			// A listener is attached only to a button that has text: listeners[0] goes to positive
			// and listeners[1] to negative. With se = {"T", "msg", "OK"} and two listeners, only
			// the OK button gets listeners[0], and listeners[1] is unused.
			if (se.length >= 3 && !StringUtils.isEmpty(se[2])) {
				TextView positive = (TextView) dialogView.findViewById(ResourceUtils.getId(context, "brinetec_dia_ok"));
				if (positive != null && listeners.length >= 1) {
					positive.setOnClickListener(listeners[0]);
				}
			}

			if (se.length >= 4 && !StringUtils.isEmpty(se[3])) {
				TextView negative = (TextView) dialogView.findViewById(ResourceUtils.getId(context, "brinetec_dia_cancel"));
				if (negative != null && listeners.length >= 2) {
					negative.setOnClickListener(listeners[1]);
				}
			}
		}

		// Android requires requestWindowFeature before setContentView, so these two calls must
		// stay in this order.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
	}

	/**
	 * 操作Dialog本身，主要处理文本数据
	 *
	 * @param dialogView
	 */
	private void fillDialogText(View dialogView, String... se) {
		// An empty array leaves the view as it is.
		if (dialogView.getTag().equals("brinetec_com_dialog") && !StringUtils.isEmptyArray(se)) {
			Context context = dialogView.getContext();
			// 设置主标题
			TextView title = (TextView) dialogView.findViewById(ResourceUtils.getId(context,"brinetec_dia_title"));
			View titleDivide = dialogView.findViewById(ResourceUtils.getId(context,"brinetec_dialog_topline"));
			// Each slot follows one rule: non-empty text is set and its view shown, and missing or
			// empty text hides the view. The divider line follows the title.
			if (se.length >= 1 && !StringUtils.isEmpty(se[0])) {
				//设置文本 标题栏可见
				if (title != null) {
					title.setText(se[0]);
					if (title.getVisibility() == View.GONE) {
						title.setVisibility(View.VISIBLE);
						titleDivide.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// 主标题不可见 分隔线不可见
				if (title.getVisibility() == View.VISIBLE) {
					title.setVisibility(View.GONE);
					titleDivide.setVisibility(View.GONE);
				}
			}

			// 设置内容
			TextView contentView = (TextView) dialogView.findViewById(ResourceUtils.getId(context,"brinetec_dia_text"));
			if (se.length >= 2 && !StringUtils.isEmpty(se[1])) {
				if (contentView != null) {
					contentView.setText(se[1]);
					if (contentView.getVisibility() == View.GONE) {
						contentView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (contentView.getVisibility() == View.VISIBLE) {
					contentView.setVisibility(View.GONE);
				}
			}
			// 初始化OK CANCEL Button
			TextView ok = (TextView) dialogView.findViewById(ResourceUtils.getId(context,"brinetec_dia_ok"));
			if (se.length >= 3 && !StringUtils.isEmpty(se[2])) {
				if (ok != null) {
					ok.setText(se[2]);
					if (ok.getVisibility() == View.GONE) {
						ok.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (ok.getVisibility() == View.VISIBLE) {
					ok.setVisibility(View.GONE);
				}
			}
			TextView cancel = (TextView) dialogView.findViewById(ResourceUtils.getId(context, "brinetec_dia_cancel"));
			if (se.length >= 4 && !StringUtils.isEmpty(se[3])) {
				if (cancel != null) {
					cancel.setText(se[3]);
					if (cancel.getVisibility() == View.GONE) {
						cancel.setVisibility(View.VISIBLE);
					}
				}
			} else {
				if (cancel.getVisibility() == View.VISIBLE) {
					cancel.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 显示等待框
	 *
	 * @param context
	 *            上下文
	 * @param dialogId
	 *            对话框的id
	 * @param cancelable
	 *            是否点击边框消失
	 * @param msg
	 *            文字描述
	 */
	public void showWaitDialog(Context context, int dialogId, boolean cancelable, String msg) {
		// Dismissing first keeps one dialog at a time, whatever id the previous dialog had.
		this.dismissDialog();
		buildWaitDialog(context, msg);
		// The id is set after building so that later update and dismiss calls can match it.
		dialogView.setId(dialogId);
		dialog.setCanceledOnTouchOutside(cancelable);
		// The width is 70% of the screen width, so 1080 px gives 756.
		showDialogWindow(context, (int)(0.7 * DisplayUtils.getDisplayMetrics(context).widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 显示普通对话框
	 *
	 * @param context
	 *            上下文
	 * @param dialogId
	 *            对话框的id
	 * @param cancelable
	 *            是否点击边框消失
	 * @param se
	 *            显示文本内容
	 * @param listeners
	 *            监听两个事件
	 */
	public void showCommonDialog(Context context, int dialogId,boolean cancelable, String[] se,
			View.OnClickListener... listeners) {
		this.dismissDialog();
		buildCommonDialog(context, se, listeners);
		dialogView.setId(dialogId);
		dialog.setCanceledOnTouchOutside(cancelable);
		// The width is 80% of the screen width, so 1080 px gives 864.
		showDialogWindow(context, (int)(DisplayUtils.getDisplayMetrics(context).widthPixels * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 更新普通Dialog的文本字段
	 * @param dialogId
	 * @param se
	 */
	public void updateDialogText(int dialogId, String... se){
		// A call with a different id, or with no dialog, is ignored.
		if (dialog != null && dialogView != null && dialogView.getId() == dialogId  && !StringUtils.isEmptyArray(se)) {
			fillDialogText(dialogView, se);
		}
	}


	public View getDialogView() {
		return dialogView;
	}

	private void showDialogWindow(Context context, int width, int height) {
			// If these checks fail, the dialog is built and stored but never shown, and
			// dismissDialog still clears it.
			if (AppStateUtils.isActive()
					&& context != null
					&& (context instanceof Activity)
					&& !((Activity) context).isFinishing()) {

				dialog.show();
				// Runs after show(): full opacity, the given size, and a dim of 0.3 behind the
				// dialog.
				applyWindowParams(1.0f, width, height, 0.3f);
			}
	}

	private void applyWindowParams(float transparency, int width, int height,
			float dimAmount) {
		if (dialog != null) {
			Window localWindow = dialog.getWindow();
			if (localWindow != null) {
				// A transparent window background leaves only the layout's own background visible.
				localWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				WindowManager.LayoutParams attributes = localWindow.getAttributes();
				if (attributes != null) {
					attributes.alpha = transparency;
					attributes.width = width;
					attributes.height = height;
					attributes.dimAmount = dimAmount;
					localWindow.setAttributes(attributes);
				}
			}
		}
	}

	public void dismissDialog() {
		if (dialog!= null && dialog.isShowing()) {
			dialog.cancel();
		}
		
		// Both fields are cleared even when the dialog was not showing, so a stale id can no
		// longer match.
		if (dialog != null) {
			dialog = null;
		}
		
		if (dialogView != null) {
			dialogView = null;
		}
	}

	/**
	 * 移除指定事件的Dialog 若要从全局移除，请调用dismissDialog
	 * @param dialogId
	 */
	public void dismissById(int dialogId){
		// Leaves the dialog in place when another id is current.
		if (dialogView != null && dialogView.getId() == dialogId) {
			dismissDialog();
		}
	}

	/**
	 * Only drops the singleton. A dialog still showing is not dismissed, and the next getInstance
	 * starts with no dialog.
	 */
	public static void release() {
		if (instance != null) {
			instance = null;
		}
	}
}
