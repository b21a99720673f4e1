/* Stand-in for gwt-language's LangDetResult. */
package com.google.gwt.language.client.translation;

public class LangDetResult {
	private final String language;

	LangDetResult(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}
}
