package com.lansavo.app.util;

/** what Info.txt and the MAS server's mobiletMeta say of a web app */
public class AppMeta {

	/** an app without Info.txt is older than any release */
	public String version = "0";
}
