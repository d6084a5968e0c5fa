/*
 * Supplies the name and icon for each help-tree node shown in a JFace viewer, and tracks which
 * branch nodes are expanded or collapsed so that their folder icon follows that state. Callers
 * report expand and collapse through changeSomeState. That method updates two lists, which are
 * compared by reference, and then notifies every registered listener so the viewer redraws its
 * labels. getImage reads those lists: a leaf gets the leaf icon, and a branch gets the opened icon
 * only while it is in the expanded list.
 */
package ch.fendenix.tax.common.presentation.cd.help.gui.model;

import ch.fendenix.tax.common.presentation.cd.help.model.HelpItem;
import ch.fendenix.tax.common.presentation.cd.util.GuiUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpTreeLabelProvider implements ILabelProvider {

    private static final Logger LOG = LoggerFactory.getLogger(HelpTreeLabelProvider.class);

    /**
     * These are the type codes changeSomeState accepts; any other value leaves both lists
     * unchanged but still fires the change event.
     */
    public static final int EXPANDED = 1;
    public static final int COLLAPSED = 2;

    /**
     * Filled from the shared image registry in the constructor; if that lookup throws, the error
     * is only logged, these stay null, and getImage can then return null.
     */
    private Image help = null;
    private Image helpOpened = null;
    private Image helpClosed = null;

    private List<ILabelProviderListener> listeners;
    /**
     * Entries are matched with ==, so a node counts only if this exact object was passed to
     * changeSomeState.
     */
    private List<Object> expandeds;
    private List<Object> collapseds;

    public HelpTreeLabelProvider() {
        try {
            listeners = new ArrayList<>();
            expandeds = new ArrayList<>();
            collapseds = new ArrayList<>();

            help = GuiUtil.getImageRegistry().get("icon.help.tree.leaf");
            helpClosed = GuiUtil.getImageRegistry().get("icon.help.tree.closed");
            helpOpened = GuiUtil.getImageRegistry().get("icon.help.tree.opened");
        } catch (Exception e) {
            LOG.error("Error constructing HelpTreeLabelProvider: ", e);
        }
    }

    @Override
    public Image getImage(Object element) {
        // Every element handed in must be a HelpItem, or the cast throws ClassCastException.
        HelpItem item = (HelpItem) element;

        if (item.getItems().isEmpty()) {
            return help;
        } else {
            for (Object expanded : expandeds) {
                if (item == (expanded)) {
                    return helpOpened;
                }
            }

            for (Object collapsed : collapseds) {
                if (item == (collapsed)) {
                    return helpClosed;
                }
            }

            // A branch found in neither list, for example one never toggled, is shown with the
            // closed icon.
            return helpClosed;
        }
    }

    @Override
    public String getText(Object element) {
        return ((HelpItem) element).getName();
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        listeners.remove(listener);
    }

    /**
     * Example: expanding node A appends A to expandeds and drops the matching entries from
     * collapseds; collapsing A later does the reverse, so the most recent call decides A's icon.
     */
    public void changeSomeState(Object element, int type) {
        if (type == EXPANDED) {
            expandeds.add(element);
            for (int i = 0; i < collapseds.size(); i++) {
                if (element == collapseds.get(i)) {
                    collapseds.remove(element);
                    // Stepping the index back keeps the loop from skipping the entry that shifts
                    // into the removed slot.
                    i--;
                }
            }
        } else if (type == COLLAPSED) {
            collapseds.add(element);
            for (int i = 0; i < expandeds.size(); i++) {
                if (element == expandeds.get(i)) {
                    expandeds.remove(element);
                    i--;
                }
            }
        }

        // The event names only this provider as its source and no element, so listeners refresh
        // all labels rather than one node.
        LabelProviderChangedEvent labelProviderChangedEvent = new LabelProviderChangedEvent(
            this
        );

        for (ILabelProviderListener listener : listeners) {
            listener.labelProviderChanged(labelProviderChangedEvent);
        }
    }
}
