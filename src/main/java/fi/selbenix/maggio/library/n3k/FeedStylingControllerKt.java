package fi.selbenix.maggio.library.n3k;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.EmptyList;

public final class FeedStylingControllerKt {
    /**
     * Flattens display items depth-first, keeping only images; styling nodes are searched
     * recursively so nested images keep their tree order.
     */
    private static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> list) {
        List listOf;
        ArrayList arrayList = new ArrayList();
        for (DisplayItem displayItem : list) {
            if (displayItem instanceof DisplayItem.Image) {
                listOf = Collections.singletonList(displayItem);
            } else if (displayItem instanceof DisplayItem.Styling) {
                listOf = findDisplayItemImages(((DisplayItem.Styling) displayItem).getChildren());
            } else if ((displayItem instanceof DisplayItem.Text) || (displayItem instanceof DisplayItem.Rectangle) || (displayItem instanceof DisplayItem.Spacer)) {
                listOf = EmptyList.INSTANCE;
            } else {
                // Any display item type not listed above fails here, so a new subtype must be
                // added to one of these branches.
                throw new NoWhenBranchMatchedException();
            }
            arrayList.addAll(listOf);
        }
        return arrayList;
    }

    /**
     * Takes each article's single display item, then collects every image beneath it; an empty
     * list gives an empty result.
     */
    static final List<DisplayItem.Image> findImages(List<PositionedArticle> list) {
        ArrayList arrayList = new ArrayList(list.size());
        Iterator<PositionedArticle> it = list.iterator();
        while (it.hasNext()) {
            arrayList.add(it.next().getPositionedItem().getDisplayItem());
        }
        return findDisplayItemImages(arrayList);
    }
}
