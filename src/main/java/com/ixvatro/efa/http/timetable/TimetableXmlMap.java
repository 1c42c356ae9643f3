package com.ixvatro.efa.http.timetable;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The table of line name to timetable URL for the "table" timetable type, read once from the asset
 * timetables.xml: &lt;timetables&gt;&lt;timetable line="..." url="..."/&gt;...&lt;/timetables&gt;.
 * Without the asset no line offers a timetable.
 */
public class TimetableXmlMap {

	private static final String TAG = "TimetableXmlMap";

	private static final String ASSET = "timetables.xml";

	private static TimetableXmlMap instance;

	private final Map<String, String> timetableMap = new HashMap<String, String>();

	private TimetableXmlMap(Context context) {
		try {
			InputStream in = context.getAssets().open(ASSET);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "timetable".equals(parser.getName())) {
						timetableMap.put(parser.getAttributeValue(null, "line"), parser.getAttributeValue(null, "url"));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "No timetable table: " + e);
		}
	}

	public static synchronized TimetableXmlMap getInstance(Context context) {
		if (instance == null) {
			instance = new TimetableXmlMap(context);
		}
		return instance;
	}

	public Map<String, String> getTimetableMap() {
		return timetableMap;
	}
}
