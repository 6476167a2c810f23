/*
 * Immutable wrapper around a non-null encoding name, built only through of(), with equality and
 * hashing based on the name alone.
 */
package app.event;

import java.util.Objects;

public final class Encoding {
    private final String name;

    private Encoding(String name) {
        Objects.requireNonNull(name, "name is null");
        this.name = name;
    }

    public static Encoding of(String name) {
        return new Encoding(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Encoding)) return false;
        Encoding other = (Encoding)o;
        return this.name.equals(other.name);
    }

    @Override
    public int hashCode() {
        // The same constant is XOR-ed into every hash, so equal names still give equal hashes.
        return name.hashCode() ^ 1000003;
    }

    @Override
    public String toString() {
        return "Encoding{"
                + "name=\"" + name + "\""
                + "}";
    }
}
