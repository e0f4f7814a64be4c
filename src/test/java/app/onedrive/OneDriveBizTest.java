package app.onedrive;

/** A OneDrive for Business account, on the stand-ins of MSAL and the OneDrive SDK (its drive in a local folder). */
public class OneDriveBizTest extends OneDriveFixture {
    @Override
    protected int addMenuItem() {
        return 47;
    }

    @Override
    protected String deviceName() {
        return "onebiz";
    }
}
