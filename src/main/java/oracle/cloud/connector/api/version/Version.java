package oracle.cloud.connector.api.version;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted numeric version such as "20.4.2". Text after a '-' (for example "20.4.2-SNAPSHOT") is
 * kept as a qualifier and does not take part in comparisons. Missing trailing numbers count as 0,
 * so "20.4" equals "20.4.0".
 */
public final class Version implements Comparable<Version> {

    private final String text;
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
        this.text = version.trim();
        String numeric = text;
        int dash = numeric.indexOf('-');
        if (dash >= 0) {
            numeric = numeric.substring(0, dash);
        }
        String[] parts = numeric.split("\\.", -1);
        List<Integer> values = new ArrayList<Integer>();
        for (String part : parts) {
            if (part.isEmpty() || !part.chars().allMatch(c -> c >= '0' && c <= '9')) {
                throw new IllegalArgumentException("Invalid version: " + version);
            }
            try {
                values.add(Integer.valueOf(part));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid version: " + version, e);
            }
        }
        numbers = new int[values.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = values.get(i);
        }
    }

    /**
     * Returns the number at the given position, 0 if the version has fewer numbers.
     */
    public int getNumber(int index) {
        return index < numbers.length ? numbers[index] : 0;
    }

    public int getMajor() {
        return getNumber(0);
    }

    public int getMinor() {
        return getNumber(1);
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(numbers.length, other.numbers.length);
        for (int i = 0; i < length; i++) {
            int c = Integer.compare(getNumber(i), other.getNumber(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Returns true if this version is the same as or later than the other one.
     */
    public boolean isAtLeast(Version other) {
        return compareTo(other) >= 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        int length = numbers.length;
        while (length > 0 && numbers[length - 1] == 0) {
            length--;
        }
        int hash = 1;
        for (int i = 0; i < length; i++) {
            hash = 31 * hash + numbers[i];
        }
        return hash;
    }

    @Override
    public String toString() {
        return text;
    }
}
