/*
 * Builds and edits the listener tree that PowerMonitor keeps in a single field: leaves are
 * per-listener filters, and inner nodes are joins that call their left child, then their right.
 * Every static method takes the current root and returns the root to store. That may be the same
 * object, a new join, or null once nothing is left.
 */
package javax.power.monitor;

// Forwards a PowerMonitorListener method call to each of the two wrapped listeners

final class PowerMonitorListenerJoin implements PowerMonitorListener
{
    /**
     * Only add creates joins, and it never passes a null child, so powerWarning can call both
     * sides without checks.
     */
    private PowerMonitorListenerJoin(PowerMonitorListener left, PowerMonitorListener right)
    {
        iLeft = left;
        iRight = right;
    }

    public void powerWarning(int batteryLevel, PowerWarningType powerWarningType)
    {
        iLeft.powerWarning(batteryLevel, powerWarningType);
        iRight.powerWarning(batteryLevel, powerWarningType);
    }

    static PowerMonitorListener addForAllWarningTypes(PowerMonitorListener orig, PowerMonitorListener add)
    {
        // A listener that is already present keeps its single filter, and registering it again
        // widens that filter's mask instead of adding a second leaf, so one warning does not reach
        // it twice.
        PowerMonitorListenerFilter filter = findFilter(orig, add);
        if (filter == null)
        {
            return add(orig, new PowerMonitorListenerFilter(add, true));
        }

        filter.addAllWarningTypes();
        return orig;
    }

    static PowerMonitorListener removeForAllWarningTypes(PowerMonitorListener orig, PowerMonitorListener remove)
    {
        // Removing for all types drops the whole filter whatever its mask holds. An unknown
        // listener leaves the tree as it was.
        PowerMonitorListenerFilter filter = findFilter(orig, remove);
        if (filter == null)
        {
            return orig;
        }

        return remove(orig, filter);
    }

    static PowerMonitorListener addForWarningType(PowerMonitorListener orig, PowerMonitorListener add,
            PowerWarningType warningType)
    {
        PowerMonitorListenerFilter filter = findFilter(orig, add);
        if (filter == null)
        {
            return add(orig, new PowerMonitorListenerFilter(add, warningType));
        }

        filter.addWarningType(warningType);
        return orig;
    }

    static PowerMonitorListener removeForWarningType(PowerMonitorListener orig, PowerMonitorListener remove,
            PowerWarningType warningType)
    {
        PowerMonitorListenerFilter filter = findFilter(orig, remove);
        if (filter == null)
        {
            return orig;
        }

        // Example: a mask of 5 minus bit 4 leaves 1, so the filter stays; removing bit 1 next
        // leaves 0, and the filter is unlinked.
        filter.removeWarningType(warningType);

        if (filter.isEmpty())
        {
            return remove(orig, filter);
        }

        return orig;
    }

    /**
     * Searches depth first, left before right, and matches the wrapped listener by identity, not
     * equals. Any node that is not a filter is cast to a join.
     */
    static PowerMonitorListenerFilter findFilter(PowerMonitorListener item, PowerMonitorListener target)
    {
        if (item == null)
        {
            return null;
        }
        else if (item instanceof PowerMonitorListenerFilter)
        {
            PowerMonitorListenerFilter filter = (PowerMonitorListenerFilter)item;
            return (filter.getFiltered() == target ? filter : null);
        }
        else
        {
            PowerMonitorListenerJoin join = (PowerMonitorListenerJoin)item;
            PowerMonitorListenerFilter filter = findFilter(join.iLeft, target);
            return (filter != null ? filter : findFilter(join.iRight, target));
        }
    }

    /**
     * Null stands for an empty tree, so the other side is returned as is. New leaves go on the
     * right, so listeners are called in the order they were registered.
     */
    static PowerMonitorListener add(PowerMonitorListener left, PowerMonitorListener right)
    {
        if (left == null)
        {
            return right;
        }
        if (right == null)
        {
            return left;
        }

        return new PowerMonitorListenerJoin(left, right);
    }

    static PowerMonitorListener remove(PowerMonitorListener item, PowerMonitorListener toRemove)
    {
        if (item == null)
        {
            return null;
        }
        else if (item == toRemove)
        {
            return null;
        }
        else if (!(item instanceof PowerMonitorListenerJoin))
        {
            return item;
        }
        else
        {
            PowerMonitorListenerJoin join = (PowerMonitorListenerJoin)item;
            PowerMonitorListener newLeft = remove(join.iLeft, toRemove);
            PowerMonitorListener newRight = remove(join.iRight, toRemove);

            // When neither subtree changed, the same join is returned. Otherwise add rebuilds this
            // node and drops a null child: for example, removing B from join(A, B) returns just A.
            if (newLeft == join.iLeft && newRight == join.iRight)
            {
                return join;
            }

            return add(newLeft, newRight);
        }
    }

    private final PowerMonitorListener iLeft;
    private final PowerMonitorListener iRight;
}
