/*
 * Searches files by name or content and shows the matches in the page's tree. Find buttons in the
 * top and bottom rows and Enter in the find box all go to startSearch, which toggles between
 * running and cancelling a FileSearch. Its listener callbacks run on a worker and post to the UI
 * thread, where they update the path bar and add new paths to the results list and the tree. The
 * find-type dialog stores the search mode and optional folder in AppSettings for the next search.
 * resetPath rebuilds the list from the results gathered so far.
 */
package app.filebrowser;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.dialog.FindDialog;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.util.FileExtensions;
import app.util.FileSearch;
import app.util.FileUtils;
import app.util.SearchMode;
import app.util.StringStore;

import java.util.ArrayList;
import java.util.List;

/*
Search results page shown in the pager.
*/
public class SearchPage extends FileListPanel {
    /**
     * Paths in the order they were first added, used by resetPath to rebuild the list.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Marks each path already added with 1, so a path reported twice is listed once.
     */
    private final StringStore matchCounts = new StringStore();
    private final FileSearch searchTask = new FileSearch();
    /**
     * True means idle and false means a search is running; startSearch flips it and
     * onSearchFinished sets it back to true.
     */
    private boolean searching = true;
    /**
     * The last keyword searched, returned by getSearchText.
     */
    private String keyword = "";
    /**
     * Folder chosen in the folder dialog; empty means the search falls back to lastPath.
     */
    private String searchFolder = "";

    public SearchPage(BaseActivity host) {
        super(host);
        rememberViewMode = false;
        setPageType(4);
    }

    /*
    Opens the search type dialog.
    */
    private void showFindTypeDialog(final View ignored) {
        try {
            FindDialog dialog = new FindDialog(getActivity(), new FindDialog.FindListener() {
                @Override
                public boolean onFind(FindDialog sender, boolean inFolder, SearchMode type) {
                    // The choice is saved to settings right away, so it applies to the next search
                    // even if the folder dialog is cancelled.
                    AppSettings.setSearchInFolder(inFolder);
                    AppSettings.setSearchMode(type);
                    AppSettings.saveSettings(getActivity());
                    if (inFolder) {
                        try {
                            // The folder dialog opens at the previous choice, or at lastPath when
                            // none was made.
                            String start = searchFolder;
                            if (start.isEmpty()) {
                                start = AppSettings.lastPath;
                            }
                            FileSelectDialog selectDialog = new FileSelectDialog(getActivity(), FileSelectDialog.FileFilter.ffFolder, start, new FileSelectDialog.FileSelectListener() {
                                @Override
                                public boolean onConfirmed(FileSelectDialog input, String value) {
                                    // Only the confirmed folder is stored; cancelling keeps the
                                    // previous searchFolder.
                                    searchFolder = value;
                                    return false;
                                }

                                @Override
                                 public void onCancelled(FileSelectDialog sender) {
                                }
                                @Override
                                public boolean onFileChosen(FileSelectDialog sender, String path) {
                                    return false;
                                }

                                @Override
                                public boolean onScaleModeChanged(FileSelectDialog sender, BackgroundFit mode) {
                                    return false;
                                }

                                @Override
                                public boolean onAlphaChanged(FileSelectDialog sender, int alpha) {
                                    return false;
                                }

                                @Override
                                public boolean onBlackWhiteToggled(FileSelectDialog sender, boolean enabled) {
                                    return false;
                                }

                                @Override
                                public boolean onBackgroundChanged(FileSelectDialog sender, int mode, boolean starSelected) {
                                    return false;
                                }

                                @Override
                                public boolean onNoUse(FileSelectDialog sender) {
                                    return false;
                                }
                            });
                            selectDialog.show();
                        }
                        catch (Exception ex) {
                        }
                    }
                    else {
                        // Choosing a whole-storage search drops any folder picked earlier.
                        searchFolder = "";
                    }
                    return false;
                }

                @Override
                public void onCancel(FindDialog sender) {
                }
            });

            dialog.show();
        }
        catch (Exception ex) {
        }
    }

    /*
    Binds search controls for the search page.
    */
    private void bindButtons() {
        try {
            bindFindTypeButtons();
            bindFindButtons();
        }
        catch (Exception ex) {
        }
    }

