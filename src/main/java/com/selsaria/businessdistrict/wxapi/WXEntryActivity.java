/*
 * Receives WeChat SDK callbacks. WeChat starts this activity, which passes its intent to the SDK
 * and finishes at once; the SDK then reports the outcome to onResp. Mini-program launch results
 * are only logged. A successful authorization code is exchanged for an access token by a form POST
 * on a new thread, and the response text is passed to the page function named by WXAuth, through
 * the bridge WXAuth stored. Denial and cancellation only show a toast.
 */
package com.selsaria.businessdistrict.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("WXEntryActivity初始化调用");
        // The last argument false turns off signature checking here, whereas WXAuth creates its
        // API with true.
        api = WXAPIFactory.createWXAPI(this, WXAuth.APP_ID, false);
        api.handleIntent(getIntent(), this);
        // The activity has no layout and closes immediately after handing over the intent.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * 接收授权，小程序启动等回调
     */
    @Override
    public void onResp(BaseResp baseResp) {

        // 小程序启动回调
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {

            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
            String extraData = launchMiniProResp.extMsg; // 对应小程序组件 <button open-type="launchApp"> 中的 app-parameter 属性

            Log.i("WXEntryActivity","小程序："+extraData);
        }

        // 微信授权回调
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // Only the denied, cancelled and OK codes are handled. Any other code shows nothing
            // and leaves the stored bridge set.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    if (WXAuth.JSA != null)
                        Toast.makeText(WXAuth.JSA.bdAgentWeb.getActivity(), "授权失败", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    if (WXAuth.JSA != null)
                        Toast.makeText(WXAuth.JSA.bdAgentWeb.getActivity(), "取消授权", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    try {
                        SendAuth.Resp r = (SendAuth.Resp) baseResp;
                        String code = r.code;
                        if (code != null) {
                            // 用code换取access_token
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {

                                        HashMap<String, String> params = new HashMap<>();

                                        params.put("appid", WXAuth.APP_ID);
                                        params.put("secret", WXAuth.APP_SECRET);
                                        params.put("code", code);
                                        params.put("grant_type", "authorization_code");

                                        // content is null when the server answers with a status
                                        // other than 200, and that null is still passed to the
                                        // page callback.
                                        String content = request(
                                                "https://api.weixin.qq.com/sns/oauth2/access_token",
                                                null,
                                                params);

                                        if (WXAuth.JSA != null) {
                                            // 回调WXLogin传入的js函数
                                            WXAuth.JSA.bdAgentWeb.getAgentWeb().getJsAccessEntrace().quickCallJs(WXAuth.getWxLogin_func(), content);
                                            // Because the bridge is cleared here, a second OK
                                            // response without a new WXLogin call only logs an
                                            // error.
                                            WXAuth.JSA = null; // 置空
                                        } else {
                                            Log.e("WXEntryActivity", "同意授权，初始化错误");
                                        }
                                    } catch (Exception e) {
                                        // Network or callback failures are only printed, and the
                                        // page callback is not called in that case.
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        } else {
                            if (WXAuth.JSA != null)
                                Toast.makeText(WXAuth.JSA.bdAgentWeb.getActivity(), "同意授权，code错误", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Failures before the worker thread starts are reported in a dialog, which
                        // does not depend on WXAuth.JSA.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageDialog.show("微信回调异常", e.getMessage(), "确定");
                            }
                        });
                    }
                    break;
            }
            finish();
        }
    }

    // 网络请求，需在子线程中执行
    private String request(String url, HashMap<String, String> headers, HashMap<String, String> data) throws Exception {
        // The request is always a POST. headers is optional, and the token exchange passes null.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        String sendStr = "";
        if (data != null && data.size() > 0) {
            // For example, {code=abc, grant_type=authorization_code} becomes
            // "code=abc&grant_type=authorization_code" once the trailing "&" is cut. The order of
            // the pairs follows HashMap iteration, and values are written as given.
            for (String key : data.keySet()) {
                sendStr += key + "=" + data.get(key) + "&";
            }
            if (sendStr.length() > 0) {
                sendStr = sendStr.substring(0, sendStr.length() - 1);
            }
        }
        connection.setDoOutput(true);
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(sendStr.getBytes("UTF-8"));
        outputStream.flush();
        outputStream.close();
        // Only status 200 yields a body; any other status returns null without reading the error
        // stream.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line;
            // readLine drops line breaks, so a multi-line body is joined into a single line; a
            // one-line JSON reply is unchanged.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } else {
            return null;
        }
    }
}
