/*
 * Pairs a name with a value, neither of which changes after construction; the spinner adapters
 * label their rows with the value.
 */
package com.tordabex.products.edit.value;

public class KeyValue {

    private String name, value;

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
