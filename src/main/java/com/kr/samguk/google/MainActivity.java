/*
 * Hosts the Unity game and bridges it to an SDKActivity helper. onCreate builds the helper, and
 * most lifecycle callbacks then call the superclass and forward to it, so none of them may run
 * before onCreate has set sdkActivity. RegisterEventListeners binds numeric message ids to
 * anonymous IUnityMsgListener objects. When one is called with a string param, it logs, sometimes
 * parses the param from JSON with Gson into SdkPayOrder or SdkGameDataInfo, and calls the matching
 * SDKActivity method. openURLListener instead starts a view intent itself.
 */
package com.kr.samguk.google;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.kr.samguk.google.base.IUnityMsgListener;
import com.kr.samguk.google.base.SdkGameDataInfo;
import com.kr.samguk.google.base.SdkPayOrder;
import com.kr.samguk.google.base.UnitySDKActivity;
import com.kr.samguk.google.sdk.SDKActivity;

public class MainActivity extends  UnitySDKActivity  {
    /**
     * Set in onCreate; the listeners read mTag through it, so they work only once onCreate has
     * run.
     */
    private MainActivity thisActivity;

    /**
     * Log tag used for every log message this activity writes.
     */
    private String mTag = "BBSDK";

    /**
     * Created in onCreate and used by the forwarding callbacks and most listeners; any of them
     * running earlier would hit a null reference.
     */
    private SDKActivity sdkActivity;

	@Override
	protected  void onStart(){
		super.onStart();
		// The superclass resume and focus-gained handlers are also run at start, before the
		// helper's onStart is called.
		super.onResume();
		super.onWindowFocusChanged(true);

		sdkActivity.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Log.d(mTag, "onCreate");
		super.onCreate(savedInstanceState);

		thisActivity = this;
		// The helper must exist before any forwarded callback or listener uses it; it receives
		// this activity in its own onCreate.
		sdkActivity = new SDKActivity();

		sdkActivity.onCreate(this);
		
	}



	@Override
	protected void onResume() {
		super.onResume();

		sdkActivity.onResume();

    }
 
	@Override
    protected void onPause() {
        super.onPause();
		sdkActivity.onPause();
	}

    @Override
    protected void onDestroy() {
		super.onDestroy();
		sdkActivity.onDestroy();
	}

	@Override
	protected void onStop() {
		// Mirrors onStart: the superclass pause and focus-lost handlers run before its stop
		// handler, and only then is the helper stopped.
		super.onPause();
		super.onWindowFocusChanged(false);
		super.onStop();
		sdkActivity.onStop();

    }



	 @Override
	    protected void onActivityResult(int requestCode, int responseCode, Intent intent) 
	{
		// The result goes to the superclass first and then, unchanged, to the helper.
		super.onActivityResult(requestCode, responseCode, intent);
		 sdkActivity.onActivityResult(requestCode,responseCode,intent);

	 }



	

