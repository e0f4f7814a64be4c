package app.common;

/**
 * How this build is shipped: a plain APK or an app bundle (AAB). The OneDrive sign-in picks its
 * redirect URI and MSAL config by it.
 */
public enum BuildType {
    APK,
    AAB
}
