package unnamed;

import java.util.Vector;

/**
 * Only slots below count hold live children; capacity starts at 4 and grows on demand.
 */
public abstract class ContainerNode extends Drawing {
    public Drawing[] children;
    public short count;

    public ContainerNode() {
        this.children = new Drawing[4];
        this.count = 0;
        this.index = -1;
    }

    public final void addChild(Drawing drawing) {
        // Grow before writing so the slot at count always exists.
        if (this.children.length <= this.count) {
            this.growChildren();
        }
        this.children[this.count] = drawing;
        ++this.count;
        drawing.parent = this;
    }

    // Removes the drawing from this node or, if not a direct child, from nested containers.
    public final void removeChild(Drawing drawing) {
        // Once the target is found, every later slot is shifted left by one; children before the
        // match are searched recursively, those after it are not.
        boolean shifting = false;
        for (int i = 0; i < this.count; ++i) {
            if (this.children[i] == drawing || shifting) {
                shifting = true;
                // The last array slot has no successor to copy, so it is left as is; it lies past
                // the decremented count.
                if (i + 1 >= this.children.length) {
                    continue;
                }
                this.children[i] = this.children[i + 1];
            } else if (this.children[i] instanceof ContainerNode) {
                ((ContainerNode) this.children[i]).removeChild(drawing);
            }
        }
        // Count drops only when the drawing was a direct child; removals inside nested containers
        // change their own counts.
        if (shifting) {
            --this.count;
        }
    }

    public final void removeChildAt(int n) {
        // Removal goes by reference, so if the same drawing sits in an earlier slot, that earlier
        // slot is removed instead.
        if (n >= this.children.length) {
            return;
        }
        this.removeChild(this.children[n]);
    }

    public final void clear() {
        this.count = 0;
        // A fresh capacity-4 array also drops the references to the old children.
        this.children = new Drawing[4];
    }

    public final boolean replaceById(final String s, final Drawing drawing) {
        if (s == null) {
            return false;
        }
        // Depth first: each child's own id is tested before its subtree, and the first match wins.
        for (int i = 0; i < this.count; ++i) {
            if (s.equals(this.children[i].id)) {
                // The replacement takes over the group and index of the drawing it displaces.
                drawing.group = this.children[i].group;
                drawing.index = this.children[i].index;
                this.children[i] = drawing;
                drawing.parent = this;
                return true;
            }
            if (this.children[i] instanceof ContainerNode && ((ContainerNode) this.children[i]).replaceById(s, drawing)) {
                return true;
            }
        }
        return false;
    }

    public final Drawing getChild(final int n) {
        // Out-of-range positions, including negatives, give null.
        if (this.count > n && n >= 0) {
            return this.children[n];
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

    public final void insertChild(final Drawing drawing, final int n) {
        if (this.children.length <= this.count) {
            this.growChildren();
        }
        // Positions beyond count are ignored, so no gap opens among the live slots.
        if (n <= this.count) {
            // Shift from the end backwards so no slot is overwritten before it is copied.
            for (int i = this.count - 1; i >= n; --i) {
                this.children[i + 1] = this.children[i];
            }
            this.children[n] = drawing;
            drawing.parent = this;
            ++this.count;
        }
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Keeps only the first n children (the chat list in GameScreen.updatePrivateChatList).
     */
    public final void setCount(int n) {
        if (n < this.count) {
            this.count = (short) n;
        }
    }

    /**
     * Unknown tags add nothing.
     */
    public final void createChild(final Parser parser) {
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
            final ItalicElement italicElement;
            (italicElement = new ItalicElement(this)).load(parser);
            this.addChild(italicElement);
            return;
        }
        if (tagName.equals("tb")) {
            final TableBlock tableBlock;
            (tableBlock = new TableBlock(this)).load(parser);
            this.addChild(tableBlock);
            return;
        }
        if (tagName.equals("tr")) {
            final TableRow effect;
            (effect = new TableRow(this)).load(parser);
            this.addChild(effect);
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
        final String replace;
        // Line breaks become spaces and the result is trimmed; whitespace-only text adds no node.
        if ((text = parser.getText()) != null && (replace = text.replace('\n', ' ').replace('\r', ' ').trim()).length() > 0) {
            final UiElement uiElement;
            (uiElement = new UiElement(this)).text = replace;
            this.addChild(uiElement);
        }
    }

    private void growChildren() {
        // Doubles the capacity, e.g. 4 to 8 to 16; only the live slots are copied.
        final Drawing[] children = new Drawing[this.children.length << 1];
        System.arraycopy(this.children, 0, children, 0, this.count);
        this.children = children;
    }

    public final Drawing findByName(final String s) {
        // This node is tested before its children, so an ancestor with the name shadows any
        // descendant.
        if (this.name != null && this.name.equals(s)) {
            return this;
        }
        for (int i = 0; i < this.count; ++i) {
            final Drawing child = this.getChild(i).findByName(s);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    // Recursively gathers every descendant that has a command.
    public static Vector collectLeaves(final ContainerNode containerNode, Vector vector) {
        if (vector == null) {
            vector = new Vector();
        }
        for (short count = containerNode.count, n = 0; n < count; ++n) {
            final Drawing child = containerNode.getChild(n);
            // A child with a command is collected and its subtree is not visited; containers
            // without one are searched.
            if (child.hasCommand()) {
                vector.addElement(child);
            } else {
                if (!(child instanceof ContainerNode)) {
                    continue;
                }
                collectLeaves((ContainerNode) child, vector);
            }
        }
        return vector;
    }

    public final void release() {
        // The node itself is released before its children.
        super.release();
        for (int i = 0; i < this.count; ++i) {
            final Drawing child;
            if ((child = this.getChild(i)) != null) {
                child.release();
            }
        }
    }
}