    @Override
    protected void onRestart()
    {
        super.onRestart();
        sdkActivity.onRestart();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Unity is sent message -201 with an empty payload before the helper sees the new intent.
		SendMsgToUnity(-201, "");
		sdkActivity.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdkActivity.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[]permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void attachBaseContext(Context context){
        super.attachBaseContext(context);
    }


	/**
	 * Each RegisterListener call pairs a message id with one listener below; ids 101 to 120 are
	 * bound except 104.
	 */
	@Override
	protected  void RegisterEventListeners()
	{
		RegisterListener(101,doLoginListener);
		RegisterListener(102,doLogoutListener);
		RegisterListener(103,doPayListener);

		RegisterListener(105,initSDKListener);

		RegisterListener(106,showCreateRoleSceneListener);
		RegisterListener(107,showFirstGameSceneListener);
		RegisterListener(108,createRoleListener);
		RegisterListener(109,entryServerListener);
		RegisterListener(110,levelUpdateListener);

		RegisterListener(111,openUserCenterListener);
		RegisterListener(112,needShowUserCenterListener);
		RegisterListener(113,getSDKSourceListener);

		RegisterListener(114,isSupportAccountSwitchListener);

		RegisterListener(115,needShowCustomerServicesListener);
		RegisterListener(116,openShowCustomerServicesListener);

		RegisterListener(117,doSwitchAccountListener);

		RegisterListener(118,openURLListener);

		RegisterListener(119,openCafeListener);

		RegisterListener(120,showPopupsListener);
	}



	/**
	 * Ignores its param and asks the helper to initialise the SDK.
	 */
	private IUnityMsgListener initSDKListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "initSDKListener" );
			sdkActivity.initSDK();
		}
	};

	private IUnityMsgListener  releaseSDKListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "releaseSDKListener" );
		}
	};

	private IUnityMsgListener  doLoginListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "doLoginListener" );
			sdkActivity.onLogin();
		}
	};

	private IUnityMsgListener  doLogoutListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "doLogoutListener");
			sdkActivity.onLogout();
		}
	};

	private IUnityMsgListener  doSwitchAccountListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "doSwitchAccountListener" );
			sdkActivity.onChangeAccount();
		}
	};

	
	private IUnityMsgListener  doPayListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "doPayListener:" + param);
			// param must be JSON matching SdkPayOrder; Gson fills fields by name, a malformed
			// string makes fromJson throw before the helper is called, and an empty string yields
			// null, which is passed on as is.
			SdkPayOrder sdkPayOrder = new Gson().fromJson(param, SdkPayOrder.class);

			sdkActivity.onQuotaRecharge(sdkPayOrder);
		}
	};
	
	private IUnityMsgListener  doExitGameListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "doExitGameListener" );
		}
	};

	private IUnityMsgListener  showCreateRoleSceneListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "showCreateRoleSceneListener" );
		}
	};

	private IUnityMsgListener  showFirstGameSceneListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "showFirstGameSceneListener:"+param );
		}
	};

	private IUnityMsgListener  createRoleListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "createRoleListener:"+ param);

			// createRole, entryServer and levelUpdate parse their param the same way into
			// SdkGameDataInfo and pass it to sendExtData; here they differ only in the logged
			// name.
			SdkGameDataInfo mSdkGameDataInfo = new Gson().fromJson(param, SdkGameDataInfo.class);

			sdkActivity.sendExtData(mSdkGameDataInfo);
		}
	};

	private IUnityMsgListener  entryServerListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "entryServerListener:"+ param);
			
			SdkGameDataInfo mSdkGameDataInfo = new Gson().fromJson(param, SdkGameDataInfo.class);

			sdkActivity.sendExtData(mSdkGameDataInfo);
		}
	};

	private IUnityMsgListener  levelUpdateListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			
			Log.d(thisActivity.mTag, "levelUpdateListener:" + param );
			
			SdkGameDataInfo mSdkGameDataInfo = new Gson().fromJson(param, SdkGameDataInfo.class);

			sdkActivity.sendExtData(mSdkGameDataInfo);
		}
	};

	private IUnityMsgListener  needShowUserCenterListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			// Any return value of isShowAccountCenter is not used here, and nothing is logged.
			sdkActivity.isShowAccountCenter();
		}
	};

	private IUnityMsgListener  openUserCenterListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "openUserCenterListener" );
			sdkActivity.openAccountCenter();
		}
	};

	private IUnityMsgListener  needShowCustomerServicesListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			// As with the account center query, any return value of isShowCustomerServices is not
			// used here.
			sdkActivity.isShowCustomerServices();
		}
	};

	private IUnityMsgListener  openShowCustomerServicesListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "openShowCustomerServicesListener" );
			sdkActivity.openCustomerServices();
		}
	};

	private IUnityMsgListener  getSDKSourceListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "getSDKSourceListener:" );
			// The param is ignored; the helper's getSDKSource is called with no argument.
			sdkActivity.getSDKSource();
		}
	};

	private IUnityMsgListener  isSupportAccountSwitchListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			// Any return value of isSupportAccountSwitch is not used here.
			sdkActivity.isSupportAccountSwitch();
		}
	};

	private  IUnityMsgListener openURLListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
			Log.d(thisActivity.mTag, "openURLListener :" + param);
			// The payload is used directly as the URI. A link that no installed app can view is
			// only logged.
			Uri uri = Uri.parse(param);
            // ACTION_VIEW lets the system choose an installed app that can show the URI.
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(in);
            } catch (ActivityNotFoundException e) {
                Log.e(thisActivity.mTag, "openURLListener: no app for " + param);
            }
		}
	};

	private  IUnityMsgListener openCafeListener = new IUnityMsgListener() {
	@Override
		public void OnCall(String param) {
		Log.d(thisActivity.mTag, "openCafeListener:");

		// openCafe takes no argument, so param is ignored.
		sdkActivity.openCafe();
		}
	};

	private  IUnityMsgListener showPopupsListener = new IUnityMsgListener() {
		@Override
		public void OnCall(String param) {
		Log.d(thisActivity.mTag, "showPopupsListener:" + param);
		// The raw param string is handed to showPopups without any parsing here.
		sdkActivity.showPopups(param);
		}
	};

}
