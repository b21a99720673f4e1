/*
 * Renders a transcript's turns as a column of GWT widgets and keeps the label of the segment being
 * played highlighted as the player reports its position. The constructor draws every turn,
 * registers a position handler, schedules the first highlight and font settings, and then appends
 * chapter and download links. The lists times and fragments are filled together, one entry per
 * text segment, so index i refers to the same segment in both. timeForFragment maps each label
 * back to its start time. Clicks on a label seek the player, while mouse-over only restyles labels
 * that are not the playing one.
 */
package com.calrivik.it.client;

import com.allen_sauer.gwt.log.client.Log;
import com.calrivik.it.client.model.Segment;
import com.calrivik.it.client.model.TranscriptContent;
import com.calrivik.it.client.model.Turn;
import com.calrivik.it.client.utilities.Utilities;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowTranscript
{
	/**
	 * Turns with the image speaker render their segment texts as image file names, and title turns
	 * render title-styled text with no indent.
	 */
	private static final String SPKR_IMG = "<img>";
	private static final String SPKR_PARAGRAPH = "<p>";
	private static final String SPKR_TITLE = "<title>";

	final TranscriptColumnController transcriptCanvas;

	/**
	 * setHighlight leaves exactly one of these CSS class names on a label at a time.
	 */
	private enum HighlightStyles
	{
		PLAYING("highlightPlaying"), MOUSEOVER("highlightMouseover"), NONE("highlightNone");
		public final String style;

		HighlightStyles(String style)
		{
			this.style = style;
		}
	}

	/**
	 * A controller abstraction allowing swappable flow transcript playback canvas.
	 */
	public static class TranscriptCanvas implements TranscriptColumnController
	{
		final FlexTable table;
		final int column;
		/**
		 * Each added widget goes into the next row of one fixed table column.
		 */
		public TranscriptCanvas(FlexTable transcriptsHolder, int column)
		{
			this.table = transcriptsHolder;
			this.column = column;
		}

		/**
		 * Counts rows written through this canvas and starts at 0 whatever the table already
		 * holds.
		 */
		int row = 0;

		@Override
		public void add(Widget widget)
		{
			table.setWidget(row, column, widget);
			row++;
		}

		@Override
		public List<Widget> getWidgets()
		{
			List<Widget> widgets = Utilities.list();
			// Reads the column back from the table itself, skipping rows with too few cells or
			// empty cells, so it returns widgets in this column even if they were not added here.
			for (int row = 0; row < table.getRowCount(); row++)
			{
				if (column < table.getCellCount(row))
				{
					Widget widget = table.getWidget(row, column);
					if (widget != null)
						widgets.add(widget);
				}
			}

			return widgets;
		}
	}

	public interface TranscriptColumnController
	{
		void add(Widget widget);

		List<Widget> getWidgets();
	}

	/**
	 * Segment start times in the order drawn; the binary search in highlightFragmentForTime needs
	 * them in ascending order across the whole transcript.
	 */
	final List<Long> times = new ArrayList<Long>();
	final List<InlineLabel> fragments = Utilities.list();
	final Map<Widget, Long> timeForFragment = new HashMap<Widget, Long>();
	/**
	 * Index into fragments of the label styled as playing, or -1 before the first highlight.
	 */
	int highlightedFragment = -1;
	final MyPlayer player;

	private final List<HandlerRegistration> registrations = new ArrayList<HandlerRegistration>();

	public FlowTranscript(final TranscriptColumnController transcriptCanvas, TranscriptContent content, final MyPlayer player, String audioUrl, String trsUrl, final int fontSize, final String fontFamily, final String lineHeight, final Runnable onPrevChapterClicked, final Runnable onNextChapterClicked)
	{
		this.transcriptCanvas = transcriptCanvas;
		this.player = player;
		drawTranscript(content, trsUrl);

		// highlight bits from playback
		registrations.add(player.addPositionChangedHandler(new MyPlayer.PositionChangedHandler() {int every = 0; @Override public void onPlaybackPositionChanged(MyPlayer.PositionChangedEvent event)
		{
			// With a divisor of 1 the check passes on every event, so each position update is
			// handled.
			every++;
			if (every % 1 == 0)
			{
				every = 0;
				highlightFragmentForTime(event.getPlaybackPositionMillis());
			}
		}}));

		// Deferred, so it runs after the constructor has also added the link widgets below, and
		// the font settings then reach those widgets as well.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				highlightFragment(0);
				updateFontSettings(fontFamily, fontSize, lineHeight);
			}
		});

		// If only one runnable is null, getPrevNextLink shows that side as plain text instead of a
		// link.
		if (onPrevChapterClicked == null && onNextChapterClicked == null)
			Log.info("NOT adding any previous/next links");
		else
		{
			transcriptCanvas.add(Utilities.setStyle("prevNextLinks",
				Utilities.flow(
					getPrevNextLink(onPrevChapterClicked, "Previous"),
					Utilities.inlineLabel(" | "),
					getPrevNextLink(onNextChapterClicked, "Next")
				)
			));
		}
		
		transcriptCanvas.add(makeDownloadLinks(audioUrl, trsUrl));
	}

	/**
	 * Each turn becomes one FlowPanel followed by a spacer widget.
	 */
	private void drawTranscript(TranscriptContent content, String trsUrl)
	{
		for (Turn turn : content.getTurns())
		{
			FlowPanel flowPanel = new FlowPanel();
			String speaker = turn.getSpeaker();

			// Image segments are resolved against the base URL of trsUrl and blank names are
			// skipped; they never enter times or fragments, so they cannot be played or
			// highlighted.
			if (speaker != null && speaker.equals(SPKR_IMG))
			{
				flowPanel.add(new InlineHTML("&nbsp; &nbsp; "));
				String baseUrl = Utilities.getBaseURL(trsUrl);
				for (Segment seg : turn.getSegments())
				{
					String imgName = seg.getText().trim();
					if (imgName.length()>0)
					{
						Image img = new Image(baseUrl + "/" + imgName);
						img.setStyleName("trsImg");
						flowPanel.add(img);
					}
				}
			}
			else
			{
				// speaker label
				if (speaker != null && !speaker.startsWith("<"))
				{
					InlineLabel speakerLabel = new InlineLabel(speaker + ":");
					speakerLabel.setStyleName("speakerLabel");
					flowPanel.add(speakerLabel);
					flowPanel.add(new InlineHTML("&nbsp; "));
				}
				else
				{
					if (speaker == null || !speaker.equals(SPKR_TITLE))
						flowPanel.add(new InlineHTML("&nbsp; &nbsp; "));
				}

				// remaining content
				for (Segment seg : turn.getSegments())
				{
					// The label text goes in as plain text first, so the inner HTML read back is
					// escaped and only the inserted br tags act as markup.
					InlineLabel label = new InlineLabel(seg.getText());

					// support newline characters in label; it is valid to have multiple text fragments for a turn
					label.getElement().setInnerHTML(label.getElement().getInnerHTML().replaceAll("\\n", "<br/>"));

					if (speaker != null && speaker.equals(SPKR_TITLE))
						label.setStyleName("transcriptTitle");

					flowPanel.add(label);
					registrations.add(label.addClickHandler(fragmentClickHandler));
					registrations.add(label.addMouseOverHandler(fragmentMouseOverHandler));
					registrations.add(label.addMouseOutHandler(fragmentMouseOutHandler));
					// Adding to times and fragments in the same step keeps their indexes aligned.
					times.add(seg.getStartTimeMillis());
					fragments.add(label);
					timeForFragment.put(label, seg.getStartTimeMillis());
				}
			}

			transcriptCanvas.add(flowPanel);
			transcriptCanvas.add(new InlineHTML("&nbsp;")); // space between turns
		}
	}

	private Widget getPrevNextLink(final Runnable onClick, String displayText)
	{
		if (onClick != null)
		{
			Utilities.InlineHyperNoLink link = new Utilities.InlineHyperNoLink(displayText);
			link.addClickHandler(new ClickHandler() { @Override public void onClick(ClickEvent event)
			{
				onClick.run();
			}});
			return link;
		}
		else
		{
			return new InlineLabel(displayText);
		}
	}

	private static Widget makeDownloadLinks(String audioUrl, String trsUrl)
	{
		return Utilities.setStyle("transcriptAudioSources", Utilities.flow(new InlineLabel("downloadable source files: "), new Anchor("text", trsUrl), Utilities.inlineLabel(" "), new Anchor("audio", audioUrl)));
	}

	/** 
	 * Updates the present font settings.
	 * @param fontFamily e.g., "Georgia, serif".  Pass null if no change required.
	 * @param fontSize e.g., 14
	 * @param lineHeight e.g., "26px"
	 */
	public void updateFontSettings(String fontFamily, int fontSize, String lineHeight)
	{
		// Applies to every widget getWidgets finds in the column, including turn panels, spacers
		// and links.
		for (Widget w : transcriptCanvas.getWidgets())
		{
			if (fontFamily != null)
				Utilities.getStyle(w).setProperty("fontFamily", fontFamily);

			Utilities.getStyle(w).setProperty("lineHeight", lineHeight);
			Utilities.setFontSize(w, fontSize);
		}
	}

	private final ClickHandler fragmentClickHandler = new ClickHandler() { @Override public void onClick(ClickEvent event)
	{
		InlineLabel label = getInlineLabel(event);
		// The source is always a registered segment label, so the map holds its start time.
		Long millis = timeForFragment.get(label);
		player.playFrom(millis);
	}};
	private final MouseOutHandler fragmentMouseOutHandler = new MouseOutHandler() { @Override public void onMouseOut(MouseOutEvent event)
	{
		handleMouseOverLabel(event, false);
	}};
	private final MouseOverHandler fragmentMouseOverHandler = new MouseOverHandler() { @Override public void onMouseOver(MouseOverEvent event)
	{
		handleMouseOverLabel(event, true);
	}};

	private void handleMouseOverLabel(GwtEvent<?> event, boolean isMouseOver)
	{
		InlineLabel label = getInlineLabel(event);
		// The playing style wins over hover, so moving the mouse across the current segment does
		// not clear its highlight.
		if (!isLabelPlaying(label))
		{
			HighlightStyles style = isMouseOver ? HighlightStyles.MOUSEOVER : HighlightStyles.NONE;
			setHighlight(label, style);
		}
	}

	private static void setHighlight(Widget label, HighlightStyles highlightStyle)
	{
		// Adds the chosen class and removes the other two.
		for (HighlightStyles style : HighlightStyles.values())
		{
			boolean add = highlightStyle.equals(style);
			label.setStyleName(style.style, add);
		}
	}

	private void highlightFragmentForTime(long playbackPositionMillis)
	{
		// On an exact match binarySearch returns that index; otherwise it returns -(insertion
		// point) - 1. For times [0, 4000, 9000] and position 5000 it returns -3, so row = 2 - 1 =
		// 1, the segment starting at 4000. A position before the first start time yields -1, which
		// highlightFragment ignores.
		int row = Collections.binarySearch(times, playbackPositionMillis);

		// index is insertion point
		if (row < 0)
			row = -(row + 1) - 1;

		highlightFragment(row);
	}

	private void highlightFragment(int row)
	{
		// The new fragment is styled before the old one is cleared; when highlightedFragment is
		// -1, the range check in setFragmentHighlighted skips the clearing.
		if (highlightedFragment != row && isIndexInRange(fragments, row))
		{
			setFragmentHighlighted(row, true);
			setFragmentHighlighted(highlightedFragment, false);
			highlightedFragment = row;
			DOM.scrollIntoView(fragments.get(row).getElement());
		}
	}

	private void setFragmentHighlighted(int row, boolean highlight)
	{
		if (isIndexInRange(fragments, row))
		{
			HighlightStyles style = highlight ? HighlightStyles.PLAYING : HighlightStyles.NONE;
			setHighlight(fragments.get(row), style);
		}
	}

	private boolean isLabelPlaying(InlineLabel label)
	{
		if (fragments.indexOf(label) == highlightedFragment)
			return true;
		return false;
	}

	private boolean isIndexInRange(@SuppressWarnings("rawtypes") List list, int row)
	{
		if (row >= 0 && row < list.size())
			return true;
		else
			return false;
	}

	public void restartCurrentFragment()
	{
		// Needs a highlighted fragment; with highlightedFragment at -1, times.get throws
		// IndexOutOfBoundsException.
		player.playFrom(times.get(highlightedFragment));
	}

	public void gotoPreviousFragment()
	{
		// Clamped at 0, so calling this on the first fragment, or before any highlight (-1 gives
		// -2), replays the first segment.
		int previousFragment = highlightedFragment - 1;
		if (previousFragment < 0)
			previousFragment = 0;
		player.playFrom(times.get(previousFragment));
	}

	public void gotoNextFragment()
	{
		int nextFragment = highlightedFragment + 1;
		// Clamped to the last index; before any highlight this starts segment 0. An empty
		// transcript gives max -1 and times.get throws.
		int max = times.size() - 1;
		
		if (nextFragment > max)
			nextFragment = max;
		
		player.playFrom(times.get(nextFragment));
	}

	private static InlineLabel getInlineLabel(GwtEvent<?> event)
	{
		// The cast holds because the fragment handlers are only added to InlineLabel segment
		// labels.
		return (InlineLabel)event.getSource();
	}

	public String getCurrentFragmentText()
	{
		// Same precondition as restartCurrentFragment: a fragment must be highlighted.
		return fragments.get(highlightedFragment).getText();
	}
}
