/*
 * Holds the state of one line of laid-out items: index ranges, offsets, main and cross sizes,
 * counts and the item list. The fields are package-private, so code in the same package writes
 * them directly; only the two sizes have public getters.
 */
package app.layout;

import java.util.ArrayList;
import java.util.List;

public class FlexLine {
    int lastIndex;

    int firstIndex;


    int firstOffset;

    int lastOffset;

    FlexItem anchorItem;

    int itemCount;

    int dividerCount;

    int[] indices = null;

    public int getCrossSize() {
        return crossSize;
    }

    public int getMainSize() {
        return mainSize;
    }

    int mainSize = 0;
    int crossSize = 0;

    List<FlexItem> items = new ArrayList<>();

    int lastItemIndex = -1;

	boolean hasBaseline;
}
