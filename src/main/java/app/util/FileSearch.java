/*
 * Finds files in two ways. startSearch walks one folder, or the SD, external SD and USB roots, on
 * a background thread, descending depth-first through searchDirectory. Each file that passes the
 * extension filter is reported with onFileFound and tested by matchContent and then matchFileName.
 * Any hits are handed to onResultsFound as CatalogEntry strings, and onSearchFinished fires at the
 * end. listDirectory instead fills this instance's results synchronously with one folder's
 * entries, filtered by filterText and sorted by the stored options, for getResults and
 * getValidResults to copy out.
 */
package app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * currentPath, cancelled, searchMode and searchThread are static, so all instances share one
 * search at a time. cancel on any instance stops the running search; clearResults stops it only
 * on the instance that started it, so a folder listing or a collected instance leaves it running.
 */
public class FileSearch {
    /**
     * Path of the latest file passed to onFileFound, shared by every instance.
     */
    private static String currentPath = "";
    private static volatile boolean cancelled;
    private static SearchMode searchMode = SearchMode.ALL;
    private int resultLimit = -1;
    /**
     * Filled only by listDirectory. Search hits go to the listener and never land here, though
     * startSearch clears this list.
     */
    private List<String> results = new ArrayList<String>();
    private boolean groupFolders = true;
    private boolean ascending = true;
    private SortKey sortBy = SortKey.NAME;
    private boolean sortFlag = false;
    /**
     * Semicolon-separated extensions that listDirectory keeps among files; an empty string keeps
     * every file.
     */
    private String filterText = "";
    private boolean showHidden = false;
    /**
     * In a search, true descends into subfolders; in listDirectory, false leaves folders out of
     * the listing.
     */
    private boolean recurse = true;  
    private static volatile Thread searchThread;
    /** The instance whose startSearch started searchThread. */
    private static FileSearch searchOwner;
         
    public interface SearchListener {
        void onSearchFinished(FileSearch searchEngine);
        void onFileFound(FileSearch searchEngine, String path);
        void onResultsFound(FileSearch searchEngine, List<String> values); 
    }

    public static void clearCancelled() {
        cancelled = false;
    }

    /**
     * Encodes one file or folder as a CatalogEntry. Value 0 holds the absolute path, and the size
     * is stored as both start offset and length. The last-modified time is used for both
     * timestamps, or 0 when it cannot be read. The deleted flag is set for anything that is not a
     * plain file, such as a folder. Returns null if building the entry throws.
     */
    private CatalogEntry buildItem(File file) {
        if (file == null) return null;
        long lastModifedTime = 0; 
        try {
        	lastModifedTime = file.lastModified();
        }
        catch (Exception ignored) {}
        try { 
            CatalogEntry item = new CatalogEntry();
            item.setValue(0, file.getAbsolutePath());
            item.setStartOffset(file.length());
            item.setLength(file.length());
            item.setDeleted(!file.isFile());
            item.setModifiedTime(lastModifedTime);
            item.setCreatedTime(lastModifedTime);
            return item;
        } catch (Exception e) { 
            return null;
        }
    }
    public static boolean isCancelled() {
        return cancelled;
    }

    public static SearchMode getSearchMode() {
        return searchMode;
    }

    /**
     * Sets the shared flag that searchDirectory and matchContent poll, interrupts the thread and
     * drops the reference. The dropped reference alone also stops the walk at its next
     * searchThread check, even if clearResults later resets the flag.
     */
    public static void cancel() {
    	cancelled = true;
        try {
			if(searchThread != null) {
				searchThread.interrupt();
			}
			searchThread = null;			
		} catch (Exception e) {
		}
    }

    public static void setSearchMode(SearchMode mode) {
        searchMode = mode;
    }

    /**
     * Also resets the shared cancelled flag, whichever instance calls it.
     */
    public void clearResults() {
        try {
			results.clear();
			if (searchOwner == this) {
				searchThread = null;
			}
			clearCancelled();
		} catch (Exception e) {
		}
    }

    @Override
    protected void finalize() {
        clearResults();
        if (results != null) results = null;
    }

