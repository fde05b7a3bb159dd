/*
 * Receives WeChat OpenSDK callbacks and passes them, through reflection, to a platform object from
 * a plugin loaded by ZTApplication.mPlugin's class loader. onCreate resolves that object and its
 * fields, builds the IWXAPI and gives it the launching intent. onNewIntent gives later intents to
 * the same api, and the SDK then calls onResp. onResp reads a config value, routes login and share
 * results to the platform's callback methods, and ends every path with finish. Reflection failures
 * are caught and printed rather than thrown.
 */
package com.quadania.ztgameframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class ZTWXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	public IWXAPI api;
	
	public Class<?> pluginClass ;
	public Field actionTypeField ;
	public Object mPlatform ;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Log.d("pluhost","ZTWXEntryActivity  onCreate");
        try {
			pluginClass = ZTApplication.mPlugin.getClassLoader().loadClass("com.gasdk.gup.sharesdk.controller.MPlatformReflect") ;
			Method m = pluginClass.getMethod("getMPlatform", String.class) ;
			m.setAccessible(true);
			// getMPlatform is called as a static method, so the receiver argument is ignored. The
			// object it returns is the one whose fields and methods the rest of this class uses.
			mPlatform = m.invoke(pluginClass,"MPlatformWX") ;
			Field fCallbackType = mPlatform.getClass().getField("mCallbackType") ;
			fCallbackType.setAccessible(true);
			int cbValue = fCallbackType.getInt(mPlatform);
			Field shareCallbackField = mPlatform.getClass().getField("SHARE_CALLBACK") ;
			shareCallbackField.setAccessible(true);
			actionTypeField = mPlatform.getClass().getField("actionType") ;
			actionTypeField.setAccessible(true);
			if (api == null){
				try {
					String appId = null;
					// SHARE_CALLBACK is read as a static field. When the platform's callback type
					// equals it, appId stays null and the api is created and registered with null.
					// Otherwise the id comes from getMarsPlatform("MAppID").
					if (cbValue == shareCallbackField.getInt(null)){
						Log.d("pluhost","ShareCallback cbValue = " + cbValue) ;
					}else {
						Method method = mPlatform.getClass().getMethod("getMarsPlatform" , String.class) ;
						appId = (String) method.invoke(mPlatform,  "MAppID");
						Log.d("pluhost","ShareCallback appId = " + appId) ;
					}
					api = WXAPIFactory.createWXAPI(this, appId);
					api.registerApp(appId);
					// Gives the launching intent to the SDK, which then calls back into onResp or
					// onReq on this activity.
					api.handleIntent(getIntent(), this);
				} catch (Exception e) {
					Log.d("pluhost","ZTWXEntryActivity  onCreate" + e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		Log.d("pluhost","ZTWXEntryActivity onNewIntent");
        // Stored so that a later getIntent returns this intent. If onCreate failed and api is
        // still null, the intent is not processed.
        setIntent(intent);
        if (api != null){
        	api.handleIntent(intent, this);
		}
    }

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp resp) {   //回调
		
		Log.d("pluhost","ZTWXEntryActivity  onResp | " +resp.errCode+"---"+resp.errStr);
		// Stays empty if the config lookup below throws. In that case none of the gates match and
		// the response is handled in full.
		String type = "";
		try {
			Class<?> libBaseClass = ZTApplication.mPlugin.getClassLoader().loadClass("com.quadania.mobileappsdk.common.IZTLibBase");
			Method getUserInfo = libBaseClass.getMethod("getUserInfo");
			getUserInfo.setAccessible(true);
			Object userInfo = getUserInfo.invoke(libBaseClass);
			Method get = userInfo.getClass().getMethod("get", String.class);
			get.setAccessible(true);
			// This config value gates the callbacks below. "3" drops every response, "1" drops
			// type-1 responses and "2" drops type-2 responses. A dropped response still finishes.
			type = (String) get.invoke(userInfo,"config.wx.type");
			Log.e("pluhost" , "type = " + type);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ("3".equals(type)){
			finish();
			return;
		}
		
		if(resp.getType()==ConstantsAPI.COMMAND_SENDAUTH){
			if ("1".equals(type)){
				finish();
				return;
			}
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				// Example: code "abc" is sent as JSONDATA {"code":"abc"} with CODE 0 in a
				// WXCALLBACK broadcast limited to this app's package, then passed to
				// sendSuccessMsg.
				String code=((SendAuth.Resp)resp).code;
				JSONObject jsonObject=new JSONObject();
				try {
					jsonObject.put("code", code);
				} catch (Exception e) {
				}
				Log.e("pluhost", "jsonObject:"+jsonObject.toString());
				Intent intent=new Intent("WXCALLBACK");
				intent.setPackage(getPackageName());
				intent.putExtra("JSONDATA", jsonObject.toString());
				intent.putExtra("CODE", 0);
				sendBroadcast(intent);
				Log.d("pluhost","onResp  error_ok | " +resp.errStr+",jsonObject="+jsonObject.toString()
						+",currentThread="+Thread.currentThread().getName());
				try {
					Method sendSuccessMsg = mPlatform.getClass().getMethod("sendSuccessMsg" , String.class);
					sendSuccessMsg.invoke(mPlatform,  jsonObject.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				try {
					Method sendCancelMsg = mPlatform.getClass().getMethod("sendCancelMsg");
					sendCancelMsg.invoke(mPlatform);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				try {
					// Any other error code is passed on with the SDK's numeric code and its
					// message.
					Method sendErrorMsg = mPlatform.getClass().getMethod("sendErrorMsg" , int.class, String.class);
					sendErrorMsg.invoke(mPlatform, resp.errCode, resp.errStr);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			if ("2".equals(type)){
				finish();
				return;
			}
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:   //分享成功
				try {
					// actionType is read as a static field. A value of 5 is reported with action
					// type 5 and the WeChat share messages; any other value is reported as 6 with
					// the Moments messages.
					int actionTypeValue = (int) actionTypeField.get(null);
					if (actionTypeValue == 5){
						// The status codes sent to marsShareSendMessage are 0 for success, -1 for
						// cancel and -4 for any other error.
						invokePlatformMethod("marsShareSendMessage" , 0, 5, "微信分享成功");
					}else {
						invokePlatformMethod("marsShareSendMessage" , 0, 6, "微信朋友圈分享成功");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				try {
					int actionTypeValue = (int) actionTypeField.get(null);
					if (actionTypeValue == 5){
						invokePlatformMethod("marsShareSendMessage" , -1,5,"取消微信分享");
					}else{
						invokePlatformMethod("marsShareSendMessage" , -1,6,"取消微信朋友圈分享");
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				break;
			default:
				try {
					int actionTypeValue = (int) actionTypeField.get(null);
					if (actionTypeValue == 5){
						invokePlatformMethod("marsShareSendMessage" , -4, 5, "微信分享失败");
					}else {
						invokePlatformMethod("marsShareSendMessage" , -4, 6, "微信朋友圈分享失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		// Also reached for response types other than login and share, so each path through onResp
		// ends by closing the activity.
		finish();
	}

	/**
	 * Looks up a public method with (int, int, String) parameters by name on the platform object
	 * and calls it. Any lookup or invocation failure is printed and swallowed.
	 */
	public final void invokePlatformMethod(String methodName, int type, int actionType, String response) {
		try{
			Method method = mPlatform.getClass().getMethod(methodName , int.class, int.class ,String.class);
			method.setAccessible(true);
			method.invoke(mPlatform,type,actionType,response);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
