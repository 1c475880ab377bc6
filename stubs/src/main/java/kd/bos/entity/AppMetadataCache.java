/*
 * Stand-in for the platform's app metadata: an app is known by its number.
 */
package kd.bos.entity;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    /** An app; its id is its number here. */
    public static final class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