    /**
     * Clears previous results first; when this instance owns a running search, that nulls
     * searchThread, and the old walk stops at its next check. All listener callbacks run on the
     * new thread. onSearchFinished fires even when searchText is empty or the walk throws.
     */
    public void startSearch(final Context context, final String startDirectory, final String extensions, final String imageExtensions, final String searchText, final SearchListener listener) {
        try {
        	clearResults();
        	clearCancelled();
        	SearchMode mode = getSearchMode();
        	setSearchMode(mode);
        	final String sdDir = FileUtils.resolveStoragePath(context, "#SD");
        	// The Android/ folder of each root is passed down so that searchDirectory skips any
        	// path containing it.
        	final String sdDirAndroid = sdDir + "Android/";
        	final String extDir;
        	String s = FileUtils.resolveStoragePath(context, "#EXT_SD");
        	// An external root that is missing or equal to the SD root is blanked, so #ALL does
        	// not walk the SD card twice. searchDirectory returns at once for an empty directory.
        	if(s == null || s.isEmpty() || s.equalsIgnoreCase(sdDir)) {
        		extDir = "";
        	}
        	else {
        		extDir = s;
        	}   
        	final String extDirAndroid;
        	if(!extDir.isEmpty()) {
        		extDirAndroid = extDir + "Android/";
        	}
        	else {
        		extDirAndroid = "";
        	}
        	String s1 = FileUtils.resolveStoragePath(context, "#USB");
        	final String usbDir;
        	if(s1 == null || s1.isEmpty() || s1.equalsIgnoreCase(sdDir)) {
        		usbDir = "";
        	}
        	else {
        		usbDir = s1;
        	}        	
        	if(usbDir.isEmpty() && usbDir.equalsIgnoreCase(sdDir)) {
        		s1 = "";
        	}
        	final String usbDirAndroid;
        	if(!usbDir.isEmpty()) {
        		usbDirAndroid = usbDir + "Android/";
        	}
        	else
        		usbDirAndroid = "";
        	final String directory = startDirectory;
        	// Lowercased once here; matchFileName compares it with the lowercased file name, so
        	// name matching ignores case.
        	final String pattern = searchText.toLowerCase();
        	Runnable task = new Runnable() { 
        		@Override  
        		public void run() {
        			try {
        				if(searchText.isEmpty()) { 
        					return;
        				} 
        				if(directory.equalsIgnoreCase("#ALL")) {
        					searchDirectory(context, sdDirAndroid, extDirAndroid, usbDirAndroid, sdDir, extensions, imageExtensions, pattern, listener); 
        					searchDirectory(context, sdDirAndroid, extDirAndroid, usbDirAndroid, extDir, extensions, imageExtensions, pattern, listener); 
        					searchDirectory(context, sdDirAndroid, extDirAndroid, usbDirAndroid, usbDir, extensions, imageExtensions, pattern, listener);
 
        				} 
        				else {
        					searchDirectory(context, sdDirAndroid, extDirAndroid, usbDirAndroid, directory, extensions, imageExtensions, pattern, listener);
        				}
        			} 
        			catch (Exception ignored) {	} 
        			finally {
        				try {
        					if(listener != null) {
        						listener.onSearchFinished(FileSearch.this);
        					}        				 
        				} catch (Exception ignored) {}
        			} 
        		}
        	}; 
        	// searchThread must be assigned before start, because the walk stops at its first file
        	// whenever searchThread differs from the running thread.
        	searchThread = new Thread(task);
        	searchOwner = this;
        	searchThread.start(); 
        } catch (Exception ignored) {      
        }
    }

