/*
 * Holds the name of a JavaScript function in the AgentWeb page and calls it, with no arguments,
 * when trigger runs; until setFunc supplies a name, trigger only logs an error.
 */
package com.selsaria.businessdistrict.Tools;

import android.util.Log;

import com.just.agentweb.core.AgentWeb;

public class OnBackListener {

    AgentWeb agentWeb;
    String func;

    public OnBackListener(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    public void trigger() {
        if (agentWeb == null || func == null) {
            Log.e("OnBackListener", "返回监听参数缺失，返回触发失败");
            return;
        }
        Log.i("OnBackListener", "返回监听触发成功");
        // func is the name of the page's function, called with no arguments.
        agentWeb.getJsAccessEntrace().quickCallJs(func);
    }

}
