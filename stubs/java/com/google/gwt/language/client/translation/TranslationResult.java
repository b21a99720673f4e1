/* Stand-in for gwt-language's TranslationResult. */
package com.google.gwt.language.client.translation;

public class TranslationResult {
	private final String translatedText;

	TranslationResult(String translatedText) {
		this.translatedText = translatedText;
	}

	public String getTranslatedText() {
		return translatedText;
	}
}
