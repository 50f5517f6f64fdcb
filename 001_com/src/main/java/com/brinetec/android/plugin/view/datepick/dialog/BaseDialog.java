/*
 * Wraps an Android Dialog whose window sits at the bottom of the screen with a transparent
 * background and holds a single FrameLayout, into which a subclass's view is placed. The
 * constructor reads the screen size once, builds the dialog and sizes the frame to the full screen
 * width with wrapped height. The first show() gets the view from the subclass through
 * onBeforeShow, createContentView and onContentCreated. Later calls only show the dialog again,
 * until setContentCreated(false) forces a rebuild. Every size helper goes through setSize, which
 * rewrites the frame's layout params, and key presses reach subclasses through onKeyEvent.
 */
package com.brinetec.android.plugin.view.datepick.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.brinetec.android.plugin.view.datepick.util.DisplayUtils;

@SuppressWarnings("unused")
public abstract class BaseDialog<V extends View> implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener {
    /**
     * These mirror the framework values -1 and -2, so setSize can tell them apart from its own 0
     * shorthand.
     */
    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * 依附的 Activity
     */
    protected Activity activity;

    /**
     * 屏幕宽度/像素
     */
    protected int screenWidth;
    
    /**
     * 屏幕高度/像素
     */
    protected int screenHeight;

    /**
     * 内部 Dialog
     */
    private Dialog dialog;

    /**
     * 整个内容布局
     */
    private FrameLayout contentLayout;

    /**
     * 内部内容第一次加载结束
     */
    private boolean contentCreated = false;

    /**
     * 构造方法
     * @param activity 依附的 Activity
     */
    public BaseDialog(Activity activity) {
        // 初始化
        this.activity = activity;
        // Width and height are read once here and nothing in this class refreshes them, so the
        // size helpers keep using these numbers even if the display later changes.
        DisplayMetrics metric = DisplayUtils.getDisplayMetrics(activity);
        // 保存屏幕宽高
        this.screenWidth = metric.widthPixels;
        this.screenHeight = metric.heightPixels;

        // This must follow the two assignments above, because initDialog ends by sizing the frame
        // to screenWidth.
        initDialog();
    }

    /**
     * 初始化 Dialog
     */
    private void initDialog() {
        // 全局内容区域布局
        contentLayout = new FrameLayout(activity);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        contentLayout.setFocusable(true);
        contentLayout.setFocusableInTouchMode(true);

        // 构建 Dialog
        dialog = new Dialog(activity);
        // A tap outside the window or the back key cancels the dialog, and a cancel also ends in
        // the dismiss listener registered below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        // Registering this object is what routes events to onKey and onDismiss. setKeyListener and
        // setDismissListener replace these registrations, after which this class's onKeyEvent and
        // onDismiss are no longer reached.
        dialog.setOnKeyListener(this);
        dialog.setOnDismissListener(this);

        // 获取相关 window
        Window window = dialog.getWindow();
        // getWindow can return null, and in that case gravity, background, title removal and
        // content are all skipped, so the frame is not attached to any window.
        if (null != window) {
            // 设置窗口属性
            window.setGravity(Gravity.BOTTOM);
            // A transparent window background lets only the content's own background show. The
            // title feature is removed before setContentView because Android requires
            // requestFeature to come before content is added.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // 去除 window 标题栏
            window.requestFeature(Window.FEATURE_NO_TITLE);

            // 添加 window 内容
            window.setContentView(contentLayout);
        }

        // 设置 dialog 默认宽高
        setSize(screenWidth, WRAP_CONTENT);
    }

    /**
     * 获取屏幕宽度
     * @return 像素
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * 获取屏幕高度
     * @return 像素
     */
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 创建内容区域（子类实现）
     * @return 实例
     */
    protected abstract V createContentView();

    /**
     * 设置为屏幕高度的 85% 显示
     *
     * @param tall 是否
     */
    public void setTallHeight(boolean tall) {
        if (tall) {
            // For example, a screenHeight of 1920 gives 1632 pixels. True also resets the width to
            // screenWidth, while false changes nothing, so it does not undo an earlier call.
            int height = (int) (screenHeight * 0.85f);
            setSize(screenWidth, height);
        }
    }

    /**
     * 设置一半高度显示
     * @param half 是否
     */
    public void setHalfHeight(boolean half) {
        if (half) {
            // Integer division rounds down, so a height of 1921 gives 960. As with setTallHeight,
            // false leaves the size as it is.
            int height = screenHeight / 2;
            setSize(screenWidth, height);
        }
    }

