/*
 * Collects attribute entries in insertion order and gives each a position that skips 4 (0 to 3,
 * then 5, 6 and so on). renumber collapses duplicate entries and returns the old-to-new position
 * map, and writeAll passes each entry to os.e in list order.
 */
package app.binary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class EntryList {

    public ArrayList entries = new ArrayList();

    /**
     * An entry that already has a position is ignored, so adding the same entry twice stores it
     * once.
     */
    public void add(AttributeEntry e) {
        if (!e.isAssigned()) {
            int i = this.entries.size();
            if (i >= 4) {
                i++;
            }

            e.assignOrder(i);
            this.entries.add(e);
        }

    }

    /**
     * Positions above 4 are one more than the list index, so get(5) reads index 4.
     */
    public AttributeEntry get(int index) {
        int i = index;
        if (index > 4) {
            i = index - 1;
        }

        return (AttributeEntry) this.entries.get(i);
    }

    /**
     * Needs at least four entries. The first four keep their positions. Each later entry equal to
     * one already kept maps to that entry's position; the others move down by the count of
     * duplicates seen before them. Example: positions 5, 6, 7 with 6 equal to 5 map 5 to 5, 6 to 5
     * and 7 to 6. The map is sized one past the list because positions skip 4.
     */
    public IndexMap renumber() {
        IndexMap mapping = new IndexMap(this.entries.size() + 1);
        ArrayList newItems = new ArrayList();

        int i;
        for (i = 0; i < 4; ++i) {
            AttributeEntry e = (AttributeEntry) this.entries.get(i);
            newItems.add(e);
            mapping.set(e.getOrder(), e.getOrder());
        }

        i = 0;

        for (int index = 4; index < this.entries.size(); ++index) {
            AttributeEntry e = (AttributeEntry) this.entries.get(index);
            Iterator iterator = newItems.iterator();
            boolean written = false;

            while (iterator.hasNext() && !written) {
                AttributeEntry set = (AttributeEntry) iterator.next();
                if (e.equals(set)) {
                    mapping.set(e.getOrder(), mapping.get(set.getOrder()));
                    ++i;
                    written = true;
                }
            }

            if (!written) {
                newItems.add(e);
                int newOrder = e.getOrder() - i;
                bf.a_2.a(newOrder > 4);
                mapping.set(e.getOrder(), newOrder);
            }
        }

        Iterator entryIterator = newItems.iterator();

        while (entryIterator.hasNext()) {
            AttributeEntry entry = (AttributeEntry) entryIterator.next();
            // Positions are rewritten only after the loop, so the lookups inside it still use the
            // old positions as keys.
            entry.assignOrder(mapping.get(entry.getOrder()));
        }

        this.entries = newItems;
        return mapping;
    }

    public void writeAll(gf.d0_2 os) throws IOException {
        Iterator iterator = this.entries.iterator();

        while (iterator.hasNext()) {
            AttributeEntry e = (AttributeEntry) iterator.next();
            os.e(e);
        }
    }
}
