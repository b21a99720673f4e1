/*
 * Builds the reader page: a header bar, a sidebar with book title, author, source links and
 * chapter list, and a transcript area with an audio player above it. The browser history token
 * carries the book description URL and a chapter number, and onModuleLoad2 reads it to fetch and
 * parse the book XML before loading the selected chapter's transcript and audio. Later token
 * changes go through handleNewHistoryToken, which refetches the book when its URL changes and only
 * swaps the transcript when just the chapter changes. Chapter links and the previous/next
 * callbacks push a new token rather than loading content themselves. The book, player, transcript
 * and chapter panel fields are replaced on each load and read by the hot key provider.
 */
package com.calrivik.it.client;

import static com.calrivik.it.client.InteractiveTranscript.createHotKeyListener;
import static com.calrivik.it.client.utilities.Utilities.addAll;
import static com.calrivik.it.client.utilities.Utilities.attrVal;
import static com.calrivik.it.client.utilities.Utilities.fixedHeader;
import static com.calrivik.it.client.utilities.Utilities.flow;
import static com.calrivik.it.client.utilities.Utilities.ifNull;
import static com.calrivik.it.client.utilities.Utilities.label;
import static com.calrivik.it.client.utilities.Utilities.labelWithStyle;
import static com.calrivik.it.client.utilities.Utilities.nullIf;
import static com.calrivik.it.client.utilities.Utilities.serializeMapToString;
import static com.calrivik.it.client.utilities.Utilities.setId;
import static com.calrivik.it.client.utilities.Utilities.splitFixedLeft;
import static com.calrivik.it.client.utilities.Utilities.splitFixedRight;
import static com.calrivik.it.client.utilities.Utilities.splitFixedTop;
import static com.calrivik.it.client.utilities.Utilities.strEquals;

import com.allen_sauer.gwt.log.client.Log;
import com.bramosystems.oss.player.core.client.LoadException;
import com.bramosystems.oss.player.core.client.Plugin;
import com.bramosystems.oss.player.core.client.PluginNotFoundException;
import com.bramosystems.oss.player.core.client.PluginVersionException;
import com.calrivik.it.client.FlowTranscript.TranscriptColumnController;
import com.calrivik.it.client.InteractiveTranscript.PlayerTranscriptProvider;
import com.calrivik.it.client.bst.MyCapsule;
import com.calrivik.it.client.utilities.FetchFromURL;
import com.calrivik.it.client.utilities.FetchFromURL.ContentFetchedCallback;
import com.calrivik.it.client.utilities.ParseTRS;
import com.calrivik.it.client.utilities.Utilities;
import com.calrivik.it.client.utilities.Utilities.HyperNoLink;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DockPanel;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NamedNodeMap;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GWT entry point; the one instance owns the page widgets and the state of the currently loaded
 * book.
 */
public class Book implements EntryPoint {
    
    /**
     * Book description XML used as the fallback in HistoryData's constructor when the token has no
     * b entry.
     */
    private final static String DEFAULT_BOOK_INFO_URL = "http://library.northwind.example/books/3.xml"; // for new accesses defaults here
    
    // default format settings, only used if not set by Book
    private final static String DEFAULT_FONT_FAMILY = "";
    /**
     * Fallback handed to ifNull in BookInfo; safeParseInt yields null when the fontSize attribute
     * cannot be parsed.
     */
    private final static int DEFAULT_FONT_SIZE = 18;
    private final static String DEFAULT_LINE_HEIGHT = "175%";
    

    /**
     * Cleared and refilled by every transcript load, so the previous player and transcript widgets
     * leave the page.
     */
    private final LayoutPanel transcriptAreaHolder = Utilities.setId(new LayoutPanel(), "transcriptAreaHolder");
    /**
     * The chapter panel is swapped in here for each book, so the sidebar layout built once in
     * buildNavigationArea stays in place.
     */
    private final SimplePanel chapterLinksPanelHolder = Utilities.setId(new SimplePanel(), "chapterLinksPanelHolder");
    private final InlineLabel titleLabel = Utilities.setId(new InlineLabel(), "bookTitle");
    private final InlineLabel authorLabel = Utilities.setId(new InlineLabel(), "bookAuthor");
    /**
     * Emptied and refilled by populateSourceLinks for each book.
     */
    private final Panel sourceLinksHolder = Utilities.setId(new FlowPanel(), "sourceLinks");
    
