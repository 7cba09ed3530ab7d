/*
 * Fetches a device-specific decoding configuration from a server and publishes it through public
 * static fields. Get_Whitelist loads a native library, then starts one background thread. That
 * thread builds a GET query from device and CPU details in connServerForResult, parses the reply
 * in parseJsonSingle, and on any failure restores defaults with reset_values before notifying the
 * Callback. The static fields are shared state written by that worker thread, so readers should
 * wait for the callback; until then the fields hold defaults or earlier values. While a fetch
 * thread is running, further calls only update the URL and reload the library.
 */
package com.iqiyi.player.nativemediaplayer;

import android.os.Build;
import android.util.Log;

import com.iqiyi.player.qyplayer.QYPlayerUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteList {
        private static final String TAG = "whitelist";
        /**
         * Default endpoint; each Get_Whitelist call replaces it with interface_url unless that is
         * empty.
         */
        private static String strUrl = "http://203.0.113.10/api/codecconfig";
        /**
         * These initial values match reset_values, so a failed fetch leaves the same values as a
         * fresh start, except res_info, which starts null but resets to an empty string.
         */
        public static int codec_type = 0;
        public static int codec_flag1 = 0;
        public static int codec_flag2 = 0;
        public static int hevc = 0;
        public static int top_bitrate = 300;
        public static int bottom_bitrate = 0;
        public static int return_code = -1;//-1:init 0:success
        public static String res_info;
        public static int support_dolby = 0;
        public static int support_dolby_live = 0;
        /**
         * Stays -1 when the reply lacks pano_codectype, unlike most other fields, which fall back
         * to 0.
         */
        public static int pano_codectype = -1;
        /**
         * Non-null while a fetch is running; the worker clears it on exit so the next
         * Get_Whitelist can start a new fetch.
         */
        private static Thread mThread = null;

         /*
          *whitelist callback interface
          */
        public interface Callback {
            /**
             * Called on the worker thread; error is true when the request failed, returned
             * nothing, or the reply could not be parsed, and in that case the fields already hold
             * reset values.
             */
            public void finished(boolean error);
        }

        /*
         *http://{inter_ip}/api/codecconfig?platform=xxx&model=xxx&cpufamily=xxx&cpufreq=xxx&cpucount=xxx&gpufamily=xxx
         */
		public static void Get_Whitelist(final String lib_whitelist_so_path,final String interface_url,final String additional_paramters,final Callback finish_callback)
		{

             // interface_url and lib_whitelist_so_path must be non-null because isEmpty is called
             // on them; an empty URL restores the default endpoint.
             if (interface_url.isEmpty())
             {
                 strUrl = "http://203.0.113.10/api/codecconfig";
             }
             else
                 strUrl = interface_url;

            // Load errors, including UnsatisfiedLinkError, are caught as Throwable and only
            // printed, so the fetch still proceeds without the library.
            try {

                // An empty path loads the named library from the app's library path; otherwise
                // System.load needs an absolute file path.
                if (lib_whitelist_so_path.isEmpty())
                {
                    System.loadLibrary("iqiyi_media_player_whitelist");
                }
                else
                {
                    System.load(lib_whitelist_so_path);
                }
            }
            catch (Throwable e) {
                  e.printStackTrace();
            }

			// Only one fetch runs at a time; a call made while one is in flight gets no callback
			// of its own.
			if(mThread == null)
			{
				mThread = new Thread(new Runnable() {
		            @Override
		            public void run() {


                        // Starts as an error, and only a non-empty reply that parses fully clears
                        // it, so exceptions and non-200 responses both count as errors.
                        boolean connect_server_error = true;

                        try {

                            // strUrl is read when the thread runs, so it reflects the latest
                            // Get_Whitelist call at that moment.
                            String strResult = connServerForResult(strUrl,additional_paramters);
                        	if(!strResult.isEmpty() && parseJsonSingle(strResult))
							{
                                connect_server_error = false;
							}
                        }
                        catch (Throwable e) {
                        	e.printStackTrace();
                        }
                        finally {
                        	// On failure reset_values also discards any fields that a partial
                        	// parse had already written before throwing.
                        	if (connect_server_error == true)
							{
                                reset_values();
							}

						    if (finish_callback != null)
						    {
							    finish_callback.finished(connect_server_error);
						    }

						}

        	            Log.d(TAG,"thread ended");
		            	// Cleared after the callback returns, so a Get_Whitelist call made from
		            	// inside the callback still sees this thread and starts nothing.
		            	mThread = null;
		            }
	            });

		        mThread.start();
                Log.d(TAG,"thread started");
			}

		}

		/**
		 * Expects an object holding a "result" object plus a top-level "code". A missing "result"
		 * or "result.res_info" throws JSONException and returns false, while missing numeric keys
		 * fall back to defaults. Fields are written one by one as parsed, so a failure midway
		 * leaves a mix until the caller resets them.
		 */
		private static boolean parseJsonSingle(String strResult)
		{
			boolean result_ret = true;

		    try {

		    	Log.d(TAG,"result:   " + strResult);
	            JSONObject jsonObj = new JSONObject(strResult).getJSONObject("result");


	            codec_type = jsonObj.optInt("codectype", 0);
	            top_bitrate = jsonObj.optInt("topbitrate", 300);
				bottom_bitrate = jsonObj.optInt("bottombitrate", 0);
	            codec_flag1 = jsonObj.optInt("flag1", 0);
	            codec_flag2 = jsonObj.optInt("flag2", 0);
	            support_dolby = jsonObj.optInt("support_dolby", 0);


				if (jsonObj.has("support_dolby_live"))
	            {
	            	support_dolby_live = jsonObj.optInt("support_dolby_live", 0);
	            }
	            else
	            {
                    support_dolby_live = 0;
	            }

	            Log.d(TAG,"type is: " + codec_type + " top bitrate:  " + top_bitrate
						+ " bottom bitrate:  " + bottom_bitrate + "  flag1:  " + codec_flag1
	            		+ " flag2:  " + codec_flag2 + " support_dolby: " + support_dolby
						+ "support_dolby_live" + support_dolby_live);

				if (jsonObj.has("h265"))
	            {
	            	hevc = jsonObj.optInt("h265", 0);
	            }
				else
				{
					 hevc = 0;
				}

				//pano_codectype
				if (jsonObj.has("pano_codectype"))
	            {
	            	// A present but non-numeric pano_codectype yields 0, while an absent one
	            	// yields -1.
	            	pano_codectype = jsonObj.optInt("pano_codectype", 0);
	            }
	            else
	            {
				pano_codectype = -1;
	            }


	            int sdkint= android.os.Build.VERSION.SDK_INT;
		             Log.d(TAG,"sdkint is: " + sdkint);
	            // Below API level 16, a MediaCodec codec type is downgraded to software decoding
	            // with a 600 top bitrate, and flag2 is cleared before the packing below.
	            if ( sdkint< 16 && codec_type == QYPlayerCodecType.ACC_By_MediaCodec ) //lower than android 4.1--16,Jelly Bean
	            {
	            	Log.d(TAG,"change codec type from 4 to 0");
	            	top_bitrate = 600 ;
		            bottom_bitrate = 0;
	            	codec_type = QYPlayerCodecType.Software ;
	            	codec_flag2 = 0;
	            	Log.d(TAG,"top_bitrate: " + top_bitrate + ",bottom_bitrate: " + bottom_bitrate  + "," + "codec_type: " + codec_type);
	            }

				// Packs flag2 into the upper 16 bits of flag1, then sets flag2 to 1; for example
				// flag1 5 and flag2 3 give 5 | 196608 = 196613, with flag2 becoming 1.
				codec_flag1 = codec_flag1 | (codec_flag2 << 16);
				codec_flag2 = 1;

				// "code" is read from the top level, not from "result". Any string containing
				// A00000 counts as success (0); otherwise its numeric value is used, or -1 if it
				// is not numeric.
				String return_code_string = new JSONObject(strResult).optString("code");

				if (return_code_string!=null && return_code_string.contains("A00000"))
				{
					return_code = 0;
				}
				else
				{
					return_code = new JSONObject(strResult).optInt("code",-1);
				}

	            Log.d(TAG,"return code: " + return_code);


				// res_info is required; if it is absent the parse reports failure even though the
				// fields above were already set.
				JSONObject rp = jsonObj.getJSONObject("res_info");
				res_info = rp.toString();

	            Log.d(TAG,"return res_info: " + res_info);


			}
			catch(JSONException ex)
			{
				System.out.println("Jsons parse error !");
			    ex.printStackTrace();
				result_ret = false;

			}

			return 	result_ret;
		}


		//Connection server
		private static String connServerForResult(String strUrl, String additional_paramters) throws MalformedURLException{

			// The query lists device facts and ends with an empty hw_info, so the encoded
			// additional_paramters becomes its value.
			try {
    			String params = "platform=" + URLEncoder.encode(CpuInfos.GetPlatform(), "utf-8") + "&" +
    					        "model=" + URLEncoder.encode(android.os.Build.MODEL, "utf-8") + "&" +
    					        "cpufamily=" + URLEncoder.encode(CpuInfos.GetCpuFamily(), "utf-8") + "&" +
    					        "cpufreq=" + URLEncoder.encode(String.valueOf(CpuInfos.GetCpuFreq()), "utf-8") + "&" +
    					        "cpucount=" + URLEncoder.encode(String.valueOf(CpuInfos.GetCpuCount()), "utf-8") + "&" +
	                            "manufacture=" + URLEncoder.encode(android.os.Build.MANUFACTURER, "utf-8") + "&"+
	                            "ramsize=" + URLEncoder.encode(String.valueOf(CpuInfos.GetRamSize()), "utf-8") + "&"+
								"sdk_init=" + URLEncoder.encode(String.valueOf(android.os.Build.VERSION.SDK_INT), "utf-8") + "&" +
	                            "hevc=" + URLEncoder.encode(String.valueOf( QYPlayerUtils.IsMediacodecHEVCSupported() == true? 1 : 0), "utf-8")+ "&" +
								"gpufamily=" + "undefined" + "&" +
                                "hw_info=";//hw_info param should be last one

				// The whole extra string is URL-encoded, so any & or = inside it is escaped
				// instead of starting new parameters; a null value throws here and the worker
				// counts it as an error.
				String paramString = URLEncoder.encode(additional_paramters, "utf-8");
				// The base URL must not already carry a query string, since "?" is appended
				// directly.
				strUrl = strUrl + "?";
				strUrl = strUrl + params;
				strUrl = strUrl + paramString;

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return "";
			}

	        Log.d(TAG,"url = " + strUrl);

	        String strResult = "";
	        // A malformed URL throws out of this method and is caught as Throwable by the worker.
	        URL url = new URL(strUrl);
	        HttpURLConnection conn = null;
	        try {
	            conn = (HttpURLConnection) url.openConnection();//获取URL连接
	            conn.setRequestMethod("GET");//使用get方式连接
	            conn.setConnectTimeout(5000); //超过5秒
	            conn.setReadTimeout(10000);//读取超时 超过10秒
	            // Any status other than 200 leaves strResult empty, which the caller treats as
	            // failure. Timeouts (5 s connect, 10 s read) and network errors give the same
	            // empty result.
	            if (conn.getResponseCode() == 200) {//成功
	                // The body is decoded with the platform default charset.
	                BufferedReader reader = new BufferedReader(new InputStreamReader(
	                        conn.getInputStream()));

	                StringBuilder temp = new StringBuilder();//使用StringBuilder拼接返回的数据
	                String line;

	                // readLine drops line breaks, so a multi-line body is joined into one string,
	                // which JSON parsing tolerates.
	                while ((line = reader.readLine()) != null) {
	                    temp.append(line);
	                }
	                strResult = temp.toString();
	            }
	        } catch (Throwable e) {
	            e.printStackTrace();

	        } finally {
	            if (conn != null)
	                conn.disconnect();
	        }

			return strResult;
		}

		/**
		 * Package-private; the worker calls it after a failed fetch to restore the declared
		 * defaults, setting res_info to an empty string rather than null.
		 */
		static void reset_values()
		{
			codec_type = 0;
			codec_flag1 = 0;
            codec_flag2 = 0;
            hevc = 0;
            top_bitrate = 300;
            bottom_bitrate = 0;
            return_code = -1;
            res_info = "";
            support_dolby = 0;
			support_dolby_live = 0;
			pano_codectype = -1;

		}

}
