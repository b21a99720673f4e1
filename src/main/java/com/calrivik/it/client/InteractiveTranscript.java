/*
 * Builds the single-page interactive transcript player: an audio player with controls, plus up to
 * two transcripts laid out side by side in a table. Every setting lives in the URL history token.
 * HistoryData turns that token into a snapshot of settings and writes new ones. The settings
 * dialog writes a new token, and the history handler compares it with the last one it saw. It then
 * reloads only the transcripts or audio whose URLs changed and reapplies the title and fonts.
 * Transcript text is fetched asynchronously, so the slots in the transcripts list stay null until
 * their fetch completes.
 */
package com.calrivik.it.client;

import com.allen_sauer.gwt.log.client.Log;
import com.bramosystems.oss.player.core.client.LoadException;
import com.bramosystems.oss.player.core.client.PlayException;
import com.bramosystems.oss.player.core.client.ui.FlashMediaPlayer;
import com.calrivik.it.client.utilities.FetchFromURL;
import com.calrivik.it.client.utilities.ParseTRS;
import com.calrivik.it.client.utilities.Utilities;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.language.client.LanguageUtils;
import com.google.gwt.language.client.translation.Language;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared state among the setup code, the history handler and the hotkeys: the title label, the two
 * transcript slots and the table that holds their columns.
 */
public class InteractiveTranscript implements EntryPoint {
	private static final String DEFAULT_LINE_HEIGHT = "150%";
	private static final int DEFAULT_FONT_SIZE = 20;
	private static final String DEFAULT_FONT_FAMILY = "Serif";
	private static final String DEFAULT_TITLE = "Untitled";
	private static final String DEFAULT_AUDIO_URL = "http://www.chineselingq.com/files/friends_chatting_in_beijing.mp3";
	private static final String DEFAULT_TRS_URL = "http://files.example/lingq-chinese/3_Friends_chatting_in_Beijing.trs";

	final Label titleLabel = new Label();
	/**
	 * Two slots: index 0 for the first transcript and index 1 for the second. Each starts null and
	 * is replaced with set() once its .trs content has been fetched and parsed.
	 */
	private final List<FlowTranscript> transcripts = Utilities.list(null, null);

	final FlexTable transcriptsHolder = new FlexTable();
	
	/**
	 * Maps a transcript number to its table column, so transcript 0 goes in column 0 and
	 * transcript 1 in column 2, leaving column 1 as a spacer.
	 */
	private final static List<Integer> transcriptColumns = Utilities.list(0, 2);

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		// Sends uncaught exceptions to gwt-log, including the RuntimeException that
		// handleNewHistoryToken can throw.
		Log.setUncaughtExceptionHandler();
		
