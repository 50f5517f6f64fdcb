/*
 * Holds one process-wide helper that shows at most one dialog at a time: either a message dialog
 * with a single confirm button or a wait dialog with a loading text. Each show call first
 * dismisses the current dialog, builds a new Dialog and tags its content view with a caller-given
 * id. It then shows it only for an Activity that is not finishing, and afterwards sets window
 * size, opacity and dim. dismissById lets a caller close the dialog only if it is still the one it
 * opened, and release drops the singleton.
 */
package com.brinetec.android.plugin.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.android.plugin.util.ExceptionUtils;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.view.datepick.util.DisplayUtils;
import com.brinetec.android.plugin.view.datepick.util.LayoutUtils;

/**
 * 全局管理的Dialog
 */
public class DialogHelper {
    /**
     * Created lazily by getInstance and set back to null by release.
     */
    private static DialogHelper instance = null;
    /**
     * Only the latest dialog is held. dismiss clears this reference, but contentView keeps its
     * last value.
     */
    private Dialog dialog;
    private View contentView;

    private DialogHelper(){
    }

    /**
     * 获取DialogHelper的实例对象,仅第一次使用时需创建对象实例,后续共用同一对象
     * @return	DialogHelper的实例对象
     */
    public static DialogHelper getInstance(){
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both saw null from creating two helpers.
        if(instance==null){
            synchronized (DialogHelper.class) {
                if(instance==null){
                    instance = new DialogHelper();
                }
            }
        }
        return instance;
    }

    /**
     * 修改Dialog窗口参数
     * @param alpha		透明比率,取值范围[0.0,1.0]
     * @param width		宽度
     * @param height	高度
     * @param dimAmount	透明和黑色间的比率,取值范围[0.0,1.0]
     */
    private void applyWindowParams(float alpha,int width,int height,float dimAmount){
        // Called after show() in showDialogWindow. The transparent window background lets the
        // content view's own drawable form the visible shape.
        if(dialog != null){
            Window window = dialog.getWindow();
            if(window != null){
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                WindowManager.LayoutParams attrs = window.getAttributes();
                if(attrs != null){
                    attrs.alpha = alpha;				//透明比例
                    attrs.width = width;
                    attrs.height = height;
                    attrs.dimAmount = dimAmount;		//背景黑色阴影的透明比率
                    window.setAttributes(attrs);
                }
            }
        }
    }

    /**
     * 生成带按钮的Dialog
     * @param ctx				Context
     * @param message			message
     * @param l	Click listener
     */
    private void showButtonDialog(Context ctx, String message, OnClickListener l){
        dialog = new Dialog(ctx);
        contentView = createButtonDialogView(ctx,message,l);
        if(contentView == null){
            return;
        }
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
    }

