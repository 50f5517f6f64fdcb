package com.brinetec.android.plugin.loading;

import static com.brinetec.android.plugin.loading.PluginHost.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

import com.brinetec.android.plugin.util.ResourceUtils;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowToast;

import com.brinetec.stubs.PlatformServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of issue 4, each run from the Activity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginHost.PageShadow.class)
public class LoadingJobsTest {
    static PlatformServer server;

    @BeforeClass
    public static void startServer() {
        server = PlatformServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void job1_startInitsWithKeyUpdateAndShowsThePage() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M1001", "6222021000000011"))).get();
        assertTrue(page(activity).contains("订单支付"));
        assertEquals("M1001", order(activity).getString("MerchOrderId"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void job2_pinPadHandsThePageItsBlockAndRefusesShortInput() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M2001", "6222021000000011"))).get();
        String orderId = order(activity).getString("OrderId");
        call(activity, "startPasswordKeyBoard", "{\"minlen\":6,\"maxlen\":6,\"orderId\":\"" + orderId + "\"}", "3");
        View pad = topWindow();
        click(pad, "1", "2", "3", "4", "5", "确定");
        assertEquals("密码位数不能少于6位", ShadowToast.getTextOfLatestToast());
        assertNull(callback("3"));
        click(pad, "6", "确定");
        JSONArray answer = callback("3");
        assertEquals(0, answer.getInt(0));
        assertEquals(6, answer.getInt(2));
        assertTrue(answer.getString(3).length() > 100);
    }

    @Test
    public void job2_cardNumberPadHandsThePageTheGroupedNumber() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M2002", "6222021000000011"))).get();
        call(activity, "startNumberKeyboard", "{\"minlen\":8,\"maxlen\":19,\"title\":\"卡号\",\"xEnabled\":false,"
                + "\"formatFlag\":true,\"defaultVal\":\"6222\"}", "4");
        View pad = topWindow();
        click(pad, "0", "2", "确定");
        assertEquals("输入位数不能少于8位", ShadowToast.getTextOfLatestToast());
        click(pad, "1", "0", "确定");
        assertEquals("[0,\"成功\",\"6222 0210\"]", callback("4").toString());
    }

    @Test
    public void job2_creditPadHandsThePageExpiryAndCvn2Block() throws Exception {
        BrinetecPluginLoadingActivity activity = open(intent(server, jsonOrder("M2003", "6225881000000037"))).get();
        call(activity, "startCreditKeyboard", "{\"minlen\":3,\"maxlen\":3,\"orderId\":\"" + order(activity).getString("OrderId") + "\"}", "5");
        View pad = topWindow();
        click(pad, "1", "2", "3", "确定");
        assertEquals("请选择有效期", ShadowToast.getTextOfLatestToast());
        pad.findViewById(ResourceUtils.getId(activity, "brinetec_ckb_vail")).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        first(picker.getWindow().getDecorView(), NumberPicker.class).setValue(2030);
        click(picker.getWindow().getDecorView(), "OK");
        assertTrue(texts(pad).contains("12月 / 2030年"));
        click(pad, "确定");
        JSONArray answer = callback("5");
        assertEquals(0, answer.getInt(0));
        assertEquals(3, answer.getInt(2));
    }
}
