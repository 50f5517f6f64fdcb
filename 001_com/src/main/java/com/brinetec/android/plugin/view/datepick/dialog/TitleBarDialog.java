/*
 * Builds a bordered vertical panel for BaseDialog: an optional title bar, a divider, the body from
 * the abstract createBody stretched over the remaining height, a second divider and a bottom bar
 * with left and right text buttons. The styling is held in protected fields that are read only
 * when createContentView runs, which BaseDialog does on the first show. Setters for button text,
 * color and left visibility, and for the title text and color, write straight to the built views
 * once they exist and otherwise store the value for the build. Each button dismisses the dialog
 * and then calls onLeftClick or onRightClick.
 */
package com.brinetec.android.plugin.view.datepick.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinetec.android.plugin.view.datepick.util.LayoutUtils;

/**
 * The base class is typed with View rather than V because createContentView returns the
 * LinearLayout wrapper. V only types the body from createBody, so onContentCreated receives the
 * wrapper, not the body.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public abstract class TitleBarDialog<V extends View> extends BaseDialog<View> {
    /**
     * 分割线开关
     */
    protected boolean showDividers = true;

    /**
     * 分割线颜色
     */
    protected int dividerColor = 0xffdddddd;

    /**
     * 分割线高度
     */
    protected int dividerHeight = 1;

    /**
     * 上边栏背景色
     */
    protected int titleBgColor = 0xffffffff;

    /**
     * 上边栏高度
     */
    protected int titleHeight = 40;

    /**
     * 上边栏内容间距
     */
    protected int titlePadding = 15;

    /**
     * 下边栏分割线颜色
     */
    protected int bottomDividerColor = 0xffdddddd;

    /**
     * 下边栏分割线高度
     */
    protected int bottomDividerHeight = 1;

    /**
     * 下边栏背景色
     */
    protected int bottomBgColor = 0xffffffff;

    /**
     * 下边栏高度
     */
    protected int bottomHeight = 40;

    /**
     * 下边栏内容间距
     */
    protected int bottomPadding = 15;

    /**
     * 左按钮是否可见
     */
    protected boolean leftVisible = true;

    /**
     * 左按钮文本
     */
    protected CharSequence leftText = "";

    /**
     * 右按钮文本
     */
    protected CharSequence rightText = "";

    /**
     * 上边栏标题内容
     */
    protected CharSequence titleText = "";

    /**
     * 左按钮文字颜色
     */
    protected int leftTextColor = 0xff000000;

    /**
     * 右按钮文字颜色
     */
    protected int rightTextColor = 0xff000000;

    /**
     * 上边栏标题文字颜色
     */
    protected int titleTextColor = 0xff000000;

    /**
     * 左右按钮的状态颜色
     */
    protected int disabledTextColor = 0xff0288ce;

    /**
     * 左按钮字体大小
     */
    protected int leftTextSize = 0;

    /**
     * 右按钮字体大小
     */
    protected int rightTextSize = 0;

    /**
     * 上面标题字体大小
     */
    protected int titleTextSize = 0;

    /**
     * 内容布局背景色
     */
    protected int contentBgColor = 0xffffffff;

    /**
     * 下边条的左视图
     */
    private TextView leftView;

    /**
     * 下边条的右视图
     */
    private TextView rightView;

    /**
     * 上边栏标题区域
     */
    private View customTitleView;

    /**
     * 构造方法
     * @param activity 依附的 Activity
     */
    public TitleBarDialog(Activity activity) {
        super(activity);
        // This runs after super, so activity is already set. These are the platform's own cancel
        // and OK strings, used unless the setters replace them before the bar is built.
        leftText = activity.getString(android.R.string.cancel);
        rightText = activity.getString(android.R.string.ok);
    }

    /**
     * 设置分割线颜色
     * @param dividerColor 分割线颜色
     */
    public void setDividerColor(int dividerColor) {
        // Like the other setters that only assign a field, this value is read when
        // createContentView builds the layout. A change after the first show has no effect until
        // setContentCreated(false) and another show.
        this.dividerColor = dividerColor;
    }

    /**
     * 设置分割线高度
     * @param dividerHeight 分割线高度
     */
    public void setDividerHeight(int dividerHeight) {
        // The value goes through LayoutUtils.toPixels when the divider is created.
        this.dividerHeight = dividerHeight;
    }

    /**
     * 设置上边框背景色
     * @param titleBgColor 背景色
     */
    public void setTitleBgColor(int titleBgColor) {
        this.titleBgColor = titleBgColor;
    }

    /**
     * 设置上边栏高度
     * @param titleHeight 上边栏高度
     */
    public void setTitleHeight(int titleHeight) {
        this.titleHeight = titleHeight;
    }

    /**
     * 设置上边栏内容间距
     * @param titlePadding 间距
     */
    public void setTitlePadding(int titlePadding) {
        this.titlePadding = titlePadding;
    }

    /**
     * 设置是否显示分割线
     * @param showDividers 是否
     */
    public void setShowDividers(boolean showDividers) {
        // This one flag controls both dividers: the one under the title and the one above the
        // bottom bar.
        this.showDividers = showDividers;
    }

    /**
     * 设置下边栏分割线颜色
     * @param bottomDividerColor 颜色
     */
    public void setBottomDividerColor(int bottomDividerColor) {
        this.bottomDividerColor = bottomDividerColor;
    }

    /**
     * 设置下边栏分割线高度
     * @param bottomDividerHeight 高度
     */
    public void setBottomDividerHeight(int bottomDividerHeight) {
        this.bottomDividerHeight = bottomDividerHeight;
    }

    /**
     * 设置下边栏背景色
     * @param bottomBgColor 颜色
     */
    public void setBottomBgColor(int bottomBgColor) {
        this.bottomBgColor = bottomBgColor;
    }

    /**
     * 设置下边栏高度
     * @param bottomHeight 高度
     */
    public void setBottomHeight(int bottomHeight) {
        this.bottomHeight = bottomHeight;
    }

    /**
     * 设置下边栏文字间距
     * @param bottomPadding 间距
     */
    public void setBottomPadding(int bottomPadding) {
        this.bottomPadding = bottomPadding;
    }

    /**
     * 设置左按钮是否可见
     * @param leftVisible 是否可见
     */
    public void setLeftVisible(boolean leftVisible) {
        // Before the bottom bar exists, the value is kept for createBottomBar. After that, only
        // the view changes and the field keeps its old value, as in the other text and color
        // setters here.
        if (null != leftView) {
            leftView.setVisibility(leftVisible ? View.VISIBLE : View.GONE);
        } else {
            this.leftVisible = leftVisible;
        }
    }

    /**
     * 设置左按钮文本
     * @param leftText 内容
     */
    public void setLeftText(CharSequence leftText) {
        if (null != leftView) {
            leftView.setText(leftText);
        } else {
            this.leftText = leftText;
        }
    }

    /**
     * 设置左按钮文本的资源id
     *
     * @param leftTextRes 字符串资源
     */
    public void setLeftTextRes(int leftTextRes) {
        // The string is resolved at once through the activity, and getString throws if the id is
        // unknown.
        setLeftText(activity.getString(leftTextRes));
    }

    /**
     * 设置右按钮文本
     * @param rightText 内容
     */
    public void setRightText(CharSequence rightText) {
        if (null != rightView) {
            rightView.setText(rightText);
        } else {
            this.rightText = rightText;
        }
    }

    /**
     * 设置右按钮文本的资源id
     *
     * @param rightTextRes 字符串资源
     */
    public void setRightTextRes(int rightTextRes) {
        setRightText(activity.getString(rightTextRes));
    }

    /**
     * 设置上边标题内容
     * @param titleText 内容
     */
    public void setTitleText(CharSequence titleText) {
        // If the custom title view is not a TextView, the text only lands in titleText. That field
        // is used only when createTitleBar builds the default title, so the text is not shown.
        if (null != customTitleView && customTitleView instanceof TextView) {
            // 标题在自定义视图中
            ((TextView) customTitleView).setText(titleText);
        } else {
            this.titleText = titleText;
        }
    }

    /**
     * 设置上边标题内容的资源id
     *
     * @param titleTextRes 字符串资源
     */
    public void setTitleTextRes(int titleTextRes) {
        setTitleText(activity.getString(titleTextRes));
    }

    /**
     * 设置左文字颜色
     * @param leftTextColor 颜色
     */
    public void setLeftTextColor(int leftTextColor) {
        if (null != leftView) {
            // 已经生成了
            leftView.setTextColor(leftTextColor);
        } else {
            // 没有完全生成
            this.leftTextColor = leftTextColor;
        }
    }

    /**
     * 设置右文字颜色
     * @param rightTextColor 颜色
     */
    public void setRightTextColor(int rightTextColor) {
        if (null != rightView) {
            // 已经生成了
            rightView.setTextColor(rightTextColor);
        } else {
            // 没有完全生成
            this.rightTextColor = rightTextColor;
        }
    }

    /**
     * 设置标题文字颜色
     * @param titleTextColor 颜色
     */
    public void setTitleTextColor(int titleTextColor) {
        if (null != customTitleView && customTitleView instanceof TextView) {
            // 标题在自定义视图中
            ((TextView) customTitleView).setTextColor(titleTextColor);
        } else {
            this.titleTextColor = titleTextColor;
        }
    }

    /**
     * 设置左右按钮的状态颜色
     * @param disabledTextColor 颜色
     */
    public void setDisabledTextColor(int disabledTextColor) {
        // At build time this is combined with each button's color through
        // LayoutUtils.createTextColor, and a later change does not touch buttons already built.
        this.disabledTextColor = disabledTextColor;
    }

    /**
     * 设置左文本大小
     * @param leftTextSize 大小
     */
    public void setLeftTextSize(int leftTextSize) {
        // The value is handed to TextView.setTextSize, which treats the number as scaled pixels.
        // 0, the default, keeps the TextView's own size.
        this.leftTextSize = leftTextSize;
    }

    /**
     * 设置右文本大小
     * @param rightTextSize 大小
     */
    public void setRightTextSize(int rightTextSize) {
        this.rightTextSize = rightTextSize;
    }

    /**
     * 设置标题文本大小
     * @param titleTextSize 大小
     */
    public void setTitleTextSize(int titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    /**
     * 内容区域背景色
     * @param bgColor 背景色
     */
    public void setContentBgColor(int bgColor) {
        // This color serves both as the root's plain background and as the fill of the drawable
        // from createBackground.
        contentBgColor = bgColor;
    }

    /**
     * 设置上边视图为自定义视图
     * @param customTitleView 视图
     */
    public void setCustomTitleView(View customTitleView) {
        // A view set before the first show becomes the title bar as it is, and createTitleBar then
        // builds nothing. It is added to the vertical root with its own layout params, or with
        // LinearLayout's defaults if it has none.
        this.customTitleView = customTitleView;
    }

    /**
     * 获取上边栏标题视图
     * @return 标题视图
     */
    public View getCustomTitleView() {
        // Before the first show this throws unless setCustomTitleView was called. After the build
        // it also returns the default TextView, which createTitleBar stores in customTitleView.
        if (null != customTitleView) {
            return customTitleView;
        }
        throw new NullPointerException("please call show at first");
    }

    /**
     * 获取下边栏左按钮
     * @return 需要获取到的按钮
     */
    public TextView getLeftView() {
        // leftView is assigned only inside createBottomBar. This therefore throws until the first
        // show has built the bar, and always if an override of createBottomBar never calls this
        // class's version.
        if (null != leftView) {
            return leftView;
        }
        throw new NullPointerException("please call show at first");
    }

    /**
     * 获取下边栏右按钮
     * @return 需要获取到的按钮
     */
    public TextView getRightView() {
        if (null != rightView) {
            return rightView;
        }
        throw new NullPointerException("please call show at first");
    }

    @Override
    protected final View createContentView() {
        // 创建垂直的 LinearLayout
        LinearLayout rootLayout = new LinearLayout(activity);
        // The root fills the BaseDialog frame, so the frame's size, set through setSize, decides
        // the panel's dimensions.
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        rootLayout.setBackgroundColor(contentBgColor);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setPadding(0, 0, 0, 0);
        rootLayout.setClipToPadding(false);
        // This drawable replaces the plain color set a few lines above, so the rounded, bordered
        // background from createBackground is what shows.
        rootLayout.setBackgroundDrawable(createBackground());

        // 创建标题栏
        View titleBar = createTitleBar();
        // A null from an overridden createTitleBar leaves the title bar out, while the divider
        // below still depends only on showDividers.
        if (null != titleBar) {
            rootLayout.addView(titleBar);
        }

        // 生成一条分割线
        if (showDividers) {
            View divider = new View(activity);
            // Divider and bar heights and paddings all go through LayoutUtils.toPixels before use.
            int height = LayoutUtils.toPixels(activity, dividerHeight);
            divider.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, height));
            divider.setBackgroundColor(dividerColor);
            rootLayout.addView(divider);
        }

        // 创建内容区域
        V body = createBody();
        // Height 0 with weight 1 gives the body all the vertical space the title, dividers and
        // bottom bar leave over.
        rootLayout.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        // 创建下边栏
        View bottomBar = createBottomBar();
        // 生成一条分割线
        if (showDividers) {
            // The bottom bar is built above but added after this divider, so the divider sits
            // between the body and the bar. It is added even when createBottomBar returns null.
            View divider = new View(activity);
            int height = LayoutUtils.toPixels(activity, bottomDividerHeight);
            divider.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, height));
            divider.setBackgroundColor(bottomDividerColor);
            rootLayout.addView(divider);
        }
        if (null != bottomBar) {
            rootLayout.addView(bottomBar);
        }
        return rootLayout;
    }

    /**
     * 创建上边栏视图，如果需要自己的私人订制请重载此方法
     * @return 建造出来的
     */
    protected View createTitleBar() {
        // 上边栏标题文字
        if (null == customTitleView) {
            // The default TextView is built only when no custom title view was set. It is then
            // stored in customTitleView so that getCustomTitleView, setTitleText and
            // setTitleTextColor reach it.
            TextView titleView = new TextView(activity);
            int height = LayoutUtils.toPixels(activity, titleHeight);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, height);
            layoutParams.gravity = Gravity.LEFT;
            // setMargins takes raw pixels, so these 5-pixel margins are not converted the way the
            // height and padding are.
            layoutParams.setMargins(5, 5, 5, 0);
            int dp = LayoutUtils.toPixels(activity, titlePadding);
            titleView.setPadding(dp, 0, dp, 0);
            titleView.setLayoutParams(layoutParams);
            titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // 设置上边栏背景色
            titleView.setBackgroundColor(titleBgColor);
            // An empty title leaves the TextView blank, and a titleTextSize of 0 keeps its default
            // size.
            if (!TextUtils.isEmpty(titleText)) {
                titleView.setText(titleText);
            }
            titleView.setTextColor(titleTextColor);
            if (titleTextSize != 0) {
                titleView.setTextSize(titleTextSize);
            }
            customTitleView = titleView;
        }
        return customTitleView;
    }

    /**
     * 创建背景
     * @return 背景
     */
    protected Drawable createBackground() {
        // The corner radius and border are fixed values in pixels. Only the fill follows
        // contentBgColor.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(contentBgColor);
        drawable.setCornerRadius(10f);
        drawable.setStroke(2, 0xffdddddd);
        return drawable;
    }

    /**
     * 创建内容
     * @return 需要创建的视图
     */
    protected abstract V createBody();

    /**
     * 创建下栏视图，重写此方法自己定制
     * @return 创建的下栏
     */
    protected View createBottomBar() {
        RelativeLayout bottomBar = new RelativeLayout(activity);
        int height = LayoutUtils.toPixels(activity, bottomHeight);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, height);
        // The margins mirror the title bar's 5 pixels, but along the bottom edge instead of the
        // top.
        layoutParams.setMargins(5, 0, 5, 5);
        bottomBar.setLayoutParams(layoutParams);
        bottomBar.setBackgroundColor(bottomBgColor);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);

        // 创建左按钮
        leftView = new TextView(activity);
        // leftVisible is applied only here, and the right button gets no visibility setting.
        leftView.setVisibility(leftVisible ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        leftView.setLayoutParams(lp);
        leftView.setBackgroundColor(Color.TRANSPARENT);
        leftView.setGravity(Gravity.CENTER);
        // One converted padding value is shared by both buttons.
        int dp = LayoutUtils.toPixels(activity, bottomPadding);
        leftView.setPadding(dp, 0, dp, 0);
        if (!TextUtils.isEmpty(leftText)) {
            leftView.setText(leftText);
        }
        // Both buttons pass the same disabledTextColor to createTextColor, each with its own base
        // color.
        leftView.setTextColor(LayoutUtils.createTextColor(leftTextColor, disabledTextColor));
        if (leftTextSize != 0) {
            leftView.setTextSize(leftTextSize);
        }
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons close the dialog before calling their hook, so an override of
                // onLeftClick or onRightClick does not need to dismiss.
                TitleBarDialog.this.dismiss();
                onLeftClick();
            }
        });
        bottomBar.addView(leftView);
        // 创建右按钮
        rightView = new TextView(activity);
        lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rightView.setLayoutParams(lp);
        rightView.setBackgroundColor(Color.TRANSPARENT);
        rightView.setGravity(Gravity.CENTER);
        rightView.setPadding(dp, 0, dp, 0);
        if (!TextUtils.isEmpty(rightText)) {
            rightView.setText(rightText);
        }
        rightView.setTextColor(LayoutUtils.createTextColor(rightTextColor, disabledTextColor));
        if (rightTextSize != 0) {
            rightView.setTextSize(rightTextSize);
        }
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitleBarDialog.this.dismiss();
                onRightClick();
            }
        });
        bottomBar.addView(rightView);
        return bottomBar;
    }

    /**
     * 处理右按钮点击事件
     */
    protected void onRightClick() {

    }

    /**
     * 处理左按钮点击事件
     */
    protected void onLeftClick() {

    }
}