		// The real setup runs in a deferred command, after the current browser event finishes,
		// rather than inside onModuleLoad itself.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			public void execute() {
				onModuleLoad2();
			}
		});
	}

	private void onModuleLoad2() {
		HistoryData token = HistoryData.getHistoryToken();
		try {
			final MyPlayer player = new MyPlayer(new FlashMediaPlayer(token.audioUrl,
					false));
			player.showLogger(true);
			player.setHeight("100px");
			
			Log.debug("adding history listener");
			
			History.addValueChangeHandler(new ValueChangeHandler<String>() {
				public void onValueChange(ValueChangeEvent<String> event) {
					final String historyToken = event.getValue();
					Log.debug("new history token:\n" + historyToken);
					
					// The event's value is only logged; handleNewHistoryToken reads the token
					// again through HistoryData.getHistoryToken.
					handleNewHistoryToken(player);
				}
			});
			// Deferred so the initial token reaches the handler only after the layout below is
			// built. lastHistoryToken was read from the same token at construction, so this first
			// call normally reloads nothing and only reapplies the title and fonts.
			Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
				public void execute() {
					History.fireCurrentHistoryState(); // pick up initial history
														// state
				}
			});

			// Button group for player controls
			Button play = new Button("Play", new ClickHandler() {
				public void onClick(ClickEvent event) {
					try {
						player.playMedia();
					} catch (PlayException e) {
						Log.error("Unable to play media.", e);
					}
				}
			});
			
			Button pause = new Button("Pause", new ClickHandler() {
				public void onClick(ClickEvent event) {
					player.pauseMedia();
				}
			});
			
			Button stop = new Button("Stop", new ClickHandler() {
				public void onClick(ClickEvent event) {
					player.stopMedia();
				}
			});
			
			Label timeDisplay = new TimeDisplayLabel(player);

			// Each click builds a new dialog whose fields are filled from the token current at
			// that moment.
			Button settingsButton = new Button("Settings Dialog", new ClickHandler() {
				public void onClick(ClickEvent event) {
					DialogBox d = new DialogBox();
					d.setAutoHideEnabled(true);
					d.setGlassEnabled(true);
					d.add(buildSettingsPanel());
					d.show();
				}
			});
			setTitle(token);
			
			// The hotkeys always act on transcript slot 0. That slot is null until the first fetch
			// completes, which is why the listener checks for null.
			Event.addNativePreviewHandler(createHotKeyListener(new PlayerTranscriptProvider() {
				@Override
				public FlowTranscript getTranscript() { 
					// XXX doesn't yet handle "current transcript" well
					return transcripts.get(0); 
				}
				@Override
				public MyPlayer getPlayer() { return player; }
			}));
			
			

			HorizontalPanel buttons = new HorizontalPanel();
			Utilities.addAll(buttons, play, pause, stop);
			
			Utilities.setId(transcriptsHolder, "flowTranscript");
			
			
			// These loads are done directly because the first history event sees unchanged URLs
			// and would not trigger them.
			loadNewTranscriptFromUrl(0, transcriptsHolder, player, token.audioUrl, token.trs1);
			loadNewTranscriptFromUrl(1, transcriptsHolder, player, token.audioUrl, token.trs2);
			
			// Puts a spacer label at row 0, column 1, between the two transcript columns.
			transcriptsHolder.setWidget(0, 1, Utilities.setStyle("spacerColumn", new Label(" ")));

			Panel header = new VerticalPanel();
			header.getElement().getStyle().setWidth(100, Style.Unit.PCT);
			
			// Place the transcript in a ScrollPanel so it can scroll independently of the player controls
			Widget transcriptsArea = new ScrollPanel(transcriptsHolder);
			
			// Embedded mode shows only the player above the transcripts, with no settings, title,
			// time or buttons.
			if (token.isEmbedded) {
				Utilities.addAll(header, player);
				RootLayoutPanel.get().add(Utilities.fixedHeader(header, 25, transcriptsArea));
			} else {
				Utilities.addAll(header, settingsButton, titleLabel, timeDisplay, buttons, player);
				RootLayoutPanel.get().add(Utilities.fixedHeader(new ScrollPanel(header), 125, transcriptsArea));
			}
		} catch (Exception e) {
			Log.error("Unable to initialize Player.", e);
		}
		// Loads the GWT Language translation API after setup; the callback has nothing to do.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			public void execute() {
				LanguageUtils.loadTranslation(new Runnable() {
					public void run() {
						// nothing to do once the translation API is loaded
					}});
			}
		});
	}
	
	/**
	 * Snapshot of the page settings taken from the history token, with the same keys used for
	 * reading and writing so that a token it writes reads back the same way.
	 */
	public static class HistoryData {
		private static final String TITLE = "n";
		private static final String AUDIO_URL = "a";
		private static final String IS_EMBEDDED = "e";
		
		private static final String TRS_URL = "t";
		private static final String FONT_SIZE = "f";
		private static final String FONT_FAMILY = "ff";
		private static final String LINE_HEIGHT = "l";
		
		private static final String TRS_URL2 = "t2";
		private static final String FONT_SIZE2 = "f2";
		private static final String FONT_FAMILY2 = "ff2";
		private static final String LINE_HEIGHT2 = "l2";
		
		private final static String ASSIGNMENT_DELIM = ":=";
		private final static String PARAM_DELIM = ",";
		
		/**
		 * Display settings for one transcript column: where to fetch it from and how to render its
		 * text.
		 */
		class TrsSettings {
			public final String trsUrl;
			public final Integer fontSize;
			public final String fontFamily;
			public final String lineHeight;
			private TrsSettings(String trsUrl, Integer fontSize, String fontFamily, String lineHeight) {
				this.trsUrl = trsUrl;
				this.fontSize = fontSize;
				this.fontFamily = fontFamily;
				this.lineHeight = lineHeight;
			}
 		}
		
		final String audioUrl; 
		final String title; 
		final boolean isEmbedded;
		
		final TrsSettings trs1;
		final TrsSettings trs2;
		
		
		public HistoryData(String audioUrl, String title, boolean isEmbedded,
				String trsUrl, Integer fontSize, String fontFamily, String lineHeight,
				String trsUrl2, Integer fontSize2, String fontFamily2, String lineHeight2) {
			
			// Each value goes through Utilities.nullIf with its DEFAULT_ constant.
			this.audioUrl = Utilities.nullIf(audioUrl, DEFAULT_AUDIO_URL); 
			this.title = Utilities.nullIf(title, DEFAULT_TITLE); 
			this.isEmbedded = isEmbedded;
			
			trs1 = new TrsSettings(
					Utilities.nullIf(trsUrl, DEFAULT_TRS_URL), Utilities.nullIf(fontSize, DEFAULT_FONT_SIZE),
					Utilities.nullIf(fontFamily, DEFAULT_FONT_FAMILY), Utilities.nullIf(lineHeight, DEFAULT_LINE_HEIGHT));
			// Only the second URL gets no default. A null here means there is no second
			// transcript, which toHistoryTokenString relies on.
			trs2 = new TrsSettings(
					trsUrl2, Utilities.nullIf(fontSize2, DEFAULT_FONT_SIZE),
					Utilities.nullIf(fontFamily2, DEFAULT_FONT_FAMILY), Utilities.nullIf(lineHeight2, DEFAULT_LINE_HEIGHT));
		}

		private static Map<String, String> historyTokenToMap(String historyToken) {
			return Utilities.parseMapFromString(historyToken, PARAM_DELIM, ASSIGNMENT_DELIM);
		}
		
		/**
		 * Keys missing from the token come back from map.get as null. Boolean.parseBoolean(null)
		 * is false, so a token with no "e" key is not embedded, and "e:=TRUE" counts as true
		 * because the parse ignores case.
		 */
		public static HistoryData getHistoryToken() {
			final Map<String, String> map = historyTokenToMap(History.getToken());
			return new HistoryData(map.get(AUDIO_URL), map.get(TITLE), Boolean.parseBoolean(map.get(IS_EMBEDDED)),
					map.get(TRS_URL), Utilities.safeParseInt(map.get(FONT_SIZE)), map.get(FONT_FAMILY), map.get(LINE_HEIGHT),
					map.get(TRS_URL2), Utilities.safeParseInt(map.get(FONT_SIZE2)), map.get(FONT_FAMILY2), map.get(LINE_HEIGHT2));
		}
		
		/**
		 * History.newItem fires the value-change handler registered in onModuleLoad2, which in
		 * turn calls handleNewHistoryToken; this is how Apply Settings takes effect.
		 */
		public static void addNewHistoryToken(String audioUrl, String title, boolean isEmbedded,
				String trsUrl, Integer fontSize, String fontFamily, String lineHeight,
				String trsUrl2, Integer fontSize2, String fontFamily2, String lineHeight2) {
			HistoryData newData = new HistoryData(audioUrl, title, isEmbedded,
					trsUrl, fontSize, fontFamily, lineHeight,
					trsUrl2, fontSize2, fontFamily2, lineHeight2);
			History.newItem(newData.toHistoryTokenString());
		}
		
		private String toHistoryTokenString() {
			// A LinkedHashMap keeps insertion order, so keys are always written in the order a, n,
			// e, t, f, ff, l, then the t2 group.
			return Utilities.serializeMapToString(new LinkedHashMap<String, String>() { 
				{ 
					put(AUDIO_URL, audioUrl); 
					put(TITLE, title); 
					put(IS_EMBEDDED, Boolean.toString(isEmbedded)); 
					
					put(TRS_URL, trs1.trsUrl); 
					put(FONT_SIZE, Integer.toString(trs1.fontSize));
					put(FONT_FAMILY, trs1.fontFamily);
					put(LINE_HEIGHT, trs1.lineHeight);
					
					// The four second-transcript keys are written only when a second URL is
					// present, so a token with only one transcript stays short.
					if (trs2.trsUrl != null) { 
						put(TRS_URL2, trs2.trsUrl); 
						put(FONT_SIZE2, Integer.toString(trs2.fontSize));
						put(FONT_FAMILY2, trs2.fontFamily);
						put(LINE_HEIGHT2, trs2.lineHeight);
					}
				}}, PARAM_DELIM, ASSIGNMENT_DELIM);
		}
	}
	
	
	
	public interface PlayerTranscriptProvider {
		MyPlayer getPlayer();
		FlowTranscript getTranscript();
	}

	/**
	 * Builds a label/field grid prefilled from the current token. It has no link back to the page;
	 * changes take effect only through a new history token.
	 */
	private static FlexTable buildSettingsPanel() {
		final FlexTable inputPanel = new FlexTable();
		
		final TextBox audioUrl = new TextBox();
		
		final TextBox trsUrl = new TextBox();
		final TextBox trsUrl2 = new TextBox();
		final TextBox title = new TextBox();
		final TextBox fontSize = new TextBox();
		final TextBox fontFamily = new TextBox();
		final TextBox lineHeight = new TextBox();
		final TextBox fontSize2 = new TextBox();
		final TextBox fontFamily2 = new TextBox();
		final TextBox lineHeight2 = new TextBox();
		final CheckBox isEmbedded = new CheckBox();
		
		final HistoryData token = HistoryData.getHistoryToken();
		
		audioUrl.setText(token.audioUrl);
		trsUrl.setText(token.trs1.trsUrl);
		trsUrl2.setText(token.trs2.trsUrl);
		title.setText(token.title);
		fontSize.setText(Integer.toString(token.trs1.fontSize));
		fontFamily.setText(token.trs1.fontFamily);
		lineHeight.setText(token.trs1.lineHeight);
		fontSize2.setText(Integer.toString(token.trs2.fontSize));
		fontFamily2.setText(token.trs2.fontFamily);
		lineHeight2.setText(token.trs2.lineHeight);
		isEmbedded.setValue(token.isEmbedded);
		
		int row = 0;
		inputPanel.setText(row, 0, "Audio URL:"); inputPanel.setWidget(row, 1, audioUrl); row++;
		inputPanel.setText(row, 0, ".trs URL:"); inputPanel.setWidget(row, 1, trsUrl); row++;
		inputPanel.setText(row, 0, "2nd .trs URL:"); inputPanel.setWidget(row, 1, trsUrl2); row++;
		inputPanel.setText(row, 0, "Title:"); inputPanel.setWidget(row, 1, title); row++;
		inputPanel.setText(row, 0, "Font Size:"); inputPanel.setWidget(row, 1, fontSize); row++;
		inputPanel.setText(row, 0, "Font Family:"); inputPanel.setWidget(row, 1, fontFamily); row++;
		inputPanel.setText(row, 0, "Line height:"); inputPanel.setWidget(row, 1, lineHeight); row++;
		inputPanel.setText(row, 0, "Font Size2:"); inputPanel.setWidget(row, 1, fontSize2); row++;
		inputPanel.setText(row, 0, "Font Family2:"); inputPanel.setWidget(row, 1, fontFamily2); row++;
		inputPanel.setText(row, 0, "Line height2:"); inputPanel.setWidget(row, 1, lineHeight2); row++;
		inputPanel.setText(row, 0, "Is Embedded:"); inputPanel.setWidget(row, 1, isEmbedded); row++;
		
		// The 11 fields fill rows 0 to 10, so row has reached 11 here and the button sits under
		// the fields in column 1.
		inputPanel.setWidget(row, 1, new Button("Apply Settings", new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Text boxes return empty strings rather than null for blank fields, and the
				// values are passed on exactly as typed.
				HistoryData.addNewHistoryToken(audioUrl.getText(), title.getText(), isEmbedded.getValue(),
						trsUrl.getText(), Utilities.safeParseInt(fontSize.getText()), fontFamily.getText(), lineHeight.getText(), 
						trsUrl2.getText(), Utilities.safeParseInt(fontSize2.getText()), fontFamily2.getText(), lineHeight2.getText());
			}
		}));
		
		return inputPanel;
	}

	/**
	 * Returns at once. The transcript slot and its table column are filled later, when the fetch
	 * callback runs, so callers cannot assume the slot is set after this call.
	 */
	protected void loadNewTranscriptFromUrl(final int transcriptNumber, final FlexTable transcriptsHolder, final MyPlayer player,
			final String audioUrl, final HistoryData.TrsSettings trs) {
		FetchFromURL.withContentFromUrl(trs.trsUrl, new FetchFromURL.ContentFetchedCallback() {
			@Override
			public void withContent(final String trsXml) {
				loadNewTranscript(transcripts, transcriptNumber, transcriptsHolder, 
							player, audioUrl, trs.trsUrl, trsXml, trs.fontSize, trs.fontFamily, trs.lineHeight);
			}
		});
	}
	
	private static void loadNewTranscript(List<FlowTranscript> transcripts, int transcriptNumber, FlexTable transcriptsHolder, MyPlayer player, String audioUrl, String trsUrl, String trsXml, int fontSize, String fontFamily, String lineHeight) {
		Log.debug("loading new transcript, length=" + trsXml.length() + " characters.");
		// For example, transcriptNumber 1 gives column 2.
		int column = transcriptColumns.get(transcriptNumber);
		// Clears the old transcript's cells in this column. The getCellCount check skips rows too
		// short to reach the column, for example a row with only 2 cells when the column is 2.
		for (int row = 0; row < transcriptsHolder.getRowCount(); row++) {
			if (column < transcriptsHolder.getCellCount(row)) {
				transcriptsHolder.clearCell(row, column);
			}
		}
		// The canvas is bound to this single column, so each transcript draws only into its own
		// column of the shared table.
		FlowTranscript.TranscriptColumnController transcriptCanvas = new FlowTranscript.TranscriptCanvas(transcriptsHolder, transcriptColumns.get(transcriptNumber));
		
		FlowTranscript transcript = new FlowTranscript(
				transcriptCanvas
				, ParseTRS.trsToTranscriptContent(trsXml)
				, player
				, audioUrl, trsUrl
				, fontSize
				, fontFamily
				, lineHeight, null, null);
		
		// Replacing the slot makes the hotkeys and later font updates act on the new transcript;
		// the previous one is no longer referenced from the list.
		transcripts.set(transcriptNumber, transcript);
	}

	/**
	 * Read when the object is built, before onModuleLoad2 runs, so it matches the token the page
	 * first loaded with.
	 */
	private HistoryData lastHistoryToken = HistoryData.getHistoryToken();

	/**
	 * Applies the difference between the current token and the last one seen. Transcripts and
	 * audio reload only when their URLs differ, while the title and fonts are reapplied every
	 * time.
	 */
	private void handleNewHistoryToken(final MyPlayer player) {
		final HistoryData s = HistoryData.getHistoryToken();
		final HistoryData prev = this.lastHistoryToken;
		
		if (!Utilities.strEquals(s.trs1.trsUrl, prev.trs1.trsUrl)) {
			loadNewTranscriptFromUrl(0, transcriptsHolder, player, s.audioUrl, s.trs1);
		}
		
		if (!Utilities.strEquals(s.trs2.trsUrl, prev.trs2.trsUrl)) {
			loadNewTranscriptFromUrl(1, transcriptsHolder, player, s.audioUrl, s.trs2);
		}
		
		try {
			// Compares with Utilities.strEquals, so the audio is reloaded only when its URL
			// changes.
			if (!Utilities.strEquals(s.audioUrl, prev.audioUrl)) {
				player.setNewAudio(s.audioUrl);
			}
		} catch (LoadException e) {
			// Throwing here skips the title and font updates and the assignment to
			// lastHistoryToken, so the next token is still compared with the older one.
			throw new RuntimeException("Error loading audio from URL \"" + s.audioUrl + "\".", e);
		}

		setTitle(s);
		// A slot whose fetch has not finished is still null and is skipped, so a transcript that
		// loads later keeps the fonts it was built with.
		updateFontSettings(transcripts.get(0), s.trs1);
		updateFontSettings(transcripts.get(1), s.trs2);

		// Stored last, so the comparisons above always use the previous token.
		this.lastHistoryToken = s;
	}

	private void updateFontSettings(FlowTranscript t, HistoryData.TrsSettings trs) {
		if (t != null) {
			t.updateFontSettings(trs.fontFamily, trs.fontSize, trs.lineHeight);
		}
	}

	/**
	 * Updates both the on-page label and the browser window title from the token's title.
	 */
	private void setTitle(HistoryData s) {
		titleLabel.setText(s.title);
		Window.setTitle("Interactive Transcript - " + s.title);
	}
	
	private static class TimeDisplayLabel extends Label {
		public TimeDisplayLabel(MyPlayer player) {
			// Starts with a zero time and no "time=" prefix; the prefix appears only after the
			// first position event.
			super(Utilities.formatTimeDisplay(0.));
			player.addPositionChangedHandler(new MyPlayer.PositionChangedHandler() {
				@Override
				public void onPlaybackPositionChanged(MyPlayer.PositionChangedEvent event) {
					setText("time=" + Utilities.formatTimeDisplay(event.getPlaybackPositionMillis()));
				}
			});
		}
	}
	
	/**
	 * Listens for shortcut keys before any widget handles them. No event is cancelled, so the keys
	 * still reach the page as usual.
	 */
	public static Event.NativePreviewHandler createHotKeyListener(final PlayerTranscriptProvider p) {
		return new Event.NativePreviewHandler() {
			public void onPreviewNativeEvent(Event.NativePreviewEvent pe) {
				MyPlayer player = p.getPlayer();
				FlowTranscript transcript = p.getTranscript();
				
				NativeEvent e = pe.getNativeEvent();					
				// Only key-down events are handled; every other event type falls through.
				switch(Event.getTypeInt(e.getType())) {

				case Event.ONKEYDOWN:
					Log.debug("Key down: " + (e.getKeyCode()));
					// Presses with Alt, Ctrl, Meta or Shift held are ignored, so a combination
					// such as Ctrl+S does nothing here.
					if (this.noModifierKeysPressed(e)) {
						switch (e.getKeyCode()) {
						// Key-down codes for letters are the upper-case character codes, so
						// pressing a lower-case j gives 'J', which is 74.
						case 'J':
							// move to preceding transcript line
							if (transcript != null) {transcript.gotoPreviousFragment();}
							break;
						case 'K':
							// move to next transcript line
							if (transcript != null) {transcript.gotoNextFragment();}
							break;
						case 'S':
							// Unlike the transcript, the player is not checked for null; the
							// provider built in onModuleLoad2 always returns the same player.
							player.togglePlayPause();
							break;
						case 'T':
							// Restart or repeat the current line of transcript
							if (transcript != null) {transcript.restartCurrentFragment();};
							break;
						// This is the last case, so it needs no break.
						case 'D':
							// open a popup text bubble with the translation of the current line
							if (transcript != null) {
								String currentFragmentText = transcript.getCurrentFragmentText();
								// The text of the current line is always translated into English.
								Utilities.popupTranslation(currentFragmentText, Language.ENGLISH);
							}
						}
					}
					break;
				}
			}

			/**
			 * @return true if none of the alt, ctrl, meta/command, or shift keys are held down 
			 */
			protected boolean noModifierKeysPressed(NativeEvent e) {
				return !e.getAltKey() && !e.getCtrlKey() && !e.getMetaKey() && !e.getShiftKey();
			}
		};
	}
	
	
}
