/*
 * Keeps a tree of Document nodes for an opened book and treats the node selected at the root as
 * the current position. loadBook parses a saved state string into a CatalogEntry and walks its
 * values down from the root, opening and loading each nested container until it reaches a text,
 * HTML or image leaf. buildStateString turns the current node back into such a string, which
 * openChild passes to loadBook after selecting a sibling. Page index, page counts, chapter lists
 * and page listings first step from the current node to its parent when that parent is a ZIP,
 * EPUB, PDF or TIFF container. Static fields hold view flags and paths shared by every instance,
 * while the tree and the saved page belong to one instance.
 */
package app.util;

import android.content.Context;

import app.settings.StorageHelper;
import app.settings.StoragePaths;
import activity.BaseActivity;

import com.alvario.ezlib.text.ReadingDirection;

import java.util.ArrayList;
import java.util.List;

public class BookNavigator {
	/**
	 * These fields are static, so every BookNavigator instance reads and writes the same values
	 * through the static getters and setters.
	 */
	private static boolean twoPage = false;
	private static int pageIndex = 0;
	private static int pageTotal = 0;
	private static boolean keepPosition = true;
	private static boolean fullscreen = true;
	public static String currentPath = "";
	public static String searchKey = "";
	public static String statusMessage = "";
	/**
	 * Copied from the parsed entry at the start of each loadBook call; loadBook then compares
	 * savedPage with a sentinel when it picks a child.
	 */
	public int savedPage = 0;
	public long savedOffset = 0;
	private static boolean dirty = false;
	private static boolean scanned = true;
	/**
	 * Root of the document tree. The current node is the root's selection, not the root itself,
	 * and setCurrentNode replaces this reference.
	 */
	private Document rootNode = null;
	private static boolean closed = false;

	public BookNavigator() {
		// The root has no parent, which nextNode and previousNode treat as the top of the tree.
		rootNode = new Document(null);
	}

