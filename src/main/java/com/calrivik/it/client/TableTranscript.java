/*
 * Shows a two-column table of start times and text lines and keeps one row highlighted to follow
 * audio playback. Row i pairs times[i] with text[i], and the times list also maps a playback
 * position back to a row. Clicking a row asks the player to play from that row's start time.
 * Position events from the player drive highlightCorrectRow, which moves the highlight. Both
 * listeners are kept as registrations and removed when the widget is detached.
 */
package com.calrivik.it.client;

import com.calrivik.it.client.model.Segment;
import com.calrivik.it.client.model.TranscriptContent;
import com.calrivik.it.client.model.Turn;
import com.calrivik.it.client.utilities.Utilities;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple table that can maintain a time with play back.
 * 
 */
public class TableTranscript extends Composite {
	/**
	 * Holds the click and position handler registrations so that onDetach can remove both of them.
	 */
	private final List<HandlerRegistration> registrations = new ArrayList<>();
	private final FlexTable mainTable = new FlexTable();
	/**
	 * Start time in milliseconds of each row, indexed by row; it must be sorted ascending for the
	 * binary search in highlightCorrectRow.
	 */
	private final List<Long> times;
	/**
	 * Row currently shown highlighted; it starts at 0, the row the constructor highlights when any
	 * times exist.
	 */
	int highlightedRow = 0;
	
	/**
	 * Builds the table from a fixed set of twenty-two start times and matching text lines, one per
	 * row.
	 */
	public TableTranscript(MyPlayer player) {
		this(Utilities.list(0l, 3625l, 7625l, 9797l, 11609l, 13609l, 15515l, 17406l, 21592l, 23733l, 27858l, 29186l,
						30201l, 31732l, 33982l, 36873l, 38890l, 42515l, 46062l, 49936l, 55233l, 56983l), 
				Utilities.list("4",                                                          // 0
		               "El guardi\u00c3\u00a1n de las llaves ",                                   // 3625
		               "BUM.",                                                                     // 7625
		               "Llamaron otra vez.",                                                       // 9797
		               "Dudley se despert\u00c3\u00b3 bruscamente.",                               // 11609
		               "-\u00c2\u00bfD\u00c3\u00b3nde est\u00c3\u00a1 el ca\u00c3\u00b1\u00c3\u00b3n? ", // 13609
		               "-pregunt\u00c3\u00b3 est\u00c3\u00bapidamente. ",                         // 15515
		               "Se oy\u00c3\u00b3 un crujido detr\u00c3\u00a1s de ellos y t\u00c3\u00ado Vernon apareci\u00c3\u00b3 en la habitaci\u00c3\u00b3n. ", // 17406
		               "Llevaba un rifle en las manos:",                                           // 21592
		               "ya sab\u00c3\u00adan lo que conten\u00c3\u00ada el paquete alargado que hab\u00c3\u00ada llevado. ", // 23733
		               "-\u00c2\u00bfQui\u00c3\u00a9n est\u00c3\u00a1 ah\u00c3\u00ad? ",          // 27858
		               "-grit\u00c3\u00b3-. ",                                                     // 29186
		               "\u00c2\u00a1Le advierto... ",                                              // 30201
		               "estoy armado!",                                                            // 31732
		               "Hubo una pausa. Luego...",                                                 // 33982
		               "\u00c2\u00a1UN GOLPE VIOLENTO!",                                           // 36873
		               "La puerta fue empujada con tal fuerza que se sali\u00c3\u00b3 de los goznes", // 38890
		               "y, con un golpe sordo, cay\u00c3\u00b3 al suelo.",                         // 42515
		               "Un hombre gigantesco apareci\u00c3\u00b3 en el umbral. ",                  // 46062
		               "Su rostro estaba pr\u00c3\u00a1cticamente oculto por una larga mara\u00c3\u00b1a de pelo y una barba desali\u00c3\u00b1ada, pero ", // 49936
		               "pod\u00c3\u00adan verse sus ojos, ",                                       // 55233
		               "que brillaban como escarabajos negros bajo aquella pelambrera."),         // 56983
		        player);
	}