    /**
     * 生成带按钮的Dialog的View
     * @param ctx				Context
     * @param message			message
     * @param l	Click listener
     * @return
     */
    private View createButtonDialogView(Context ctx, String message, OnClickListener l){
        // Vertical stack: the message text, a 1-pixel gray divider, then a full-width confirm
        // button with margins.
        LinearLayout root = new LinearLayout(ctx);
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(ResourceUtils.getDrawableId(ctx, "brinetec_plugin_editbg"));
        //消息
        TextView tv = new TextView(ctx);
        tv.setTextColor(Color.DKGRAY);
        tv.setText(message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setLineSpacing(0, 1.5f);			//行间距
        int paddingH = LayoutUtils.toPixels(ctx, 10);
        int paddingV = LayoutUtils.toPixels(ctx, 15);
        tv.setPadding(paddingH,paddingV, paddingH, paddingV);
        tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        //--分隔线
        View v = new View(ctx);
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        v.setBackgroundColor(Color.GRAY);
        //按钮
        Button btn = new Button(ctx);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(
                LayoutUtils.toPixels(ctx, 25),
                LayoutUtils.toPixels(ctx, 10),
                LayoutUtils.toPixels(ctx, 25),
                LayoutUtils.toPixels(ctx, 10));

        btn.setLayoutParams(btnParams);
        btn.setBackgroundDrawable(createButtonBackground(ctx));
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btn.setText(ResourceUtils.getString(ctx, "brinetec_tip_ensure"));
        btn.setOnClickListener(l);

        //添加视图
        root.addView(tv);
        root.addView(v);
        root.addView(btn);

        return root;
    }

    /**
     * 生成按钮背景
     * @param ctx
     * @return
     */
    private Drawable createButtonBackground(Context ctx){
        //OFF--淡主色
        GradientDrawable offD = new GradientDrawable();
        offD.setColor(Color.argb(225, 31, 193, 216));
        offD.setCornerRadius(LayoutUtils.toPixels(ctx, 25));

        //ON深主色
        GradientDrawable onD = new GradientDrawable();
        onD.setColor(Color.argb(225, 0, 47, 83));
        onD.setCornerRadius(LayoutUtils.toPixels(ctx, 25));

        //设置
        StateListDrawable states = new StateListDrawable();
        // The two states are complementary, so exactly one entry matches in any state: the lighter
        // color when not pressed and the darker one while pressed.
        states.addState(new int[] { -android.R.attr.state_pressed }, offD);				//OFF
        states.addState(new int[] { android.R.attr.state_pressed }, onD);						//ON

        return states;
    }

    /**
     * 生成等待Dialog
     * @param ctx			Context
     * @param message		message
     */
    private void showWaitDialog(Context ctx, String message){
        dialog = new Dialog(ctx, ResourceUtils.getStyleId(ctx, "brinetec_fullHeightDialog"));
        contentView = createWaitView(ctx,message);
        if(contentView == null){
            return;
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
    }

    /**
     * 生成等待Dialog的View
     * @param ctx			Context
     * @param message		message
     * @return
     */
    private View createWaitView(Context ctx, String message){
        View view = ResourceUtils.inflateLayout(ctx, "brinetec_plugin_wait_dialog");
        ((TextView)view.findViewById(ResourceUtils.getId(ctx, "brinetec_loading_text"))).setText(message);
        return view;
    }

    /**
     * 显示带确认按钮的Dialog
     * @param ctx				Context
     * @param dialogId			Dialog内容View的ID
     * @param cancelable
     * @param message			message
     */
    public void showConfirmDialog(Context ctx, int dialogId,boolean cancelable, String message, OnClickListener l){
        // With an empty message or no listener nothing changes, and any dialog already showing
        // stays open.
        if(StringUtils.isEmpty(message) || l==null){
            return;
        }
        // Dismissing first keeps the helper to one dialog, since the new one overwrites the dialog
        // field.
        this.dismiss();
        showButtonDialog(ctx, message, l);
        // Tagging the content view with dialogId lets dismissById close only this dialog.
        contentView.setId(dialogId);
        dialog.setCancelable(cancelable);
        // The confirm dialog is 80% of the screen width, and its height wraps its content.
        int width = (int)(DisplayUtils.getDisplayMetrics(ctx).widthPixels*0.8f);
        showDialogWindow(ctx, width, LayoutParams.WRAP_CONTENT);

    }

    /**
     * 显示等待Dialog
     * @param ctx				Context
     * @param dialogId			Dialog内容View的ID
     * @param cancelable
     * @param message			message
     */
    public void showWait(Context ctx, int dialogId,boolean cancelable, String message){
        this.dismiss();
        showWaitDialog(ctx, message);
        contentView.setId(dialogId);
        // Unlike the confirm dialog, the flag here only controls whether a touch outside closes
        // it.
        dialog.setCanceledOnTouchOutside(cancelable);				//是否外部点击取消
        // The wait dialog is 70% of the screen width.
        int width = (int)(DisplayUtils.getDisplayMetrics(ctx).widthPixels*0.7d);
        showDialogWindow(ctx, width, LayoutParams.WRAP_CONTENT);
    }

    private void showDialogWindow(Context ctx, int width, int height){
        // If these checks fail, the new dialog is kept but never shown or sized, until the next
        // dismiss clears it.
        if(ExceptionUtils.isSupported() && ctx instanceof Activity && !((Activity)ctx).isFinishing()){
            dialog.show();
            applyWindowParams(1, width, height, 0.3f);
        }
    }
    /**
     * 取消Dialog
     */
    public void dismiss(){
        // cancel is used only on a showing dialog. The reference is cleared in every case, so a
        // dialog that was built but not shown is also dropped.
        if(dialog!=null && dialog.isShowing()){
            dialog.cancel();
        }
        if(dialog != null){
            dialog = null;
        }
    }

    public void dismissById(int viewId){
        // contentView still refers to the last dialog's view after dismiss, so a matching id on an
        // already-closed dialog just runs a dismiss with nothing to close.
        if(contentView != null && contentView.getId()==viewId){
            this.dismiss();
        }
    }

    /**
     * 释放资源
     */
    public static void release(){
        // A dialog still showing is closed. The next getInstance() call creates a fresh helper with no dialog.
        if(instance != null){
            instance.dismiss();
            instance = null;
        }
    }

}
