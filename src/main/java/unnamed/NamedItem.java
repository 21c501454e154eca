package unnamed;

/**
 * An item with an id and a display name whose state can be reset.
 */
abstract class NamedItem {
    private final String id;
    private final String name;

    NamedItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /**
     * Clears the state the item holds.
     */
    abstract void reset();
}
