// Small working replacement for com.gu:option (not served): the function Option.foreach applies.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
