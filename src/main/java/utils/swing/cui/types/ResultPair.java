package utils.swing.cui.types;

/**
 * A field's label (the key) and its filled-out value.
 */
public class ResultPair {
    private final String key;
    private final String value;

    public ResultPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
