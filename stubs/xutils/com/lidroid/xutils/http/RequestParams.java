// Stand-in for the xUtils 2 library's RequestParams, written for this project.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Body parameters of a multipart POST, sent in the order they were added. */
public class RequestParams {

	/** One part: either a string value or a file. */
	static class Part {
		final String name;
		final String value;
		final File file;

		Part(String name, String value, File file) {
			this.name = name;
			this.value = value;
			this.file = file;
		}
	}

	/**
	 * Only body parts exist; xUtils 2 also has query-string parameters and headers.
	 */
	final List<Part> parts = new ArrayList<Part>();

	public RequestParams() {
	}

	public void addBodyParameter(String name, String value) {
		parts.add(new Part(name, value == null ? "" : value, null));
	}

	public void addBodyParameter(String name, File file) {
		parts.add(new Part(name, null, file));
	}
}
