/*
 * Converts TRS transcript XML into a TranscriptContent. It strips the DOCTYPE line, parses the
 * rest, maps each Speaker id to its name, then builds one Turn per Turn element in document order.
 * Inside a turn, Sync children act as boundaries: each one starts a new Segment whose start time
 * comes from its time attribute in seconds, and the nodes that follow are joined into that
 * segment's text. Node text is taken from its string form and its entity references are replaced
 * by hand.
 */
package com.calrivik.it.client.utilities;

import com.calrivik.it.client.model.Segment;
import com.calrivik.it.client.model.TranscriptContent;
import com.calrivik.it.client.model.Turn;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseTRS {

	public static TranscriptContent trsToTranscriptContent(String trsXml) {
		TranscriptContent content = new TranscriptContent();
		List<Turn> turns = content.getTurns();
		// strip the DOCTYPE line before parsing
		trsXml = trsXml.replaceFirst("<!DOCTYPE [^>]*>\n", "");
		Document doc = XMLParser.parse(trsXml);
		Map<String, String> speakersById = parseSpeakers(doc);
		for (Node turn : list(doc.getElementsByTagName("Turn"))) {
			// A missing speaker attribute or an id with no matching Speaker gives the Turn a null
			// speaker name.
			String speakerName = speakersById.get(getAttr(turn, "speaker"));
			Turn turnModel = new Turn(speakerName);
			turnModel.getSegments().addAll(getSegmentsForTurn(turn));
			turns.add(turnModel);
		}
		return content;
	}

	private static Map<String, String> parseSpeakers(Document doc) {
		Map<String, String> speakers = new HashMap<String, String>();
		for (Node speakerNode : list(doc.getElementsByTagName("Speaker"))) {
			speakers.put(getAttr(speakerNode, "id"),
					getAttr(speakerNode, "name"));
		}
		return speakers;
	}

	private static List<Segment> getSegmentsForTurn(Node turn) {
		List<Segment> segments = new ArrayList<Segment>();
		StringBuilder sb = new StringBuilder();
		// Nodes before the first Sync collect into this first segment; its start time stays 0
		// until a Sync sets it.
		Segment seg = new Segment();
		{
			boolean isFirstSync = true;
			for (Node content : list(turn.getChildNodes())) {
				if (content.getNodeName().equalsIgnoreCase("Sync")) {
					String time = getAttr(content, "time");
					// The first Sync only sets the time of the initial segment; each later Sync
					// first closes the current segment with the text gathered so far.
					if (isFirstSync) {
						isFirstSync = false;
					} else {
						seg.setText(sb.toString());
						segments.add(seg);
						seg = new Segment();
						sb = new StringBuilder();
					}
					// A time of "1.5" becomes 1500 ms; a Sync with no time attribute makes
					// parseDouble throw.
					seg.setStartTimeMillis(secondsToMillis(Double
							.parseDouble(time)));
				} else {
					String text = getText_workingAroundGwtXmlBug(content);
					sb.append(text);
				}
			}
		}
		// The last segment is always added, so a turn with no children still yields one empty
		// segment at time 0.
		seg.setText(sb.toString());
		segments.add(seg);
		return segments;
	}

	private static String getAttr(Node content, String attributeName) {
		Node attr = content.getAttributes().getNamedItem(attributeName);
		if (attr != null) {
			return attr.getNodeValue();
		} else {
			return null;
		}
	}

	/**
	 * Uses the node's serialized form, removes one leading and one trailing newline, then replaces
	 * entity references; &amp; is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
	 */
	private static String getText_workingAroundGwtXmlBug(Node content) {
		// working around gwt xml bug
		String string = content.toString();
		if (string.startsWith("\n")) {
			string = string.substring(1);
		}
		if (string.endsWith("\n")) {
			string = string.substring(0, string.length() - 1);
		}
		return string.replaceAll("&semi;", ";")
				.replaceAll("&quot;", "\"").replaceAll("&apos;", "'")
				.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
	}

	private static long secondsToMillis(double seconds) {
		// Truncates toward zero after scaling, e.g. 1.5 seconds gives 1500.
		return (long) (seconds * 1000);
	}

	/**
	 * Copies a NodeList into a java.util.List so it can be iterated with for-each.
	 */
	static List<Node> list(NodeList nodelist) {
		List<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < nodelist.getLength(); i++) {
			nodes.add(nodelist.item(i));
		}
		return nodes;
	}
}
