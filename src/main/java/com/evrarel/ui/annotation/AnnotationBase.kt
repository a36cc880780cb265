package com.evrarel.ui.annotation

/**
 * Empty base type with no members or state; a mark the annotator committed is one of its three
 * subclasses.
 */
sealed class AnnotationBase
