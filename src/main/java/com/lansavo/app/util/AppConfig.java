package com.lansavo.app.util;

public class AppConfig {

	/** the mobilet id: the bundled web app is assets/APPID.zip */
	public static String APPID = "shengyibao";

	public static String TENANTCODE = "lansavo";
}
