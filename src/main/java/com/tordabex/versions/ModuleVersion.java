/*
 * Holds one read-only row of VersionTable: the version string and minimum build listed for a store
 * id and module id pair.
 */
package com.tordabex.versions;

class ModuleVersion {

    private int moduleId;
    private int minBuild;
    private String version;
    private int storeId;

    /**
     * The store id comes first, matching how the table's entries are written.
     */
    ModuleVersion(int storeId, int moduleId, int minBuild, String version) {
        this.moduleId = moduleId;
        this.storeId = storeId;
        this.minBuild = minBuild;
        this.version = version;
    }

    int getModuleId() {
        return moduleId;
    }

    int getStoreId() {
        return storeId;
    }

    int getMinBuild() {
        return minBuild;
    }

    String getVersion() {
        return version;
    }

}
