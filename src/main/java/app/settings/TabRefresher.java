/*
 * Marks file-browser tabs of the shared static tabController as needing a reload and, when asked,
 * reloads the selected one at once. Nothing happens until tabController is set.
 */
package app.settings;

import app.filebrowser.PageAdapter;

// ================================
// タブ更新クラス
// ================================
public final class TabRefresher {
    public static PageAdapter tabController = null;
    
    /**
     * Only the selected tab reloads at once, and only when refreshList is true; other tabs keep
     * just the reload flag.
     */
    public static void refreshTab(int tabIdx, boolean refreshList) {
        try {
            if (tabController == null) {
                return;
            }
            tabController.getPage(tabIdx).setNeedsReload(true);
            if (refreshList == true) {
                if (tabController.getSelectedIndex() == tabIdx) {
                    // 現在タブ表示中
                    tabController.getPage(tabIdx).reload();
                }
            }
        } catch (Exception e) {}
        
    }

    public static void refreshTab3() {
        refreshTab(3, false);
    }

    public static void refreshTab2() {
        refreshTab(2, false);
    }

    public static void refreshTab0() {
        refreshTab(0, false);
    }


    /**
     * Only sets the reload flags; no tab is reloaded at once.
     */
    public static void refreshAllTabs() {
        refreshTab(3, false);
        refreshTab(2, false);
        refreshTab(1, false);
        refreshTab(0, false);  // 最後
    }

}
