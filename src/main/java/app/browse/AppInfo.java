package app.browse;

/**
 * One installed app as the app picker lists it: its label and its package name.
 */
public class AppInfo {
    private final String label;
    private final String packageName;

    public AppInfo(String label, String packageName) {
        this.label = label == null ? "" : label;
        this.packageName = packageName == null ? "" : packageName;
    }

    public String getLabel() {
        return label;
    }

    public String getPackage() {
        return packageName;
    }
}
