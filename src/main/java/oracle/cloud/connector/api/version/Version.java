package oracle.cloud.connector.api.version;

/**
 * A dotted numeric version such as "20.4.2". Text after a '-' (for example "20.4.2-SNAPSHOT") does
 * not take part in comparisons. Missing trailing numbers count as 0, so "20.4" equals "20.4.0".
 */
public final class Version {

    private final int[] numbers;

    /**
     * @param version the version text
     * @throws IllegalArgumentException if the text is null, empty or not made of dot-separated
     *                                  non-negative numbers
     */
    public Version(String version) {
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Version must not be empty");
        }
        // Only text before the first '-' counts, and the -1 limit keeps empty parts, so "20..4",
        // "20.4." and "-1" are rejected.
        String[] parts = version.trim().split("-", 2)[0].split("\\.", -1);
        numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9]+")) {
                throw new IllegalArgumentException("Invalid version: " + version);
            }
            // a number too large for an int throws NumberFormatException, an IllegalArgumentException
            numbers[i] = Integer.parseInt(parts[i]);
        }
    }

    /**
     * Returns true if this version is the same as or later than the other one.
     */
    public boolean isAtLeast(Version other) {
        // Missing numbers count as 0 and the first differing number decides: "20.4.10" is at least
        // "20.4.2" because 10 > 2.
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int c = Integer.compare(getNumber(i), other.getNumber(i));
            if (c != 0) {
                return c > 0;
            }
        }
        return true;
    }

    private int getNumber(int index) {
        return index < numbers.length ? numbers[index] : 0;
    }
}