    /**
     * root, extDir and usbDir carry the Android/ folders to skip, not storage roots. directory is
     * the folder to walk, and fileExtensions is the imageExtensions list from startSearch, which
     * gates content matching.
     */
    private void searchDirectory(final Context context, final String root, final String extDir, final String usbDir, final String directory, final String extensions, final String fileExtensions, final String pattern, final SearchListener listener) {
    	if(isCancelled()) {
    		return;
    	}
        if(directory.isEmpty()) {
            return;
        }
        try {
            System.gc();
        } catch (Exception ignored) {}
        try {
            if (getSearchMode() == SearchMode.NONE) {
                return;
            }
            String dir = FileUtils.resolveStoragePath(context,directory);
            if(dir.isEmpty()) {
            	return;
            }
            // Folders under the path from FileUtils.getTypedDir are never searched.
            String typedDir = FileUtils.getTypedDir(context, ServerInfo.Protocol.NONE, "");
            if(!typedDir.isEmpty() && dir.startsWith(typedDir)) {
            	return;
            }
            // Skip the "Android/" folders of each storage root
            if(!root.isEmpty() && dir.contains(root)) {
            	return;
            }
            if(!extDir.isEmpty() && dir.contains(extDir)) {
            	return;
            }
            if(!usbDir.isEmpty() && dir.contains(usbDir)) {
            	return;
            }
            File fileDir = new File(dir);
            if(fileDir.isFile()) {
            	return;
            }
            // Any path with a /supernds/ segment is skipped, compared case-insensitively.
            if(dir.toLowerCase().contains("/supernds/")) {
            	return;
            }
            File[] files = fileDir.listFiles();
            if (files == null) {
                return;
            }
            StringStore map = null;
            // Rebuilt for each folder visited. A file is kept only when getInt for its lowercased
            // extension is positive, and every listed extension is stored as "1". An empty
            // extensions string turns the filter off.
            if (!extensions.isEmpty()){
            String[] extList = extensions.toLowerCase().split(";");
            map = new StringStore();
            for(String ext : extList) {
                map.put(ext, "1"); 
            	}
            }
            // Collects the CatalogEntry strings for one file. It is copied and cleared before
            // onResultsFound, so the listener gets its own list and the next file starts empty.
            List<String> buffers = new ArrayList<String>();
            for (File file : files) {
            	if(isCancelled()) {
            		return;
            	}
                // clearResults on the searching instance sets searchThread to null, so calling it
                // elsewhere also ends this walk.
                if(searchThread != Thread.currentThread()) {
                	return;
                }
                if (!isShowHidden() && file.getName().startsWith(".")) {
                    continue;
                }
                // With recurse on, a folder is walked depth-first and then skipped. With it off,
                // the folder falls through and is dropped by the isFile check below.
                if (!file.isFile()) {
                    if (recurse) {
                        searchDirectory(context, root, extDir, usbDir, file.getAbsolutePath(), extensions, fileExtensions, pattern, listener);
                        continue;
                    } else if (getSearchMode() == SearchMode.NONE && recurse) {
                    	continue;
                    }
                }
                if (file.isFile() && map != null) {
                    if (map.getInt(FileUtils.getExtension(file.getName()).toLowerCase()) <= 0) {
                        continue;
                    }
                }
                
                if (!file.isFile() || getSearchMode() == SearchMode.NONE) {
                    continue;
                }     
                currentPath = file.getAbsolutePath();
                try {
                    // onFileFound fires for every file that passes the extension filter, before
                    // and regardless of any match.
                    if(listener != null) {
                        listener.onFileFound(this,currentPath);
                    } 
                } catch (Exception ignored) {}
                boolean added = false;
                // Content is searched only in ALL or CONTENTS mode and only for files in
                // fileExtensions. matchContent also requires a text extension, so a file must be
                // in both lists.
                if((getSearchMode() == SearchMode.ALL || getSearchMode() == SearchMode.CONTENTS) && (FileUtils.hasExtension(file.getAbsolutePath(), fileExtensions))) {
                	boolean retval = matchContent(context, buffers, file, pattern);
                	if(retval) {
                		added = true;
                	}
                }             
                // The file name is only checked when the content did not match
                if (!added && (getSearchMode() == SearchMode.ALL || getSearchMode() == SearchMode.FILENAME)) {
                	if(matchFileName(context, buffers, file, pattern)) {                	
                		added = true;
                	}
                }             
                if(added) {
                    try {
                        if(listener != null) { 
                        	List<String> results= new ArrayList<String>(buffers);
                        	buffers.clear();
                            listener.onResultsFound(this, results);
                        }
                    } catch (Exception ignored) {}
                }
            } 
        } catch (Exception ignored) {
        	// Nulling searchThread means one failing folder ends the whole walk: every
        	// caller up the recursion returns at its searchThread check.
        	if (searchThread == Thread.currentThread()) {
        		searchThread = null;
        	}
        }
    }

