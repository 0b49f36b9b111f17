/*
 * Starts WeChat SDK requests for page scripts: a login authorization request and a mini-program
 * launch. Each request is built on the UI thread after registering the app ID and checking that
 * WeChat is installed. Results come back through WXEntryActivity, which reads the static JSA and
 * the callback name set here. WXLogin must therefore run before its response arrives, and a later
 * call overwrites the values stored by an earlier one.
 */
package com.selsaria.businessdistrict.wxapi;

import android.util.Log;
import android.widget.Toast;

import com.selsaria.businessdistrict.webUtils.JSApi;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXAuth {

    // 微信授权参数
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    /**
     * Holds the bridge from the most recent WXLogin or WXMiniProgram call; WXEntryActivity clears
     * it after delivering a login result.
     */
    public static JSApi JSA;
    // js回调函数，微信回调函数
    private static String wxLogin_func = "WXLogin";

    /**
     * 微信登录，获取授权
     *
     * @param func js回调函数
     */
    public static void WXLogin(JSApi jsApi,String func) {
        // 初始化发送授权请求
        if (jsApi != null && jsApi.bdAgentWeb != null) {
            JSA = jsApi;
            wxLogin_func = func;
            // SDK objects are created on the activity's UI thread because this method is reached
            // from a JavaScript bridge thread.
            jsApi.bdAgentWeb.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IWXAPI api = WXAPIFactory.createWXAPI(jsApi.bdAgentWeb.getActivity(), APP_ID, true);
                        api.registerApp(APP_ID);
                        // 判断微信有没安装
                        if (api.isWXAppInstalled()) {
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = "wechat_sdk_demo";
                            // sendReq only hands the request to WeChat; the authorization code
                            // arrives later in WXEntryActivity.onResp.
                            api.sendReq(req);
                        } else {
                            Toast.makeText(JSA.bdAgentWeb.getActivity(),"微信启动失败",Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(JSA.bdAgentWeb.getActivity(),"微信请求异常："+e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            Log.e("WXAuth", "微信授权初始化失败");
        }
    }

    /**
     * 微信小程序启动
     *
     * @param path 小程序页面路径
     */
    public static void WXMiniProgram(JSApi jsApi, String path,String version) {
        // Unlike WXLogin, this call leaves the stored login callback name unchanged.
        if (jsApi != null && jsApi.bdAgentWeb.getActivity() != null) {
            JSA = jsApi;
            jsApi.bdAgentWeb.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        IWXAPI api = WXAPIFactory.createWXAPI(jsApi.bdAgentWeb.getActivity(), APP_ID, true);
                        api.registerApp(APP_ID);
                        if (api.isWXAppInstalled()) {

                            // The version string selects the mini-program type: "release" and
                            // "preview" map to their own types, and any other value, such as
                            // "develop", falls back to the test type. A null version throws inside
                            // the try, and the toast reports it.
                            WXLaunchMiniProgram.Req launchMiniProgram = new WXLaunchMiniProgram.Req();
                            // 小程序原始id
                            launchMiniProgram.userName = "YOUR_MINI_PROGRAM_ID";
                            // 小程序页面路径
                            launchMiniProgram.path = path;
                            // 小程序环境：1为开发版，0为正式版，2为预览版本
                            if(version.equals("release")){
                                launchMiniProgram.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                            }else if(version.equals("preview")){
                                launchMiniProgram.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                            }else{
                                launchMiniProgram.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
                            }

                            api.sendReq(launchMiniProgram);

                        } else {
                            Toast.makeText(JSA.bdAgentWeb.getActivity(),"微信启动失败",Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(JSA.bdAgentWeb.getActivity(),"微信小程序启动异常："+e.getMessage(),Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {
            Log.e("WXAuth", "微信授权初始化失败");
        }
    }

    public static String getWxLogin_func() {
        return wxLogin_func;
    }
}
