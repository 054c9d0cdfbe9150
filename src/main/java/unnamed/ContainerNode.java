/*
 * A tree node that keeps its Drawing children in a growable array, where only the first count
 * slots are live. Children come from parser tags through createChild, or from text through
 * addText, and each is appended with its parent set to this node. Lookup, replacement, removal and
 * command collection search depth-first through nested ContainerNodes. release walks the whole
 * subtree.
 */
package unnamed;

import java.util.Vector;

public abstract class ContainerNode extends Drawing {
    /**
     * Starts with room for 4 and doubles when full; slots at or past count may still hold old
     * references.
     */
    public Drawing[] children;
    public short count;

    public ContainerNode() {
        this.children = new Drawing[4];
        this.count = 0;
        // Every new container starts with a parse depth of -1.
        this.parseDepth = -1;
    }

    public final void addChild(Drawing drawing) {
        // A full array is grown first, so with 4 slots and count 4 the array becomes 8 long before
        // the store.
        if (this.children.length <= this.count) {
            this.growChildren();
        }
        this.children[this.count] = drawing;
        ++this.count;
        // There is no duplicate check, so the same drawing can be added twice.
        drawing.parent = this;
    }

    // Removes the drawing from this node or, if not a direct child, from nested containers.
    public final void removeChild(Drawing drawing) {
        boolean shifting = false;
        for (int i = 0; i < this.count; ++i) {
            // Once the target is found, shifting stays true and each later slot takes its
            // successor, closing the gap; removing B from A,B,C puts C in slot 1 and whatever slot
            // 3 holds into slot 2. Children after the match are not searched for nested removal.
            if (this.children[i] == drawing || shifting) {
                shifting = true;
                if (i + 1 >= this.children.length) {
                    continue;
                }
                this.children[i] = this.children[i + 1];
            } else if (this.children[i] instanceof ContainerNode) {
                ((ContainerNode) this.children[i]).removeChild(drawing);
            }
        }
        // Only a match at this level lowers this count; nested containers lower their own.
        if (shifting) {
            --this.count;
        }
    }

    public final void removeChildAt(int position) {
        // Position is checked against the array length, not count; the removal itself goes by
        // identity through removeChild.
        if (position >= this.children.length) {
            return;
        }
        this.removeChild(this.children[position]);
    }

    public final void clear() {
        // Dropped children keep their parent field.
        this.count = 0;
        this.children = new Drawing[4];
    }

    public final boolean replaceById(final String id, final Drawing replacement) {
        if (id == null) {
            return false;
        }
        for (int i = 0; i < this.count; ++i) {
            // Children with a null id never match. The first match in depth-first order wins and
            // takes the slot in place.
            if (id.equals(this.children[i].id)) {
                // The replacement takes over the group and parse depth of the drawing it displaces.
                replacement.group = this.children[i].group;
                replacement.parseDepth = this.children[i].parseDepth;
                this.children[i] = replacement;
                replacement.parent = this;
                return true;
            }
            // A nested container is searched fully before the next sibling is tried.
            if (this.children[i] instanceof ContainerNode && ((ContainerNode) this.children[i]).replaceById(id, replacement)) {
                return true;
            }
        }
        return false;
    }

    public final Drawing getChild(final int position) {
        // Positions outside 0..count-1 give null, even when the slot still holds a reference.
        if (this.count > position && position >= 0) {
            return this.children[position];
        }
        return null;
    }

    public final int indexOf(final Drawing drawing) {
        for (int i = 0; i < this.count; ++i) {
            if (this.children[i] == drawing) {
                return i;
            }
        }
        return -1;
    }

