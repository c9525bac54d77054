/*
 * Stores parsed XML as a map from tag to text, which XMLParser fills through the package-private
 * put. Getters read the server address, uuid, conversation handler names and an answer's gcm
 * element from that map. read is the entry point for the app's own configuration; server answers
 * reach this class through Config.getServerResponse.
 */
package com.synoza.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One entry of the app's info.xml (root "info") or of a server answer (root "response"): the text
 * of each child element, read by its Config.TAG_* name. A missing element reads as null.
 */
public class ServerXMLInfo
{

	/**
	 * Keyed by child element name; if an element appears twice, only the text of the last one is
	 * kept.
	 */
	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * Reads Config.VERSION_FILE from the folder, where there is none the shipped asset
	 * Config.LOCAL_VERSION_FILE. Returns null when neither can be read.
	 */
	public static ServerXMLInfo read(Context context, File folder)
	{
		File versionFile = new File(folder, Config.VERSION_FILE);
		// Prefers the file in folder over the asset; the conditional opens exactly one stream, and
		// try-with-resources closes it.
		try (InputStream in = versionFile.exists() ? new FileInputStream(versionFile) : context.getAssets().open(Config.LOCAL_VERSION_FILE))
		{
			List<ServerXMLInfo> infos = XMLParser.getInfos(in, Config.TAG_LOCALROOT);
			// Only the first root element counts; a file with no root element gives null, the same
			// as a read failure.
			return infos.isEmpty() ? null : infos.get(0);
		} catch (Exception e)
		{
			Log.w("ServerXMLInfo", "info.xml could not be read", e);
			return null;
		}
	}

	/**
	 * Package-private; XMLParser calls it once for each direct child element it reads.
	 */
	void put(String tag, String value)
	{
		values.put(tag, value);
	}

	public String getServerProtocol()
	{
		return values.get(Config.TAG_SERVER_PROTOCOL);
	}

	public String getServerName()
	{
		return values.get(Config.TAG_SERVER_NAME);
	}

	public String getServerPath()
	{
		return values.get(Config.TAG_SERVER_PATH);
	}

	public String getServerFile()
	{
		return values.get(Config.TAG_SERVER_FILE);
	}

	public String getUuid()
	{
		return values.get(Config.TAG_UUID);
	}

	public String getConversationCheckHandler()
	{
		return values.get(Config.TAG_CONVERSATIONCHECKHANDLER);
	}

	public String getConversationReadHandler()
	{
		return values.get(Config.TAG_CONVERSATIONREADHANDLER);
	}

	public String getConversationReplyHandler()
	{
		return values.get(Config.TAG_CONVERSATIONREPLYHANDLER);
	}

	public String getFCMResponse()
	{
		return values.get(Config.TAG_GCM);
	}
}
