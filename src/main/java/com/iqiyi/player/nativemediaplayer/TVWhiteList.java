/*
 * Fetches a per-device capability whitelist on a background thread, picks the entry that fits the
 * player core version, and hands the caller a JSON string of support flags. GetTVWhitelist loads
 * the native library and reads an optional cache directory. Its worker thread then runs
 * connServerForResult, ParseJsonString (with readFromFile as fallback), GenerateCallbckResult, the
 * pingback and finally the callback. The steps share only static fields: strResult holds the
 * chosen entry, adapted_status, server_status and response_time feed the pingback, and
 * canCreatePumaPlayer is the public outcome. On TV and stick platforms a good response is cached
 * to a file; the VR platform builds its reply locally.
 */
package com.iqiyi.player.nativemediaplayer;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All members are static, so values set by one GetTVWhitelist call, such as strResult,
 * adapted_status and canCreatePumaPlayer, carry over into the next.
 */
public class TVWhiteList {
	private static final String TAG = "TVWhiteList";
	private static final String FILE_DIR_KEY = "local_whitelist_file_dir";
	private static final String FILE_NAME = "whitelistfile.config";

	/**
	 * Stays 0 until decided. GenerateCallbckResult sets 1 when vod_h264_jisu_2k is not -1 and 2
	 * when it is -1, and FilterWhiteList sets 3 when no entry fits the core version; the pingback
	 * sends it as isadapted.
	 */
	private static int adapted_status = 0;
	/**
	 * Ends in '?' so the key query can be appended directly; GetTVWhitelist may swap in a caller
	 * domain first.
	 */
	private static String strUrl = "http://puma.api.player.example/kestrel/fetch?";
	private static String longyUrl = "http://msg.pingback.example/v5/core/bmd?";
	/**
	 * The filtered whitelist entry as JSON text, or empty when none applies; GetResult exposes it.
	 */
	private static String strResult = "";
	private static int platform_=0;
	/**
	 * 1 when the last request returned a non-empty body, else 0; ParseJsonString also resets it to
	 * 0 on codes A00003 and A00004.
	 */
	private static int server_status = 0;
	private static int response_time = 0;

	static String GetResult()
	{
		return strResult;
	}
	public static boolean canCreatePumaPlayer = false;
	public static boolean DEBUG_MODE = false;
	private static String whitelist_file_full_path = "";
	private static String whitelist_file_dir = "";
	
	//----------------------1 参数回调接口---------------------------------------	
   public interface Callback {
        /**
         * Receives the JSON support flags, or an empty string when the device is not allowed to
         * create the player.
         */
        public abstract void finished(String res);
   }
    //----------------------2 业务函数 异步回调接口--------------------------------
	public static void GetTVWhitelist(int platform, String lib_whitelist_so_path, String domain, String additional_paramters, final Callback finish_callback)
	{
		// Returns at once; the callback later runs on the worker thread, not on the caller's
		// thread.
		platform_=platform;
		if(domain != null && !domain.isEmpty()){
			strUrl = strUrl.replace("player.example", domain);
		}

		// An empty path loads the library by name, any other path by absolute file; a load failure
		// is only printed and the fetch goes on.
		try {
			if (lib_whitelist_so_path.isEmpty()) {
				System.loadLibrary("iqiyi_media_player_whitelist");
			}
			else {
				System.load(lib_whitelist_so_path);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			// additional_paramters must be JSON object text; if it cannot be parsed or lacks the
			// key, both paths stay empty and the file cache is off.
			JSONObject params = new JSONObject(additional_paramters);
			// get file path from developer
			String file_dir = params.optString(FILE_DIR_KEY);
			if(!file_dir.isEmpty()){
				// The directory is joined to the file name without a separator, so it needs a
				// trailing slash, e.g. "/data/x/" gives "/data/x/whitelistfile.config".
				whitelist_file_full_path = file_dir + FILE_NAME;
				whitelist_file_dir = file_dir;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String jsonResult = connServerForResult(strUrl);
				boolean need_write_to_file = (platform_ == QYPlayerPlatform.P_TV) || (platform_ == QYPlayerPlatform.P_GStick);
				boolean parsed = ParseJsonString(jsonResult, need_write_to_file);
				// The cache is read back only when parsing failed (empty body, exception, A00003
				// or A00004); A00001 and A00002 count as parsed and skip it. The cached text is
				// parsed with writing off, so it is not written back.
				if (!parsed && (need_write_to_file)) {
					jsonResult = readFromFile();
					ParseJsonString(jsonResult, false);
				}
				// Must run after parsing because it reads strResult, and before the pingback
				// because it sets the adapted_status that the pingback sends.
				String callbackString = GenerateCallbckResult();
				if (platform_ == QYPlayerPlatform.P_TV || platform_ == QYPlayerPlatform.P_GStick) {
					SendToLongyPingBack(response_time, server_status);
				}
				if( finish_callback != null){
					finish_callback.finished(callbackString);
				}
			}
		}).start();
	}


