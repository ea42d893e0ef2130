package selvovik;

/**
 * A dotted version number such as "1.1". Versions compare part by part as numbers, so 1.2 orders
 * before 1.10, and a missing part counts as 0.
 */
public class Version implements Comparable<Version> {
    private String text;
    private int[] parts;

    public Version(String text) {
        this.text = text;
        String[] fields = text.split("\\.");
        parts = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            parts[i] = Integer.parseInt(fields[i]);
        }
    }

    /**
     * Returns -1, 0 or 1, as checkUpdates compares the result with -1.
     */
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return text;
    }
}
