/*
 * Declares an empty abstract base type with no fields or methods.
 */
package com.evrarel.ui;

public abstract class AbstractUiBase {}
