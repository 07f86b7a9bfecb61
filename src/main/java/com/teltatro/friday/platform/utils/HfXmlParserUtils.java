package com.teltatro.friday.platform.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HfXmlParserUtils {
	/**
	 * Get the client id from the text of the string element whose attribute
	 * value is "client_id" in the given XML resource
	 * 
	 * @param context
	 *            Context
	 * @param resourceId
	 *            The XML resource id, may be null
	 * 
	 * @return String, the assigned Client ID, or null if none was found
	 */
	public static String getClient(Context context, Integer resourceId) {
		String clientId = null;
		if (resourceId != null) {
			// getXml throws if the id doesn't name an XML resource, so this null check is never
			// what handles a bad id.
			XmlResourceParser parser = context.getResources().getXml(resourceId.intValue());
			if (parser == null) {
				throw new ExceptionInInitializerError("Resource friday_platform.xml is nullable!!");
			}
			try {
				// Moves one step past the initial state before the loop reads the current event
				// type.
				parser.next();
				
				boolean isNeed = false;
				// Check the event type
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String name = null;
					int size;
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						// Nothing
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						size = parser.getAttributeCount();
						// Any attribute of a "string" tag whose value is "client_id" counts, no
						// matter which attribute holds it.
						if (name.equals("string") && size > 0) {
							for (int idx = 0; idx < size; ++idx) {
								name = parser.getAttributeValue(idx);
								if (name.equals("client_id")) {
									isNeed = true;
									break;
								}
							}
						}
						break;
					// Only text directly inside the matched element is used. END_TAG clears the
					// flag, so text after the element is ignored.
					case XmlPullParser.TEXT:
						if (isNeed) {
							clientId = parser.getText();
						}
						break;
					case XmlPullParser.END_TAG:
						if (isNeed) {
							isNeed = false;
						}
						break;
					}

					// Stops at the first match, so if the resource has several client_id entries,
					// the first one wins.
					if (clientId != null) {
						break;
					}
					eventType = parser.next();
				}
			} catch (XmlPullParserException e) {
				// parse failure leaves the client id unset
			} catch (IOException e) {
				// read failure leaves the client id unset
			} finally {
				parser.close();
			}
		}
		return clientId;
	}
}