    /**
     * 设置内容显示的重心
     * @param gravity 重心
     */
    public void setGravity(int gravity) {
        // 获取 window
        Window window = dialog.getWindow();

        // 设置重心
        if (null != window) {
            window.setGravity(gravity);
        }
        // Only Gravity.CENTER narrows the width, to 756 of 1080 pixels for example. Because
        // setWidth calls setSize(width, 0), this also resets the height to WRAP_CONTENT and drops
        // an earlier tall or half height. Other gravities keep the current size.
        if (gravity == Gravity.CENTER) {
            setWidth((int) (screenWidth * 0.7f));
        }
    }

    /**
     * 显示之前调用
     */
    protected void onBeforeShow() {

    }

    /**
     * 内容区域创建完毕时调用
     * @param contentView 内容区域
     */
    protected void onContentCreated(V contentView) {

    }

    /**
     * 设置 dialog 的内容视图
     * @param contentView 内容视图
     */
    public void setContentView(View contentView) {
        // Clearing first keeps only the new view in the frame, where getContentChild reads it at
        // index 0.
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);
    }

    /**
     * 设置 dialog 显示隐藏动画
     * @param animationStyle 动画效果
     */
    public void setWindowAnimation(int animationStyle) {
        Window window = dialog.getWindow();
        if (null != window) {
            window.setWindowAnimations(animationStyle);
        }
    }

    /**
     * 设置取消监听器
     * @param listener 监听器
     */
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    /**
     * 设置键盘监听器
     * @param listener 监听器
     */
    public void setKeyListener(DialogInterface.OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
    }

    /**
     * 设置宽高，单位像素，宽为0或-1时使用屏幕宽度，高为0时表示 wrap
     * @param width 宽
     * @param height 高
     */
    public void setSize(int width, int height) {
        // 校验参数
        if (width == MATCH_PARENT) {
            width = screenWidth;
        }
        // 0 is shorthand, so setWidth(500) becomes setSize(500, 0), which keeps 500 and sets the
        // height to WRAP_CONTENT. setHeight(800) becomes setSize(0, 800), which puts the width
        // back to screenWidth. Each single-axis setter therefore also resets the other axis. A
        // height of -1 stays MATCH_PARENT, while a width of -1 has already become the pixel width
        // above.
        if (width == 0 && height == 0) {
            width = screenWidth;
            height = WRAP_CONTENT;
        } else if (width == 0) {
            width = screenWidth;
        } else if (height == 0) {
            height = WRAP_CONTENT;
        }
        // 变更尺寸
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // initDialog always sets params, so normally the existing object is edited in place.
        // setLayoutParams is still called so the frame lays out again with the new values.
        if (null == params) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        contentLayout.setLayoutParams(params);
    }

    /**
     * 设置宽度，单位像素，0或-1表示屏幕宽度
     * @param width 宽
     */
    public void setWidth(int width) {
        setSize(width, 0);
    }

    /**
     * 设置高度，单位像素，0表示 wrap，-1表示 parent
     * @param height 高
     */
    public void setHeight(int height) {
        setSize(0, height);
    }

    /**
     * 设置内容区域是否创建完毕
     * @param contentCreated 是否
     */
    public void setContentCreated(boolean contentCreated) {
        this.contentCreated = contentCreated;
    }

    /**
     * 是否正在显示
     * @return 是否
     */
    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * 显示对话框，内容区域尚未创建时先创建内容区域
     */
    public void show() {
        // The content is built on the first call and on any call after setContentCreated(false).
        // onBeforeShow runs before createContentView, so state set there is visible to it.
        // onContentCreated gets the same child after it has been placed in the frame.
        if (contentCreated) {
            // 内容已经创建，直接显示
            dialog.show();
        } else {
            onBeforeShow();
            V child = createContentView();
            setContentView(child);
            onContentCreated(child);
            contentCreated = true;
            dialog.show();
        }
    }

    /**
     * 关闭对话框
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * 重载，用以处理按键事件
     * @param keyCode 按键码
     * @param event 键盘事件
     * @return 是否拦截事件
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN reaches onKeyEvent, and a true return from it consumes that event.
        // ACTION_UP and every other action return false, leaving them to the dialog's own
        // handling.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                return onKeyEvent(keyCode, event);
            case KeyEvent.ACTION_UP:
            default:
                break;
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        // This runs after the inner dialog closes, whether by dismiss(), cancel or an outside tap.
        // It forwards to this class's dismiss, which is public and can be overridden.
        dismiss();
    }

    /**
     * 获取 dialog 的上下文
     * @return 上下文
     */
    public Context getContext() {
        return dialog.getContext();
    }
    
    /**
     * 获取 dialog 的 window
     * @return window
     */
    public Window getWindow() {
        return dialog.getWindow();
    }

    /**
     * 获取当前内容视图
     * @return 当前视图
     */
    public View getContentChild() {
        // This returns null before the first show, when the frame has no child yet.
        return contentLayout.getChildAt(0);
    }

    /**
     * 获取主体视图，在这个视图上添加自定义视图
     * @return 布局
     */
    public ViewGroup getContentLayout() {
        return contentLayout;
    }
}
