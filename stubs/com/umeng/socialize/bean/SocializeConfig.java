/* Stand-in for the Umeng social SDK, which can't be had here. */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	/** the app starts no SSO, so no request code has a handler */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
