/*
 * Browses phone memory and memory card folders as a paged list or grid of thumbnails, and loads
 * the thumbnails on a background thread. The constructor reads the saved display mode and two
 * alias tables built from application properties. changeDirectory moves currentPath and
 * currentRoot, then showCurrentDir builds a new ThumbnailList for that path and page, shows it and
 * starts the loader. The loader walks the widget's items and replaces each image icon with a
 * framed thumbnail, taken from the cache, from the file header or from a full decode.
 * stopImageLoader is called before path, page or mode changes because the loader reads
 * currentWidget on each pass and would otherwise write into the new widget.
 */
package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.AppState;
import com.bratatra.pixota.model.StreamUtil;
import com.bratatra.pixota.util.LogLevel;
import com.bratatra.pixota.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Runnable so showCurrentDir can run on its own thread through run(), and CommandListener so it
 * gets commands from both the thumbnail widget and the display-mode list.
 */
abstract class AbstractImageBrowser
	implements Runnable, CommandListener {
	
	protected Logger log;
	/**
	 * Row handed to setSelection by the next showCurrentDir; the paging methods set it, and
	 * showCurrentDir resets it to 0 after each rebuild.
	 */
	private int selectedIndex = 0;
	/**
	 * Focus position handed to setSelection next to selectedIndex; a nonzero value on a page
	 * shorter than itemsPerPage makes showCurrentDir select the last item instead.
	 */
	private int focusIndex = 0;
	protected MidletContext context;
	protected Command imageViewCommand = new Command("Image view", Command.ITEM, 6);
	protected Command goUpCommand = new Command("Go up", Command.BACK, 0);
	protected String currentPath = "/";
	/**
	 * Set only when phone memory or memory card is entered, and used to pick the alias table and
	 * the title.
	 */
	protected String currentRoot;
	protected ThumbnailList currentWidget;
	protected List viewSelectList;
	/**
	 * 0 is list mode and 1 is grid mode, matching the entry order in getDisplaySelector.
	 */
	protected int displayMode = 1;
	protected int pageIndex = 0;
	protected int itemsPerPage = 9;
	/**
	 * Number of browsable entries in the whole folder, counted by the last showCurrentDir and used
	 * to work out the page count.
	 */
	protected int totalItems;
	/**
	 * Added to the thumbnail height of folder widgets; for example an imageOffsetY of 10 gives 7.
	 */
	private int initialOffset = 0;
	protected Image folderUpIcon;
	protected Image folderIcon;
	protected Image defaultImageIcon;
	protected Image errorIcon;
	protected Image waitIcon;
	protected Image phoneMemIcon;
	protected Image memCardIcon;
	protected Image phoneMemSmallIcon;
	protected Image memCardSmallIcon;
	protected LoaderTask imageLoader;
	/**
	 * URL of the file being decoded on the slow path, or "" between items; it is written on the
	 * loader thread, hence volatile.
	 */
	protected volatile String currentLoadingFile = "";
	/**
	 * Maps alias names to folder paths, built by parseAliases from the "phone_memory_folders"
	 * property.
	 */
	private Hashtable phoneAliases;
	private Hashtable cardAliases;
	
	public AbstractImageBrowser(MidletContext midletContext)
	{
		this.context = midletContext;
		this.log = Logger.getLogger("ImageBrowser");
		this.log.setLevel(LogLevel.DEBUG);
		
		// Settings element 0 holds the display mode as an Integer, and commandAction writes it
		// back there.
		this.displayMode = ((Integer)this.context.getAppState().getSettings().
			elementAt(0)).intValue();
		
		// Called so that itemsPerPage matches the stored mode.
		this.setDisplayMode(this.displayMode);
		
		if (PixotaMIDlet.imageOffsetY != 0)
			this.initialOffset = PixotaMIDlet.imageOffsetY-3;
		
		// Each icon is loaded in its own try block, so a missing resource leaves only that field
		// null.
		try
		{
			folderUpIcon = Image.createImage("/folder_up.png");
		}
		catch (IOException e)
		{
		}
		
		try
		{
			folderIcon = Image.createImage("/folder.png");
		}
		catch (IOException e)
		{
		}
		
		try
		{
			defaultImageIcon = Image.createImage("/default_image.png");
		}
		catch (IOException e)
		{
		}
		
		try
		{
			waitIcon = Image.createImage("/wait_icon.png");
		}
		catch (Exception e)
		{
		}
		
		try
		{
			errorIcon = Image.createImage("/imgerror.png");
		}
		catch (IOException e)
		{
		}
		
		try
		{
			phoneMemIcon = Image.createImage("/phone_mem.png");
		}
		catch (IOException e)
		{
		}
		
		try
		{
			memCardIcon = Image.createImage("/mem_card.png");
		}
		catch (IOException e)
		{
		}
		
		try
		{
			phoneMemSmallIcon = Image.createImage("/phone_mem_small.png");
		}
		catch (IOException e)
		{
		}
		
		try
		{
			memCardSmallIcon = Image.createImage("/mem_card_small.png");
		}
		catch (IOException e)
		{
		}
		
		// Both tables are built once, here, and parseAliases also checks whether each path can be
		// listed.
		this.phoneAliases = parseAliases(this.context.getMidlet().getAppProperty("phone_memory_folders"));
		this.cardAliases = parseAliases(this.context.getMidlet().getAppProperty("memory_card_folders"));
	}
	
	public abstract Image iconFor(String fileName);
	public abstract void refreshView();
	public abstract Image frameThumbnail(Image image, String fileName);
	public abstract Image placeholderFor(String fileName);
	
	public void commandAction(Command command, Displayable displayable) {
		// The MIDlet handles every command first, then the browser reacts to the ones that belong
		// to its own widgets.
		this.context.getMidlet().commandAction(command, displayable);
		
		if (displayable == this.currentWidget) {
			// Go up does nothing at the root; otherwise the loader is stopped before the path
			// changes, and the parent opens at page 0.
			if ((command == this.goUpCommand) && (!this.currentPath.equals("/"))) {
				stopImageLoader();
				this.pageIndex = 0;
				changeDirectory("UP");
				showCurrentDir();
			} else if (command == this.imageViewCommand) {
				Display.getDisplay(this.context.getMidlet()).setCurrent(getDisplaySelector());
			}
		} else if ((displayable == this.viewSelectList) && (command == List.SELECT_COMMAND)) {
			stopImageLoader();
			this.pageIndex = 0;
			this.selectedIndex = 0;
			this.focusIndex = 0;
			// Applied to the widget still on screen, before showCurrentDir replaces it.
			this.currentWidget.setSelection(0, 0);
			
			int selected = this.viewSelectList.getSelectedIndex();
			if (selected == 0) {
				setDisplayMode(0);
			} else if (selected == 1) {
				setDisplayMode(1);
			}
			
			AppState appState = this.context.getAppState();
			Vector vector = appState.getSettings();
			
			vector.setElementAt(new Integer(this.displayMode), 0);
			
			appState.setSettings(vector);
			
			showCurrentDir();
		}
	}
	
	public final void run() {
		try {
			// An exception is only logged, so the thread ends quietly.
			showCurrentDir();
		} catch (Exception e) {
			this.log.debug("run(), Exception: " + e);
		}
	}
	
	protected final void previousPage() {
		stopImageLoader();
		
		// Keeps the current row for the rebuilt page, while focusIndex is moved to the last slot
		// so the focus lands at the bottom.
		this.selectedIndex = this.currentWidget.getSelectedIndex();
		
		if (this.displayMode == 0) {
			this.focusIndex = (this.itemsPerPage - 1);
		} else {
			this.focusIndex = (this.currentWidget.getVisibleCount() - 1);
		}
		
		// pageCount is the index of the last page, since pages run from 0 to totalItems /
		// itemsPerPage. With 20 items at 9 per page that is 2, so from page 0 the view wraps to
		// page 2.
		int pageCount = this.totalItems / this.itemsPerPage;
		
		if (pageCount == 0) {
			// A folder with fewer items than one page has pageCount 0, and no new page is built.
			return;
		}
		
		if (this.pageIndex == 0)
			this.pageIndex = pageCount;
		else {
			this.pageIndex -= 1;
		}
		
		showCurrentDir();
	}
	
	protected final void nextPage() {
		stopImageLoader();
		
		this.selectedIndex = this.currentWidget.getSelectedIndex();
		
		// Focus goes to the first slot of the next page.
		this.focusIndex = 0;
		
		int pageCount = this.totalItems / this.itemsPerPage;
		
		if (pageCount == 0) {
			return;
		}
		
		// With 20 items at 9 per page, page 2 wraps to page 0.
		if (this.pageIndex == pageCount)
			this.pageIndex = 0;
		else {
			this.pageIndex += 1;
		}
		
		showCurrentDir();
	}
	
	protected final void changeDirectory(String directoryName) {
		// At the root the chosen entry becomes the path first, and the "Phone memory/" or "Memory
		// Card/" branch below then resolves it.
		if (this.currentPath.equals("/")) {
			if (directoryName.equals("UP")) {
				return;
			}
			this.currentPath = directoryName;
		}
		
		if (directoryName.equals("UP")) {
			// contains checks the alias paths, not the names. Leaving an alias folder goes back to
			// the alias list when there are several aliases, or straight to the root when there is
			// only one.
			if (this.phoneAliases.contains(this.currentPath))
				if (this.phoneAliases.size() > 1)
					this.currentPath = "Phone memory/";
				else
					this.currentPath = "/";
			else if (this.cardAliases.contains(this.currentPath))
				if (this.cardAliases.size() > 1)
					this.currentPath = "Memory Card/";
				else
					this.currentPath = "/";
			else {
				// The search starts before the trailing slash, so "E:/Images/2010/" finds the
				// slash after "Images" and becomes "E:/Images/"; a path with no other slash goes
				// to "/".
				int slashIndex = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
				
				if (slashIndex != -1)
					this.currentPath = this.currentPath.substring(0, slashIndex + 1);
				else {
					this.currentPath = "/";
				}
			}
		}
		else if (directoryName.equals("Phone memory/")) {
			// With a single alias the list view is skipped and that alias's folder opens directly.
			if (this.phoneAliases.size() > 1)
				this.currentPath = "Phone memory/";
			else {
				this.currentPath = ((String)this.phoneAliases.elements().nextElement());
			}
			this.currentRoot = "Phone memory/";
		} else if (directoryName.equals("Memory Card/")) {
			if (this.cardAliases.size() > 1)
				this.currentPath = "Memory Card/";
			else {
				this.currentPath = ((String)this.cardAliases.elements().nextElement());
			}
			this.currentRoot = "Memory Card/";
		} else if ((this.phoneAliases.containsKey(directoryName)) && (this.currentRoot.equals("Phone memory/"))) {
			this.currentPath = ((String)this.phoneAliases.get(directoryName));
		} else if ((this.cardAliases.containsKey(directoryName)) && (this.currentRoot.equals("Memory Card/"))) {
			this.currentPath = ((String)this.cardAliases.get(directoryName));
		} else {
			// Any other name is a listed subfolder that already ends in "/", so it can be appended
			// as it is.
			this.currentPath += directoryName;
		}
	}
	
	protected final void showCurrentDir()
	{
		// Each call builds a new item list and widget for the current path and page.
		Vector itemList = new Vector(9);
		Display display = Display.getDisplay(this.context.getMidlet());
		
		if ("/".equals(this.currentPath)) {
			// Phone memory is always listed. Memory Card is added only when there is more than one
			// file system root and the card property is not just ",".
			itemList.addElement(new ListItem("Phone memory/", this.phoneMemIcon, null));
			
			Vector memCards = this.context.getAppState().getFileSystemRoots();
			
			// With no roots known, the method returns before building or showing a widget.
			if (memCards == null)
				return;
			if ((memCards.size() > 1) && 
				(!this.context.getMidlet().getAppProperty("memory_card_folders").equals(","))) {
				itemList.addElement(new ListItem("Memory Card/", this.memCardIcon, null));
			}
			
			// The 0, 1, 0 arguments sit where the folder widget below passes display mode, page
			// count and page index, so the root is one page in list mode.
			this.currentWidget = new ThumbnailList("", itemList, 
				PixotaMIDlet.thumbHeight, display, this, 
				0, 1, 0, null);
			this.currentWidget.setSelection(0, 0);
		}
		else if ((this.currentPath.equals("Phone memory/")) && (this.phoneAliases.size() > 1)) {
			itemList.addElement(new ListItem("UP", this.folderUpIcon, null));
			
			// Lists "UP" first, then every alias name in the table's enumeration order.
			Enumeration entries = this.phoneAliases.keys();
			while (entries.hasMoreElements()) {
				String key = (String)entries.nextElement();
				this.log.debug("showCurrentDir(), alias=" + key);
				itemList.addElement(new ListItem(key, this.folderIcon, null));
			}
			
			this.currentWidget = new ThumbnailList("", itemList, PixotaMIDlet.thumbHeight, 
				display, this, 0, 1, 0, this.phoneMemSmallIcon);
			this.currentWidget.setSelection(0, 0);
		}
		else if ((this.currentPath.equals("Memory Card/")) && (this.cardAliases.size() > 1)) {
			itemList.addElement(new ListItem("UP", this.folderUpIcon, null));
			
			Enumeration entries = this.cardAliases.keys();
			while (entries.hasMoreElements()) {
				String key = (String)entries.nextElement();
				itemList.addElement(new ListItem(key, this.folderIcon, null));
			}
			
			this.currentWidget = new ThumbnailList("", itemList, PixotaMIDlet.thumbHeight, 
				display, this, 0, 1, 0, this.memCardSmallIcon);
			this.currentWidget.setSelection(0, 0);
		} else {
			int upEntries = 0;
			
			// The "UP" entry appears only on page 0, and upEntries records that it takes one of
			// that page's slots.
			if (this.pageIndex == 0) {
				itemList.addElement(new ListItem("UP", this.folderUpIcon, null));
				upEntries = 1;
			}
			
			Enumeration entries = this.context.getAppState().listFiles("file:///" + this.currentPath);
			// An unreadable folder returns without replacing the widget or starting a loader.
			if (entries == null) {
				return;
			}
			
			int availableItemCount = 0;
			while (entries.hasMoreElements()) {
				String fileName = (String)entries.nextElement();
				
				if (isBrowsable(fileName)) {
					// The count grows for every browsable entry, even past the current page, so
					// totalItems covers the whole folder. At 9 per page, page 0 holds UP and
					// entries 1 to 8, page 1 starts at entry 9 and takes 9 items (9 to 17), and
					// page 2 holds 18 to 26.
					availableItemCount++;
					// only entries of the current page are added; the first page also holds the "UP" entry
					if (((this.pageIndex == 0) && 
						(availableItemCount >= this.pageIndex * this.itemsPerPage) && 
						(itemList.size() <= this.itemsPerPage - upEntries)) || 
						(
						(this.pageIndex != 0) && 
						(availableItemCount >= this.pageIndex * this.itemsPerPage) && 
						(itemList.size() + 1 <= this.itemsPerPage))) {
						
						// Browsable entries are images or folders, so each accepted entry meets
						// one of these two tests.
						if (isImageFile(fileName)) {
							itemList.addElement(new ListItem(fileName, iconFor(fileName), null));
						} else if (fileName.endsWith("/")) {
							itemList.addElement(new ListItem(fileName, this.folderIcon, null));
						}
					}
				}
			}
			
			this.totalItems = availableItemCount;
			
			// In grid mode a list of fewer than 3 items selects its last one; with UP and one
			// image, selectedIndex becomes 1.
			if ((this.displayMode == 1) && (itemList.size() < 3))
				this.selectedIndex = (itemList.size() - 1);
			String title = "";
			int currentPathLength = this.currentPath.length();
			
			// The title is the matching alias name plus the part of the path below that alias. For
			// example, alias "Photos" for "E:/Images/" with path "E:/Images/2010/" gives
			// "Photos2010/". With a single alias, the title stays empty.
			if (this.currentRoot.equals("Phone memory/")) {
				if (this.phoneAliases.size() > 1) {
					entries = this.phoneAliases.keys();
					while (entries.hasMoreElements()) {
						String alias = (String)entries.nextElement();
						String path = (String)this.phoneAliases.get(alias);
						// The first alias in enumeration order whose path appears anywhere in
						// currentPath names the title.
						if (this.currentPath.indexOf(path) != -1) {
							title = alias;
							
							if (currentPathLength != path.length())
								title = title + this.currentPath.substring(path.length(), this.currentPath.length() - 1) + "/";
							break;
						}
					}
				}
			}
			else if ((this.currentRoot.equals("Memory Card/")) && (this.cardAliases.size() > 1)) {
				entries = this.cardAliases.keys();
				while (entries.hasMoreElements()) {
					String alias = (String)entries.nextElement();
					String path = (String)this.cardAliases.get(alias);
					if (this.currentPath.indexOf(path) != -1) {
						title = alias;
						
						if (currentPathLength != path.length())
							title = title + this.currentPath.substring(path.length(), this.currentPath.length() - 1) + "/";
						break;
					}
				}
			}
			
			Image smallIcon = this.phoneMemSmallIcon;
			if (this.currentRoot.equals("Memory Card/"))
				smallIcon = this.memCardSmallIcon;
			// The page count is availableItemCount / itemsPerPage + 1, so 20 items at 9 per page
			// make 3 pages.
			this.currentWidget = new ThumbnailList(title, itemList, PixotaMIDlet.thumbHeight + this.initialOffset, display, this, this.displayMode, availableItemCount / this.itemsPerPage + 1, this.pageIndex, smallIcon);
			
			// After previousPage, focusIndex is nonzero; a short last page then selects its final
			// item, because the slot it asked for does not exist.
			if ((itemList.size() < this.itemsPerPage) && (this.focusIndex != 0))
				this.currentWidget.selectLast();
			else
				this.currentWidget.setSelection(this.selectedIndex, this.focusIndex);
		}
		// Reset so the next rebuild starts at the top unless a paging method sets these again.
		this.selectedIndex = 0;
		this.focusIndex = 0;
		
		refreshView();
		
		// Full screen gets the MIDlet's menu commands; otherwise the widget gets Go up and Back.
		addCommands(this.context.getMidlet().isFullScreen());
		this.currentWidget.setCommandListener(this);
		Display.getDisplay(this.context.getMidlet()).setCurrent(this.currentWidget);
		
		// The root holds no files, so no loader is started there.
		if (!"/".equals(this.currentPath))
			startImageLoader();
	}
	
	private void addCommands(boolean fullScreen) {
		if (fullScreen) {
			PixotaMIDlet midlet = this.context.getMidlet();
			this.currentWidget.addCommand(midlet.aboutCommand);
			this.currentWidget.addCommand(midlet.termsCommand);
			this.currentWidget.addCommand(midlet.helpCommand);
			this.currentWidget.addCommand(midlet.exitCommand);
		} else {
			this.currentWidget.addCommand(this.goUpCommand);
			this.currentWidget.addCommand(BrowserCommands.backCommand);
		}
	}
	
	private List getDisplaySelector()
	{
		// The list is created once and reused; entry 0 is list mode and entry 1 is grid mode, as
		// commandAction expects.
		if (this.viewSelectList == null) {
			this.viewSelectList = new List("Select photo display", List.IMPLICIT);
			this.viewSelectList.append("List display", null);
			this.viewSelectList.append("Grid display", null);
			this.viewSelectList.setCommandListener(this);
		}
		return this.viewSelectList;
	}
	
	private void startImageLoader() {
		// A new task is made for each call, and imageLoader always refers to the latest one.
		this.imageLoader = new LoaderTask()
		{
			// Holds the slow-path decoder so that cancel can stop it from another thread.
			private JpegDecoder decoder;
			// Cleared by cancel on another thread; run checks it between steps and returns as soon
			// as it sees false.
			private volatile boolean running = true;
			private volatile boolean finished = false;
			private Object lock;
			
			public final void run() {
				AppState appState = AbstractImageBrowser.this.context.getAppState();
				
				if (AbstractImageBrowser.this.currentPath.equals("/"))
					return;
				
				if (!this.running) {
					return;
				}
				
				int startIndex = 0;
				
				// On page 0, item 0 is "UP" and is skipped.
				if (AbstractImageBrowser.this.pageIndex == 0) {
					startIndex = 1;
				}
				byte[] imageData = null;
				byte[] thumbnailData = null;
				Image image = null;
				Image scaled = null;
				
				// currentWidget is read on each pass, so the loop follows whichever widget is
				// current.
				for (int index = startIndex; (index < AbstractImageBrowser.this.currentWidget.size()) && (this.running); index++) {
					ListItem item = AbstractImageBrowser.this.currentWidget.getItem(index);
					String fileName = item.getName();
					String fileUrl = "file:///" + AbstractImageBrowser.this.currentPath + fileName;
					try
					{
						// Folders and names without an image suffix are skipped; isBrowsable works
						// on the URL because it only checks the suffix.
						if ((fileName.endsWith("/")) || (!AbstractImageBrowser.this.isBrowsable(fileUrl))) {
							continue;
						}
						
						if (!this.running) {
							return;
						}
						
						// Cached path: the stored bytes are turned into pixels and an RGB image of
						// the stored size.
						if (appState.hasThumbnail(fileUrl)) {
							thumbnailData = appState.getThumbnail(fileUrl);
							int[] pixels = PixelDecoder.toPixels(thumbnailData);
							
							int[] size = appState.getThumbnailSize(fileUrl);
							image = Image.createRGBImage(pixels, size[0], size[1], false);
						} else if (PixotaMIDlet.supportsThumbnail) {
							int fileSize = appState.getFileSize(fileUrl);
							
							if (fileSize == -1) {
								return;
							}
							
							byte[] header;
							if (fileSize > 10240)
								header = appState.readFile(fileUrl, 0, 10240);
							else {
								header = appState.readFile(fileUrl, 0, fileSize);
							}
							
							if (header == null) {
								return;
							}
							
							if (!this.running) {
								return;
							}
							
							InputStream headerStream = new ByteArrayInputStream(header);
							
							byte[] thumbnail = StreamUtil.extractThumbnail(headerStream);
							
							if (!this.running) {
								return;
							}
							
							if (thumbnail == null) {
								thumbnail = appState.readFile(fileUrl);
							}
							
							if (thumbnail == null) {
								return;
							}
							
							if (!this.running) {
								return;
							}
							image = Image.createImage(thumbnail, 0, thumbnail.length);
						} else {
							// Slow path: a placeholder is shown first, then the header gives the
							// resolution and the whole file is read. Only images larger than the
							// limits are decoded at reduced size and cached.
							AbstractImageBrowser.this.currentLoadingFile = fileUrl;
							ListItem listItem = AbstractImageBrowser.this.currentWidget.getItem(index);
							listItem.setIcon(AbstractImageBrowser.this.placeholderFor(fileUrl));
							AbstractImageBrowser.this.currentWidget.setItem(index, listItem);
							
							AbstractImageBrowser.this.log.debug("ImageLoader.run(), fileSize=" + appState.getFileSize(fileUrl));
							AbstractImageBrowser.this.log.debug("free mem=" + Runtime.getRuntime().freeMemory());
							AbstractImageBrowser.this.log.debug("free total=" + Runtime.getRuntime().totalMemory());
							
							// ImageDecoder calls setSize and then setPixel on this object. Each
							// blocking call runs ImageDecoder on a worker at maximum priority and
							// waits on this object until the worker notifies, and the worker
							// notifies after errors too.
							this.decoder = new JpegDecoder()
							{
								Logger logger = Logger.getLogger("JPEGImageData");
								private ImageDecoder decoder;
								private int scaledWidth = 0;
								private int scaledHeight = 0;
								private int sampleStep = 8;
								private Thread worker;
								private int[] pixels;
								
								{
									this.logger.setLevel(LogLevel.DEBUG);
								}
								
								public final void setSize(int width, int height)
									throws Exception
								{
									// Dimensions are divided by sampleStep (8), rounded up so the
									// last sampled row and column fit. For example, a 1600x1200
									// image yields a 200x150 pixel buffer.
									this.scaledWidth = ((width + this.sampleStep - 1) / this.sampleStep);
									this.scaledHeight = ((height + this.sampleStep - 1) / this.sampleStep);
									this.pixels = new int[this.scaledWidth * this.scaledHeight];
								}
								
								// keeps only every sampleStep-th pixel in both directions
								public final void setPixel(int x, int y, int rgb) {
									if ((x % this.sampleStep != 0) || (y % this.sampleStep != 0))
										return;
									// For x=16, y=24 and scaledWidth 200, the index is 2 + 3*200 =
									// 602.
									this.pixels[(x / this.sampleStep + y / this.sampleStep * this.scaledWidth)] = rgb;
								}
								
								public final void createImage(final byte[] data) {
									final JpegDecoder owner = this;
									this.worker = new Thread() {
										public final void run() {
											try {
												decoder = new ImageDecoder();
												ByteArrayInputStream stream = new ByteArrayInputStream(data);
												decoder.decode(stream, owner);
											} catch (Exception e) {
												logger.error("createImage(), Exception: " + e);
											} catch (OutOfMemoryError e) {
												logger.error("createImage(), OOME!");
											}
											
											synchronized (owner) {
												owner.notify();
											}
										}
									};
									this.worker.setPriority(Thread.MAX_PRIORITY);
									
									synchronized (this) {
										// Started while this monitor is held, so the worker's
										// notify can only come once wait() has released it.
										this.worker.start();
										try {
											// Blocks until the worker notifies.
											wait();
										} catch (InterruptedException e) {
											this.logger.debug("createImage(), InterruptedException=" + e);
										}
									}
									
									// The references are dropped once the worker is done, so stop
									// has nothing left to act on.
									this.decoder = null;
									this.worker = null;
								}
								
								public final int getWidth() {
									return this.scaledWidth;
								}
								
								public final int getHeight() {
									return this.scaledHeight;
								}
								
								public final int[] getPixels() {
									return this.pixels;
								}
								
								// Only reads the header through readHeader; the caller owns the
								// stream and closes it.
								public final int[] extractResolution(final InputStream in) {
									final JpegDecoder owner = this;
									this.worker = new Thread() {
										public final void run() {
											try {
												decoder = new ImageDecoder();
												decoder.readHeader(in);
											} catch (Exception e) {
												logger.error("extractResolution(), Exception: " + e);
											} catch (OutOfMemoryError e) {
												logger.error("extractResolution(), OOME!");
											}
											
											synchronized (owner) {
												owner.notify();
											}
										}
									};
									this.worker.setPriority(Thread.MAX_PRIORITY);
									
									synchronized (this) {
										this.worker.start();
										try {
											wait();
										} catch (InterruptedException e) {
											this.logger.debug("extractResolution(), InterruptedException=" + e);
										}
									}
									
									if (this.worker != null) {
										this.worker = null;
									}
									int[] resolution = this.decoder.getResolution();
									this.decoder = null;
									return resolution;
								}
								
								// Called by cancel from another thread; it stops the decoder and
								// interrupts the worker so a blocked call can return.
								public final void stop() {
									if (this.decoder != null)
										this.decoder.stop();
									if (this.worker != null) {
										this.worker.interrupt();
									}
									this.decoder = null;
									this.worker = null;
									this.logger.debug("stop(), leave method.");
								}
							};
							InputConnection connection = appState.openFile(fileUrl);
							
							if (connection == null) {
								return;
							}
							
							// The stream and the connection are closed in the finally block even
							// if the header read throws.
							InputStream stream = connection.openInputStream();
							int[] resolution;
							try {
								resolution = this.decoder.extractResolution(stream);
								AbstractImageBrowser.this.log.debug("width=" + resolution[0]);
								AbstractImageBrowser.this.log.debug("height=" + resolution[1]);
							} finally {
								stream.close();
								connection.close();
							}
							
							AbstractImageBrowser.this.log.debug("free mem=" + Runtime.getRuntime().freeMemory());
							AbstractImageBrowser.this.log.debug("free total=" + Runtime.getRuntime().totalMemory());
							
							// The whole file is read both for images that will be reduced and for
							// those decoded in full further down.
							imageData = appState.readFile(fileUrl);
							
							if (imageData == null) {
								return;
							}
							
							AbstractImageBrowser.this.log.debug("free mem=" + Runtime.getRuntime().freeMemory());
							AbstractImageBrowser.this.log.debug("free total=" + Runtime.getRuntime().totalMemory());
							
							if (!this.running) {
								return;
							}
							
							// large images are decoded at reduced resolution and the result is cached
							if ((resolution != null) && ((resolution[0] > PixotaMIDlet.maxJpegWidth) || (resolution[1] > PixotaMIDlet.maxJpegHeight))) {
								if (!this.running) {
									return;
								}
								
								this.decoder.createImage(imageData);
								
								// The pixels and sizes are read before the decoder reference is
								// dropped.
								int[] pixels = this.decoder.getPixels();
								int width = this.decoder.getWidth();
								int height = this.decoder.getHeight();
								this.decoder = null;
								
								if (!this.running) {
									return;
								}
								
								image = Image.createRGBImage(pixels, width, height, false);
								byte[] encoded = PixelDecoder.toBytes(image);
								// The reduced image is stored under the file URL, so the next
								// visit takes the cached path.
								appState.putThumbnail(fileUrl, encoded, width, height);
							}
							
							this.decoder = null;
						}
						
						if (!this.running) {
							return;
						}
						
						// The image is still null only on the slow path when the image is within
						// the size limits; it is then decoded from the bytes already read.
						if (image == null) {
							image = Image.createImage(imageData, 0, imageData.length);
						}
						
						// Dropped before scaling so the full-size data can be reclaimed.
						imageData = null;
						
						if (!this.running) {
							return;
						}
						
						scaled = org.kobjects.lcdui.a.a(image, PixotaMIDlet.thumbWidth, PixotaMIDlet.thumbHeight);
						image = null;
						
						if (!this.running) {
							return;
						}
						
						// The subclass frames the scaled image, and the item's icon is then
						// replaced at the same index.
						Image frame = AbstractImageBrowser.this.frameThumbnail(scaled, fileUrl);
						
						if (!this.running) {
							return;
						}
						
						ListItem listItem = AbstractImageBrowser.this.currentWidget.getItem(index);
						listItem.setIcon(frame);
						AbstractImageBrowser.this.currentWidget.setItem(index, listItem);
						
						if (!this.running)
							return;
					}
					catch (OutOfMemoryError e)
					{
						AbstractImageBrowser.this.log.error("ImageLoader.run(), thread=" + Thread.currentThread() + ", " + "OutOfMemoryError: " + e);
						
						if (!this.running) {
							return;
						}
						
						ListItem listItem = AbstractImageBrowser.this.currentWidget.getItem(index);
						listItem.setIcon(AbstractImageBrowser.this.errorIcon);
						AbstractImageBrowser.this.currentWidget.setItem(index, listItem);
					} catch (Exception e) {
						AbstractImageBrowser.this.log.error("ImageLoader.run(), thread=" + Thread.currentThread() + ", " + "Exception: " + e);
						
						if (!this.running) {
							return;
						}
						
						ListItem listItem = AbstractImageBrowser.this.currentWidget.getItem(index);
						listItem.setIcon(AbstractImageBrowser.this.errorIcon);
						AbstractImageBrowser.this.currentWidget.setItem(index, listItem);
					}
					// Cleared after each processed item so the field names no file between
					// decodes.
					AbstractImageBrowser.this.currentLoadingFile = "";
				}
			}
			
			protected final void cancel()
			{
				// Cleared first so that run returns at its next check.
				this.running = false;
				if (this.decoder != null) {
					this.decoder.stop();
					this.decoder = null;
				}
				
				// Wakes stopImageLoader, which waits on the browser because setLock(this) passes
				// the browser as the lock. finished is set under the same lock, so the caller
				// either sees it or is already waiting.
				synchronized (this.lock) {
					this.finished = true;
					this.lock.notify();
				}
			}
			
			protected final void setLock(Object object) {
				this.lock = object;
			}
			
			protected final boolean isFinished() {
				return this.finished;
			}
		};
		// The browser itself is the lock, so stopImageLoader's wait and cancel's notify use the
		// same monitor.
		this.imageLoader.setLock(this);
		Thread thread = new Thread(this.imageLoader);
		
		// When the UI has priority, the loader thread runs at minimum priority.
		if (PixotaMIDlet.uiPriority) {
			thread.setPriority(Thread.MIN_PRIORITY);
		}
		thread.start();
	}
	
	protected final void stopImageLoader() {
		// Null until the first loader starts. A later call on a loader that is already cancelled
		// sees finished as true and does not wait.
		if (this.imageLoader != null) {
			// Cancellation runs on its own thread. The caller waits on this object and is woken by
			// cancel's notify, unless the loader has already finished. The thread cancels the loader
			// of this call, not the one that a later call may have started by then.
			final LoaderTask loader = this.imageLoader;
			new Thread() {
				public final void run() {
					loader.cancel();
				}
			}
			.start();
			
			synchronized (this) {
				try
				{
					if (!loader.isFinished())
						wait();
				} catch (InterruptedException e) {
					this.log.error("stopImageLoader(), Exception while waiting for stopping the image loader: " + e);
				}
			}
		}
	}
	
	private static boolean isImageFile(String filename) {
		// Only all-lowercase or all-uppercase suffixes match, so ".Jpg" and ".jpeg" are not
		// listed.
		return (filename.endsWith("jpg")) || (filename.endsWith("JPG")) || (filename.endsWith("png")) || (filename.endsWith("PNG")) || (filename.endsWith("bmp")) || (filename.endsWith("BMP")) || (filename.endsWith("gif")) || (filename.endsWith("GIF"));
	}
	
	boolean isBrowsable(String fileName) {
		// Any folder whose name ends in "temp" is hidden.
		if (fileName.endsWith("temp/")) {
			return false;
		}
		return (isImageFile(fileName)) || (fileName.endsWith("/"));
	}
	
	private void setDisplayMode(int displayMode)
	{
		this.displayMode = displayMode;
		
		// Any other mode value leaves itemsPerPage unchanged.
		if (displayMode == 0)
			this.itemsPerPage = PixotaMIDlet.listItems;
		else if (displayMode == 1)
			this.itemsPerPage = 9;
	}
	
	// Parses comma-terminated "alias=path" pairs; a path that cannot be listed falls back to its parent folder.
	private Hashtable parseAliases(String aliases) {
		Hashtable aliasTable = new Hashtable(3);
		
		int nextIndex = 0;
		// Each pair must end with a comma. "Photos=E:/Images/,Music=E:/Sounds/," gives two entries
		// keyed "Photos" and "Music". The loop stops once nextIndex reaches the last character, so
		// "," alone gives an empty table.
		while (nextIndex < aliases.length() - 1) {
			int commaIndex = aliases.indexOf(',', nextIndex);
			String pair = aliases.substring(nextIndex, commaIndex);
			int equalsIndex = pair.indexOf('=');
			String path = pair.substring(equalsIndex + 1, pair.length());
			if (this.context.getAppState().listFiles("file:///" + path) == null) {
				// The trailing slash is removed and the text is cut after the previous slash, so
				// an unlistable "E:/Images/" becomes "E:/".
				String parent = path.substring(0, path.length() - 1);
				parent = parent.substring(0, parent.lastIndexOf('/') + 1);
				path = parent;
			}
			aliasTable.put(pair.substring(0, equalsIndex), path);
			nextIndex = commaIndex + 1;
		}
		
		return aliasTable;
	}
}
