/*
 * Builds four composable lambdas once, during static initialization, and publishes them as static
 * final fields so every composition shares the same instances rather than allocating them again.
 * Each field wraps the INSTANCE singleton of a matching lambda class, paired with its own fixed
 * integer key.
 */
package com.evrarel.ui;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ReporterRootComposables {
    public static final ComposableLambda reporterRootLambda1;
    public static final ComposableLambda reporterRootLambda2;
    public static final ComposableLambda reporterRootLambda3;
    public static final ComposableLambda reporterRootLambda4;

    static {
        ComposableLambda composableLambdaInstance;
        // The first argument is the group key Compose uses to tell this lambda apart from the
        // others, so each field pairs a key with one lambda class; false makes it untracked.
        composableLambdaInstance = ComposableLambdaKt.composableLambdaInstance(1707456794, false,
                ComposableSingletons$ReporterRootKt$lambda_1$1.INSTANCE);
        reporterRootLambda1 = composableLambdaInstance;
        ComposableLambda composableLambdaInstance2;
        composableLambdaInstance2 = ComposableLambdaKt.composableLambdaInstance(1698899315, false,
                ComposableSingletons$ReporterRootKt$lambda_2$1.INSTANCE);
        reporterRootLambda2 = composableLambdaInstance2;
        ComposableLambda composableLambdaInstance3;
        composableLambdaInstance3 = ComposableLambdaKt.composableLambdaInstance(1847076900, false,
                ComposableSingletons$ReporterRootKt$lambda_3$1.INSTANCE);
        reporterRootLambda3 = composableLambdaInstance3;
        ComposableLambda composableLambdaInstance4;
        // A negative key is as valid as a positive one here, since the key is just an int identity
        // value passed to the runtime.
        composableLambdaInstance4 = ComposableLambdaKt.composableLambdaInstance(-1180899028, false,
                ComposableSingletons$ReporterRootKt$lambda_4$1.INSTANCE);
        reporterRootLambda4 = composableLambdaInstance4;
    }
}
