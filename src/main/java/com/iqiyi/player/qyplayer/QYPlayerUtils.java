/*
 * Probes the Android media stack for Dolby audio support and for hardware AVC and HEVC decoding,
 * and lists the decoders it finds. Each codec check scans MediaCodecList once and caches its
 * answer in its own static flag: -1 means not checked yet, 0 unsupported and 1 supported. No check
 * depends on another, so they can be called in any order. Each query first requires a minimum SDK
 * level (9 for effects, 16 for codec lists) and returns false or an empty list below it.
 */
package com.iqiyi.player.qyplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.audiofx.AudioEffect;

import java.util.Vector;

public class QYPlayerUtils {
	/**
	 * Cache state shared by the Is* codec checks; once a flag is set to 0 or 1 it is never set
	 * back to -1, so later calls return without rescanning.
	 */
	private static int ddp_supported = -1;
	private static int mc_supported = -1;
	private static int mc_1080p_supported = -1;
	private static int mc_4k_supported = -1;
	private static int mc_hevc_supported = -1;
	
	//Dolby audio post-processing effect
	public static boolean IsDolbyAudioPostprocessingSupported()
	{
		if (android.os.Build.VERSION.SDK_INT < 9)
		{
			return false;
		}
		
		boolean aud_pro_sup = false;
		try
		{
			// The result is not cached, so every call queries the effect list again; the loop
			// stops at the first descriptor whose implementor contains Dolby Laboratories.
			if (AudioEffect.queryEffects() != null)
			{
				for(AudioEffect.Descriptor des : AudioEffect.queryEffects())
				{
					if(des != null && des.implementor != null) 
					{
						if (des.implementor.contains("Dolby Laboratories"))
						{
							aud_pro_sup = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return aud_pro_sup;
	}
	
	//Dolby (E-AC-3) decoder
	public static boolean IsDolbySupported()
	{
		if (android.os.Build.VERSION.SDK_INT < 16)
		{
			return false;
		}
		if(ddp_supported == -1)
		{
			// Setting 0 before the scan means an empty codec list or an exception is remembered as
			// unsupported and never retried.
			ddp_supported = 0;
			try
			{
				int count = MediaCodecList.getCodecCount();
				for(int i = 0; i < count && ddp_supported != 1; i++)
				{
					MediaCodecInfo mi = MediaCodecList.getCodecInfoAt(i);
					String[] types = mi.getSupportedTypes();
					if (!mi.isEncoder())
					{
						for(String t : types)
						{
							// Either of the two E-AC-3 MIME spellings counts, and only decoders
							// are examined.
							if (t.equals("audio/eac3") || t.equals("audio/ec3")) 
							{
								ddp_supported = 1;
								break;
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(ddp_supported == 1)
			return true;
		else
			return false;
	}
	
	//media codec
	public static boolean IsMediacodecSupported()
	{
		if (android.os.Build.VERSION.SDK_INT < 16)
		{
			return false;
		}
		if(mc_supported == -1)
		{
			mc_supported = 0;
			try
			{
				int count = MediaCodecList.getCodecCount();
				for(int i = 0; i < count && mc_supported == 0; i++)
				{
					MediaCodecInfo mi = MediaCodecList.getCodecInfoAt(i);
					String[] types = mi.getSupportedTypes();
					if (!mi.isEncoder())
					{
						for(String t : types)
						{
							// Decoders whose name contains OMX.google are skipped, so only an AVC
							// decoder from another vendor sets the flag.
							if (t.equals("video/avc") && !mi.getName().contains("OMX.google")) //avc
							{
								mc_supported = 1;
								break;
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(mc_supported == 1)
			return true;
		else
			return false;
	}
	
	//media codec 1080p
	public static boolean IsMediacodec1080PSupported()
	{
		if (android.os.Build.VERSION.SDK_INT < 16)
		{
			return false;
		}
		if(mc_1080p_supported == -1)
		{
			mc_1080p_supported = 0;
			try
			{
				int count = MediaCodecList.getCodecCount();
				for(int i = 0; i < count && mc_1080p_supported == 0; i++)
				{
					MediaCodecInfo mi = MediaCodecList.getCodecInfoAt(i);
					String[] types = mi.getSupportedTypes();
					if (!mi.isEncoder())
					{
						for(String t : types)
						{
							if (t.equals("video/avc") && !mi.getName().contains("OMX.google")) //avc
							{
								//Check 1080p
								for(MediaCodecInfo.CodecProfileLevel c : mi.getCapabilitiesForType(t).profileLevels)
								{
									// CodecProfileLevel AVC levels are single-bit flags that grow
									// with the level, so >= accepts this level or any higher one
									// the decoder advertises.
									if(c.level >= 0x800)
									{
										mc_1080p_supported = 1;
										break;
									}
								}
							}
							// Leaves the type loop once a qualifying level is found; the outer
							// loop condition then ends the codec scan.
							if(mc_1080p_supported != 0) break;
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(mc_1080p_supported == 1)
			return true;
		else
			return false;
	}
	
	//media codec 4k
	public static boolean IsMediacodec4kSupported()
	{
		if (android.os.Build.VERSION.SDK_INT < 16)
		{
			return false;
		}
		if(mc_4k_supported == -1)
		{
			mc_4k_supported = 0;
			try
			{
				int count = MediaCodecList.getCodecCount();
				for(int i = 0; i < count && mc_4k_supported == 0; i++)
				{
					MediaCodecInfo mi = MediaCodecList.getCodecInfoAt(i);
					String[] types = mi.getSupportedTypes();
					if (!mi.isEncoder())
					{
						for(String t : types)
						{
							if (t.equals("video/avc") && !mi.getName().contains("OMX.google")) //avc
							{
								//Check 4k
								for(MediaCodecInfo.CodecProfileLevel c : mi.getCapabilitiesForType(t).profileLevels)
								{
									// Same flag comparison as the 1080p check but with a higher
									// threshold, so any decoder that passes here also passes that
									// check.
									if(c.level >= 0x8000)
									{
										mc_4k_supported = 1;
										break;
									}
								}
							}
							if(mc_4k_supported != 0) break;
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(mc_4k_supported == 1)
			return true;
		else
			return false;
	}
	
	//media codec HEVC
	public static boolean IsMediacodecHEVCSupported()
	{
		if (android.os.Build.VERSION.SDK_INT < 16)
		{
			return false;
		}
		if(mc_hevc_supported == -1)
		{
			mc_hevc_supported = 0;
			try
			{
				int count = MediaCodecList.getCodecCount();
				for(int i = 0; i < count && mc_hevc_supported == 0; i++)
				{
					MediaCodecInfo mi = MediaCodecList.getCodecInfoAt(i);
					String[] types = mi.getSupportedTypes();
					if (!mi.isEncoder())
					{
						for(String t : types)
						{
							// Unlike the AVC checks, no profile level is inspected here; any
							// non-Google decoder that lists video/hevc is enough.
							if (t.equals("video/hevc") && !mi.getName().contains("OMX.google")) //hevc
							{
								mc_hevc_supported = 1;
								break;
							}
							if(mc_hevc_supported != 0) break;
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(mc_hevc_supported == 1)
			return true;
		else
			return false;
	}
	
	//media codec list
	public static Vector<String> GetMediacodecList()
	{
		if (android.os.Build.VERSION.SDK_INT < 16)
		{
			return new Vector<String>();
		}
		Vector<String> mc_list = new Vector<String>();
		try
		{
			int count = MediaCodecList.getCodecCount();
			for(int i = 0; i < count; i++)
			{
				MediaCodecInfo mi = MediaCodecList.getCodecInfoAt(i);
				String[] types = mi.getSupportedTypes();
				// The OMX.google filter applies to all types here, and one entry is added per
				// supported type; for example, decoder c with video/avc, profile 1 and level 0x800
				// yields "c[video/avc levels:<Profile:1 Level:800>]", with hex written without a
				// 0x prefix.
				if (!mi.isEncoder() && !mi.getName().contains("OMX.google"))
				{
					for(String t : types)
					{
						String type_info = mi.getName() + "[" + t + " levels:";
						
						for(MediaCodecInfo.CodecProfileLevel c : mi.getCapabilitiesForType(t).profileLevels)
						{
							type_info += "<Profile:" + Integer.toHexString(c.profile) + " Level:" + Integer.toHexString(c.level) + ">";

						}
						type_info += "]";
						mc_list.add(type_info);
					}
				}
			}
			return mc_list;
		}
		catch (Exception e) {
			// After an exception, the entries added before it are still returned by the line
			// below.
			e.printStackTrace();
		}
		return mc_list;
	}
}
