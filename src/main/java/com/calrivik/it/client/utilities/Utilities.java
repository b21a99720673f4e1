/*
 * Static helpers for GWT client code: string, map and time formatting, XML attribute lookup, and
 * builders for labels, anchor HTML, anchor widgets and layout panels, plus translation pop-ups
 * backed by the GWT language API. Most builders return the widget they were given or created, so
 * calls can be nested inside one another. All the anchor widget classes build their markup through
 * ahref, which inserts href and display HTML without escaping.
 */
package com.calrivik.it.client.utilities;

import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.language.client.translation.LangDetCallback;
import com.google.gwt.language.client.translation.LangDetResult;
import com.google.gwt.language.client.translation.Language;
import com.google.gwt.language.client.translation.Translation;
import com.google.gwt.language.client.translation.TranslationCallback;
import com.google.gwt.language.client.translation.TranslationResult;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SplitLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.NamedNodeMap;
import com.google.gwt.xml.client.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utilities {

	/**
	 * Adds the widgets in argument order and returns the same panel so calls can be chained.
	 */
	public static Panel addAll(Panel h, Widget... widgets) {
		for (Widget w : widgets) {
			h.add(w);
		}
		return h;
	}

	public static Style getStyle(Widget widget) {
		return widget.getElement().getStyle();
	}

	/**
	 * The (int) cast applies to millis before the first division, and hundredths are truncated,
	 * not rounded; e.g. 3723500 ms gives 1 hour, 123500 % 3600000 / 60000 = 2 minutes and 3.5
	 * seconds, so "1:02:03.50".
	 */
	public static String formatTimeDisplay(double millis) {
		int hours = (int) millis / (60 * 60 * 1000);
		int minutes = (int) (millis % (60 * 60 * 1000)) / (60 * 1000);
		double seconds = (millis % (60 * 60 * 1000) % (60 * 1000)) / 1000.0;
		int fullSeconds = (int) Math.floor(seconds);
		int hundredthsSeconds = (int) ((seconds - fullSeconds) * 100);
		return padZeroes(hours, 1) + ":" + pad2Zeroes(minutes) + ":"
				+ pad2Zeroes(fullSeconds) + "." + pad2Zeroes(hundredthsSeconds);
	}

	private static String pad2Zeroes(int num) {
		return padZeroes(num, 2);
	}

	/**
	 * Only pads on the left; a number already at least places characters long is returned as is,
	 * e.g. padZeroes(123, 2) is "123".
	 */
	private static String padZeroes(int num, int places) {
		String s = Integer.toString(num);
		if (s.length() < places) {
			s = repeat("0", places - s.length()) + s;
		}
		return s;
	}

	private static String repeat(String string, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(string);
		}
		return sb.toString();
	}

	/**
	 * Null, "" and whitespace-only strings all count as empty.
	 */
	public static boolean isEmpty(String string) {
		if (string == null || string.trim().length() < 1) {
			return true;
		} else {
			return false;
		}
	}

	@SafeVarargs
	public static <X> List<X> list(X... xs) {
		List<X> list = new ArrayList<X>();
		Collections.addAll(list, xs);
		return list;
	}

	/**
	 * Returns backup only when orig is null; it behaves the same as ifNull.
	 */
	public static <X> X nullIf(X orig, X backup) {
		if (orig == null) {
			return backup;
		} else {
			return orig;
		}
	}

	/**
	 * Both delimiters are regular expressions, since String.split is used; e.g. "x=1;y=2" with ";"
	 * and "=" gives {x=1, y=2}. A pair with no value such as "a=" is dropped, "a=b=c" keeps only
	 * a→b, and a repeated key keeps its last value.
	 */
	public static Map<String, String> parseMapFromString(String string,
			String delim, String assignmentDelim) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : string.split(delim)) {
			String[] split = pair.split(assignmentDelim);
			if (split.length > 1) {
				map.put(split[0], split[1]);
			}
		}
		return map;
	}

	/**
	 * Pairs follow the map's own iteration order, a null value is written as "null", and neither
	 * keys nor values are escaped, so text containing a delimiter will not split back into the
	 * same pairs.
	 */
	public static String serializeMapToString(Map<String, String> map,
			String delim, String assignmentDelim) {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (String key : map.keySet()) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(delim);
			}
			String value = map.get(key);
			sb.append(key).append(assignmentDelim).append(value);
		}
		return sb.toString();
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null string.
	 */
	public static boolean strEquals(String a, String b) {
		if (a == null) {
			if (b == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return a.equals(b);
		}
	}

	/**
	 * Returns null when the attribute is absent, rather than the empty string.
	 */
	public static String attrVal(NamedNodeMap atts, String attributeName) {
		Node item = atts.getNamedItem(attributeName);
		if (item == null) {
			return null;
		} else {
			return item.getNodeValue();
		}
	}

	/**
	 * Returns null for null, empty, non-numeric or out-of-range input, since Integer.parseInt
	 * throws NumberFormatException in each of those cases.
	 */
	public static Integer safeParseInt(String string) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the item unchanged so the check can sit inline in an expression.
	 */
	public static <X> X checkNotNull(X item, String errorMessage) {
		if (item == null) {
			throw new RuntimeException(errorMessage);
		} else {
			return item;
		}
	}

	public static String getBaseURL(String url) {
		return stripAfterLast("/", url);
	}

	public static String stripAfterLast(String delim, String string) {
		return string.substring(0, string.lastIndexOf(delim));
	}

	/**
	 * Renders as an anchor whose href is javascript:undefined;, so clicking it leaves the page
	 * where it is; the one-argument constructor turns word wrap on.
	 */
	public static class HyperNoLink extends HTML {
		public HyperNoLink(String html) {
			this(html, true);
		}

		public HyperNoLink(String html, boolean wordWrap) {
			super(ahref("javascript:undefined;", html, false), wordWrap);
		}
	}

	public static class InlineHyperNoLink extends InlineHTML {
		public InlineHyperNoLink(String html) {
			super(ahref("javascript:undefined;", html, false));
		}
	}

	/**
	 * The two-argument constructor turns word wrap off, while newWindowHyperlink below passes
	 * true.
	 */
	public static class HyperlinkNewWindow extends HTML {
		public HyperlinkNewWindow(String html, String url, boolean wordWrap) {
			super(ahref(url, html, true), wordWrap);
		}

		public HyperlinkNewWindow(String html, String url) {
			this(html, url, false);
		}
	}

	public static class InlineHyperlink extends InlineHTML {
		public InlineHyperlink(String html, String url, boolean newWindow) {
			super(ahref(url, html, newWindow));
		}
	}

	/**
	 * Empty square panel, pixels wide and pixels high, used only for spacing.
	 */
	public static Panel spacer(int pixels) {
		AbsolutePanel panel = new AbsolutePanel();
		panel.setPixelSize(pixels, pixels);
		return panel;
	}

	public static Label label(String string) {
		return new Label(string);
	}

	public static FlowPanel flow(Widget... widgets) {
		FlowPanel panel = new FlowPanel();
		for (Widget w : widgets) {
			panel.add(w);
		}
		return panel;
	}

	public static InlineLabel inlineLabel(String string) {
		return new InlineLabel(string);
	}

	public static Widget newWindowHyperlink(String htmlLabel, String url) {
		return new HyperlinkNewWindow(htmlLabel, url, true);
	}

	public static Widget inlineHyperlinkNewWindow(String htmlLabel, String url) {
		return new InlineHyperlink(htmlLabel, url, true);
	}

	/**
	 * Sets the id on the label's DOM element.
	 */
	public static Widget labelWithId(String labelText, String cssId) {
		return setId(new Label(labelText), cssId);
	}

	public static Label labelWithStyle(String labelText, String style) {
		final Label label = new Label(labelText);
		label.setStyleName(style);
		return label;
	}

	/**
	 * Replaces the widget's primary style name, which also changes the dependent style names built
	 * from it.
	 */
	public static <X extends Widget> X setStyle(String styleName, X widget) {
		widget.setStylePrimaryName(styleName);
		return widget;
	}

	/**
	 * This overload and the next differ only in the order of their arguments.
	 */
	public static <X extends Widget> X setId(X widget, String string) {
		widget.getElement().setId(string);
		return widget;
	}

	public static <X extends Widget> X setId(String string, X widget) {
		widget.getElement().setId(string);
		return widget;
	}

	/**
	 * Writes the font size straight into the element's inline style, in pixels.
	 */
	public static void setFontSize(Widget widget, int fontSizePx) {
		getStyle(widget).setFontSize(fontSizePx, Unit.PX);
	}

	public static InlineHTML ahrefWidget(String href, String displayHtml,
			boolean newTab) {
		return new InlineHTML(ahref(href, displayHtml, newTab));
	}

	/**
	 * Same as the four-argument form with no class attribute.
	 */
	public static String ahref(String href, String displayHtml, boolean newTab) {
		return ahref(href, displayHtml, newTab, null);
	}

	/**
	 * E.g. ahref("a.html", "Go", true, "x") gives <a href="a.html" target="_blank"
	 * class="x">Go</a>; a null classname leaves the class attribute out.
	 */
	public static String ahref(String href, String displayHtml, boolean newTab,
			String classname) {
		String target = newTab ? " target=\"_blank\"" : "";
		String classText = classname == null ? "" : " class=\"" + classname
				+ "\"";
		return "<a href=\"" + href + "\"" + target + classText + ">"
				+ displayHtml + "</a>";
	}

	public static DockLayoutPanel fixedHeader(Widget header, int headerPx,
			Widget mainContent) {
		DockLayoutPanel dock = new DockLayoutPanel(Unit.PX);
		// DockLayoutPanel requires the centre widget to be added last, so each edge widget here is
		// added before add(mainContent).
		dock.addNorth(header, headerPx);
		dock.add(mainContent);
		return dock;
	}

	public static DockLayoutPanel fixedFooter(Widget mainContent,
			Widget footer, int footerPx) {
		DockLayoutPanel dock = new DockLayoutPanel(Unit.PX);
		dock.addSouth(footer, footerPx);
		dock.add(mainContent);
		return dock;
	}

	/**
	 * leftSize is measured in the given unit, not fixed to pixels.
	 */
	public static DockLayoutPanel fixedLeft(double leftSize, Unit unit,
			Widget left, Widget right) {
		DockLayoutPanel dock = new DockLayoutPanel(unit);
		dock.addWest(left, leftSize);
		dock.add(right);
		return dock;
	}

	/**
	 * The width is only the starting size in pixels; the user can drag the splitter to change it.
	 */
	public static SplitLayoutPanel splitFixedLeft(Widget leftContent,
			int leftPx, Widget mainContent) {
		SplitLayoutPanel split = new SplitLayoutPanel();
		split.addWest(leftContent, leftPx);
		split.add(mainContent);
		return split;
	}

	public static SplitLayoutPanel splitFixedRight(Widget mainContent,
			Widget rightContent, int rightPx) {
		SplitLayoutPanel split = new SplitLayoutPanel();
		split.addEast(rightContent, rightPx);
		split.add(mainContent);
		return split;
	}

	public static SplitLayoutPanel splitFixedTop(Widget topContent, int topPx,
			Widget mainContent) {
		SplitLayoutPanel split = new SplitLayoutPanel();
		split.addNorth(topContent, topPx);
		split.add(mainContent);
		return split;
	}

	public static <X> X ifNull(X orig, X backup) {
		if (orig == null) {
			return backup;
		} else {
			return orig;
		}
	}

	/**
	 * Scans every Language by its code; a null or unknown code returns null.
	 */
	static Language languageByCode(String srcLang) {
		for (Language l : Language.values()) {
			if (l.getLangCode().equals(srcLang)) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Runs in two asynchronous steps: detect the source language, then translate; a detected code
	 * with no matching Language passes a null source on to the translate call.
	 */
	public static void popupTranslation(final String text, final Language destLang) {
		Translation.detect(text, new LangDetCallback() {
			@Override
			protected void onCallback(LangDetResult result) {
				Language srcLang = languageByCode(result.getLanguage());
				popupTranslation(text, srcLang, destLang);
			}
		});
	}

	public static void popupTranslation(final String text,
			final Language srcLang, final Language destLang) {
		Translation.translate(
				text,
				srcLang,
				destLang,
				new TranslationCallback() {
					@Override
					protected void onCallback(TranslationResult result) {
						// Shows the source text and the translation in one alert, each headed by
						// its Language's string form.
						Window.alert("(" + srcLang + "):\n\n" + text + "\n\n\n"
								+ "(" + destLang + "):\n\n"
								+ result.getTranslatedText());
					}
				});
	}

}
