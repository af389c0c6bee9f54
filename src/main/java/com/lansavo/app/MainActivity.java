/*
 * Runs a Cordova web app stored in private storage, updating it from a server before it is shown.
 * On first window focus it builds a splash screen and posts APPSTART to the main-thread handler.
 * prepareAppPackage then unpacks the bundled library and app archives if needed, reads the local
 * version and starts a thread that fetches remote metadata. The handler compares versions and
 * either loads the local index.html or starts a download thread, whose progress and completion
 * messages lead to mergeApp and then loadApp. When the page finishes loading, the splash fades out
 * and any push message in the intent is passed to JavaScript.
 */
package com.lansavo.app;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lansavo.app.util.AppConfig;
import com.lansavo.app.util.AppMeta;
import com.lansavo.app.util.FileUtil;
import com.lansavo.app.util.HttpUtil;
import com.lansavo.app.util.MessageHandlerService;
import com.lansavo.shengyibao.R;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CordovaActivity;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
	
	/**
	 * Share service; onActivityResult asks its config for a single-sign-on handler matching the
	 * request code.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * Handler "what" codes; the worker threads and callbacks also post the literal codes 10000,
	 * 10001, 2, 3 and 4.
	 */
	private final int APPSTART = 9999;
	private final int DOWNLOAD_SUCCESS=9998;
	private final int DOWNLOAD_FAILED=9997;
	private final int PAGELOAD_FINISHED=9996;
	/**
	 * Ends with a slash, so appRootPath+AppConfig.APPID names the app directory inside it.
	 */
	private String appRootPath;
	private String downloadStoragePath;
	/**
	 * Local metadata parsed from Info.txt in prepareAppPackage; compareAppMeta reads its version
	 * after the remote metadata arrives.
	 */
	public AppMeta currentApp;
	private DownloadManager downloadmanager=null;
	private Thread downloadThread = null;
	/**
	 * Volatile because onDestroy sets it on the UI thread while the download loop reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelUpdate = false;
	/**
	 * Maps a download id to its last reported percent; the download thread writes it and the
	 * handler reads it, hence the concurrent map.
	 */
	public Map<Integer, Integer> download = new ConcurrentHashMap<Integer, Integer>();
	private RelativeLayout splash;
	private ProgressBar pb;
	private TextView hint;
	private String downloadTempFilePath;
	private long lastDownloadId = -1;
	private NotificationManager mNotificationManager;
	
	private AlphaAnimation hideAnim = new AlphaAnimation(1.0f, 0.0f);
	/**
	 * Stays null until setImageSize creates it; onWindowFocusChanged uses that to build the splash
	 * just once.
	 */
	private ImageView bg;
	
	/**
	 * Set when the page-finished message is handled; until then processPushMessage sends nothing.
	 */
	private boolean appReady = false;
	
	private boolean hasMessage = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// When this activity is not the root of its task, it finishes at once and none of the
		// setup below runs.
		if (!isTaskRoot()) {
			finish();
		} else {

			// Stored settings replace the static defaults; for a missing key the current static
			// value is kept.
			SharedPreferences sharedPreferences = getSharedPreferences(
					"BusinessApp", Context.MODE_MULTI_PROCESS);
			AppConfig.APPID = sharedPreferences.getString("AppID",
					AppConfig.APPID);
			AppConfig.TENANTCODE = sharedPreferences.getString("TenantID",
					AppConfig.TENANTCODE);
			HttpUtil.MAS_SERVER = sharedPreferences.getString("MASServer",
					HttpUtil.MAS_SERVER);
			HttpUtil.MAS_PATH = sharedPreferences.getString("MASPath",
					HttpUtil.MAS_PATH);
			appRootPath = "/data/data/" + getPackageName() + "/reeli_apps/";
			downloadStoragePath = "/data/data/" + getPackageName()
					+ "/reelidl/";
			Log.e("download path", downloadStoragePath);
			
			// Push intents go to MessageHandlerService; the registration id is only logged.
			PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
			mPushAgent.setPushIntentServiceClass(MessageHandlerService.class);
			mPushAgent.setDebugMode(true);
			mPushAgent.enable(new IUmengRegisterCallback() {
				@Override
				public void onRegistered(String registrationId) {
					Log.e("device_token",registrationId);
				}});
			
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			hideAnim.setDuration(1000L);
			// Once the fade ends the splash is set GONE so it no longer covers the web view;
			// onMessage relies on that visibility.
			hideAnim.setAnimationListener(new AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {
					
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				    splash.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}});
			
			// Set before super.init() so the web view is created with this background preference.
			preferences.set("backgroundColor", 0);
			super.init();
			
			Log.e("Task ID", String.valueOf(getIntent().getFlags()));
			
		}

	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	  super.onNewIntent(intent);
	  // Replacing the stored intent makes processPushMessage read the new intent's "msg" extra
	  // rather than the launch one.
	  setIntent(intent);
	  processPushMessage();
	}

	public void processPushMessage(){
		// A message that arrives before the page is ready is not lost, because the
		// PAGELOAD_FINISHED case calls this method again.
		if(this.appReady){
		   String msg = this.getIntent().getStringExtra("msg");
		   if(!TextUtils.isEmpty(msg)){
			   // JSONObject.quote turns the text into an escaped string literal; for example, He
			   // said "hi" becomes "He said \"hi\"", so quotes cannot end the script early.
			   String js = "javascript:try{cordova.fireDocumentEvent('receivenotification', {alert:"+JSONObject.quote(msg)+"});}catch(e){console.log(e);};";
				loadUrl(js);
		   }
		}
	}
	
	/**
	 * Status codes used by the lifecycle hooks: 1 on resume, 2 on pause and stop, 3 on destroy;
	 * commit writes synchronously.
	 */
	private void sendActivityStatus(int status){
		SharedPreferences sharedPreferences = getSharedPreferences("BusinessApp", Context.MODE_MULTI_PROCESS);  
		SharedPreferences.Editor editor = sharedPreferences.edit(); 
		editor.putInt("status", status);
		editor.commit();
	}

	/**
	 * Returns true only if an active network exists and reports itself available; a null context
	 * or no active network gives false.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	private void hideSplashView(){
		splash.startAnimation(hideAnim);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		
		// Deferred to focus because the content area has a real size only after layout, and
		// setImageSize measures it; the 100 ms delay lets the splash be added before startup work
		// begins.
		if(hasFocus && bg==null){
			setSplashView();
			addContentView(splash, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			appView.clearCache(true);
			handler.sendEmptyMessageDelayed(APPSTART, 100);
		}
		
	}
	
	/**
	 * Sizes the launch image to cover the whole content area while keeping its aspect ratio, then
	 * centres it so the overflow is cropped. Example: a 1080x1800 area with a 720x1280 image takes
	 * the first branch, a=1.5 and b=1.40625; a is not below b, so the size is 1080x1920 and
	 * topMargin is -60.
	 */
	private void setImageSize(){
		Rect rect = new Rect(); 
		getWindow().findViewById(Window.ID_ANDROID_CONTENT).getDrawingRect(rect);
		
		Log.e("size", rect.width() + "," + rect.height());
		int w = rect.width();
		int h = rect.height();
		int newx = w;
		int newy = h;
		
		Options opts = new Options();
		// Only the bounds are decoded, so no bitmap is allocated just to read the size.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.launch, opts);
		       
		int x = opts.outWidth; //普通的x轴宽度
		int y = opts.outHeight; //普通的y轴高度
		Log.e("size", x + "," + y);
		
		// Each branch scales by the larger of the two ratios, so both sides end up at least as
		// large as the area.
		if(x<=w
				&&
				y<=h){
			float a = w*1.0f/x;
			float b = h*1.0f/y;
			Log.e("size", a + "," + b);
			if(a<b){
				newy = h;
				newx = (int) (x*b);
			}else{
				newx = w;
				newy = (int) (y*a);
			}
			
			Log.e("size", newx + "," + newy);
			
		}else if(x<=w
				&&
				y>h){
			float a = w*1.0f/x;
			newx = w;
			newy = (int) (y*a);
		}else if(x>w
				&&
				y<=h){
			float b = h*1.0f/y;
			newx = (int) (x*b);
			newy = h;
		}else{
			float a = x*1.0f/w;
			float b = y*1.0f/h;
			if(a<b){
				newx = w;
				newy = (int) (y/a);
			}else{
				newx = (int) (x/b);
				newy = h;
			}
		}
		
		RelativeLayout.LayoutParams rl;
		
		// If the content area has no size yet, the image simply fills the parent.
		if(w!=0&&h!=0){
		   rl = new RelativeLayout.LayoutParams(newx, newy);
		}else{
		   rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}

		// Negative margins of half the overflow centre the image, cropping it equally on both
		// sides.
		rl.leftMargin = ((newx - w)*-1)/2;
		rl.topMargin = ((newy - h)*-1)/2;
		
		bg = new ImageView(this);
		bg.setLayoutParams(rl);
		// The view already has the image's aspect ratio (up to int truncation), so FIT_XY
		// stretches it by very little.
		bg.setScaleType(ScaleType.FIT_XY);
		bg.setImageResource(R.drawable.launch);
		splash.addView(bg);
	}
	
	/**
	 * The splash holds the cover image, a hint 150 dp above the bottom and a 2 dp progress bar 130
	 * dp above the bottom, inset 80 dp on each side. The bar stays invisible until
	 * downloadAppPackage shows it.
	 */
	private void setSplashView(){
		splash = new RelativeLayout(this);
		splash.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setImageSize();
		hint = new TextView(this);
		RelativeLayout.LayoutParams rl =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		hint.setLayoutParams(rl);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl.bottomMargin = dip2px(150);
		hint.setTextColor(this.getResources().getColor(R.color.white));
		hint.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		hint.setText("正在加载...");
		splash.addView(hint);
		pb = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams rl1 = new LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(2));
		rl1.leftMargin = dip2px(80);
		rl1.rightMargin = dip2px(80);
		rl1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl1.bottomMargin = dip2px(130);
		pb.setLayoutParams(rl1);
		Drawable draw = this.getResources().getDrawable(R.drawable.progressbar);
		// The custom drawable takes the old drawable's bounds so it draws in the same place.
		draw.setBounds(pb.getProgressDrawable().getBounds());
		pb.setProgressDrawable(draw);
		pb.setProgress(0);
		pb.setMax(100);
		pb.setVisibility(View.INVISIBLE);
		splash.addView(pb);
	}
	
	/**
	 * Created with the activity on the main thread, so every case runs on the UI thread; worker
	 * threads post here instead of touching views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case APPSTART:
			  prepareAppPackage();
			  break;
			// obj holds the remote metadata JSON string from getRemoteAppMeta.
			case 10000:
			  compareAppMeta( msg.obj.toString());
			  break;
			// Remote metadata is missing or invalid, so the installed copy is loaded.
			case 10001:
				Log.e("start app", "from 7");
				  loadApp();
				  break;
			case 0:
				loadApp();	
				download.remove(msg.arg1);
				break;
			// The download finished; the bar stops at 95 while the archive is merged.
			case 2:
				pb.setProgress(95);
				hint.setText("加载完成,正在进入系统...");  
				mergeApp();
				break;
			case 3:
				// Download percent is scaled to 95 percent of the bar, leaving the rest for
				// merging; for example, 60 percent shows as 57.
				pb.setProgress((int) (download.get(msg.arg1) * 0.95));
				break;
			// The download failed; whatever is already installed is loaded.
			case 4:
				loadApp();				
				break;
			case DOWNLOAD_SUCCESS:
				pb.setProgress(95);
				hint.setText("加载完成,正在进入系统...");  
				mergeApp();
				break;
			case DOWNLOAD_FAILED:
				  Toast.makeText(MainActivity.this, "加载失败,请检查网络环境",
					 Toast.LENGTH_SHORT).show();
					 pb.setVisibility(View.GONE);
				  Log.e("start app", "from 8");
				  loadApp();
				  break;
			case PAGELOAD_FINISHED:
				// Posted 2 s after the page finishes; it fades the splash and allows pending push
				// messages through.
				hideSplashView();
				appReady = true;
				processPushMessage();
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Each path through startup ends here; it loads the installed index.html, or only shows a
	 * toast when that file is missing.
	 */
	private void loadApp() {
		
		File indexPage = new File(appRootPath+AppConfig.APPID+"/index.html");
		if(indexPage.exists()){
		   launchUrl = "file://" + appRootPath+AppConfig.APPID+"/index.html";
		   loadUrl(launchUrl);
		}else{
			Toast.makeText(this, "出了点小问题,暂时无法启动应用,请稍后再试",
			Toast.LENGTH_SHORT).show();
		}
	}
	
	private void compareAppMeta(String  remoteAppInfo){
		
    	AppMeta remoteApp = new Gson().fromJson(remoteAppInfo, AppMeta.class);
		
		// Versions are compared as floats; for example, local "1.2" against remote "1.3" starts a
		// download.
		if(Float.parseFloat(currentApp.version)<Float.parseFloat(remoteApp.version)){
			try {
				// The local version is sent so the server can return a diff against it.
				downloadAppPackage(currentApp.version);
			} catch (JSONException e) {
				Toast.makeText(this, "加载失败,请检查网络环境",
						 Toast.LENGTH_SHORT).show();
						 Log.e("start app", "from 1");
					 loadApp();
					 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Toast.makeText(this, "加载失败,请检查网络环境",
						 Toast.LENGTH_SHORT).show();
						 Log.e("start app", "from 1");
					  loadApp();
			}
		}else{
			Log.e("start app", "from 2");
			loadApp();
		}
	}
	
	private void prepareAppPackage(){
		
		File rootPath = new File(appRootPath);
		
		// A missing root means a first run, so both archives are unpacked; the library goes first
		// because prepareCordovaLib clears the whole root.
		if(!rootPath.exists()){
    		rootPath.mkdir();
    		prepareCordovaLib();
    		preparePreApp();
		}else{
			
			SharedPreferences sharedPreferences = getSharedPreferences("BusinessApp", Context.MODE_MULTI_PROCESS);
			
			// A stored library version below 11 re-unpacks the library; that also resets the
			// app-ready flag, so the check below unpacks the app again.
			if( sharedPreferences.getInt("libVer", 0)<11){
				prepareCordovaLib();
			}
			
			boolean appReady = sharedPreferences.getBoolean(AppConfig.APPID+"_appReady",false);
			if(!appReady){
				preparePreApp();
			}
		}
		
		// With no network the update check is skipped and the installed app loads as it is.
		if(isNetworkConnected(this)){
		  
			String appInfo = getFromInfoFile();
			Log.e("Info", appInfo);
			
			// An empty or missing Info.txt gives a default AppMeta.
			if(StringUtils.isNotEmpty(appInfo)){
				Gson gson = new Gson();
				
			    currentApp = gson.fromJson(appInfo, AppMeta.class);
			}else{
				currentApp = new AppMeta();
			}
			getRemoteAppMeta();
		}else{
			Toast.makeText(this, "网络不给力,请检查网络环境",
			 Toast.LENGTH_SHORT).show();
			 loadApp();
		}
	}
	
	private void getRemoteAppMeta(){
		
		// Network I/O runs on its own thread; the outcome returns through the handler as 10000
		// with responseData, or as 10001 for an empty response, "error", a non-"0" result or bad
		// JSON.
		new Thread() {
			@Override
			public void run() {
				// 参数
				JSONObject json = new JSONObject();
				try {
					json.put("mobiletId", AppConfig.APPID);
					String response = HttpUtil.httpGet(
							"mobiletMeta?reqJson=" + json.toString());
					
					if(StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("result");
						if (StringUtils.equals("0", errCode)) {
							Log.e("Remote App Meta", json1.getJSONObject("responseData").toString());
							
							Message msg = handler.obtainMessage();
						    msg.what = 10000;
						    msg.obj = json1.getJSONObject("responseData").toString();
						    handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(10001);
						}

					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	
	private void downloadAppPackage(String ver) throws JSONException, UnsupportedEncodingException {
		
		// Cleared so that a new download is not stopped by an earlier cancel.
		cancelUpdate = false;
		
		File dlPath = new File(downloadStoragePath);
		
		// Removes diff.zip and the extracted files of an earlier attempt, so mergeApp sees only
		// this download.
		FileUtil.clearDirContent(dlPath);
		
		if(!dlPath.exists()){
			dlPath.mkdir();
		}
		
		JSONObject para = new JSONObject();
		para.put("mobilet", AppConfig.APPID);
		para.put("localVer", ver);
		para.put("localContainerVer", "1.1");
		para.put("platform", "Android");
		para.put("language", "zh-cn");
		para.put("deviceType", "phone");
		
		String downloadUrl = HttpUtil.MAS_SERVER + "/" + HttpUtil.MAS_PATH
				+ "/" + "downloadMobiletDiff?reqJson=" + URLEncoder.encode(para.toString(), "utf-8");
		
		pb.setVisibility(View.VISIBLE);
		
		// The int cast of the current time serves only as the key into the download map.
		downNewFile(downloadUrl, (int) System.currentTimeMillis(), "diff.zip", downloadStoragePath);
	}
	
	/**
	 * The diff archive must unpack to exactly one top-level entry, which is copied over the app
	 * directory; none or several count as failure and leave the installed app as it is.
	 */
	private void mergeApp(){
		ZipFile diff;
		try {
			diff = new ZipFile(downloadStoragePath+"/diff.zip");
			diff.extractAll(downloadStoragePath+"/diff");
			File diffDir = new File(downloadStoragePath+"/diff");
			if(diffDir.exists()){
				File[] childs = diffDir.listFiles();
				if(childs==null
						||childs.length==0
				        ||childs.length>1){
					Toast.makeText(MainActivity.this, "加载失败,请检查网络环境",
							 Toast.LENGTH_SHORT).show();
							 Log.e("start app", "from 4");
							  loadApp();
				}else{
					Log.e("sub file", childs[0].getName());
					FileUtil.copyOrCoverDirectory(childs[0], new File(appRootPath+AppConfig.APPID));
					// Clearing the download folder after a merge keeps the next update from
					// reusing these files.
					FileUtil.clearDirContent(new File(downloadStoragePath));
					pb.setProgress(100);
					hint.setText("加载完成,应用启动中...");
					Log.e("start app", "from 5");
					loadApp();
				}
			}else{
				Toast.makeText(MainActivity.this, "加载失败,请检查网络环境",
						 Toast.LENGTH_SHORT).show();
						 Log.e("start app", "from 3");
						  loadApp();
			}
			
		} catch (ZipException e) {
			Toast.makeText(MainActivity.this, "加载失败,请检查网络环境",
					 Toast.LENGTH_SHORT).show();
					 Log.e("start app", "from 6");
					  loadApp();
			e.printStackTrace();
		}
	}
	
	/**
	 * Wipes the whole app root, including installed apps, then unpacks lib.zip from assets. It
	 * records the version from the extracted libver.txt and marks the app as not ready. The
	 * preferences are written only when extraction succeeds, so a failed unpack is retried on the
	 * next start.
	 */
	private void prepareCordovaLib(){
		FileUtil.clearDirContent(new File(appRootPath));
		FileUtil.copyAssetFile(this, "lib.zip", appRootPath, "lib.zip");
		try {
			ZipFile cordovaLib = new ZipFile(appRootPath+"lib.zip");
			cordovaLib.extractAll(appRootPath);
			new File(appRootPath+"lib.zip").delete();
			SharedPreferences sharedPreferences = getSharedPreferences("BusinessApp", Context.MODE_MULTI_PROCESS);  
			SharedPreferences.Editor editor = sharedPreferences.edit();  
			editor.putBoolean(AppConfig.APPID+"_appReady", false);
			editor.putInt("libVer", getLibVer());
			editor.commit();
		} catch (ZipException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unpacks the bundled APPID.zip from assets into the app directory and marks it ready, so
	 * later starts skip this step.
	 */
	private void preparePreApp(){
		
		FileUtil.copyAssetFile(this, AppConfig.APPID+".zip", appRootPath, AppConfig.APPID+".zip");
		
		try {
			ZipFile preApp = new ZipFile(appRootPath+AppConfig.APPID+".zip");
			preApp.extractAll(appRootPath+AppConfig.APPID);
			new File(appRootPath+AppConfig.APPID+".zip").delete();
			SharedPreferences sharedPreferences = getSharedPreferences("BusinessApp", Context.MODE_MULTI_PROCESS);  
			SharedPreferences.Editor editor = sharedPreferences.edit();  
			editor.putBoolean(AppConfig.APPID+"_appReady", true);
			editor.commit();
		} catch (ZipException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the lines of libver.txt and parses them as an int; for example, "12" with a trailing
	 * newline gives 12, while a missing file or non-numeric text gives 0.
	 */
	public int getLibVer(){
		String filePath = appRootPath+"/libver.txt";
		int rstInt = 0;
		try {
		    String rst = "";
		    InputStream instream = new FileInputStream(new File(filePath)); 
		    InputStreamReader inputreader = new InputStreamReader(instream); 
		    BufferedReader buffreader = new BufferedReader(inputreader);
		    String line = "";
		    //分行读取 
		    while (( line = buffreader.readLine()) != null) { 
		    	rst += line; 
		    } 
		    
		    instream.close();
		    
		    rstInt = Integer.parseInt(rst);
		    
		} catch (FileNotFoundException e) {
		    
		} catch (Exception e) {
		    
		} 
		return rstInt;
	}
	
	/**
	 * Lines are joined without breaks and tabs are removed before the text is parsed as JSON; any
	 * read failure returns "".
	 */
	public String getFromInfoFile(){
		String filePath = appRootPath+AppConfig.APPID+"/Info.txt";
		try {
		    String rst = "";
		    String line = "";
		    InputStream instream = new FileInputStream(new File(filePath)); 
		    InputStreamReader inputreader = new InputStreamReader(instream); 
		    BufferedReader buffreader = new BufferedReader(inputreader);
		    //分行读取 
		    while (( line = buffreader.readLine()) != null) { 
		    	rst += line; 
		    } 
		    
		    instream.close();
		    
		    return rst.replace("\t", "");
		} catch (FileNotFoundException e) {
		    
		} catch (Exception e) {
		    
		} 
		return "";
	}
	
	@Override
	public Object onMessage(String id, Object data) {
		if ("onPageFinished".equalsIgnoreCase(id)) {
			Log.e("page load finished", "this is custom activity");
			// Only the first finish while the splash is visible schedules the fade; later page
			// loads find it GONE and do nothing.
			if(splash.getVisibility()==View.VISIBLE){
				handler.sendEmptyMessageDelayed(PAGELOAD_FINISHED, 2000);
			}
		}
		return super.onMessage(id, data);
	}
	
	public int dip2px(float dipValue) {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Adding 0.5 rounds to the nearest pixel; for example, 2 dp at density 1.5 gives 3.5,
		// which truncates to 3.
		return (int) (dm.density * dipValue + 0.5F);
	}
	
	@Override
	public void onDestroy() {
		sendActivityStatus(3);
		super.onDestroy();
		// The download loop checks this flag on each read, stops, and deletes the partial file
		// instead of reporting completion.
		if (downloadThread != null && downloadThread.isAlive()){
			cancelUpdate = true;
		}
		if(appView!=null){
		  appView.clearCache(true);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		sendActivityStatus(2);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		sendActivityStatus(1);
		// Clears all of this app's notifications whenever the activity returns to the foreground.
		mNotificationManager.cancelAll();
	}
	
	@Override
	protected void onStop(){
		sendActivityStatus(2);
		super.onStop();
	}
	
	public void downNewFile(String url, int notificationId, String name,
			String path) {
		// An id that is already present means that download is under way, so nothing is started
		// twice.
		if (!download.containsKey(notificationId)) {

			download.put(notificationId, 0);
			downFile(url, notificationId, name, path);
		}
	}

	private void downFile(final String url, final int notificationId, final String name,
			final String path) {
		// Streams the HTTP GET body into path/name with 10 s connect and read timeouts, reporting
		// progress as code 3, completion as code 2 and failure as code 4.
		downloadThread = new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				long count = 0;
				File tempFile = null;
				InputStream is = null;
				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				try {
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					client.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 10000); // 超时设置
					client.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 10000); // 读取超时
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					is = entity.getContent();
					BufferedInputStream bis = null;
					if (is != null) {
						File rootFile = new File(path);
						if (!rootFile.exists() && !rootFile.isDirectory())
							rootFile.mkdir();
						int read;
						tempFile = new File(rootFile, name);
						// Any old file is deleted so the new download starts from an empty file.
						if (tempFile.exists())
							tempFile.delete();
						tempFile.createNewFile();
						
						bis = new BufferedInputStream(is);
						

						fos = new FileOutputStream(tempFile);
						bos = new BufferedOutputStream(fos);
						while ((read = bis.read(buffer)) != -1 && !cancelUpdate) {
							bos.write(buffer, 0, read);
							count += read;
							// Percent of the declared content length; for example, 512 KB read of
							// 2048 KB gives 25.
							int percent = (int) (count * 100.0 / length);
							
							// Posts one message per whole-percent rise rather than one for every 1
							// KB buffer.
							if (percent - download.get(notificationId) >= 1) {
								Log.i("download progress", percent + "," + download.get(notificationId));
								download.put(notificationId, percent);
								Message message = handler.obtainMessage(3,
										percent);
								Bundle bundle = new Bundle();
								bundle.putString("name", name);
								message.setData(bundle);
								message.arg1 = notificationId;
								handler.sendMessage(message);
							}
						}
						bos.flush();
						bos.close();
						fos.flush();
						fos.close();
						is.close();
						bis.close();
					}

					// Completion is reported only if the transfer was not cancelled; a cancelled
					// transfer deletes its partial file.
					if (!cancelUpdate) {
						Message message = handler.obtainMessage(2,tempFile);
						message.arg1 = notificationId;
						Bundle bundle = new Bundle();
						bundle.putString("name", name);
						message.setData(bundle);
						handler.sendMessage(message);
					} else {
						tempFile.delete();
					}
				} catch (ClientProtocolException e) {
					// Each failure deletes the partial file and posts code 4, with the reason text
					// in obj.
					if (tempFile != null && tempFile.exists())
						tempFile.delete();
					Message msg = handler.obtainMessage(4, "下载失败：网络异常！");
					msg.arg1 = notificationId;
					handler.sendMessage(msg);
				} catch (IOException e) {
					if (tempFile != null && tempFile.exists())
						tempFile.delete();
					Message msg = handler.obtainMessage(4, "下载失败：文件传输异常");
					msg.arg1 = notificationId;
					handler.sendMessage(msg);
				} catch (Exception e) {
					if (tempFile != null && tempFile.exists())
						tempFile.delete();
					Message msg = handler.obtainMessage(4, "下载失败,"
							+ e.getMessage());
					msg.arg1 = notificationId;
					handler.sendMessage(msg);
				} finally {
					// Closes the buffered stream, which also closes the file stream, or the file
					// stream alone, along with the response stream.
					try {
						if (bos != null) bos.close();
						else if (fos != null) fos.close();
						if (is != null) is.close();
					} catch (IOException e) {
					}
				}
			}
		};
		downloadThread.start();
	}
}
