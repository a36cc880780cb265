/*
 * Creates two composable lambdas once, at class load, and exposes them as static final fields so
 * each composition reuses the same instances. Each wraps a lambda class's INSTANCE under its own
 * fixed integer key.
 */
package com.evrarel.ui.annotation;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class AnnotationCanvasComposables {
    public static final ComposableLambda annotationCanvasLambda1;
    public static final ComposableLambda annotationCanvasLambda2;

    static {
        ComposableLambda composableLambdaInstance;
        // The integer is the group key the runtime uses for this lambda's identity; false creates
        // it untracked.
        composableLambdaInstance = ComposableLambdaKt.composableLambdaInstance(460422183, false,
                ComposableSingletons$AnnotationCanvasKt$lambda_1$1.INSTANCE);
        annotationCanvasLambda1 = composableLambdaInstance;
        ComposableLambda composableLambdaInstance2;
        composableLambdaInstance2 = ComposableLambdaKt.composableLambdaInstance(-1573653474, false,
                ComposableSingletons$AnnotationCanvasKt$lambda_2$1.INSTANCE);
        annotationCanvasLambda2 = composableLambdaInstance2;
    }
}