	/**
	 * Returns the sibling after d. When d is the last child or cannot be found, the loop repeats
	 * with the parent, so the result is the next sibling of the nearest ancestor that has one. For
	 * a parent with children A and B whose own next sibling is C, nextNode(B) returns C. Reaching
	 * a parentless node, or any exception, gives null.
	 */
	public Document nextNode(Document d) {
		try {
			while (d != null) {
				// This local shadows the static currentPath; it is the path to look up among the
				// parent's children.
				String currentPath = d.getPath();
				if (d.getParentDocument() == null) {
					return null;
				} else {
					d = d.getParentDocument();
					// indexOfName expects the children sorted by sort key for its binary search,
					// with a linear path match as fallback.
					int index = indexOfName(d.getChildren(), currentPath);
					if (index >= 0) {
						index++;
						if (index >= 0 && index < d.getChildren().size()) {
							Document c = d.getChildren().get(index);
							// The parent link is set on the returned child so a later upward walk
							// from it reaches d.
							c.setParent(d);
							return c;
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	public Document getCurrentNode() {
		if (rootNode == null) {
			return null;
		}
		if (rootNode.getSelected() == null) {
			return null;
		}
		return rootNode.getSelected();
	}

	/**
	 * When the current node is not a container itself but its parent is, the parent's children are
	 * searched. A path not found among them gives 0, while no current node or an exception gives
	 * -1.
	 */
	public int getCurrentPageIndex() {
		try {
			Document d = getCurrentNode();
			if (d != null) {
				String currentPath = d.getPath();
				FileType t = FileType.fromFileName(d.getPath());
				if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
					// the node itself is a container
				} else {
					Document parent = d.getParentDocument();
					if (parent != null) {
						t = FileType.fromFileName(parent.getPath());
						if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
							d = parent;
						}
					}
				}
				// currentPath was captured before d may have moved to the parent, so this looks up
				// the current node's own path.
				int index = d.indexOfPath(d.getChildren(), currentPath);
				if (index < 0) {
					index = 0;
				}
				return index;
			}
		} catch (Exception ignored) {
		}
		return -1;
	}

	public Document previousOfCurrent() {
		return previousNode(getCurrentNode());
	}

	/**
	 * Mirror of nextNode: steps to the previous sibling, climbing to the parent when d is first or
	 * missing, and returns null at the root.
	 */
	public Document previousNode(Document d) {
		try {
			while (d != null) {
				String currentPath = d.getPath();
				if (d.getParentDocument() == null) {
					return null;
				} else {
					d = d.getParentDocument();
					int index = indexOfName(d.getChildren(), currentPath);
					if (index >= 0) {
						index--;
						if (index >= 0 && index < d.getChildren().size()) {
							d.getChildren().get(index).setParent(d);
							return d.getChildren().get(index);
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	public String getCurrentTitle(Context context) {
		return getTitleOf(context, getCurrentNode());
	}

	public String getTitleOf(Context context, Document d) {
		try {
			return d == null ? "" : d.getDisplayTitle(context, d);
		} catch (Exception ignored) {
			return "";
		}
	}

	/**
	 * Prefers the path held by Document, falling back to the current node's title when that path
	 * is null or empty.
	 */
	public String getDisplayName(Context context) {
		String path = Document.getCurrentPath();
		if (path == null || path.isEmpty()) {
			return getTitleOf(context, getCurrentNode());
		}
		return path;
	}

	/**
	 * After the same container resolution, an EPUB yields its children's non-empty titles in child
	 * order. Any other type, no current node, or an exception gives an empty list.
	 */
	public List<String> getEpubChapters(Context context) {
		try {
			Document d = getCurrentNode();
			if (d != null) {
				FileType t = FileType.fromFileName(d.getPath());
				if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
					// the node itself is a container
				} else {
					Document parent = d.getParentDocument();
					if (parent != null) {
						t = FileType.fromFileName(parent.getPath());
						if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
							d = parent;
						}
					}
				}
				if (FileType.EPUB == FileType.fromFileName(d.getPath())) {
					List<String> l = new ArrayList<String>();
					for (int i = 0; i < d.getChildren().size(); i++) {
						if (!d.getChildren().get(i).getTitle().isEmpty()) {
							l.add(d.getChildren().get(i).getTitle());
						}
					}
					return l;
				}
			}
		} catch (Exception ignored) {
		}
		return new ArrayList<>();
	}

	/**
	 * Only an EPUB, as reported by getFileTypeFor with EPUB parents included, yields the current
	 * node's own direction; everything else reads horizontally.
	 */
	public ReadingDirection getReadingDirection() {
		Document d = getCurrentNode();
		if(d == null){
			return ReadingDirection.HORZ;
		}
		if (getFileTypeFor(true) == FileType.EPUB) {
			return d.direction;
		}
		return ReadingDirection.HORZ;
	}

	/**
	 * Selects the child at index of the current node's parent, that is, a sibling, and reloads
	 * from it. Returns false for a top-level node, an index outside the parent's children, or an
	 * exception.
	 */
	public boolean openChild(Context context, int index, boolean randomly) {
		try {
			Document currentNode = getCurrentNode();
			if(currentNode != null) {
				if (currentNode.getParentDocument() == null) {
					return false;
				}
				Document parent = currentNode.getParentDocument();
				if ((index >= 0) && (index < parent.getChildren().size())) {
					parent.getChildren().get(index).setParent(parent);
					if (randomly) {
						// With randomly set, the index applies to a shuffled order cached under
						// the parent's path string rather than to the stored order.
						List<Document> list = ShuffledListCache.shuffleItems(getPathString(context, parent), parent.getChildren());
						currentNode = list.get(index);
					} else {
						currentNode = parent.getChildren().get(index);
					}
					rootNode.setSelected(currentNode);
					// The state string is built after the selection changes, so loadBook reopens
					// the newly selected sibling.
					loadBook(context, getStateString(context), -1);
					return true;
				}
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	public static boolean isTwoPage() {
		return twoPage;
	}

	public static int getPageIndex() {
		return pageIndex;
	}

	public static int getPageTotal() {
		return pageTotal;
	}

	public static boolean isKeepPosition() {
		return keepPosition;
	}

	public static boolean isFullscreen() {
		return fullscreen;
	}

	/**
	 * When the file is not fresh, the current node and at most two ancestors are checked, and the
	 * first archive that can extract the entry searchKey (the e-book font) to the path caches it.
	 * The file is touched in every case.
	 */
	public static void openPath(BookNavigator bookNavigator, String book) {
		currentPath = book;
		if (!FileUtils.isFileFresh(book, 0)) {
			Document document = bookNavigator.getCurrentNode();
			for (int i = 0; i < 3; i++) {
				if (document == null) {
					break;
				}
				if (document.getArchive().extractFile(currentPath, searchKey)) {
					Document.addCachedFile(currentPath);
					break;
				}
				document = document.getParentDocument();
			}
		}
		FileUtils.touchFile(currentPath);
	}

	public static void openPathDirect(String path) {
		currentPath = path;
		FileUtils.touchFile(currentPath);
	}

	public static void setScanned(boolean val) {
		scanned = val;
	}

	public static void markDirty(boolean b) {
		dirty = b;
	}

	public static String getEmptyLabel(Context context, Document document) {
		return "";
	}

	/**
	 * Adds the prefixed names of a ZIP's entries, then recurses into ZIP children. If d's path
	 * string is P, entry e becomes P, a tab and e, and an entry equal to d's own path becomes just
	 * P and a tab.
	 */
	private void collectZipEntries(Context context, Document d, List<String> entries) {
		if (d == null || FileType.fromFileName(d.getPath()) != FileType.ZIP || d.getArchive().getFileNames() == null
			|| d.getArchive().getFileNames().size() <= 0) {
			return;
		}
		List<String> l = new ArrayList<>(d.getArchive().getFileNames());
		String prefix = getPathString(context, d);
		if (!prefix.isEmpty()) {
			prefix += "\t";
		}
		for (int i = 0; i < l.size(); i++) {
			if (d.getPath().equalsIgnoreCase(l.get(i))) {
				l.set(i, prefix);
			} else {
				l.set(i, prefix + l.get(i));
			}
		}
		if (entries != null) {
			for (int i = 0; i < l.size(); i++) {
				// contains keeps entries free of exact duplicates, at a cost that grows with the
				// square of the list size.
				if (!entries.contains(l.get(i))) {
					entries.add(l.get(i));
				}
			}
		}
		if (l.size() > 0) {
			for (int i = 0; i < d.getChildren().size(); i++) {
				Document dd = d.getChildren().get(i);
				if (dd != null) {
					if (FileType.fromFileName(dd.getPath()) == FileType.ZIP) {
						collectZipEntries(context, dd, entries);
					}
				}
			}
		}
	}

	public static void setClosed(boolean value) {
		closed = value;
	}

	public static void setKeepPosition(boolean value) {
		keepPosition = value;
	}

	public static void setFullscreen(boolean value) {
		fullscreen = value;
	}

	public static String getCurrentPath() {
		return currentPath;
	}

	public static void setTwoPage(boolean twoPage) {
		BookNavigator.twoPage = twoPage;
	}

	public static boolean isScanned() {
		return scanned;
	}

	public static void setPageIndex(int pageIndex) {
		BookNavigator.pageIndex = pageIndex;
	}

	public static void setPageTotal(int pageTotal) {
		BookNavigator.pageTotal = pageTotal;
	}

	public static boolean isDirty() {
		return dirty;
	}

	public static boolean isClosed() {
		return closed;
	}

	/**
	 * Binary search comparing the normalized value with each node's sort key, so dd must be sorted
	 * ascending by that key in String order. For sort keys a, c, e and a value normalizing to c,
	 * the first midpoint (0+2)/2 = 1 matches. On a miss, a case-insensitive comparison with each
	 * path is tried; null list, empty value or exception gives -1.
	 */
	public int indexOfName(List<Document> dd, String value) {
		if (dd == null) {
			return -1;
		}
		try {
			if (value == null || value.isEmpty()) {
				return -1;
			}
			String key = FileNameNormalizer.normalize(value);
			int start = 0;
			int end = dd.size() - 1;
			int mid = 0;

			while (start <= end) {
				mid = (start + end) / 2;
				int n = key.compareTo(dd.get(mid).getSortKey());

				if (n == 0) {
					return mid;
				} else if (n < 0) {
					end = mid - 1;
				} else {
					start = mid + 1;
				}
			}
			for (int i = 0; i < dd.size(); i++) {
				if (dd.get(i).getPath().equalsIgnoreCase(value)) {
					return i;
				}
			}
		} catch (Exception ignored) {
		}
		return -1;
	}

	public Document findNode(List<Document> d, String value) {
		try {
			int index = indexOfName(d, value);
			if (index < 0) {
				return null;
			}
			return d.get(index);
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * True only for the two vertical directions, so it is false whenever getReadingDirection falls
	 * back to HORZ.
	 */
	public boolean isVertical() {
		ReadingDirection direction = getReadingDirection();
		return direction == ReadingDirection.VERT_RTL || direction == ReadingDirection.VERT_LTR;
	}

	public boolean loadBookAt(Context context, String book, int bookmark) {
		return loadBook(context, book, bookmark);
	}

	/**
	 * The entry name identifies the book file and each value names one level below the root.
	 * Returns true once a leaf or a level with nothing more to open is reached, and false for an
	 * unparsable or nameless entry, a failed PDF or TIFF load, or an exception.
	 */
	public boolean loadBook(Context context, String book, int bookmark) {
		try {
			statusMessage = "";
			if (rootNode == null) {
				return false;
			}
			CatalogEntry entry = CatalogEntry.parse(book);
			if (entry == null || entry.getName().isEmpty()) {
				return false;
			}

			savedPage = entry.getPage();
			savedOffset = entry.getStartOffset();

			// The tree survives only when the root holds the same name ignoring case and its
			// stored timestamp equals the file's current length.
			if (rootNode.getPath().isEmpty() || (!rootNode.getPath().equalsIgnoreCase(entry.getName()))) {
				rootNode.clearTree(null);
			} else if ((!rootNode.getPath().isEmpty()) && rootNode.getPath().equalsIgnoreCase(entry.getName())) {
				long timestamp = FileUtils.getFileLength(entry.getName());
				if (rootNode.getTimestamp() != timestamp) {
					rootNode.clearTree(null);
				}
			}

			// The file length is stored as the timestamp that the next call compares against.
			rootNode.setTimestamp(FileUtils.getFileLength(entry.getName()));
			rootNode.setSelected(rootNode);
			Document currentNode = rootNode;
			List<String> values = entry.getValues();

			// values may grow inside the loop; an appended empty string makes it run once more and
			// descend into a container's default child.
			for (int i = 0; i < values.size(); i++) {
				String current = values.get(i);
				if (i == 0) {
					currentNode.openPath(context, current, true);
					rootNode.setSelected(currentNode);
					FileType currentNodeType = FileType.fromFileName(currentNode.getPath());
					if (currentNodeType == FileType.ZIP || currentNodeType == FileType.EPUB || currentNodeType == FileType.PDF || currentNodeType == FileType.TIFF) {
						// A ZIP or EPUB that fails to load still continues, while a PDF or TIFF
						// failure ends the load with false.
						if (!currentNode.load(context) && (currentNodeType == FileType.PDF || currentNodeType == FileType.TIFF)) {
							return false;
						}
						if (currentNode.getChildren().size() <= 0) {
							return true;
						}
						// With only the book name stored, an empty value is added so the next pass
						// picks a page inside the container.
						if (values.size() <= 1) {
							values.add("");
						}
					}
				} else {
					if (current.isEmpty()) {
						FileType currentNodeAType = FileType.fromFileName(currentNode.getPath());
						if (currentNodeAType == FileType.ZIP || currentNodeAType == FileType.EPUB || currentNodeAType == FileType.PDF || currentNodeAType == FileType.TIFF) {
							if (!currentNode.load(context)) {
								if (currentNodeAType == FileType.PDF || currentNodeAType == FileType.TIFF) {
									return false;
								}
							}
							// An empty value inside a container is replaced by a child's path: the
							// first child unless the test below picks the last, and an EPUB always
							// starts at its first child.
							int selection = 0;
							if (currentNode.getChildren().size() <= 0) {
								return true;
							} else {
								// a saved page of 1999999999 selects the last entry
								if (savedPage == 1999999999 && currentNodeAType != FileType.EPUB) {
									selection = currentNode.getChildren().size() - 1;
								} else {
									selection = 0;
								}
								if (selection < 0) {
									selection = 0;
								}
								current = currentNode.getChildren().get(selection).getPath();
							}
						}
					}
					if (current.isEmpty()) {
						return true;
					}
					// first is true, so the child is loaded before return; a load failure gives
					// null, which ends the walk with true.
					Document nextNode = findOrCreateChild(context, currentNode, current, true);
					if (nextNode == null) {
						return true;
					}
					rootNode.setSelected(nextNode);
					nextNode.setParent(currentNode);
					FileType nextNodeType = FileType.fromFileName(nextNode.getPath());
					if (nextNodeType != FileType.ZIP && nextNodeType != FileType.EPUB && nextNodeType != FileType.PDF && nextNodeType != FileType.TIFF) {
						// A text, HTML or image leaf ends the walk; other non-container files
						// become the node for any remaining value.
						if (FileUtils.hasExtension(current, FileExtensions.getTextAndHtmlExtensions()) || FileUtils.hasExtension(current, FileExtensions.getImageExtensions())) {
							return true;
						}
					} else if (i == values.size() - 1) {
						// A container reached on the last value gets an extra empty value so the
						// walk opens one of its children.
						values.add("");
					}
					currentNode = nextNode;
				}
			}
			return true;
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * Looks up value by indexOfName, then as a numeric index with empty read as 0, then by
	 * case-insensitive file name where the last match wins, then takes the first child. A child is
	 * created and opened only when the list is empty. The result becomes the root's selection and,
	 * with first set, is loaded, giving null on failure.
	 */
	public Document findOrCreateChild(Context context, Document node, String value, boolean first) {
		if (node == null) {
			return null;
		}
		try {
			List<Document> list = node.getChildren();
			// A null child list is replaced by a local list, so a child created below is added to
			// that local list only.
			if (list == null) {
				list = new ArrayList<>();
			}
			Document nextNode = findNode(list, value);
			if (nextNode == null) {
				if (value.isEmpty()) {
					value = "0";
				}
				if (FileUtils.isAllDigits(value)) {
					// isAllDigits does not bound the number, so a value too large for an int is
					// caught here and leaves the lookup unresolved.
					try {
						int index = Integer.parseInt(value);
						if (index >= 0 && index < list.size()) {
							nextNode = list.get(index);
						}
					} catch (Exception ignored) {
					}
				}
			}
			if (nextNode == null) {
				String name = FileUtils.getFileName(value);
				for (int i = 0; i < list.size(); i++) {
					if (FileUtils.getFileName(list.get(i).getPath()).equalsIgnoreCase(name)) {
						nextNode = list.get(i);
					}
				}
				if (nextNode == null && list.size() > 0) {
					nextNode = list.get(0);
				}
				if (nextNode == null) {
					nextNode = new Document(node);
					nextNode.setParent(node);
					list.add(nextNode);
					nextNode.openPath(context, value, first);
				}
			}
			nextNode.setParent(node);
			node.getRoot().setSelected(nextNode);
			if (first) {
				if (!nextNode.load(context)) {
					return null;
				}
			}
			return nextNode;
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Replaces the root itself, so getCurrentNode afterwards returns the new root's selection.
	 */
	public void setCurrentNode(Document value) {
		rootNode = value;
	}

	/**
	 * A null context or empty path, a path under the typed directory for Protocol.NONE, an
	 * unparsable path, or an item equal ignoring case to the entry's formatted values leaves the
	 * list unchanged.
	 */
	public void addToPlaylist(Context context, List<String> playlist, String path) {
		try {
			if (context == null || path == null || path.isEmpty()) {
				return;
			}
			FileType fileType = FileType.fromFileName(path);
			if (path.toLowerCase().contains(FileUtils.getTypedDir(context, ServerInfo.Protocol.NONE, "").toLowerCase())) {
				return;
			}
			CatalogEntry entry = CatalogEntry.parse(path);
			if (entry == null) {
				return;
			}
			String formatted = entry.getFormattedValues();
			for (int i = 0; i < playlist.size(); i++) {
				if (playlist.get(i).equalsIgnoreCase(formatted)) {
					return;
				}
			}
			// Empty items are removed first so they cannot stop the trimming below.
			for (int i = playlist.size() - 1; i >= 0; i--) {
				if (playlist.get(i).isEmpty()) {
					playlist.remove(i);
				}
			}
			// A ZIP path removes items from the end up to and including the last ZIP item, or all
			// items if none is a ZIP; any other path removes items until a ZIP or EPUB item, which
			// stays. With items typed ZIP, image, image, adding an image leaves the ZIP and the
			// new path, while adding a ZIP leaves only the new path.
			for (int i = playlist.size() - 1; i >= 0; i--) {
				if (fileType == FileType.ZIP) {
					if (FileType.fromFileName(playlist.get(i)) == FileType.ZIP) {
						playlist.remove(i);
						break;
					}
				} else if (FileType.fromFileName(playlist.get(i)) == FileType.ZIP || FileType.fromFileName(playlist.get(i)) == FileType.EPUB) {
					break;
				}
				playlist.remove(i);
			}
			playlist.add(path);
		} catch (Exception ignored) {
		}
	}

	public String getStateString(Context context) {
		return buildStateString(context, getCurrentNode());
	}

	/**
	 * Parses d's tab-separated path, but page and start offset always come from the current node
	 * via getCurrentPageIndex and getPageCount, so the offset slot carries the container's page
	 * count. Returns an empty string on a failed parse or exception.
	 */
	public String buildStateString(Context context, Document d) {
		try {
			CatalogEntry entry = CatalogEntry.parse(getPathString(context, d));
			if (entry == null) {
				return "";
			}
			entry.setPage(getCurrentPageIndex());
			entry.setStartOffset(getPageCount());
			return entry.toString();
		} catch (Exception ignored) {
			return "";
		}
	}

	public CatalogEntry getProgress(Context context) {
		return getProgressOf(context, getCurrentNode());
	}

	/**
	 * Never returns null: a failed parse gives an empty CatalogEntry.
	 */
	public CatalogEntry getProgressOf(Context context, Document d) {
		try {
			CatalogEntry entry = CatalogEntry.parse(buildStateString(context, d));
			return entry == null ? new CatalogEntry() : entry;
		} catch (Exception ignored) {
			return new CatalogEntry();
		}
	}

	/**
	 * Same resolution as getEpubChapters, but returns the paths rather than the titles of titled
	 * children, and an empty list when the archive has no file name list.
	 */
	public List<String> getChapterNames(Context context) {
		try {
			Document d = getCurrentNode();
			if (d != null) {
				FileType t = FileType.fromFileName(d.getPath());
				if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
					// the node itself is a container
				} else {
					Document parent = d.getParentDocument();
					if (parent != null) {
						t = FileType.fromFileName(parent.getPath());
						if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
							d = parent;
						}
					}
				}
				if (d.getArchive().getFileNames() == null) {
					return new ArrayList<>();
				}
				if (FileType.fromFileName(d.getPath()) == FileType.EPUB) {
					List<String> names = new ArrayList<>();
					for (int i = 0; i < d.getChildren().size(); i++) {
						if (!d.getChildren().get(i).getTitle().isEmpty()) {
							names.add(d.getChildren().get(i).getPath());
						}
					}
					return names;
				}
			}
		} catch (Exception ignored) {
		}
		return new ArrayList<>();
	}

	/**
	 * If the current node is itself a container, has no container parent, or t is TIFF, the
	 * directory holding the book is listed with filter and items whose CatalogEntry is not active
	 * are dropped. Otherwise each child of the container that matches filter, or every child of a
	 * PDF, gets its state string with the page set to its position.
	 */
	public List<String> listPages(BaseActivity context, String filter) {
		try {
			Document d = getCurrentNode();
			if (d != null) {
				FileType t = FileType.fromFileName(d.getPath());
				if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
					// the node itself is a container
				} else {
					Document parent = d.getParentDocument();
					if (parent != null) {
						t = FileType.fromFileName(parent.getPath());
						if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
							d = parent;
						}
					}
				}
				List<String> pages = new ArrayList<>();
				// t holds the last type checked: the current node's when it is a container or has
				// no parent, otherwise its parent's.
				if (d == getCurrentNode() || t == FileType.TIFF) {
					if (filter.isEmpty() || FileUtils.hasExtension(d.getPath(), filter)) {
						String path = buildStateString(context, d);
						CatalogEntry pi = new CatalogEntry();
						pi.loadFrom(path);
						String parentPath = StoragePaths.normalizeRelative(context, FileUtils.getParentDir(pi.getName()));
						List<String> files = StorageHelper.getManager().resolveFs(context, parentPath)
							.listFilesFiltered(context, null, FileUtils.getParentDir(pi.getName()), filter);
						if (files != null) {
							// Iterating backwards keeps indexes valid while inactive items are
							// removed.
							for (int i = files.size() - 1; i >= 0; i--) {
								pi.clear();
								pi.loadFrom(files.get(i));
								if (!pi.isActive()) {
									files.remove(i);
								}
							}
							// A null listing falls through to the empty pages list.
							return files;
						}
					}
				} else {
					CatalogEntry pi = new CatalogEntry();
					for (int i = 0; i < d.getChildren().size(); i++) {
						Document child = d.getChildren().get(i);
						if (t == FileType.PDF || filter.isEmpty() || FileUtils.hasExtension(child.getPath(),
							filter)) {
							pi.clear();
							pi.loadFrom(buildStateString(context, child));
							// The state string carries the current node's page index; for these
							// types it is overwritten with the child's position.
							if (t == FileType.PDF || t == FileType.TIFF) {
								pi.setPage(i);
							} else if (t == FileType.IMAGE) {
								pi.setPage(i);
							} else if (t == FileType.ZIP) {
								pi.setPage(i);
							}
							pages.add(pi.toString());
						}
					}
				}
				return pages;
			}
		} catch (Exception ignored) {
		}
		return new ArrayList<>();
	}

	/**
	 * A container yields its child count even when that is 0, a plain file with no children counts
	 * as one page, and no current node or an exception gives 0.
	 */
	public int getPageCount() {
		try {
			Document d = getCurrentNode();
			if (d != null) {
				FileType t = FileType.fromFileName(d.getPath());
				if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
					// the node itself is a container
				} else {
					Document parent = d.getParentDocument();
					if (parent != null) {
						t = FileType.fromFileName(parent.getPath());
						if (t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
							d = parent;
						}
					}
				}
				t = FileType.fromFileName(d.getPath());
				int count = d.getChildren().size();
				if (count > 0 || t == FileType.ZIP || t == FileType.EPUB || t == FileType.PDF || t == FileType.TIFF) {
					return count;
				} else {
					return 1;
				}
			}
		} catch (Exception ignored) {
		}
		return 0;
	}

	public String getCurrentRawName(Context context) {
		try {
			Document d = getCurrentNode();
			if (d != null) {
				return d.getTitle();
			}
		} catch (Exception ignored) {
		}
		return "";
	}

	public String getPathName(Context context) {
		return getPathString(context, getCurrentNode());
	}

	public String getPathString(Context context, Document d) {
		return getPathStringWith(context, d, "\t", false);
	}

	public String getPathStringWith(Context context, Document d, String separator, boolean encode) {
		try {
			return d == null ? "" : d.getPathWith(context, d, separator, encode);
		} catch (Exception ignored) {
			return "";
		}
	}

	public FileType getFileType() {
		return getFileTypeFor(false);
	}

	/**
	 * Only a PDF or TIFF parent, or an EPUB parent when includeEpub is set, replaces the current
	 * node, so a page inside a ZIP reports its own type. No current node or an exception gives
	 * NONE.
	 */
	public FileType getFileTypeFor(boolean includeEpub) {
		try {
			Document d = getCurrentNode();
			if (d != null) {
				FileType t = FileType.fromFileName(d.getPath());
				if (t == FileType.PDF || t == FileType.TIFF) {
					// the node itself is a PDF or TIFF
				} else {
					Document parent = d.getParentDocument();
					if (parent != null) {
						t = FileType.fromFileName(parent.getPath());
						if (t == FileType.PDF || t == FileType.TIFF || includeEpub && t == FileType.EPUB) {
							d = parent;
						}
					}
				}
				return FileType.fromFileName(d.getPath());
			}
		} catch (Exception ignored) {
		}
		return FileType.NONE;
	}

	public FileType getType() {
		return getFileType();
	}

	/**
	 * Same walk as collectZipEntries over the archive's filtered names. It also returns this
	 * level's prefixed list, or null for a null, non-ZIP or empty node; lists returned by
	 * recursive calls are dropped, so nested names reach the caller only through entries.
	 */
	public List<String> collectEntries(Context context, Document d, List<String> entries) {
		if (d == null || FileType.fromFileName(d.getPath()) != FileType.ZIP || d.getArchive().getFilteredFileNames() == null
			|| d.getArchive().getFilteredFileNames().size() <= 0) {
			return null;
		}
		List<String> l = new ArrayList<>(d.getArchive().getFilteredFileNames());
		String prefix = getPathString(context, d);
		if (!prefix.isEmpty()) {
			prefix += "\t";
		}
		for (int i = 0; i < l.size(); i++) {
			if (d.getPath().equalsIgnoreCase(l.get(i))) {
				l.set(i, prefix);
			} else {
				l.set(i, prefix + l.get(i));
			}
		}
		if (entries != null) {
			for (int i = 0; i < l.size(); i++) {
				if (!entries.contains(l.get(i))) {
					entries.add(l.get(i));
				}
			}
		}
		if (l.size() > 0) {
			for (int i = 0; i < d.getChildren().size(); i++) {
				Document dd = d.getChildren().get(i);
				if (dd != null) {
					if (FileType.fromFileName(dd.getPath()) == FileType.ZIP) {
						collectEntries(context, dd, entries);
					}
				}
			}
		}
		return l;
	}

	/**
	 * Filtered entries from the whole tree are put into a StringStore keyed by normalized name, so
	 * names sharing a key occupy one slot; the result is that store's values.
	 */
	public List<String> getAllEntries(Context context) {
		List<String> namesList = new ArrayList<>();
		try {
			Document root = getRootNode();
			if (root != null) {
				collectEntries(context, root, namesList);
				StringStore set = new StringStore();
				for (String name : namesList) {
					set.put(FileNameNormalizer.normalize(name), name);
				}
				namesList.clear();
				namesList.addAll(set.values());
			}
		} catch (Exception ignored) {
		}
		return namesList;
	}

	/**
	 * Same as getAllEntries but over every archive name instead of the filtered list.
	 */
	public List<String> getAllEntriesFlat(Context context) {
		List<String> namesList = new ArrayList<>();
		try {
			Document root = getRootNode();
			if (root != null) {
				collectZipEntries(context, root, namesList);
				StringStore set = new StringStore();
				for (String name : namesList) {
					set.put(FileNameNormalizer.normalize(name), name);
				}
				namesList.clear();
				namesList.addAll(set.values());
			}
		} catch (Exception ignored) {
		}
		return namesList;
	}

	public Document getRootNode() {
		return rootNode;

	}

	public Document nextOfCurrent() {
		return nextNode(getCurrentNode());
	}
}
