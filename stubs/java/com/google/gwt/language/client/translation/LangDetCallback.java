/* Stand-in for gwt-language's LangDetCallback. */
package com.google.gwt.language.client.translation;

public abstract class LangDetCallback {
	protected abstract void onCallback(LangDetResult result);
}
