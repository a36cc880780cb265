package com.evrarel.ui.annotation

/** The annotator's tools: draw, blur a rectangle, draw an arrow, pick a node of the UI tree. */
enum class AnnotationTool { Pen, BlurRect, Arrow, Select }