	//----------------------4 工具函数---------------------------------------
	private static String FilterWhiteList(String ret_value){
		// The value is either an array of entries or a single object, each with a "version" of the
		// form major*1000+minor; the result is one entry as JSON text, or empty.
		String ret = "";
		if(!ret_value.isEmpty()){
			String kver = CpuInfos.GetIQiyiPlayerVersion();
			// The core version needs at least two dots; e.g. "4.12.3" gives 4 and 12, so int_kver
			// is 4012. A string with fewer dots throws here, outside the try, and the exception
			// reaches the catch in ParseJsonString.
			int kmain_v = Integer.valueOf(kver.substring(0, kver.indexOf('.')));
			int sub_v = Integer.valueOf(kver.substring(kver.indexOf('.') + 1, kver.lastIndexOf('.')));
			int int_kver = kmain_v * 1000 + sub_v; //转换成可比较的整型

			try {
				Object ret_value_obj = new JSONTokener(ret_value).nextValue();
				if( ret_value_obj instanceof  JSONArray){
					JSONArray array = (JSONArray) ret_value_obj;
					// The loop stops at the first entry whose version is above the core's, so min
					// ends at the entry just before it. Example: versions 3000, 4000, 5000 with
					// core 4012 pick index 1. This is the newest fitting entry only if the array
					// is in ascending order.
					int min = -1;
					for( int i = 0; i < array.length(); ++i){
						int whitev = array.getJSONObject(i).optInt("version");
						if( whitev == 0 )	whitev = 3000;
						if( int_kver < whitev)	break;
						Log.i(TAG,"use white list version whitev " + whitev );
						min = i;
					}

					if( min != -1 )	ret = array.getJSONObject(min).toString();
				}
				else if( ret_value_obj instanceof JSONObject){
					int whitev = ((JSONObject)ret_value_obj).optInt("version");
					if( whitev == 0 )	whitev = 3000;
					if( int_kver >= whitev) {
						ret = ret_value_obj.toString();
						Log.i(TAG, "use white version object whitev " + whitev);
					}
				}

				// Also reached when the value parses to something other than an array or object; a
				// JSON exception skips this, leaving the status unchanged.
				if( ret.isEmpty() ){
					adapted_status = 3;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Throwable e){
				e.printStackTrace();
			}
		}
		return ret;
	}

	private static String getCpuInfo() {
		// Falls back from the native platform string to Build.HARDWARE, then to a placeholder;
		// commas become underscores.
		String cpuInfo = CpuInfos.GetPlatform();
		if( cpuInfo.isEmpty() )	cpuInfo = Build.HARDWARE;
		if( cpuInfo.isEmpty() )	cpuInfo = "[unknown-hw]";
		cpuInfo = cpuInfo.replace(',', '_');
		return cpuInfo;
	}
	//-------------------------3 网络函数---------------------------------------------------------
	private static String connServerForResult(String strUrl){
		// Reset on each call; it turns true only when the test-server file supplies a URL.
		DEBUG_MODE = false;
		String strRes = "";
		String model = Build.MODEL;
		if( model.isEmpty() )	model = Build.PRODUCT;
		String key_value = "";
		String default_key_value = "";
		String product_name = "productname-[" + Build.PRODUCT + "]";
		if( platform_ == QYPlayerPlatform.P_TV || platform_ == QYPlayerPlatform.P_GStick ) {
			try {
				String cpuInfo = getCpuInfo();
				// The model-specific key and a cpu-only default key are sent together;
				// ParseJsonString falls back to default_value when value is empty.
				key_value = "tv-{model-[" + model + "]|cpuinfo-[" + cpuInfo + "]}";
				default_key_value = "tv-{cpuinfo-[" + cpuInfo + "]}";
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// strUrl here is the parameter, which hides the static field, so the test override and
			// the appended query apply to this request only. The file holds "key:value" lines; the
			// first whitelist_test_server line ends the scan and is used only if it contains
			// "http".
			File test_server = new File(Environment.getExternalStorageDirectory() + "/puma/puma_config");
			if (test_server.exists()) {
				BufferedReader br = null;
				FileReader reader = null;
				try {
					reader = new FileReader(test_server);
					br = new BufferedReader(reader);
					String str = null;
					String key = null;
					while ((str = br.readLine()) != null) {
						if (str.indexOf(":") < 0) continue;
						key = str.substring(0, str.indexOf(":"));
						if (key.compareToIgnoreCase("whitelist_test_server") == 0) {
							String test_url = str.substring(str.indexOf(":") + 1).trim();
							if (test_url != null && !test_url.isEmpty()
									&& test_url.indexOf("http") != -1) {
								DEBUG_MODE = true;
								strUrl = test_url;
							}

							break;
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					try {
						if (br != null) {
							br.close();
							br = null;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					try {
						if (reader != null) {
							reader.close();
							reader = null;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		} else if (platform_ == QYPlayerPlatform.P_GPhone_VR){
			// No network here: a reply in the server's format is built, with value as a JSON
			// string whose vod_h264_jisu_2k is -1 below API 18 and 4 otherwise.
			key_value = "gphonevr-{model-[" + model + "]}";
            try {
                JSONObject result = new JSONObject();
                JSONObject value = new JSONObject()
                        .put("result", new JSONObject()
                                .put("vod_h264_jisu_2k", Build.VERSION.SDK_INT < 18 ? -1 : 4)
                                .put("other", new JSONObject()
                                        .put("codec_flag2", 1)
                                        .toString()
                                )
                        );
                strRes = result.put("code", "A00000").put("value", value.toString()).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return strRes;
        }
		else{
			// Other platforms get an empty body, so parsing fails and the callback receives an
			// empty string.
			Log.e(TAG, "platform error!! " + platform_);
			return strRes;
		}

		Log.d(TAG, "requested URL key = " + key_value + ", default = " + default_key_value + ", " + product_name);

		try {
			// If encoding fails the request goes out without the key parameters.
			String paramStr = "key=" + URLEncoder.encode(key_value, "utf-8") + "&default_key=" + URLEncoder.encode(default_key_value, "utf-8");
			strUrl = strUrl + paramStr;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Throwable e){
			e.printStackTrace();
		}

		Log.d(TAG, "requested URL = " + strUrl);
		Log.d(TAG, "WhiteList server IP: " + getIP("puma.api.player.example"));
		long starttime = System.currentTimeMillis();
		// Up to three attempts; response_time covers all of them, retries included.
		strRes = getContent(strUrl, 2);
		server_status = strRes.isEmpty() ? 0 : 1;
		response_time = (int)(System.currentTimeMillis() - starttime);

		return strRes;
	}

	/**
	 * The device descriptor is model-cpucount-cpuinfo-sdk-brand, URL-encoded. It is sent with
	 * success, elapsed ms, isadapted and the core version as a single attempt whose reply is
	 * ignored.
	 */
	final static void SendToLongyPingBack(int usedTime, int serverStatus) {
		String pingbackUrl = longyUrl;
		try {
			StringBuffer deviceInfo = new StringBuffer(Build.MODEL.isEmpty() ? Build.PRODUCT : Build.MODEL);
			deviceInfo.append("-");
			deviceInfo.append(CpuInfos.GetCpuCount());
			deviceInfo.append("-");
			deviceInfo.append(getCpuInfo());
			deviceInfo.append("-");
			deviceInfo.append(Build.VERSION.SDK_INT);
			deviceInfo.append("-");
			deviceInfo.append(Build.BRAND);
			String param = "t=pfmc&success=" + String.valueOf(serverStatus) + "&tm1=" + String.valueOf(usedTime)
					+ "&bgv=" + String.valueOf("3.0") + "&tv_device=" + URLEncoder.encode(deviceInfo.toString(), "utf-8") + "&isadapted=" + String.valueOf(adapted_status)
					+ "&krv=" + CpuInfos.GetIQiyiPlayerVersion();
			pingbackUrl += param;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (Throwable e){
			e.printStackTrace();
		}

		Log.i(TAG, "longyUrl = " + pingbackUrl);
		getContent(pingbackUrl, 0);
	}

	/**
	 * Used only for logging; returns "Unknown Host" when lookup fails.
	 */
	private static String getIP(String name) {
		String ip = "Unknown Host";
		try {
			InetAddress add = InetAddress.getByName(name);
			ip = add.getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.i(TAG, "Unknown Host");
		}catch (Throwable e){
			e.printStackTrace();
		}
		return ip;
	}

	/**
	 * Makes retryNum+1 attempts at most. Only HTTP 200 sets connected and ends the loop, while
	 * other codes and exceptions move on to the next attempt; 5 s connect and 10 s read timeouts
	 * apply. The result is "" after all attempts fail.
	 */
	private static String getContent(String Url, int retryNum) {
		String result = "";
		boolean connected = false;
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		// 开始请求
		for (int retry = 0; retry <= retryNum && !connected; retry++) {
			if(retry > 0)	Log.w(TAG,"retry: " + String.valueOf(retry) + "/" + retryNum);
			try {
				URL url = new URL(Url);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(10000);

				if (connection.getResponseCode() == 200) {
					connected = true;
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null)
						response.append(line);
					result = response.toString();
					Log.i(TAG, "strRes = " + result);
				}
			}catch (SocketTimeoutException e){
				Log.w(TAG, "SocketTimeoutException happens!!");
			}catch (IOException ex){
				Log.w(TAG, "IOException happens!!");
			} catch (Throwable e){
				e.printStackTrace();
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if(!result.isEmpty())	return result;
					}
				}
				// A 200 with an empty body also ends the loop through connected and yields "".
				if(!result.isEmpty())	return result;
			}
		}
		return result;
	}

	/**
	 * Returns false only for empty input, an exception (including one from FilterWhiteList), or
	 * A00003/A00004. Any other code counts as parsed, and only A00000 changes strResult.
	 */
	private static boolean ParseJsonString(String jsonResult, boolean need_write_to_file){
        boolean parsed = true;
		if(!jsonResult.isEmpty()) {
			try {

				JSONObject obj = new JSONObject(jsonResult);
				String return_code_string = obj.optString("code");
				if (return_code_string.equals("A00000")) {
					String ret_value = obj.optString("value");
					if( ret_value.isEmpty() ){
						Log.i(TAG, "requested URL no model info found, use cpuinfo.");
						ret_value = obj.optString("default_value");
					}

					if( need_write_to_file)	{
						// The whole raw response is cached, not the filtered entry, so a fallback
						// read runs the filtering again against the current core version.
						writeToFile(jsonResult);
					}
					strResult = FilterWhiteList(ret_value);
				} else if (return_code_string.equals("A00001")) {
					Log.i(TAG, "requested URL key is empty!");
				}else if (return_code_string.equals("A00002")) {
					Log.i(TAG, "requested URL no config found!");
				}else if(return_code_string.equals("A00003") || return_code_string.equals("A00004")) {
					server_status = 0;
                    parsed = false;
					Log.i(TAG, "requested URL matrix has problem!");
				}
			} catch (Throwable e) {
				Log.i(TAG, "requested URL parse whitelist result exception");
                parsed = false;
				e.printStackTrace();
			}
		}else{
            parsed = false;
        }

        Log.i(TAG, "ParseJsonString result = " + parsed + ", need_write_to_file = " + need_write_to_file);
		return parsed;
	}

	private static String GenerateCallbckResult(){
		String callbackStr = "";
		try {
			// An empty strResult leaves the callback string empty and canCreatePumaPlayer
			// unchanged.
			if (strResult.isEmpty()) {
				Log.e(TAG, "No white list for this device, not allowed to create pumaplayer!");
			} else if (platform_ == QYPlayerPlatform.P_TV || platform_ == QYPlayerPlatform.P_GStick) {
				//如果发现有我们制定的socket文件，先重命名
				JSONObject retObj = (new JSONObject(strResult)).getJSONObject("result");
				// -1 marks the feature as unsupported; any other value counts as supported.
				if (retObj.getInt("vod_h264_jisu_2k") != -1) {
					File ado = new File("sdcard/AdoJudgeService");
					// If this file exists it is renamed before the player is enabled.
					if (ado.exists()) {
						boolean ok = ado.renameTo(new File("sdcard/AdoJudgeService_renamed"));
						Log.i(TAG, "find socket file and rename it to (sdcard/AdoJudgeService_renamed), " + ok);

					}
					canCreatePumaPlayer = true;
					adapted_status = 1;
					callbackStr = new JSONObject()
							.put("SupportDolby", retObj.getInt("vod_dolby") != -1)
							.put("SupportH265", retObj.getInt("vod_h265") != -1)
							.put("Support4K", retObj.getInt("vod_h264_4k_plus") != -1)
							.put("SupportLive", retObj.getInt("livenet_H264_jisu_2k") != -1)
							.toString();
				} else {
					// Clearing strResult makes GetResult report no whitelist for a -1 entry.
					strResult = "";
					adapted_status = 2;
				}

			} else if(platform_ == QYPlayerPlatform.P_GPhone_VR){
				JSONObject retObj = (new JSONObject(strResult)).getJSONObject("result");
				if(retObj.getInt("vod_h264_jisu_2k") != -1) {
					canCreatePumaPlayer = true;
					adapted_status = 1;
					callbackStr = new JSONObject()
							.put("SupportVR", true)
							.toString();
				}else{
					strResult = "";
					adapted_status = 2;
				}
			} else {
				Log.e(TAG, "platform error!! " + platform_);
			}
		}catch (Throwable e){
			Log.i(TAG, "jsonResult parse exception, not allowed to create pumaplayer!");
			e.printStackTrace();
		}
		return callbackStr;
	}

	private static String readFromFile(){
        // Returns "" when no directory was set or the file is absent. Otherwise it reads the file
        // in one go, sized by available(), as UTF-8.
        String jsonString = "";
        if(whitelist_file_full_path.isEmpty())
        {
            Log.i(TAG,"readFromFile Not file directory set!!");
            return jsonString;
        }

        File Local_file = new File(whitelist_file_full_path);
        FileInputStream fin = null;
        if(Local_file.exists() && Local_file.isFile()) {
            try {
                fin = new FileInputStream(Local_file) ;
                int length = fin.available() ;
                byte[] buffer = new byte[length];
                fin.read(buffer) ;
                jsonString = new String(buffer, "UTF-8") ;
                fin.close() ;
                fin = null;
            } catch (Exception e) {
                e.printStackTrace() ;
            } finally {
                try {
                    if (fin != null) {
                        fin.close();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "requested URL get whitelist from local file: "+jsonString);
        }

        return jsonString;
	}

    private static void writeToFile(String json_string){

        // Writes only when the configured directory already exists, creating the file if needed
        // and replacing its whole content.
        if(whitelist_file_dir.isEmpty())
        {
            Log.i(TAG,"writeToFile No file directory set!!");
            return;
        }

        File Local_file = new File(whitelist_file_dir);
        if(!Local_file.exists() || !Local_file.isDirectory()){
            Log.i(TAG,"file pathe is not exists, or not a directory!" + whitelist_file_dir);
            return;
        }

        Local_file = new File(whitelist_file_full_path);
        OutputStreamWriter stream_writer = null;
        try {
            if(!Local_file.exists())
            {
                Log.i(TAG,"writeToFile file is not exist. "+whitelist_file_full_path+","+Local_file.createNewFile());
            }

            stream_writer = new OutputStreamWriter(new FileOutputStream(Local_file), "UTF-8");
            stream_writer.write(json_string);
            stream_writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if(stream_writer != null)
                {
                    stream_writer.close();
                    stream_writer = null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
