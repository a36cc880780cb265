/*
 * Writes a layout node's measure policy and resolved composition locals through Compose's Updater,
 * then returns the composite key hash setter for the caller to apply itself.
 */
package com.evrarel.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;

import kotlin.jvm.functions.Function2;

public abstract class ComposeNodeSetters {
    // Applies the measure policy and composition locals, then hands back the composite key hash setter.
    public static Function2 updateComposeNode(ComposeUiNode.Companion companion, Composer composer,
            MeasurePolicy measurePolicy, Composer localsComposer, CompositionLocalMap compositionLocalMap) {
        Updater.set_impl_2(composer, measurePolicy, companion.getSetMeasurePolicy());
        // The locals are written through localsComposer, not composer, so the two Composer
        // arguments are used independently and each must refer to the node being updated.
        Updater.set_impl_2(localsComposer, compositionLocalMap, companion.getSetResolvedCompositionLocals());
        // This setter is only returned, never invoked here, so the caller must still apply the key
        // hash or the node keeps no composite key from this path.
        return companion.getSetCompositeKeyHash();
    }
}
