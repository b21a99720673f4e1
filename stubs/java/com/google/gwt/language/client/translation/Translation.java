/*
 * Stand-in for gwt-language's Translation. No translation service exists here: detect tells
 * Chinese from English by the text's characters, and translate answers the text unchanged.
 */
package com.google.gwt.language.client.translation;

public class Translation {
	public static void detect(String text, LangDetCallback callback) {
		String language = Language.ENGLISH.getLangCode();
		for (char c : text.toCharArray()) {
			if (c >= '\u4e00' && c <= '\u9fff') { // CJK unified ideographs
				language = Language.CHINESE_SIMPLIFIED.getLangCode();
			}
		}
		callback.onCallback(new LangDetResult(language));
	}

	public static void translate(String text, Language srcLang, Language destLang, TranslationCallback callback) {
		callback.onCallback(new TranslationResult(text));
	}
}
