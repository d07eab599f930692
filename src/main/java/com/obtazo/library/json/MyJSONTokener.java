/*
 * Takes over the handling of { and [ so containers come out as MyJSONObject and MyJSONArray, while
 * strings, numbers and literals still go through the base nextValue. readObject and readArray call
 * nextValue for every member, so this holds at any depth.
 */
package com.obtazo.library.json;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Parses so that every object and array, nested ones too, is a MyJSONObject or MyJSONArray.
 */
public final class MyJSONTokener extends JSONTokener {

	public MyJSONTokener(String in) {
		super(in);
	}

	@Override
	public Object nextValue() throws JSONException {
		char c = nextClean();
		if (c == '{') {
			return readObject();
		}
		if (c == '[') {
			return readArray();
		}
		// At end of input nextClean gives 0 and nothing is stepped back; otherwise the character
		// is pushed back for the base parser.
		if (c != 0) {
			back();
		}
		return super.nextValue();
	}

	private MyJSONObject readObject() throws JSONException {
		MyJSONObject result = new MyJSONObject();
		char first = nextClean();
		if (first == '}') {
			return result;
		} else if (first != 0) {
			back();
		}
		while (true) {
			Object name = nextValue();
			if (!(name instanceof String)) {
				throw syntaxError("Names must be strings, but " + name + " is not");
			}
			char separator = nextClean();
			// Either ':' or '=' may separate a name from its value.
			if (separator != ':' && separator != '=') {
				throw syntaxError("Expected ':' after " + name);
			}
			result.put((String) name, nextValue());
			// Members may be separated by ',' or ';'.
			switch (nextClean()) {
			case '}':
				return result;
			case ';':
			case ',':
				continue;
			default:
				throw syntaxError("Unterminated object");
			}
		}
	}

	private MyJSONArray readArray() throws JSONException {
		MyJSONArray result = new MyJSONArray();
		boolean hasTrailingSeparator = false;
		while (true) {
			switch (nextClean()) {
			case 0:
				throw syntaxError("Unterminated array");
			case ']':
				// A separator right before ']' adds a null: "[1,]" gives [1, null].
				if (hasTrailingSeparator) {
					result.put(null);
				}
				return result;
			case ',':
			case ';':
				// A leading or doubled separator stands for a null: "[,1]" gives [null, 1].
				result.put(null);
				hasTrailingSeparator = true;
				continue;
			default:
				back();
			}
			result.put(nextValue());
			switch (nextClean()) {
			case ']':
				return result;
			case ',':
			case ';':
				hasTrailingSeparator = true;
				continue;
			default:
				throw syntaxError("Unterminated array");
			}
		}
	}
}
