/*
 * Stand-in for the update-info class of the outside app-update client, which no registry serves:
 * written for this project from its callers (UpdateNotificationTask, LoadingDialog through
 * UpdateManager). See README.md.
 */
package com.updater.client.core;

/** A newer version offered by the update address: its title, description and where to get it. */
public class UpdateInfo {
    private final String title;
    private final String description;
    private final String url;
    private final boolean googlePlay;

    public UpdateInfo(String title, String description, String url, boolean googlePlay) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.googlePlay = googlePlay;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    /** True when the update is to be fetched from Google Play rather than from getUrl(). */
    public boolean isGooglePlay() {
        return googlePlay;
    }
}
