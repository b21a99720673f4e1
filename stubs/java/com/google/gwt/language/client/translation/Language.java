/* Stand-in for gwt-language's Language: English, and the language that Translation.detect can answer. */
package com.google.gwt.language.client.translation;

public enum Language {
	/**
	 * Only two constants, unlike gwt-language's Language, which lists many more.
	 */
	ENGLISH("en"), CHINESE_SIMPLIFIED("zh-CN");

	private final String langCode;

	Language(String langCode) {
		this.langCode = langCode;
	}

	public String getLangCode() {
		return langCode;
	}
}