    /*
    Binds find controls for the search page.
    */
    private void bindFindButtons() {
        try {
            View topRow = getTopTabRow();
            View bottomRow = getBottomTabRow();

            // The same click listener serves both buttons, so either one starts or stops the
            // search. The text field is looked up only in the top row.
            final Button topFind = (Button) topRow.findViewById(R.id.btnFile_Find);
            final Button bottomFind = (Button) bottomRow.findViewById(R.id.btnFile_Find);
            final EditText findText = (EditText) topRow.findViewById(R.id.edFile_FindText);

            View.OnClickListener findClick = (v) -> {
                startSearch(findText, topFind, bottomFind, v);
            };

            // Enter in the find box goes through onFindKey, which ends in the same click listener.
            View.OnKeyListener findKeyListener = (v, keyCode, event) -> {
                return onFindKey(findClick, v, keyCode, event);
            };

            if (topFind != null) {
                topFind.setOnClickListener(findClick);
            }
            if (bottomFind != null) {
                bottomFind.setOnClickListener(findClick);
            }
            if (findText != null) {
                findText.setOnKeyListener(findKeyListener);
            }
        }
        catch (Exception ex) {
        }
    }

    /*
    Binds the file type button so the find type dialog can be opened.
    */
    private void bindFindTypeButtons() {
        try {
            View topRow = getTopTabRow();
            View bottomRow = getBottomTabRow();

            final Button topFindType = (Button) topRow.findViewById(R.id.btnFile_FindType);
            final Button bottomFindType = (Button) bottomRow.findViewById(R.id.btnFile_FindType);

            View.OnClickListener findTypeClick = (v) -> {
                showFindTypeDialog(v);
            };

            // No null check here: a missing button throws, the catch ends binding and the second
            // listener may stay unset.
            topFindType.setOnClickListener(findTypeClick);
            bottomFindType.setOnClickListener(findTypeClick);
        }
        catch (Exception ex) {
        }
    }

