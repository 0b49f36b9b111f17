/*
 * Sets up the process: it installs MultiDex while the base context is attached, initializes
 * DialogX, and wraps the default uncaught-exception handler so each crash first prints its stack
 * trace and then goes to the earlier handler.
 */
package com.selsaria.businessdistrict;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.kongzue.dialogx.DialogX;

/**
 * 捕获未捕获异常的Application
 * 必须在清单添加。
 *     <application
 *         android:name=".MyApp"
 */
public class MyApp extends Application {
    final String TAG = "MyApp";
    /**
     * Holds the handler that was in place before onCreate replaced it, so crashes can still reach
     * it.
     */
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    @Override
    protected void attachBaseContext(Context base) {
        // Installed here, before onCreate, so classes from secondary dex files can load once
        // onCreate runs.
        super.attachBaseContext(base);
        // 在其他类加载之前安装MultiDex
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "Application 启动");

        // 初始化DialogX，供页面的提示框和等待框使用
        DialogX.init(this);

        // 先得到之前系统默认的异常处理器
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // 使用自定义的异常处理器设置成默认异常处理器
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                // 交给默认异常处理器处理， 结束进程
                mDefaultExceptionHandler.uncaughtException(t,e);
            }
        });


    }
}
