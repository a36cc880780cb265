/*
 * Pairs a column key string with a type name string.
 */
package com.alrono;

public class ColumnKeyType {
    String columnKey;
    String type;

    ColumnKeyType(String columnKey, String type) {
        this.columnKey = columnKey;
        this.type = type;
    }
}
