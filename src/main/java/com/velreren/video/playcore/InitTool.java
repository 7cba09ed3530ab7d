/*
 * Sets up the native player for an app. Init takes the app's native library folder. LoadPuma then
 * creates storage directories and builds a QYPlayerParams with module paths and fixed platform
 * values, which it passes to PumaPlayer.InitializeIQiyiPlayer. RequestWhiteList then asks the
 * WhiteList library to fetch codec data from a fixed URL. Init runs these two steps in that order.
 */
package com.velreren.video.playcore;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.iqiyi.player.nativemediaplayer.QYPlayerPlatform;
import com.iqiyi.player.nativemediaplayer.WhiteList;
import com.iqiyi.player.qyplayer.PumaPlayer;
import com.iqiyi.player.qyplayer.QYPlayerParams;

import java.io.File;

import org.json.JSONException;
import org.json.JSONStringer;

public class InitTool {
	private static final String TAG = InitTool.class.getSimpleName();
	public static void init(Context context) {
		// A null context logs an error and returns before any library is loaded or any directory
		// is created.
		if(null == context) {
			Log.e(TAG, "InitTool.init(), context is null, return");
			return;
		}
		
		// The trailing slash lets both helpers append bare file names to the path.
		String path = context.getApplicationInfo().nativeLibraryDir + "/";
		Log.d(TAG, "InitTool.init(), path = " + path);
		loadPuma(path);
		requestWhiteList(path);
	}
	
	private static void requestWhiteList(String path) {
		String url = "http://whitelist.example/video/3.0/v_codec";
		// A fixed device description is sent, not values read from the running device.
		String requestJson = "{\"platform_id\":10,\"cpu_bran\":\"qcom\",\"cpu_freq\":\"2400\",\"dev_os\":\"4.4.4\",\"mem\":2863,\"cpu_core\":\"4\",\"ua\":\"MI+NOTE+LTE\",\"app_v\":\"6.5\",\"bran\":\"Xiaomi\"}";

		// The whitelist library is addressed by its full path in nativeLibraryDir; the callback
		// only logs whether the request failed.
		WhiteList.Get_Whitelist(path+"libiqiyi_media_player_whitelist.so",
	               url,
	               requestJson,
	               new WhiteList.Callback()
	               {
	                   @Override
	                   public void finished(boolean failed)
	                   {
	                       Log.d("whitelist", "Get_Whitelist finished, failed = " + failed);
	                   }
	               });
	}
	
	
	private static void loadPuma(String nativeLibraryDir) {
		
		// File.mkdir creates only one level, so parent folders are made first in this order; a
		// failed mkdir returns false and is ignored.
		new File(Environment.getExternalStorageDirectory() + "/iqiyi_p2p/").mkdir();
		new File(Environment.getExternalStorageDirectory() + "/iqiyi_p2p/puma/").mkdir();
		new File(Environment.getExternalStorageDirectory() + "/iqiyi_p2p/puma/adcache/").mkdir();
		new File(Environment.getExternalStorageDirectory() + "/iqiyi_p2p/puma/config/").mkdir();
		
		QYPlayerParams params = new QYPlayerParams();

		JSONStringer module_path_json = new JSONStringer();
		try {
			// Maps each module name the native player asks for to a file path in nativeLibraryDir;
			// a name can differ from its file, for example libcurl.so maps to libqycurl.so.
			module_path_json.object()
			.key("libffmpeg-armv6-vfp.so").value(nativeLibraryDir + "libffmpeg-armv6-vfp.so")
			.key("libffmpeg-armv7-neon.so").value(nativeLibraryDir + "libffmpeg-armv7-neon.so")
			.key("libWasabiJni.so").value(nativeLibraryDir + "libWasabiJni.so")
			.key("libcurl.so") .value(nativeLibraryDir + "libqycurl.so")
			.key("libmbedtls.so") .value(nativeLibraryDir + "libmbedtls.so")
			.key("libiqiyi_media_player.so") .value(nativeLibraryDir + "libiqiyi_media_player.so")
			.key("libmediacodec.so") .value(nativeLibraryDir + "libmediacodec.so")
			.key("libsf_23.so") .value(nativeLibraryDir + "libsf_23.so")
			.key("libsf_40.so") .value(nativeLibraryDir + "libsf_40.so")
			.key("libsf_43.so") .value(nativeLibraryDir + "libsf_43.so")
			.key("libdolby_n.so") .value(nativeLibraryDir + "libdolby_n.so")
			.key("libHCDNClientNet.so") .value(nativeLibraryDir + "libHCDNClientNet.so")
			.key("liblivenet5.so") .value(nativeLibraryDir + "liblivenet6.so")
			.key("libvodnet.so") .value(nativeLibraryDir + "libvodnet.so")
			.key("libqsd.so"). value(nativeLibraryDir + "libqsd.so")
			.key("libaudio3d_jni.so"). value(nativeLibraryDir + "libaudio3d_jni.so")
			.endObject();
			// If building the JSON throws, this assignment is skipped and module_path_json keeps
			// whatever value QYPlayerParams gave it.
			params.module_path_json = module_path_json.toString();
			Log.v("demo_app", module_path_json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		params.log_path_file = "";
		//Save p2p cache files location
		params.config_root_directory = Environment.getExternalStorageDirectory() + "/config_root_directory/";
		// Unlike the single-level mkdir calls above, mkdirs also creates any missing parent
		// folders.
		File cf = new File(params.config_root_directory);
		if(!cf.exists()) {
			cf.mkdirs();
			Log.v("demo_app", "p2p cache dir created:" + params.config_root_directory);
		}
		
		params.data_root_directory = Environment.getExternalStorageDirectory() + "/data_root_directory/";
		File df = new File(params.data_root_directory);
		if(!df.exists()) {
			df.mkdirs();
			Log.v("demo_app", "p2p cache dir created:" + params.data_root_directory);
		}
		
		params.platform = QYPlayerPlatform.P_GPhone;
		params.platform_code = "02022001010000000000";
		params.print_in_console = true;
		params.device_id = "my-device_id";
		params.p1_id = 1;
		params.p2_id = 1;
		params.max_memory_size = 4194304;
		params.extend_info = "{}"; //should be json string
		
		// Hands over the fully filled params; every field above is set before this call.
		PumaPlayer.InitializeIQiyiPlayer(params);
	}
}
