/* Stand-in for gwt-language's LanguageUtils: there is no translation API to load. */
package com.google.gwt.language.client;

public class LanguageUtils {
	public static void loadTranslation(Runnable onLoad) {
		onLoad.run();
	}
}
