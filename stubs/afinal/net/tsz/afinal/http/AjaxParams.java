// Stand-in for the afinal library's AjaxParams, written for this project.
package net.tsz.afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form parameters for FinalHttp.post, kept in insertion order; a later put replaces the value. */
public class AjaxParams {

	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public AjaxParams() {
	}

	public void put(String key, String value) {
		// A null value is kept and sent as an empty string, unlike afinal, which ignores a put
		// whose key or value is null.
		if (key != null) {
			params.put(key, value);
		}
	}

	/** The parameters as an application/x-www-form-urlencoded body (UTF-8); nulls become "". */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = e.getValue() == null ? "" : e.getValue();
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getParamString();
	}
}
