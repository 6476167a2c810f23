/*
 * Reports expanded state; ExpandableHelper casts implementers to View.
 */
package app.sheet;

public interface Expandable
{
    boolean isExpanded();
}
