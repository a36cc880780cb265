package com.evrarel.ui.annotation;

/**
 * Empty base type with no members or state.
 */
public abstract class AnnotationBase {}
