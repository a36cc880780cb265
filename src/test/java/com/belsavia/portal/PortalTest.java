/*
 * Robolectric tests for the portal views. A PortalOrigin (tag 60) should place its three children
 * (61 to 63) in the PortalDestination named by its destination prop, and take them back whenever
 * no destination of that name exists. Views are created and updated through StandInUIManager as
 * the renderer does, and children lists a group's child ids to show where they currently sit.
 */
package com.belsavia.portal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import com.belsavia.portal.viewManagers.PortalDestinationManager;
import com.belsavia.portal.viewManagers.PortalOriginManager;
import com.belsavia.portal.views.PortalDestinationGroup;
import com.belsavia.portal.views.PortalOriginGroup;
import com.evrobex.apps.MainActivity;
import com.evrobex.apps.MainApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.standin.StandInUIManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final StandInUIManager ui = (StandInUIManager)
            ((MainApplication) activity.getApplication()).getReactHost().getCurrentReactContext().getFabricUIManager();
    /**
     * Destination "a" (tag 70) exists at the start of every test, since each test builds this
     * field anew.
     */
    private final PortalDestinationGroup a = ui.createView("PortalDestination", 70, JavaOnlyMap.of("name", "a"));
    private static final List<Integer> CHILDREN = Arrays.asList(61, 62, 63);

    /** An origin (tag 60) for that destination, then its three children, as the renderer mounts them. */
    private PortalOriginGroup origin(String destination) {
        PortalOriginGroup origin = ui.createView("PortalOrigin", 60, JavaOnlyMap.of("destination", destination));
        PortalOriginManager manager = (PortalOriginManager) ui.getViewManager("PortalOrigin");
        for (int i = 0; i < 3; i++) {
            View child = new View(activity);
            // Each child's id equals its tag, which is what children reports.
            child.setId(61 + i);
            manager.addView(origin, child, i);
        }
        return origin;
    }

    private static List<Integer> children(ViewGroup group) {
        List<Integer> tags = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) tags.add(group.getChildAt(i).getId());
        return tags;
    }

    @Test
    public void anOriginsChildrenMoveToTheNamedDestinationOnceBothAreThere() {
        PortalOriginGroup origin = origin("a");
        // Destination a already exists, so the children move there as soon as they are added.
        assertEquals(CHILDREN, children(a));
        ui.synchronouslyUpdateViewOnUIThread(60, JavaOnlyMap.of("destination", "b"));
        // No destination named b exists yet, so the children return to the origin.
        assertEquals(CHILDREN, children(origin));
        PortalDestinationGroup b = ui.createView("PortalDestination", 71, JavaOnlyMap.of("name", "b"));
        // Creating b afterwards pulls the children in and leaves a empty, so the move works in
        // either order.
        assertEquals(CHILDREN, children(b));
        assertEquals(Arrays.asList(), children(a));
    }

    @Test
    public void changingOrClearingTheDestinationOrDroppingItGivesTheChildrenBack() {
        PortalDestinationGroup b = ui.createView("PortalDestination", 71, JavaOnlyMap.of("name", "b"));
        PortalOriginGroup origin = origin("b");
        // An unknown name sends the children back to the origin.
        ui.synchronouslyUpdateViewOnUIThread(60, JavaOnlyMap.of("destination", "nowhere"));
        assertEquals(CHILDREN, children(origin));
        ui.synchronouslyUpdateViewOnUIThread(60, JavaOnlyMap.of("destination", "a"));
        // Moving to a and then clearing the prop to null also ends with the children in the
        // origin.
        ui.synchronouslyUpdateViewOnUIThread(60, JavaOnlyMap.of("destination", null));
        assertEquals(CHILDREN, children(origin));
        ui.synchronouslyUpdateViewOnUIThread(60, JavaOnlyMap.of("destination", "b"));
        // Renaming the destination away from b releases the children, and renaming it back to b
        // reclaims them.
        ui.synchronouslyUpdateViewOnUIThread(71, JavaOnlyMap.of("name", "c"));
        assertEquals(CHILDREN, children(origin));
        ui.synchronouslyUpdateViewOnUIThread(71, JavaOnlyMap.of("name", "b"));
        assertEquals(CHILDREN, children(b));
        ((PortalDestinationManager) ui.getViewManager("PortalDestination")).onDropViewInstance(b);
        // Dropping b hands the children back, and naming b again afterwards finds nothing to move
        // into.
        assertEquals(CHILDREN, children(origin));
        ui.synchronouslyUpdateViewOnUIThread(60, JavaOnlyMap.of("destination", "b"));
        assertEquals(CHILDREN, children(origin));
    }
}
