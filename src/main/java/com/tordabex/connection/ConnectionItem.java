/*
 * Holds a connection's numeric id and display name; ConnectionListAdapter shows both in each row.
 */
package com.tordabex.connection;

public class ConnectionItem {

    int id;
    String name;

    public ConnectionItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