    /**
     * Reads the file's text through FileUtils.readTextDefault with a limit of 8192000 and looks
     * for the pattern with SnippetExtractor. On a hit it adds one plain entry for the file, then
     * up to five entries carrying the match offset as page and a snippet as title, six strings at
     * most. Returns false for no hit, empty text, a non-text extension or any exception, which
     * lets the caller fall back to the name check.
     */
    private boolean matchContent(Context context, List<String> _results, File file, String pattern) {
    	try {
			if(pattern == null || pattern.isEmpty()) {
				return false;
			}
			if(!FileUtils.hasExtension(file.getAbsolutePath(), FileExtensions.getTextExtensionsFull())) {
				return false;
			}
			SnippetExtractor wordsSearch = new SnippetExtractor(pattern);
			int wordsLength = wordsSearch.length();
			StringBuilder sb = new StringBuilder(file.getAbsolutePath());
			SnippetExtractor lastSearch = new SnippetExtractor();
			CatalogEntry result = new CatalogEntry();
			int fileCount = 0;
			while (fileCount < 1) {
				if (isCancelled()) {
					break;
				}
				char[] data = null;
				FileInputStream is = null;
				try {
					is = new FileInputStream(sb.toString());;
					data = FileUtils.readTextDefault(context,is, 8192000);
				} catch (Throwable e) {
					throw e;
				} finally {
					if (is != null) try {
						is.close();
					} catch (Throwable e) {}
				} 
				if(data != null && data.length > 0) {
					lastSearch.setText(data);
					int idx = lastSearch.indexOf(0, -1, wordsSearch.chars, wordsSearch.length(), true);
					if(idx < 0) {
						return false;
					}
					int count = 0;
					// The result object is reused: the plain entry is serialized before setPage
					// and setTitle touch it, and each later hit overwrites page and title before
					// its own toString.
					result.setValue(0, file.getAbsolutePath()).setCreatedTime(0).setStartOffset(file.length());
					// The first match also adds a plain entry for the file itself
					while(idx >= 0) {
						if(count == 0) {
							_results.add(result.toString());
						}						
						result.setPage(idx).setCreatedTime(0).setTitle(lastSearch.getSnippet(context,idx, 20, 45));
						_results.add(result.toString());
						count++;
						if(count > 4 || isCancelled()) {
							break;
						}
						// The next search starts wordsLength + 50 characters past the current hit,
						// and only when idx + 2*wordsLength + 50 lies inside the text. Example: a
						// 3-letter pattern hit at 100 resumes from 153 if 156 is below the text
						// length; otherwise the loop ends.
						int len = idx + wordsLength + 50 + wordsLength; 
						try {
							if(len < lastSearch.length()) {
								idx = lastSearch.indexOf(idx + wordsLength + 50, -1, wordsSearch.chars, wordsSearch.length(), true);
							}
							else {
								break;
							}
						} catch (Exception ignored) {
							break;
						}
					}
				}
				else {
					return false;
				}
				fileCount++;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
    }
    
    /**
     * An empty pattern counts as a match without adding an entry. A name hit adds one entry with
     * page -1, which sets it apart from content hits, whose page is a text offset. Example:
     * pattern rep matches Report.TXT.
     */
    private boolean matchFileName(Context context, List<String> _results, File file, String pattern) {
    	try {
			if(pattern == null || pattern.isEmpty()) {
				return true;
			}
			if(file.getName().toLowerCase().contains(pattern)) {
				CatalogEntry result = new CatalogEntry(); 
				result.setValue(0, file.getAbsolutePath()).setPage(-1).setCreatedTime(0).setStartOffset(file.length());
				_results.add(result.toString());
				return true;
			}
		} catch (Exception e) {
		}
		return false;
    }
    
    /**
     * Replaces results with the entries of one folder and sorts them with the stored options.
     * Returns true even for an empty folder. Any failure clears results and returns false, so a
     * caller never sees a partial list.
     */
    public synchronized boolean listDirectory(Context context, String directory) {
    	try {
			clearResults();
			String dir = FileUtils.stripTrailingSlash(FileUtils.resolveStoragePath(context, directory));
			if(dir.isEmpty()) {
				return false;	
			}        	
			File file = new File(dir);
			if(file.isFile()) {
				return false;
			}
			try {
				File[] files = file.listFiles();
				if (files == null) {
					// An unreadable parent of the SD root lists just the SD root
					if (recurse) {
						String sdDir = FileUtils.resolveStoragePath(context, "#SD");
						// Only the exact parent of the SD root qualifies: the SD path must contain
						// dir, and dir must equal that parent with trailing slashes stripped.
						if (sdDir.contains(dir)) {
							if (dir.equals(FileUtils.stripTrailingSlash(FileUtils.getParentDir(FileUtils.stripTrailingSlash(sdDir))))) {
								try {
									clearResults();
									CatalogEntry result = buildItem(new File(sdDir));
									if (result != null) {
										String item = result.toString();
										results.add(item);
										return true;
									}
								} catch (Exception ex) {
									clearResults();
								}
							}
						}
					}
					return false;
				}
				StringStore map = null;
				// The filter applies only to files; folders stay when recurse is on.
				if (!getFilterText().isEmpty()) {
					String[] extList = getFilterText().toLowerCase().split(";");
					map = new StringStore();
					for (String ext : extList) {
						map.put(ext, "1");
					}
				}
				for (File f : files) {
					if (!isShowHidden() && f.getName().startsWith(".")) {
						continue;
					}
					boolean isFile;
					// An entry whose type check throws is left out.
					try {
						isFile = f.isFile();
					} catch (Exception ex) {
						continue;
					}
					if (!recurse && !isFile) {
						continue;
					}
					if (isFile && map != null) {
						if (map.getInt(FileUtils.getExtension(f.getName()).toLowerCase()) <= 0) {
							continue;
						}
					}
					CatalogEntry result = buildItem((f));
					if (result != null) {
						String item = result.toString();
						results.add(item); 
					}
				}
				applySortOptions(ascending, sortBy, groupFolders, sortFlag);
				return true;
			} catch (Exception ex) {
				clearResults();
				return false;
			}
		} catch (Exception e) {
			clearResults();        	
			return false;
		}
    }

    /**
     * The filter stays set on this instance for later listDirectory calls.
     */
    public boolean listDirectoryWithFilter(Context context, String directory, String filterText) {
        setFilterText(filterText);
        return listDirectory(context, directory);
    }

    /**
     * Returns a copy, so callers cannot change the stored list. results is null only after
     * finalize and is then recreated empty.
     */
    public List<String> getResults() {
        if (results == null) {
            results = new ArrayList<String>();
        }
        return new ArrayList<String>(results);
    }



    /**
     * Walks backwards so that removing an entry does not shift the indexes still to visit. Entries
     * that fail to parse or have the deleted flag set are dropped.
     */
    public List<String> getValidResults() {
        List<String> source = getResults();
        for (int i = source.size() - 1; i >= 0; i--) {
            CatalogEntry result = CatalogEntry.parse(source.get(i));
            if (result == null || result.isDeleted()) {
                source.remove(i);
            }
        }
        return source;
    }

    public String getFilterText() {
        return filterText;
    }
    
    public int getResultLimit() {
        return this.resultLimit;
    }
    public boolean isShowHidden() {
        return showHidden;
    }

    public boolean isRecurse() {
        return recurse;
    }

    public FileSearch setFilterText(String filterText) {
        this.filterText = filterText;
        return this;
    }

    public FileSearch setResultLimit(int val) {
        this.resultLimit = val;
        return this;
    }
    public FileSearch setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    public FileSearch setRecurse(boolean recurse) {
        this.recurse = recurse;
        return this;
    }

    /**
     * Stores the options for later listDirectory calls and re-sorts the current results at once.
     */
    public void configure(boolean ascending, SortKey sortBy, boolean groupFolders, boolean sortFlag) {
        this.ascending = ascending;
        this.sortBy = sortBy;
        this.groupFolders = groupFolders;
        this.sortFlag = sortFlag;
        applySortOptions(ascending, sortBy, groupFolders, sortFlag);
    }

    /**
     * Sorts results in place with the given options without storing them; the next listDirectory
     * sorts with the stored fields instead.
     */
    public void applySortOptions(boolean ascending, SortKey sortBy, boolean groupFolders, boolean sortFlag) {
        FileUtils.sortPaths(results, ascending, sortBy, groupFolders, sortFlag);
    }
}
