/*
 * Immutable value made of an append flag, a starting offset and an already-complete flag. It is
 * compared, hashed and printed by value, so two plans with the same three fields are
 * interchangeable.
 */
package app.passenger.support;

public final class ResumePlan {
    public final boolean append;
    public final long startingOffset;
    public final boolean alreadyComplete;

    public ResumePlan(boolean append, long startingOffset, boolean alreadyComplete) {
        this.append = append;
        this.startingOffset = startingOffset;
        this.alreadyComplete = alreadyComplete;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ResumePlan)) return false;
        ResumePlan o = (ResumePlan) other;
        if (this.append != o.append) return false;
        if (this.startingOffset != o.startingOffset) return false;
        if (this.alreadyComplete != o.alreadyComplete) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // For example, ResumePlan(true, 0, false) starts at 1231, the Boolean.hashCode of true.
        // Then 1231*31 + 0 = 38161, and 38161*31 + 1237 = 1184228, where 1237 is the
        // Boolean.hashCode of false.
        int result = Boolean.hashCode(this.append);
        result = (result * 31) + Long.hashCode(this.startingOffset);
        result = (result * 31) + Boolean.hashCode(this.alreadyComplete);
        return result;
    }

    @Override
    public final String toString() {
        return "ResumePlan(append=" + this.append + ", startingOffset=" + this.startingOffset
                + ", alreadyComplete=" + this.alreadyComplete + ")";
    }
}
