package unnamed;

/**
 * A link in the chain of stacked pages: a FormPage, or the canvas at the chain's root.
 */
public interface Drawable {
    Drawable getParent();

    void setParent(Drawable parent);

    void setNext(FormPage next);
}
