/*
 * Collects the image display items from a list of positioned articles, keeping their order.
 * findImages takes each article's top-level display item and passes the list to a recursive walk
 * that descends into styling containers.
 */
package fi.selbenix.maggio.library.n3k;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class FeedStylingControllerKt {
    /**
     * The walk is depth-first. An image adds itself, a styling node adds its children's images in
     * order, and text, rectangles and spacers add nothing. Any other subtype throws
     * NoWhenBranchMatchedException. For example, [Styling[Text, Image A], Image B] gives [A, B].
     */
    private static final List<DisplayItem.Image> findDisplayItemImages(List<? extends DisplayItem> displayItems) {
        List<DisplayItem.Image> itemImages;
        ArrayList<DisplayItem.Image> images = new ArrayList<>();
        for (DisplayItem displayItem : displayItems) {
            if (displayItem instanceof DisplayItem.Image) {
                itemImages = Collections.singletonList((DisplayItem.Image) displayItem);
            } else if (displayItem instanceof DisplayItem.Styling) {
                itemImages = findDisplayItemImages(((DisplayItem.Styling) displayItem).getChildren());
            } else if ((displayItem instanceof DisplayItem.Text) || (displayItem instanceof DisplayItem.Rectangle) || (displayItem instanceof DisplayItem.Spacer)) {
                itemImages = Collections.emptyList();
            } else {
                throw new NoWhenBranchMatchedException();
            }
            images.addAll(itemImages);
        }
        return images;
    }

    static final List<DisplayItem.Image> findImages(List<PositionedArticle> articles) {
        ArrayList<DisplayItem> displayItems = new ArrayList<>(articles.size());
        Iterator<PositionedArticle> it = articles.iterator();
        while (it.hasNext()) {
            displayItems.add(it.next().getPositionedItem().getDisplayItem());
        }
        return findDisplayItemImages(displayItems);
    }
}
