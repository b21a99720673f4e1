/* Stand-in for gwt-language's TranslationCallback. */
package com.google.gwt.language.client.translation;

public abstract class TranslationCallback {
	protected abstract void onCallback(TranslationResult result);
}
