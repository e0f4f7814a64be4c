package app.onedrive;

/** A OneDrive account, on the stand-in of the OneDrive SDK (its drive in a local folder). */
public class OneDriveTest extends OneDriveFixture {
    @Override
    protected int addMenuItem() {
        return 46;
    }

    @Override
    protected String deviceName() {
        return "onedrive";
    }
}
