/*
 * Read-only holder of one open-source credit: name, license and link are private, with getters
 * only, so Gson fills them by reflection.
 */
package com.selvara.bean;

/**
 * One entry of assets/openResourceLicenses.json, read by Gson.
 */
public class OpenSourcesLicense {
    private String name;
    private String license;
    private String link;

    public String getLicense() {
        return license;
    }

    public String getLink() {
        return link;
    }

    public String getName() {
        return name;
    }
}
