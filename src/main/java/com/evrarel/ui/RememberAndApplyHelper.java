package com.evrarel.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

public abstract class RememberAndApplyHelper {
    /**
     * Stores the remembered value first, then runs the block against the applied value, so the
     * block sees the updated slot.
     */
    public static void rememberAndApply(int rememberedValue, Composer composer, int appliedValue, Function2 block) {
        composer.updateRememberedValue(rememberedValue);
        composer.apply(appliedValue, block);
    }
}
