package com.meltelio.android.onavoid.storage;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * A WHERE clause for the savings tables with its bound arguments, plus the date range it covers
 * (both null when the clause is not a plain range). It goes into Bundles and through Gson to the
 * report pages and back, so it is Serializable and has only plain fields.
 */
public class WhereArguments implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * SQL with '?' placeholders, e.g. "? <= date AND date < ?".
     */
    public final String clause;

    /**
     * Values for the placeholders, in order; may be null when the clause has none.
     */
    public final String[] args;

    public final Date rangeStart;
    public final Date rangeEnd;

    public WhereArguments(String clause, String[] args, Date rangeStart, Date rangeEnd) {
        this.clause = clause;
        this.args = args;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("clause", clause)
                .add("args", Arrays.toString(args))
                .add("rangeStart", rangeStart)
                .add("rangeEnd", rangeEnd)
                .toString();
    }
}
