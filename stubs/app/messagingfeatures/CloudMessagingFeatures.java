// Stand-in for the cloud-messaging feature list that CloudMessagingClient reports (none here).
package app.messagingfeatures;

import app.features.Feature;

public final class CloudMessagingFeatures {
    public static final Feature[] ALL = new Feature[0];

    private CloudMessagingFeatures() {
    }
}
