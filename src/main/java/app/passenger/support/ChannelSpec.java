/*
 * Immutable value pairing an id and a category string with an integer priority; equality and
 * hashing use all three fields, and toString formats them through Strings.appendWithSuffix.
 */
package app.passenger.support;

import app.text.Strings;

public final class ChannelSpec {

    public final String id;
    public final int priority;

    public final String category;

    /**
     * Takes priority first, unlike the field order. id and category must be non-null, because
     * equals and hashCode call methods on them.
     */
    public ChannelSpec(final int priority, final String id, final String category) {
        this.id = id;
        this.priority = priority;
        this.category = category;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof ChannelSpec)) return false;
        ChannelSpec that = (ChannelSpec) other;
        return id.equals(that.id) && priority == that.priority && category.equals(that.category);
    }

    @Override
    public int hashCode() {
        // Same result as combining id, priority and category with multiplier 31: id times 961,
        // plus priority times 31, plus category.
        return id.hashCode() * 31 * 31 + Integer.hashCode(priority) * 31 + category.hashCode();
    }

    @Override
    public String toString() {
        return Strings.appendWithSuffix(new StringBuilder("ChannelSpec(id=").append(id).append(", priority=").append(priority).append(", category="), category, ")");
    }
}
