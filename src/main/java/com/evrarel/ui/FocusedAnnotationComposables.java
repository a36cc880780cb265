/*
 * Creates three composable lambdas once, when the class is loaded, and keeps them in static final
 * fields so every composition reuses the same instances. Each one wraps the INSTANCE singleton of
 * its matching lambda class under a fixed integer key.
 */
package com.evrarel.ui;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class FocusedAnnotationComposables {
    public static final ComposableLambda focusedAnnotationLambda1;
    public static final ComposableLambda focusedAnnotationLambda2;
    public static final ComposableLambda focusedAnnotationLambda3;

    static {
        ComposableLambda composableLambdaInstance;
        // The integer is the group key the Compose runtime uses to identify this lambda, so
        // changing it changes that identity; false creates the lambda untracked.
        composableLambdaInstance = ComposableLambdaKt.composableLambdaInstance(-1565462825, false,
                ComposableSingletons$FocusedAnnotationKt$lambda_1$1.INSTANCE);
        focusedAnnotationLambda1 = composableLambdaInstance;
        ComposableLambda composableLambdaInstance2;
        composableLambdaInstance2 = ComposableLambdaKt.composableLambdaInstance(1209871420, false,
                ComposableSingletons$FocusedAnnotationKt$lambda_2$1.INSTANCE);
        // The lambdas are built in the same fixed sequence each time, and each field is assigned
        // exactly once, which Java requires for a static final field.
        focusedAnnotationLambda2 = composableLambdaInstance2;
        ComposableLambda composableLambdaInstance3;
        composableLambdaInstance3 = ComposableLambdaKt.composableLambdaInstance(494683116, false,
                ComposableSingletons$FocusedAnnotationKt$lambda_3$1.INSTANCE);
        focusedAnnotationLambda3 = composableLambdaInstance3;
    }
}