	/**
	 * Flattens every segment of every turn, in turn order, into parallel time and text lists, so
	 * each segment becomes one row.
	 */
	public static TableTranscript makeTableTranscriptForContent(TranscriptContent content, MyPlayer player) {
		List<Long> times = new ArrayList<>(); 
		List<String> text = new ArrayList<>();
		for(Turn turn: content.getTurns()) {
			for(Segment segment: turn.getSegments()) {
				times.add(segment.getStartTimeMillis());
				text.add(segment.getText());
			}
		}
		return new TableTranscript(times, text, player);
	}

	/**
	 * text needs at least as many entries as times, since text.get(row) is read for each time;
	 * extra text entries are not shown.
	 */
	public TableTranscript(final List<Long> times, List<String> text, final MyPlayer player) {
		this.times = times;
		int row = 0;
		for(Long  time: times) {
			mainTable.setText(row, 0, Utilities.formatTimeDisplay(time));
			mainTable.setText(row, 1, text.get(row));
			row++;
		}
		// Skips the initial highlight on an empty table, where row 0 has no element to style.
		if (!times.isEmpty()) {
			setRowHighlighted(mainTable, highlightedRow, true);
		}

		// The clicked row index is also the index into times, so a click on row 2 plays from
		// times.get(2).
		registrations.add(mainTable.addClickHandler(new ClickHandler() { // register tap regions
			public void onClick(ClickEvent event) {
				int row = mainTable.getCellForEvent(event).getRowIndex();
				double time = times.get(row);
				player.playFrom(time);
			}
		}));
		
		// Moves the highlight on each position event the player fires.
		registrations.add(player.addPositionChangedHandler(new MyPlayer.PositionChangedHandler() { // highlights current row
			int every = 0;
			@Override public void onPlaybackPositionChanged(MyPlayer.PositionChangedEvent event) {
				// only update if every X times
				if (++every % 1 == 0) {
					every = 0;
					highlightCorrectRow(event.getPlaybackPositionMillis());
				}
			}
		}));

		initWidget(mainTable);
	}

	/** 
	 * Takes milliseconds as input.
	 * Highlights the correct row for the given time. 
	 */
	protected void highlightCorrectRow(long playbackPositionMillis) {
		// An exact hit returns the row whose start equals the position; otherwise binarySearch
		// returns -(insertionPoint)-1.
		int row = Collections.binarySearch(times, playbackPositionMillis);
		if (row < 0) {
			// Picks the last row that starts before the position: with times 0, 3625, 7625 and
			// position 5000, binarySearch gives -3, insertion point 2, so row 1; a position below
			// the first start gives -1, and max clamps it to row 0.
			row =  Math.max(-(row+1) - 1, 0); // subtract 1 to go "up" a row, staying on the first row before its start
		}
		highlightRow(row);
	}

	private void highlightRow(int row) {
		// Touches the styles only when the row changes, so repeated events at the same row do no
		// DOM work.
		if (highlightedRow != row) {
			setRowHighlighted(mainTable, row, true);
			setRowHighlighted(mainTable, highlightedRow, false);
			highlightedRow = row;
		}
	}
	
	/**
	 * Sets the background of the row's element directly, lightBlue when highlighted and white
	 * otherwise.
	 */
	private static void setRowHighlighted(FlexTable table, int row, boolean highlight) {
		String color = highlight? "lightBlue": "white";
		table.getRowFormatter().getElement(row).getStyle().setBackgroundColor(color); 		
	}
	
	@Override
	protected void onDetach() {
		super.onDetach();
		// Detaching removes the click and position listeners, so the player stops calling into
		// this table.
		for (HandlerRegistration registration: registrations) {
			registration.removeHandler();
		}
	}
}
