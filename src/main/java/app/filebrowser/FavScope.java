package app.filebrowser;

/*
Filter for favorite records: all, folders only, or files.
*/
public enum FavScope {
    /*
    Include all favorites.
    */
    favAll,
    /*
    Include only folder favorites.
    */
    favFolder,
    /*
    Include only file favorites.
    */
    favFile
}