    public final void insertChild(final Drawing drawing, final int position) {
        if (this.children.length <= this.count) {
            this.growChildren();
        }
        // Position count appends; a larger position is ignored and the drawing's parent is left
        // untouched.
        if (position <= this.count) {
            // Copies from the end so nothing is overwritten: with count 3 and position 1, slot 2
            // moves to 3, then slot 1 to 2.
            for (int i = this.count - 1; i >= position; --i) {
                this.children[i + 1] = this.children[i];
            }
            this.children[position] = drawing;
            drawing.parent = this;
            ++this.count;
        }
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Keeps only the first newCount children (the chat list in GameScreen.updatePrivateChatList).
     */
    public final void setCount(int newCount) {
        // Only shrinks; a value at or above count changes nothing, and trimmed slots keep their
        // references.
        if (newCount < this.count) {
            this.count = (short) newCount;
        }
    }

    public final void createChild(final Parser parser) {
        // Each known tag builds a node with this container as parent and loads it from the parser
        // before appending; unknown tags add nothing.
        final String tagName = parser.getName();
        if (tagName.equals("br")) {
            final LineBreak lineBreak;
            (lineBreak = new LineBreak(this)).load(parser);
            this.addChild(lineBreak);
            return;
        }
        if (tagName.equals("a")) {
            final UiElement uiElement;
            (uiElement = new UiElement(this)).load(parser);
            this.addChild(uiElement);
            return;
        }
        if (tagName.equals("i")) {
            final InputElement inputElement;
            (inputElement = new InputElement(this)).load(parser);
            this.addChild(inputElement);
            return;
        }
        if (tagName.equals("tb")) {
            final TableBlock tableBlock;
            (tableBlock = new TableBlock(this)).load(parser);
            this.addChild(tableBlock);
            return;
        }
        if (tagName.equals("tr")) {
            final TableRow tableRow;
            (tableRow = new TableRow(this)).load(parser);
            this.addChild(tableRow);
            return;
        }
        if (tagName.equals("td")) {
            final TableCell tableCell;
            (tableCell = new TableCell(this)).load(parser);
            this.addChild(tableCell);
        }
    }

    public final void addText(final Parser parser) {
        final String text;
        final String trimmed;
        // Line breaks become spaces before trimming, so "\n  Hello\r\n" yields "Hello" and
        // whitespace-only text adds no element.
        if ((text = parser.getText()) != null && (trimmed = text.replace('\n', ' ').replace('\r', ' ').trim()).length() > 0) {
            final UiElement uiElement;
            (uiElement = new UiElement(this)).text = trimmed;
            this.addChild(uiElement);
        }
    }

    private void growChildren() {
        // Capacity goes 4, 8, 16; only the count live entries are copied.
        final Drawing[] grown = new Drawing[this.children.length << 1];
        System.arraycopy(this.children, 0, grown, 0, this.count);
        this.children = grown;
    }

    public final Drawing findByName(final String name) {
        // This node is tested before its children, so an ancestor with the name shadows any
        // descendant.
        if (this.name != null && this.name.equals(name)) {
            return this;
        }
        for (int i = 0; i < this.count; ++i) {
            final Drawing child = this.getChild(i).findByName(name);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    // Recursively gathers every descendant that has a command.
    public static Vector collectLeaves(final ContainerNode container, Vector leaves) {
        // Passing an existing Vector lets recursive calls add to the same list.
        if (leaves == null) {
            leaves = new Vector();
        }
        for (short count = container.count, i = 0; i < count; ++i) {
            final Drawing child = container.getChild(i);
            // A child with a command is collected and its own descendants are not visited; a
            // container without one is searched instead.
            if (child.hasCommand()) {
                leaves.addElement(child);
            } else {
                if (!(child instanceof ContainerNode)) {
                    continue;
                }
                collectLeaves((ContainerNode) child, leaves);
            }
        }
        return leaves;
    }

    public final void release() {
        // The node itself is released before its children.
        super.release();
        for (int i = 0; i < this.count; ++i) {
            final Drawing child;
            // Empty slots within count are skipped.
            if ((child = this.getChild(i)) != null) {
                child.release();
            }
        }
    }
}