    /*
    Starts or cancels a search based on the current keyword.
    */
    private void startSearch(EditText editText, Button topButton, Button bottomButton, View view) {
        try {
            View rootView = getRootView();
            if (rootView == null) {
                return;
            }
            // Nothing happens without a root view, a text field or non-empty trimmed text, and
            // searching is not toggled in those cases.
            if (editText == null) {
                return;
            }

            String text = editText.getText().toString().trim();
            if (text.isEmpty()) {
                return;
            }

            // Flipping first means a click while idle starts a search and a click while running
            // cancels it. For example, true becomes false, the buttons show stop and the else
            // branch runs.
            searching = !searching;
            if (!searching) {
                topButton.setText(R.string.stop);
                bottomButton.setText(R.string.stop);
            }
            else {
                topButton.setText(R.string.find);
                bottomButton.setText(R.string.find);
            }
            if (searching) {
                FileSearch.cancel();
            }
            else {
                // Clears the cancel flag left by an earlier stop so the new search is not
                // cancelled at once.
                FileSearch.clearCancelled();
                FileUtils.hideKeyboardFor(rootView.getContext());
                // Both dedup counts and the task's results are reset, so paths from the previous
                // run can be listed again.
                matchCounts.clear();
                searchTask.clearResults();
                showFileProperties();
                getFileAdapter().setExpandedAll(findExpanded);
                updateFindExpandButton();
                keyword = text;

                final SearchMode mode = AppSettings.getSearchMode();
                // "#ALL" is passed as the folder unless searching in a folder, where the order is
                // searchFolder, then lastPath, then "#SD".
                String folder = "#ALL";

                if (AppSettings.isSearchInFolder()) {
                    folder = searchFolder;
                    if (folder.isEmpty()) {
                        folder = AppSettings.lastPath;
                    }
                    if (folder.isEmpty()) {
                        folder = FileUtils.resolveStoragePath(rootView.getContext(), "#SD");
                    }
                }

                results.clear();

                // Results are capped at 1000; onResultsFound cancels once the file adapter holds
                // that many.
                searchTask.setResultLimit(1000);
                FileSearch.setSearchMode(mode);

                searchTask.setShowHidden(AppSettings.isShowHiddenFiles()).setRecurse(true);
                searchTask.startSearch(rootView.getContext(), folder, FileExtensions.getAllExtensions(), FileExtensions.getTextAndHtmlExtensions(), text, new FileSearch.SearchListener() {

                    @Override
                    public void onFileFound(FileSearch owner, String fullPath) {
                        try {
                            if (getActivity() != null) {
                                String current = getFileAdapter().title;
                                String parent = fullPath;

                                // In modes other than CONTENTS and ALL, the shown path is the
                                // file's parent folder without a trailing slash.
                                if (mode != SearchMode.CONTENTS && mode != SearchMode.ALL) {
                                    parent = FileUtils.stripTrailingSlash(FileUtils.getParentDir(parent));
                                }

                                // Skips the UI post when the path equals the adapter title,
                                // ignoring case, so repeated files in one folder do not redraw the
                                // bar.
                                if (parent.equalsIgnoreCase(current)) return;

                                final String found = parent;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updatePathBar(found);
                                    }
                                });
                            }
                        }
                        catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onResultsFound(FileSearch owner, List<String> paths) {
                        try {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Each trimmed path is added to results and the tree
                                            // only if it is not already marked 1 in matchCounts.
                                            // Duplicates within one batch or across batches are
                                            // dropped.
                                            for (int i = 0; i < paths.size(); i++) {
                                                String path = paths.get(i);
                                                path = path.trim();
                                                int mc = matchCounts.getInt(path);
                                                if (mc != 1) {
                                                    matchCounts.putInt(path, 1);
                                                    results.add(path);
                                                    ListHelper.addToTree(getActivity(), getFileAdapter(), path, false);
                                                }
                                            }
                                            try {
                                                ListHelper.setSearching(false);
                                                getFileAdapter().setExpandedAll(findExpanded);
                                                getFileAdapter().refreshDisplay();
                                            }
                                            catch (Exception ex) {
                                            }
                                            FileSearch task = getSearchTask();
                                            // Cancels when the adapter size reaches the limit. For
                                            // example, with a limit of 1000 and 1000 rows listed,
                                            // further batches stop.
                                            if (task == null || task.getResultLimit() > 0 && getFileAdapter().getAdapterSize() >= task.getResultLimit()) {
                                                FileSearch.cancel();
                                            }
                                        }
                                        catch (Exception ex) {
                                        }
                                    }
                                });
                            }
                        }
                        catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onSearchFinished(FileSearch task) {
                        try {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Back to idle, so the next click starts a new search
                                            // rather than cancelling.
                                            searching = true;
                                            ListHelper.setSearching(true);
                                            getFileAdapter().notifyVisibleChanged();
                                            // Only the button at the configured find position is
                                            // reset to find; the other keeps whatever text it had.
                                            Button findButton = getFindButton();
                                            if (findButton != null) {
                                                findButton.setText(R.string.find);
                                            }
                                            // Clears the progress path from the bar.
                                            updatePathBar("");
                                        }
                                        catch (Exception ex) {
                                        }
                                    }
                                });
                            }
                        }
                        catch (Exception ex) {
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
        }
    }

    /*
    Runs the search when Enter is released in the find box.
    */
    private boolean onFindKey(View.OnClickListener findClick, View view, int keyCode, KeyEvent event) {
        // Only the key-up of Enter runs the search and is consumed. Other keys, including the
        // Enter key-down, return false so default handling continues.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            try {
                // Find bar state is applied from settings to both rows before the click runs.
                AppSettings.applyFindBarState(getTopTabRow(), getBottomTabRow());

                if (findClick != null) {
                    findClick.onClick(view);
                }
            }
            catch (Exception ex) {
            }
            return true;
        }
        return false;
    }

    /*
    Called when the page is attached; does nothing here.
    */
    public void onPageReady() {
    }

    @Override
    public String getSearchText() {
        return keyword;
    }

    /*
    Attach the page and configure its adapter.
    */
    @Override
    public void attach(View root, int position, PageAdapter adapter, Handler handler) {
        // Buttons are bound again on each attach; setOnClickListener replaces any earlier
        // listener, so handlers do not pile up.
        super.attach(root, position, adapter, handler);
        try {
            onPageReady();
            bindButtons();
        }
        catch (Exception ex) {
        }
    }

    /*
    Reset the search results list.
    */
    @Override
    public boolean resetPath() {
        try {
            super.resetPath();

            // Rebuilds the list from the paths gathered so far, so results survive a reset.
            String[] items = FileUtils.toArray(results);
            if (applyPaths(items)) {
                getFileAdapter().setExpandedAll(findExpanded);
            }

            // Returns true even when applyPaths fails, unless an exception is thrown.
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public FileSearch getSearchTask() {
        return searchTask;
    }

    public Button getFindButton() {
        try {
            View topRow = getTopTabRow();
            View bottomRow = getBottomTabRow();
            // The find button in the top row is returned when the top find position is set,
            // otherwise the one in the bottom row; failures give null.
            if (AppSettings.isTopFindPosition()) {
                return (Button) topRow.findViewById(R.id.btnFile_Find);
            }
            else {
                return (Button) bottomRow.findViewById(R.id.btnFile_Find);
            }
        }
        catch (Exception ex) {
            return null;
        }
    }
}
