/*
 * Runs once when the process starts: it initializes the shared library with the application
 * context, registers the app key through AppRegistrar, and registers for push.
 */
package com.obdera.chinaacc.exam.chuji;

import android.app.Application;
import android.content.Context;

import com.obdera.chinaacc.exam.chuji.config.AppConfig;
import com.obdera.chinaacc.exam.chuji.push.PushRegistrar;
import com.obdera.lib.base.AppRegistrar;
import com.obdera.lib.base.LibraryInitializer;

public class ModelApplication extends Application {

	/**
	 * application的context
	 */
	private Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();

		// 初始化函数类库
		initLibrary();

		// 初始化服务
		initServices();

		// 预留方法
		initPlaceholder();
	}

	/**
	 * 函数库初始化
	 */
	private void initLibrary() {
		// Must run before initServices, which passes appContext to AppRegistrar.
		appContext = getApplicationContext();

		// 初始化类库
		LibraryInitializer lib = new LibraryInitializer(
				appContext);
		lib.init();
	}

	/**
	 * 服务初始化
	 */
	private void initServices() {

		new AppRegistrar(appContext).register(AppConfig.getAppKey(appContext));

		PushRegistrar.register(this);

	}
	
	/**
	 * Empty hook, called last in onCreate.
	 */
	private void initPlaceholder() {

	}
}