    // set upon new book
    private FlowTranscript transcript; 
    /**
     * The hot key provider reads this field when a key is handled, so it reaches whichever player
     * was built most recently.
     */
    private MyPlayer player;
    /**
     * Set when the book XML arrives; findChapterByNumber and loadNewTranscript read its chapters
     * and font settings.
     */
    private BookInfo book;
    private ChapterLinksPanel chapterLinksPanel;

    /**
     * Installs the uncaught exception logging first, shows a loading popup, then defers the real
     * setup so the popup can render before the heavier widget construction runs.
     */
    public void onModuleLoad() {
        Log.setUncaughtExceptionHandler();

        final PopupPanel loading = makeLoadingMessage("Loading...");
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                onModuleLoad2(loading);
            }
        });
    }
    
    private PopupPanel makeLoadingMessage(String message) {
        return makeLoadingMessage(label(message));
    }

    /**
     * The URL is set with setInnerText on the em element rather than placed into the HTML string,
     * so any markup characters in it show as text.
     */
    private PopupPanel makeLoadingMessageWithUrl(String message, String url) {
        InlineHTML urlHtml = new InlineHTML("<em></em>");
        urlHtml.getElement().getFirstChildElement().setInnerText(url);
        return makeLoadingMessage(addAll(new VerticalPanel(), label(message), urlHtml));
    }
    
    /**
     * Each popup is centered and shown immediately; callers keep the returned popup and hide it
     * themselves when their work ends.
     */
    private PopupPanel makeLoadingMessage(Widget content) {
        PopupPanel loading = new PopupPanel();
        loading.setStyleName("loadingMessage");
        loading.add(content);
        loading.center();
        loading.show();
        return loading;
    }
    

    /**
     * Builds the layout, wires hot keys and history, then starts the book fetch. The finally block
     * hides the startup popup even if setup throws; the book fetch shows its own popup, so hiding
     * this one does not wait for the fetch.
     */
    private void onModuleLoad2(PopupPanel loading) {
        try {
            // setup main body
            RootLayoutPanel.get().add(
                    fixedHeader(buildBrandingBar(), 44, // header
                    splitFixedLeft(buildNavigationArea(), 225, // sidebar
                    splitFixedRight(transcriptAreaHolder, new SimplePanel(), 0)))); // transcript

            // setup hotkeys
            Event.addNativePreviewHandler(createHotKeyListener(new PlayerTranscriptProvider() {
                // Returns the field rather than a captured value, so the listener follows every
                // later transcript and player replacement.
                public FlowTranscript getTranscript() {
                    return transcript;
                }
                public MyPlayer getPlayer() {
                    return player;
                }
            }));
            
            // add history listener, and load the initial url if it exists
            Log.debug("adding history listener");
            // Every token change, including ones pushed by chapter links and previous/next
            // callbacks, ends in handleNewHistoryToken, which compares against lastHistoryToken
            // instead of using the event value.
            History.addValueChangeHandler(new ValueChangeHandler<String>() {
                public void onValueChange(ValueChangeEvent<String> event) {
                    String historyToken = event.getValue();
                    Log.debug("new history token: " + historyToken);
                    handleNewHistoryToken();
                }
            });

            // trigger load of initial book
            HistoryData token = HistoryData.getHistoryToken();
            // The first load bypasses handleNewHistoryToken; lastHistoryToken already holds this
            // token, so only a later change triggers another load.
            loadNewBookInfoUrl(token.bookInfoUrl);
        }
        finally {
            loading.hide(); // make sure loading message is hidden upon error too
        }
    }

    
    /**
     * A 150 pixel scrolling header with title, author and source links sits above a scrolling
     * chapter list.
     */
    private Panel buildNavigationArea() {
        FlowPanel header = new FlowPanel();
        header.add(titleLabel);
        header.add(new HTML("<br/>"));
        header.add(authorLabel);
        header.add(sourceLinksHolder);
        return setId("bookSidePanel", splitFixedTop(setId(new ScrollPanel(header), "bookSidePanelHeader"), 150, new ScrollPanel(chapterLinksPanelHolder)));
    }

    /**
     * Static bar with a logo link on the left and outside links on the right; it does not depend
     * on the loaded book.
     */
    private static Panel buildBrandingBar() {
        DockPanel dock = new DockPanel();
        dock.setWidth("100%");
        setId(dock, "brandingBar");
        dock.add(new HTML("<a href=\"http://www.northwind.example/\"><img alt=\"northwind reader\" src=\"images/calrivik_reader.png\"/></a>"), DockPanel.WEST);
        
        FlowPanel rightSide = Utilities.flow(
                Utilities.ahrefWidget("http://library.northwind.example", "Library", true), new InlineHTML("&nbsp; &nbsp;"),
                Utilities.ahrefWidget("http://blog.northwind.example/2009/12/reader-app.html", "About", true), new InlineHTML("&nbsp; &nbsp;"),
                Utilities.ahrefWidget("mailto:info@northwind.example?subject=reader", "Contact", true), new InlineHTML("&nbsp; &nbsp;"),
                Utilities.ahrefWidget("http://twitter.northwind.example/", // twitter
                        "<img src=\"http://twitter-badges.s3.amazonaws.com/t_mini-b.png\" alt=\"Follow northwind on Twitter\"/>", true)
        );
        rightSide.getElement().setId("brandingLinks");
        dock.add(rightSide, DockPanel.EAST);
        return dock;
    }
    


    
    /**
     * url: fetch book
     * 
     */
    private void loadNewBookInfoUrl(String url) {
        // Fetches and parses the book XML, rebuilds the sidebar, then loads the chapter named in
        // the token. If that number matches no chapter, markChapterSelected shows an alert and no
        // transcript is loaded.
        final PopupPanel loading = makeLoadingMessageWithUrl("Fetching Book Details...", url);
        FetchFromURL.withContentFromUrl(url, new ContentFetchedCallback() {
            public void withContent(String xmlString) {
                if(xmlString != null) {
                    book = parseXmlToBook(xmlString);
                    setBookTitle(book);
                    // Read from the token when the content arrives, so a chapter change made while
                    // the fetch was pending is used.
                    int selectedChapter = HistoryData.getHistoryToken().chapterNumber;
                    chapterLinksPanel = new ChapterLinksPanel(book, selectedChapter);
                    chapterLinksPanelHolder.setWidget(chapterLinksPanel.getWidget());
                    populateSourceLinks(book);
                    Chapter ch = findChapterByNumber(selectedChapter);
                    loading.hide();
                    if (ch != null)
                        loadNewTranscript(ch.trsUrl, ch.audioUrl);
                }
            }
        });
    }

    /**
     * Adds a source label followed by comma separated text and audio links, and leaves the holder
     * empty when the book has neither. Example: only audioSrc set gives "source: audio"; both set
     * give "source: text, audio".
     */
    protected void populateSourceLinks(BookInfo book) {
        sourceLinksHolder.clear();
        List<Widget> links = new ArrayList<Widget>();
        if(!Utilities.isEmpty(book.textSrc))
            links.add(Utilities.inlineHyperlinkNewWindow("text", book.textSrc));
        if(!Utilities.isEmpty(book.audioSrc)) 
            links.add(Utilities.inlineHyperlinkNewWindow("audio", book.audioSrc));
        if(!links.isEmpty()) {
            sourceLinksHolder.add(Utilities.spacer(20));
            sourceLinksHolder.add(Utilities.inlineLabel("source: "));
            boolean isFirst = true;
            for (Widget link : links) {
                if(isFirst) isFirst = false;
                else sourceLinksHolder.add(Utilities.inlineLabel(", "));
                sourceLinksHolder.add(link);
            }
        }
    }

    /**
     * The window title becomes the book title followed by a fixed suffix.
     */
    protected void setBookTitle(BookInfo book) {
        titleLabel.setText(book.title);
        authorLabel.setText("by " + book.author);
        Window.setTitle(book.title + " - northwind Reader");
    }

    
    
    /**
     * Called whenever a new transcript is loaded. 
     * Sets up the player and transcript areas, and the load progress widgets.
     * It then triggers the fetch of the transcript, and parsing + new FlowTranscript construction.
     */
    private void loadNewTranscript(final String trsUrl, final String audioUrl) {
        // The popup is hidden later by buildTranscriptArea's fetch callback; clearing and
        // rebuilding are deferred so the popup can render first, and the book's font settings are
        // read when the command runs.
        final PopupPanel loading = makeLoadingMessageWithUrl("Fetching Transcript...", trsUrl);
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            public void execute() {
                transcriptAreaHolder.clear();
                transcriptAreaHolder.add(buildTranscriptArea(trsUrl, audioUrl, book.fontFamily, book.fontSize, book.lineHeight, loading));
            }
        });
    }
    
    /**
     * Creates the player for audioUrl, starts the cached transcript fetch, and at once returns the
     * player stacked 50 pixels high above an empty scroll panel that the fetch callback fills
     * later. Plugin and media load errors are logged and reported with an alert.
     */
    private Widget buildTranscriptArea(final String trsUrl, final String audioUrl, final String fontFamily,
            final int fontSize, final String lineHeight,
            final PopupPanel loading) { // message that is showing while loading can be hidden
        try {
            player = new MyPlayer(new MyCapsule(Plugin.FlashPlayer, audioUrl, true));
            setId(player, "player");
        } catch (PluginNotFoundException e) {
            Log.error("plugin not found", e);
            Window.alert("Plugin not found. You may need to install the Flash plugin for you browser.");
        } catch (PluginVersionException e) {
            Log.error("PluginVersionException", e);
            Window.alert("Plugin version error. You may need to install the latest Flash plugin for you browser.");
        } catch (LoadException e) {
            Log.error("LoadException", e);
            Window.alert("Error loading media.");
        }
        
        final ScrollPanel transcriptHolder = new ScrollPanel();

        // The callback hides the fetch popup in every case, then for non-null content shows a
        // rendering popup and defers parsing and rendering so that popup can paint.
        FetchFromURL.withCachingContentFromUrl(trsUrl, new ContentFetchedCallback() {
            public void withContent(final String trsXml) {
                loading.hide();
                if(trsXml != null) {
                    final PopupPanel loadingMessageWhileRendering = makeLoadingMessage("Rendering Transcript...");
                    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                        public void execute() {
                            Log.debug("loading new transcript, length=" + trsXml.length() + " characters.");
                            Runnable onPrevChapterLinkClicked;
                            // A previous or next callback is built only when the neighbouring
                            // chapter exists, otherwise null is passed. Example: at chapter 0
                            // hasPrevChapter looks for chapter -1, finds none, and the previous
                            // callback is null.
                            if (hasPrevChapter())
                                onPrevChapterLinkClicked = new Runnable() {
                                    public void run() {
                                        gotoPrevChapter();
                                    }
                                };
                            else
                                onPrevChapterLinkClicked = null;
                            Runnable onNextChapterLinkClicked;
                            if (hasNextChapter())
                                onNextChapterLinkClicked = new Runnable() {
                                    public void run() {
                                        gotoNextChapter();
                                    }
                                };
                            else
                                onNextChapterLinkClicked = null;

                            // The table and transcript number 0 are handed to the canvas; only one
                            // transcript is built here.
                            final FlexTable transcriptsHolder = new FlexTable();
                            int transcriptNumber = 0; // only one for now
                            TranscriptColumnController transcriptCanvas = new FlowTranscript.TranscriptCanvas(transcriptsHolder,
                                    transcriptNumber);
                            // Assigning the field lets the hot key provider reach the new
                            // transcript; the player passed is the field's value at render time.
                            transcript = new FlowTranscript(transcriptCanvas,
                                    ParseTRS.trsToTranscriptContent(trsXml), player, audioUrl, trsUrl, fontSize, fontFamily, lineHeight,
                                    onPrevChapterLinkClicked, onNextChapterLinkClicked);
                            
                            transcriptHolder.setWidget(transcriptsHolder);
                            loadingMessageWhileRendering.hide();
                        }
                    });
                }           
            }
        });
        
        return fixedHeader(player, 50, transcriptHolder);
    }
    

    
    /**
     * Data holder for states in the url.
     *
     */
    public static class HistoryData {
        /**
         * Token keys: b holds the book description URL and c the chapter number.
         */
        private static final String BOOK_INFO_URL = "b";
        private static final String CHAPTER_NUMBER = "c";
        private static final String ASSIGNMENT_DELIM = ":=";
        private static final String PARAM_DELIM = ",";
        
        final String bookInfoUrl;
        final int chapterNumber;

        /**
         * Each argument goes through nullIf with the default book URL or 0 as its second argument.
         */
        public HistoryData(String bookInfoUrl, Integer chapterNumber) {
            this.bookInfoUrl = nullIf(bookInfoUrl, Book.DEFAULT_BOOK_INFO_URL);
            this.chapterNumber = nullIf(chapterNumber, 0);
        }
        private static Map<String, String> historyTokenToMap(String historyToken) {
            return Utilities.parseMapFromString(historyToken, PARAM_DELIM, ASSIGNMENT_DELIM);
        }
        /**
         * Parses the current browser token into a new HistoryData; a non-numeric c value makes new
         * Integer throw NumberFormatException.
         */
        public static HistoryData getHistoryToken() {
            Map<String, String> map = historyTokenToMap(History.getToken());
            return new HistoryData(map.get(BOOK_INFO_URL),
                                   new Integer(nullIf(map.get(CHAPTER_NUMBER), "0")));
        }
        /**
         * Navigation works by pushing tokens: the new item reaches the value change handler
         * registered in onModuleLoad2.
         */
        public static void addNewHistoryToken(String bookInfoUrl, int chapterNumber) {
            History.newItem(new HistoryData(bookInfoUrl, chapterNumber).toHistoryTokenString());
        }
        /**
         * Keeps the current book URL and replaces only the chapter, so handleNewHistoryToken sees
         * a chapter-only change.
         */
        public static void navigateToChapter(int chapterNumber) {
            addNewHistoryToken(getHistoryToken().bookInfoUrl, chapterNumber);
        }
        public String getUrlFragment() {
            return toHistoryTokenString();
        }
        /**
         * LinkedHashMap keeps b before c in the serialized token; getUrlFragment returns this same
         * string.
         */
        private String toHistoryTokenString() {
            return serializeMapToString(new LinkedHashMap<String,String>() { {
                put(BOOK_INFO_URL, bookInfoUrl);
                put(CHAPTER_NUMBER, Integer.toString(chapterNumber));
                }}, PARAM_DELIM, ASSIGNMENT_DELIM);
        }
    }
    
    /**
     * Sidebar list of chapter links and section headings. Each chapter has two widgets at the same
     * index of the two parallel lists, a clickable link and a plain selected label, and
     * linksIndexForChapterNum maps a chapter number to that index.
     */
    static class ChapterLinksPanel {
        private final VerticalPanel chapterLinksPanel = new VerticalPanel();
        private final List<Widget> links = new ArrayList<Widget>();
        private final List<Widget> selectedLinks = new ArrayList<Widget>();
        private final Map<Integer, Integer> linksIndexForChapterNum = new HashMap<Integer, Integer>();
        
        public ChapterLinksPanel(BookInfo book, int selectedChapter) {
            List<ChapterEntry> chapterEntries = book.chapters;
            setId(chapterLinksPanel, "chapterLinks"); // TODO! make this a unique name
            
            // Maps each link widget to its chapter, so one shared handler serves every link by
            // looking up the event source.
            final Map<HyperNoLink,Integer> linkToChapterNumber = new HashMap<HyperNoLink,Integer>();
            ClickHandler linkClickHandler = new ClickHandler() { // shared by all the links
                public void onClick(ClickEvent event) {
                    Integer chapterNumber = linkToChapterNumber.get(event.getSource());
                    if (chapterNumber != null)
                        HistoryData.addNewHistoryToken(HistoryData.getHistoryToken().bookInfoUrl, chapterNumber);
                    else
                        Window.alert("Unknown chapter for link:" + event.getSource());
                    // Keeps the click from bubbling to handlers on enclosing widgets.
                    event.stopPropagation();
                }
            };
            
            // Counts chapters only, so sections do not shift link indices. Example: section,
            // chapter 0, section, chapter 1 put headings in panel rows 0 and 2 but give the
            // chapters link indices 0 and 1.
            int linksIndex = 0;
            for (ChapterEntry entry : chapterEntries) {
                if(entry instanceof Chapter) {
                    Chapter chapter = (Chapter) entry;
                    linksIndexForChapterNum.put(chapter.number, linksIndex);
                    HyperNoLink link = new HyperNoLink(chapter.title);
                    link.setStyleName("chapterLink");
                    link.addClickHandler(linkClickHandler);
                    linkToChapterNumber.put(link, chapter.number); 
                    links.add(link);
                    
                    InlineLabel selectedLink = new InlineLabel(chapter.title);
                    selectedLink.setStyleName("chapterLinkSelected");
                    selectedLink.setVisible(false);
                    selectedLinks.add(selectedLink);
                    
                    chapterLinksPanel.add(flow(link, selectedLink));
                    ++linksIndex;
                }
                else if(entry instanceof Section) {
                    Section section = (Section) entry;
                    chapterLinksPanel.add(labelWithStyle(section.title, "sectionTitle"));
                }
            }
            
            // Initial selection; a chapter number not in the book triggers the alert in
            // markChapterSelected.
            markChapterSelected(selectedChapter);
        }

        /**
         * There are two widgets per chapter, only one is shown at a time (and they contain the same text):
         * the unselected one has a click handler, while the selected one scrolls into view.<br/>
         * 
         * @param chapterNum
         */
        public void markChapterSelected(int chapterNum) {
            // Hides the link and shows the label at the matching index, doing the reverse for
            // every other chapter; the scroll is deferred so it runs after the visibility change
            // is laid out. An unknown number leaves all widgets as they were and alerts.
            Integer linkIndex = linksIndexForChapterNum.get(chapterNum);
            if(linkIndex != null) {
                for (int i = 0; i < links.size(); ++i) {
                    final Widget link = links.get(i);
                    final Widget selectedLink = selectedLinks.get(i);
                    if(i == linkIndex) {
                        link.setVisible(false);
                        selectedLink.setVisible(true);
                        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                            public void execute() {
                                Log.debug("Scrolling selected chapter into view.");
                                DOM.scrollIntoView(selectedLink.getElement());
                            }
                        });
                    }
                    else {
                        link.setVisible(true);
                        selectedLink.setVisible(false);
                    }
                }
            }
            else
                Window.alert("'"+chapterNum+"' not a valid chapter.");
        }
        public Widget getWidget() {
            return chapterLinksPanel;
        }
    }


    /**
     * Reads book attributes from the root element and walks only its direct children: each chapter
     * element gets the next number starting at 0, each section element adds a heading entry, and
     * other nodes, text nodes included, are skipped. book.chapters keeps document order.
     */
    public static BookInfo parseXmlToBook(String bookXml) {
        Element doc = XMLParser.parse(bookXml).getDocumentElement();
        NamedNodeMap atts = doc.getAttributes();
        BookInfo book = new BookInfo(
                attrVal(atts, "title"),
                attrVal(atts, "author"),
                attrVal(atts, "audioSource"),
                attrVal(atts, "textSource"),
                attrVal(atts, "fontFamily"),
                safeParseInt(attrVal(atts, "fontSize")),
                attrVal(atts, "lineHeight"));
        int chapterNumber = 0;
        for (Node child : listOfNodes(doc.getChildNodes())) {
            if (child.getNodeName().equals("chapter")) {
                NamedNodeMap chapAtts = child.getAttributes();
                book.chapters.add(new Chapter(chapterNumber,
                                              attrVal(chapAtts, "title"),
                                              attrVal(chapAtts, "trsUrl"),
                                              attrVal(chapAtts, "audioUrl")));
                ++chapterNumber;
            }
            else if (child.getNodeName().equals("section")) {
                NamedNodeMap sectionAtts = child.getAttributes();
                book.chapters.add(new Section(attrVal(sectionAtts, "title")));
            }
        }
        return book;
    }


    /**
     * Returns null instead of throwing for any string new Integer rejects, such as "18px" or null,
     * and logs the bad text.
     */
    private static Integer safeParseInt(String intString) {
        try { return new Integer(intString); }
        catch(Exception e) {
            Log.warn("Error parsing integer from: '" + intString + "'. Returning null instead.");
            return null;
        }
    }
    
    

    /**
     * Marker type so book.chapters can hold chapters and section headings together in document
     * order.
     */
    public interface ChapterEntry {}
    
    /**
     * Book metadata with a mutable chapters list filled by parseXmlToBook; the three formatting
     * fields pass through ifNull with the class defaults.
     */
    public static class BookInfo {
        public final String title;
        public final String author;
        public final String audioSrc;
        public final String textSrc;
        public final String fontFamily;
        public final int fontSize;
        public final String lineHeight;
        public final List<ChapterEntry> chapters = new ArrayList<ChapterEntry>();

        public BookInfo(String title, String author, String audioSrc, String textSrc,
                String fontFamily, Integer fontSize, String lineHeight) {
            this.title = title;
            this.author = author;
            this.textSrc = textSrc;
            this.audioSrc = audioSrc;
            this.fontFamily = ifNull(fontFamily, Book.DEFAULT_FONT_FAMILY);
            this.fontSize = ifNull(fontSize, Book.DEFAULT_FONT_SIZE);
            this.lineHeight = ifNull(lineHeight, Book.DEFAULT_LINE_HEIGHT);
        }
    }
    
    /**
     * Heading only, with no number or URLs, so chapter lookups skip it.
     */
    public static class Section implements ChapterEntry {
        public final String title;
        private Section(String title) { this.title = title;}
    }
    
    /**
     * number is the zero-based position among chapter elements only, matching the c value in the
     * token.
     */
    public static class Chapter implements ChapterEntry {
        public final int number;
        public final String title;
        public final String trsUrl;
        public final String audioUrl;
        public Chapter(int number, String title, String trsUrl, String audioUrl) {
            this.number = number;
            this.title = title;
            this.trsUrl = trsUrl;
            this.audioUrl = audioUrl;
        }
    }

    

    /**
     * Copies an XML NodeList into a java List so it can be walked with a for-each loop.
     */
    static List<Node> listOfNodes(NodeList nodelist) {
        List<Node> nodes = new ArrayList<Node>();
        for ( int i = 0; i < nodelist.getLength(); ++i ) {
            nodes.add(nodelist.item(i));
        }
        return nodes;
    }
    

    
    /**
     * Set when the instance is constructed, before onModuleLoad runs, so it holds the startup
     * token that the first history change is compared with.
     */
    private HistoryData lastHistoryToken = HistoryData.getHistoryToken();

    /**
     * A different book URL refetches the whole book; the same book with a new chapter reselects
     * the link and swaps the transcript; an identical token does nothing. The stored token is
     * updated in every case.
     */
    private void handleNewHistoryToken() {
        HistoryData current = HistoryData.getHistoryToken();
        HistoryData prev = lastHistoryToken;
        
        if(!strEquals(current.bookInfoUrl, prev.bookInfoUrl))
            loadNewBookInfoUrl(current.bookInfoUrl); // loads the token's chapter once the book arrives
        else if(current.chapterNumber != prev.chapterNumber)
            loadChapter(current.chapterNumber);
        
        lastHistoryToken = current;
    }
    
    /**
     * Marks the sidebar selection even when no such chapter exists, in which case
     * markChapterSelected alerts and no transcript loads.
     */
    private void loadChapter(int chapterNumber) {
        Chapter chapter = findChapterByNumber(chapterNumber);
        chapterLinksPanel.markChapterSelected(chapterNumber);
        if (chapter != null)
            loadNewTranscript(chapter.trsUrl, chapter.audioUrl);
    }
    
    /**
     * Both push a token one chapter from the current one; they are reached only through callbacks
     * built after hasPrevChapter or hasNextChapter found the target at render time.
     */
    private void gotoPrevChapter() { HistoryData.navigateToChapter(HistoryData.getHistoryToken().chapterNumber - 1); }
    private void gotoNextChapter() { HistoryData.navigateToChapter(HistoryData.getHistoryToken().chapterNumber + 1); }

    /**
     * Evaluated when a transcript is rendered, so the answer reflects the token at that moment.
     */
    private boolean hasPrevChapter() { return hasChapter(HistoryData.getHistoryToken().chapterNumber - 1); }
    private boolean hasNextChapter() { return hasChapter(HistoryData.getHistoryToken().chapterNumber + 1); }
    private boolean hasChapter(int chapterNumber) {
        if(findChapterByNumber(chapterNumber) != null)
            return true;
        else
            return false;
    }

    /**
     * Linear scan of book.chapters that skips sections and returns the first chapter with the
     * number, or null after a warning. Example: number 3 in a book with chapters 0 to 2 logs the
     * warning and returns null.
     */
    private Chapter findChapterByNumber(int chapterNumber) {
        for (ChapterEntry entry : book.chapters) {
            if(entry instanceof Chapter) {
                Chapter c = (Chapter) entry;
                if(c.number == chapterNumber)
                    return c;
            }
        }
        Log.warn("Did not find chapter for number: " + chapterNumber);
        return null;
    }

}
