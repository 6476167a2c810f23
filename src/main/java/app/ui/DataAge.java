/*
 * Enum with two constants, NewData and OldData, and no behavior.
 */
package app.ui;

public enum DataAge {
    NewData,
    OldData
}
