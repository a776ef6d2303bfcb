package stubs;

/**
 * The paper that comes out of a stand-in printer, as text: 32 columns, centred lines centred, a
 * feed as blank lines and a cut as a dashed line. The printer stand-ins write their calls here.
 */
public final class Paper {
    private static final int COLUMNS = 32;
    private final StringBuilder text = new StringBuilder();
    private final StringBuilder line = new StringBuilder();
    private int alignment;

    synchronized void reset() {
        alignment = 0;
    }

    synchronized void align(int alignment) {
        this.alignment = alignment;
    }

    synchronized void print(String chars) {
        for (char c : chars.toCharArray()) {
            if (c == '\n') endLine();
            else line.append(c);
        }
    }

    synchronized void feed(int lines) {
        if (line.length() > 0) endLine();
        for (int i = 0; i < lines; i++) text.append('\n');
    }

    synchronized void cut() {
        if (line.length() > 0) endLine();
        text.append("- - - - - - - - cut - - - - - - -\n");
    }

    private void endLine() {
        int pad = alignment == 1 && line.length() > 0 ? Math.max(0, (COLUMNS - line.length()) / 2) : 0;
        for (int i = 0; i < pad; i++) text.append(' ');
        text.append(line).append('\n');
        line.setLength(0);
    }

    /** Everything printed so far. */
    public synchronized String text() {
        return text.toString() + line;
    }
}
