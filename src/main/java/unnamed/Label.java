package unnamed;

/**
 * A line of text that is cleared and built again in place.
 */
final class Label {
    private final StringBuffer text = new StringBuffer();

    Label(String text) {
        this.text.append(text);
    }

    void clear() {
        // setLength(0) keeps the buffer's capacity, so building the text again each frame reuses
        // the same storage.
        text.setLength(0);
    }

    void append(String s) {
        text.append(s);
    }

    void append(int i) {
        text.append(i);
    }

    void append(Label label) {
        // Copies the other label's text as it is now; later changes to that label do not show
        // here.
        text.append(label.text.toString());
    }

    public String toString() {
        return text.toString();
    }
}
