/*
 * Looks up a version string or minimum build for a store id, using the current connection's cart
 * version, passed through MainApp.getDefaultValue, as the module id. Both lookups scan the static
 * table in order and return the first row whose pair matches, with fixed fallbacks when none does.
 */
package com.tordabex.versions;

import com.tordabex.MainApp;

public class VersionTable {

    /**
     * Each store id and module id pair appears once, so row order does not change results. For
     * example, store 5004 with module 2 yields "1.3.0" and build 18.
     */
    private static ModuleVersion[] versionTable = {
            new ModuleVersion(5001,1,23,"1.2.0"),
            new ModuleVersion(5001,3,85,"1.2.0.1"),
            new ModuleVersion(5001,6,1,"1.0.0"),
            new ModuleVersion(5002,1,23,"1.2.0"),
            new ModuleVersion(5002,3,85,"1.2.0.1"),
            new ModuleVersion(5002,2,14,"1.1.9"),
            new ModuleVersion(5002,5,1,"1.0.0"),
            new ModuleVersion(5002,6,1,"1.0.0"),
            new ModuleVersion(5003,1,24,"1.2.1"),
            new ModuleVersion(5003,3,76,"1.0.0"),
            new ModuleVersion(5003,6,1,"1.0.0"),
            new ModuleVersion(5004,3,95,"1.3.2"),
            new ModuleVersion(5004,2,18,"1.3.0"),
            new ModuleVersion(5004,5,1,"1.0.0"),
            new ModuleVersion(5004,1,37,"1.3.0"),
            new ModuleVersion(5004,4,9,"1.2.0"),
            new ModuleVersion(5004,6,1,"1.0.0"),
            new ModuleVersion(5005,1,37,"1.3.0"),
            new ModuleVersion(5005,3,95,"1.3.2"),
            new ModuleVersion(5005,2,18,"1.3.0"),
            new ModuleVersion(5005,5,1,"1.1.0"),
            new ModuleVersion(5005,4,9,"1.2.0"),
            new ModuleVersion(5005,6,1,"1.0.0"),
            new ModuleVersion(5006,1,47,"1.3.10"),
            new ModuleVersion(5007,1,51,"1.4.0"),
            new ModuleVersion(5007,2,28,"1.4.0"),
            new ModuleVersion(5008,4,24,"1.3.7"),
            new ModuleVersion(5008,1,52,"1.4.1"),
            new ModuleVersion(5008,2,29,"1.4.1"),
            new ModuleVersion(5008,3,104,"1.4.6"),
            new ModuleVersion(5008,6,6,"1.0.6"),
            new ModuleVersion(5009,1,53,"1.4.2"),
            new ModuleVersion(5009,2,31,"1.4.3"),
            new ModuleVersion(5009,4,25,"1.4.0"),
            new ModuleVersion(5010,4,25,"1.4.0"),
            new ModuleVersion(5010,2,34,"1.4.6"),
            new ModuleVersion(5010,1,57,"1.4.6"),
            new ModuleVersion(5011,4,31,"1.4.7"),
            new ModuleVersion(5012,1,60,"1.4.9")
    };

    public static String getModuleVersion(int storeId) {
        // With no current connection the version lookup returns "1.0.0" without reading the table.
        if(MainApp.getInstance().getCurrentConnection() == null){
            return "1.0.0";
        }

        int moduleId = MainApp.getDefaultValue(MainApp.getInstance().getCurrentConnection().getCartVersion());
        for(ModuleVersion moduleVersion : versionTable) {
            if(moduleVersion.getModuleId() == moduleId && moduleVersion.getStoreId() == storeId){
                return moduleVersion.getVersion();
            }
        }
        // Pairs not in the table also get "1.0.0".
        return "1.0.0";
    }

    public static int getMinBuild(int storeId) {
        // The cart version is read from the current connection directly, so a connection must be
        // set before this is called.
        int moduleId = MainApp.getDefaultValue(MainApp.getInstance().getCurrentConnection().getCartVersion());
        for(ModuleVersion moduleVersion : versionTable) {
            if(moduleVersion.getModuleId() == moduleId && moduleVersion.getStoreId() == storeId){
                return moduleVersion.getMinBuild();
            }
        }
        // Zero is returned when no row matches.
        return 0;
    }

}
